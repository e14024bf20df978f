// Stand-in for FlexibleAdapter 5.0's FlexibleViewHolder: passes taps on enabled items to the
// adapter's item click listener. Headers are not pinned here, so the sticky flag changes nothing.
package eu.davidea.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public class FlexibleViewHolder extends RecyclerView.ViewHolder {
    protected final FlexibleAdapter mAdapter;

    public FlexibleViewHolder(View view, FlexibleAdapter adapter) {
        this(view, adapter, false);
    }

    public FlexibleViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view);
        mAdapter = adapter;
        view.setOnClickListener(v -> {
            int position = getAdapterPosition();
            if (mAdapter.isEnabled(position) && mAdapter.mItemClickListener != null) {
                mAdapter.mItemClickListener.onItemClick(v, position);
            }
        });
    }
}
