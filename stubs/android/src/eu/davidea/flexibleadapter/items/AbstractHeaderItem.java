// Stand-in for FlexibleAdapter 5.0's AbstractHeaderItem: the header of a section (see ISectionable).
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

public abstract class AbstractHeaderItem<VH extends RecyclerView.ViewHolder> extends AbstractFlexibleItem<VH> {
}
