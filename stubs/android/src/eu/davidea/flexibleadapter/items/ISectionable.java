// Stand-in for FlexibleAdapter 5.0's ISectionable: an item that belongs under a header.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

public interface ISectionable<VH extends RecyclerView.ViewHolder, H extends IFlexible> extends IFlexible<VH> {
    H getHeader();

    void setHeader(H header);
}
