// Stand-in for FlexibleAdapter 5.0's FlexibleItemDecoration: a gap of the given dp below each
// item of a vertical list, below the last one only with the bottom edge.
package eu.davidea.flexibleadapter.common;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class FlexibleItemDecoration extends RecyclerView.ItemDecoration {
    private final float mDensity;
    private int mOffset;
    private boolean mBottomEdge;

    public FlexibleItemDecoration(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public FlexibleItemDecoration withOffset(int offsetDp) {
        mOffset = Math.round(offsetDp * mDensity);
        return this;
    }

    public FlexibleItemDecoration withBottomEdge(boolean bottomEdge) {
        mBottomEdge = bottomEdge;
        return this;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        boolean last = parent.getChildAdapterPosition(view) == state.getItemCount() - 1;
        outRect.set(0, 0, 0, last && !mBottomEdge ? 0 : mOffset);
    }
}
