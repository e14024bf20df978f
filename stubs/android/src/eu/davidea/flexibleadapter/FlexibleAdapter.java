// Stand-in for FlexibleAdapter 5.0 (5.1 is AndroidX only), over the support RecyclerView: items,
// each section's header shown before its items, filtering through IFilterable, and item clicks.
package eu.davidea.flexibleadapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.ISectionable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

@SuppressWarnings({"unchecked", "rawtypes"})
public class FlexibleAdapter<T extends IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnItemClickListener {
        boolean onItemClick(View view, int position);
    }

    public OnItemClickListener mItemClickListener;
    /** The data set, without headers. */
    private final List<T> mItems = new ArrayList<>();
    /** The rows: the items that pass the filter, each section led by its header. */
    private final List<T> mShown = new ArrayList<>();
    /** For each layout, an item that makes its view holder. */
    private final SparseArray<T> mMakers = new SparseArray<>();
    private Serializable mFilterEntity;
    /** The filter the rows were last filtered by: filterItems does nothing while it is unchanged. */
    private Serializable mOldFilterEntity;
    private boolean mHeadersShown;
    private RecyclerView mRecyclerView;

    public FlexibleAdapter(List<T> items) {
        updateDataSet(items);
    }

    // Only an OnItemClickListener is kept here; FlexibleAdapter also takes its other listener
    // types through this method.
    public void addListener(Object listener) {
        if (listener instanceof OnItemClickListener) mItemClickListener = (OnItemClickListener) listener;
    }

    public void removeListener(Object listener) {
        if (mItemClickListener == listener) mItemClickListener = null;
    }

    /** Shows the new items unfiltered. */
    public void updateDataSet(List<T> items) {
        mItems.clear();
        if (items != null) mItems.addAll(items);
        show(mItems);
    }

    public void setFilter(Serializable filter) {
        mFilterEntity = filter;
    }

    public void filterItems() {
        // Filtering runs at once on the calling thread here; FlexibleAdapter filters in the
        // background and posts the result.
        if (Objects.equals(mFilterEntity, mOldFilterEntity)) return;
        mOldFilterEntity = mFilterEntity;
        boolean none = mFilterEntity == null || "".equals(mFilterEntity);
        List<T> passed = new ArrayList<>();
        for (T item : mItems) {
            if (none || item instanceof IFilterable && ((IFilterable) item).filter(mFilterEntity)) passed.add(item);
        }
        show(passed);
    }

    private void show(List<T> items) {
        List<T> rows = new ArrayList<>();
        IFlexible header = null;
        for (T item : items) {
            IFlexible itemHeader = item instanceof ISectionable ? ((ISectionable) item).getHeader() : null;
            if (mHeadersShown && itemHeader != null && !itemHeader.equals(header)) rows.add((T) itemHeader);
            header = itemHeader;
            rows.add(item);
        }
        mShown.clear();
        mShown.addAll(rows);
        notifyDataSetChanged();
    }

    // Rows are built only in updateDataSet and filterItems here, so the flag waits for the next of
    // those calls; FlexibleAdapter shows the headers at once.
    public void setDisplayHeadersAtStartUp(boolean displayHeaders) {
        mHeadersShown = displayHeaders;
    }

    /** Headers scroll with the list here: nothing is pinned. */
    public void setStickyHeaders(boolean sticky) {
    }

    /** Items cannot be dragged here. */
    public void setLongPressDragEnabled(boolean enabled) {
    }

    public void smoothScrollToPosition(int position) {
        if (mRecyclerView != null) mRecyclerView.smoothScrollToPosition(position);
    }

    public T getItem(int position) {
        return position >= 0 && position < mShown.size() ? mShown.get(position) : null;
    }

    public boolean isEnabled(int position) {
        T item = getItem(position);
        return item != null && item.isEnabled();
    }

    @Override
    public int getItemCount() {
        return mShown.size();
    }

    @Override
    public int getItemViewType(int position) {
        T item = mShown.get(position);
        mMakers.put(item.getLayoutRes(), item);
        return item.getLayoutRes();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return mMakers.get(viewType).createViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        mShown.get(position).bindViewHolder(this, holder, position, payloads);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = null;
    }
}
