/*
 * Lists the regions of one indoor floor as rows with an image, title and subtitle, and reports row
 * taps as region clicks. Of the floor-plan view calls, only the floor, the active region and the
 * click listener have an effect; position, way-finding and lifecycle calls are ignored. setFloor
 * and setActiveRegion feed the nested adapter, which holds the current floor and the highlighted
 * row.
 */
package com.cynovik.museum.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynovik.guide.R;
import com.cynovik.museum.fragment.FloorPlanFrag;
import com.cynovik.sdk.core.model.indoor.IndoorFloor;
import com.cynovik.sdk.core.model.indoor.IndoorRegion;
import com.cynovik.sdk.core.model.indoor.WayNode;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class FloorListView extends ListView implements FloorPlanFrag.FloorPlanView, AdapterView.OnItemClickListener {

    private FloorListAdapter mAdapter;
    private FloorPlanFrag.RegionClickListener mRegionClickListener;

    public FloorListView(Context context) {
        super(context);
        mAdapter = new FloorListAdapter();
        setDivider(new ColorDrawable(0xffc8c7cc));
        setDividerHeight(1);
        setAdapter(mAdapter);
        setOnItemClickListener(this);
    }

    @Override
    public void setRegionClickListener(FloorPlanFrag.RegionClickListener listener) {
        mRegionClickListener = listener;
    }

    @Override
    public void setFloor(IndoorFloor floor) {
        setSelection(AbsListView.INVALID_POSITION);
        mAdapter.setFloor(floor);
    }

    @Override
    public void setCurrentPosition(double x, double y) {
    }

    @Override
    public void setActiveRegion(int newRegion) {
        // The adapter only stores the index, so the notify call is needed to repaint the
        // highlight.
        mAdapter.setSelected(newRegion);
        mAdapter.notifyDataSetChanged();
        // Out-of-range indexes, including -1, still update the highlight but do not scroll.
        if (newRegion >= 0 && newRegion < mAdapter.getCount()) {
            // Before layout the height is 0, so a plain scroll is used. Otherwise the row is
            // placed roughly mid-list, taking a row as 100dp, e.g. a height of 1000 px at density
            // 2 gives a top offset of 400 px.
            if (getMeasuredHeight() == 0) {
                smoothScrollToPosition(newRegion);
            } else {
                smoothScrollToPositionFromTop(newRegion, (int) ((getMeasuredHeight() - 100 * getResources().getDisplayMetrics().density) / 2));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mRegionClickListener != null) {
            // The row position is passed as the region index, since rows follow the order of the
            // floor's region array.
            mRegionClickListener.onRegionClicked(position);
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void setWayFinding(Collection<WayNode> movementPath) {
    }

    static final class FloorListAdapter extends BaseAdapter {
        private IndoorFloor mFloor;
        private int mSelected = -1;

        void setFloor(IndoorFloor floor) {
            // Only a different floor object resets the highlight and refreshes; passing the same
            // floor again keeps the selection.
            if (mFloor != floor) {
                mFloor = floor;
                mSelected = -1;
                notifyDataSetChanged();
            }
        }

        void setSelected(int position) {
            mSelected = position;
        }

        @Override
        public int getCount() {
            // getItem and getView read mFloor directly, so they assume a floor is set.
            return mFloor != null ? mFloor.getRegions().length : 0;
        }

        @Override
        public IndoorRegion getItem(int position) {
            return mFloor.getRegions()[position];
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getIdLong();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and then recycled, with the holder caching child views. The
            // distance and tag fields are hidden only at inflation, since nothing here shows them
            // again.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_list_item, parent, false);
                holder = new ViewHolder();
                holder.image = convertView.findViewById(R.id.guide_image);
                holder.image.setAspectRatio(1);
                holder.title = convertView.findViewById(R.id.guide_title);
                holder.subtitle = convertView.findViewById(R.id.guide_subtitle);

                convertView.findViewById(R.id.guide_distance).setVisibility(View.GONE);
                convertView.findViewById(R.id.guide_tag).setVisibility(View.GONE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            IndoorRegion region = mFloor.getRegions()[position];
            // The completed image is used only when the region is completed and has one; otherwise
            // the inactive image is shown.
            if (region.isCompleted() && region.getCompletedImageFile() != null) {
                holder.image.setImageURI(Uri.fromFile(region.getCompletedImageFile()));
            } else {
                holder.image.setImageURI(Uri.fromFile(region.getInactiveImageFile()));
            }

            holder.title.setText(region.getTitle());
            // Visibility is set in both branches because a recycled row may carry the other state.
            if (StringUtils.isBlank(region.getSubtitle())) {
                holder.subtitle.setVisibility(GONE);
            } else {
                holder.subtitle.setVisibility(VISIBLE);
                holder.subtitle.setText(region.getSubtitle());
            }

            // Both colours are set because recycled rows keep their previous background: the
            // selected row is grey and the others are white.
            if (mSelected == position) {
                convertView.setBackgroundColor(0xffd9d9d9);
            } else {
                convertView.setBackgroundColor(0xffffffff);
            }
            return convertView;
        }
    }

    static final class ViewHolder {
        SimpleDraweeView image;
        TextView title;
        TextView subtitle;
    }
}
