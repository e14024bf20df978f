/*
 * Map pin for one MapMarker. The constructor builds the marker options (position, title, subtitle
 * and a logo icon from MarkerManager) and looks up the children of the popup view it is given.
 * Each getPopupView call refills that same view from the MapMarker before returning it, so one
 * view is reused rather than built per call.
 */
package com.cynovik.guide.map;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cynovik.guide.R;
import com.cynovik.guide.manager.MarkerManager;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.util.ImageUtil;

import java.io.File;

public class MapMarkerPin extends PopupOverlay.PinWithPopup {
    private static final String TAG = "MapMarkerPin";
    private final MapMarker mMapMarker;
    private final View mPopupView;
    private final ImageView mImageView;
    private final TextView mTitleView;
    private final TextView mSubtitleView;
    private final View mLinkView;

    public MapMarkerPin(MapMarker mapMarker, View popupView) {
        super(new MarkerOptions()
                .position(Utils.toLatLng(mapMarker.getPosition()))
                .title(mapMarker.getTitle())
                .snippet(mapMarker.getSubtitle())
                .icon(BitmapDescriptorFactory.fromBitmap(MarkerManager.getMarkerLogo(mapMarker, popupView.getContext()))));
        mMapMarker = mapMarker;
        mPopupView = popupView;
        // Children are looked up once; preparePopupView only changes their contents and
        // visibility.
        mImageView = mPopupView.findViewById(R.id.comm_image);
        mTitleView = mPopupView.findViewById(R.id.comm_title);
        mSubtitleView = mPopupView.findViewById(R.id.comm_subtitle);
        mLinkView = mPopupView.findViewById(R.id.comm_link);
    }

    /**
     * The thumbnail keeps the height from its layout params, and its width follows the thumbnail's
     * aspect ratio.
     */
    private void preparePopupView() {
        if (mMapMarker.getThumbUri() == null) {
            mImageView.setVisibility(View.GONE);
        } else {
            mImageView.setVisibility(View.VISIBLE);
            int height = mImageView.getLayoutParams().height;
            int width = height;
            if (mMapMarker.getThumbWidth() == 0 || mMapMarker.getThumbHeight() == 0) {
                mImageView.getLayoutParams().width = width;
            } else {
                // Integer math: a height of 120 with a 400x300 thumbnail gives 120*400/300 = 160.
                // A zero dimension instead takes the branch above, keeping the width equal to the
                // height and avoiding division by zero.
                width = height * mMapMarker.getThumbWidth() / mMapMarker.getThumbHeight();
                mImageView.getLayoutParams().width = width;
            }
            // The file is decoded and scaled again on every popup request.
            mImageView.setImageBitmap(ImageUtil.getScaledBitmap(new File(mMapMarker.getThumbUri().getPath()), width, height));
        }

        mTitleView.setText(mMapMarker.getTitle());

        String subtitle = mMapMarker.getSubtitle();
        if (subtitle == null || subtitle.length() == 0) {
            mSubtitleView.setVisibility(View.GONE);
        } else {
            mSubtitleView.setVisibility(View.VISIBLE);
            mSubtitleView.setText(subtitle);
        }
        // The link row is visible only when getIndexPage is non-null.
        if (mMapMarker.getIndexPage() != null) {
            mLinkView.setVisibility(View.VISIBLE);
        } else {
            mLinkView.setVisibility(View.GONE);
        }
    }

    @Override
    public View getPopupView(Context context, GoogleMap map) {
        preparePopupView();
        return mPopupView;
    }

    public MapMarker getMapMarker() {
        return mMapMarker;
    }
}
