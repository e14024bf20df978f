/*
 * Represents a tour location as a map marker whose icon comes from a static table indexed by pin
 * type and pin state. The constructor picks the type from the index and the location's class and
 * starts every pin in the future state; setPinState later swaps the icon to match the tour's
 * progress. The popup is a text view built once on first request, showing the location's title, an
 * optional thumbnail on the left and an arrow on the right. The view is tagged with this pin so
 * code holding only the view can get back to it.
 */
package com.cynovik.guide.map.tour;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cynovik.guide.R;
import com.cynovik.guide.map.PopupOverlay;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.tour.MappedLocation;
import com.cynovik.sdk.core.model.tour.WayHints;
import com.cynovik.sdk.core.model.tour.WayPoint;
import com.cynovik.sdk.core.util.ImageUtil;

public class CustomMapPin extends PopupOverlay.PinWithPopup {
    public static final int PIN_TYPE_WAYPOINT = 0;
    public static final int PIN_TYPE_TOURSTART_WAYPOINT = 1;
    public static final int PIN_TYPE_HINT = 2;

    public static final int PIN_STATE_UNUSED = 0;
    public static final int PIN_STATE_USED = 1;
    public static final int PIN_STATE_ACTIVE = 2;
    public static final int PIN_STATE_FUTURE = 3;

    private static final String TAG = "CustomMapPin";

    /**
     * Rows are pin types and columns are pin states, so sDrawables[type][state] picks the icon;
     * the tour-start row holds only nulls.
     */
    private static final BitmapDescriptor[][] sDrawables = new BitmapDescriptor[][]{
            {
                    BitmapDescriptorFactory.fromResource(R.drawable.pin_milestone),
                    BitmapDescriptorFactory.fromResource(R.drawable.pin_milestone_used),
                    BitmapDescriptorFactory.fromResource(R.drawable.pin_milestone_active),
                    BitmapDescriptorFactory.fromResource(R.drawable.pin_milestone_future)
            },
            {
                    null,
                    null,
                    null,
                    null
            },
            {
                    BitmapDescriptorFactory.fromResource(R.drawable.pin_hint),
                    BitmapDescriptorFactory.fromResource(R.drawable.pin_hint_used),
                    BitmapDescriptorFactory.fromResource(R.drawable.pin_hint_active),
                    BitmapDescriptorFactory.fromResource(R.drawable.pin_hint_future)
            }
    };

    private View mPopupView = null;
    private Context mContext;
    private MappedLocation mAssociatedLocation;
    private int mIndex;
    private int mPinType;
    private int mPinState;

    public CustomMapPin(Context context, MappedLocation hotspot, final int index) {
        super(new MarkerOptions()
                .title(hotspot.getTitle())
                .icon(BitmapDescriptorFactory.defaultMarker())
                .position(Utils.toLatLng(hotspot.getPosition())));
        mContext = context;
        mAssociatedLocation = hotspot;
        mIndex = index;
        mPinState = PIN_STATE_FUTURE;
        // Index 0 wins over the location's class, so the first location is always the tour-start
        // type even if it is a WayPoint; if no branch matches, mPinType keeps its default 0, the
        // waypoint type.
        if (index == 0) {
            mPinType = PIN_TYPE_TOURSTART_WAYPOINT;
        } else if (hotspot instanceof WayPoint) {
            mPinType = PIN_TYPE_WAYPOINT;
        } else if (hotspot instanceof WayHints) {
            mPinType = PIN_TYPE_HINT;
        }

        setIcon(sDrawables[mPinType][mPinState]);
    }

    public int getPinType() {
        return mPinType;
    }

    public int getPinState() {
        return mPinState;
    }

    public Coordinate getPosition() {
        return mAssociatedLocation.getPosition();
    }

    public int getIndex() {
        return mIndex;
    }

    private View createPopupView() {
        int padding = Utils.getPixelFromDp(mContext.getResources(), 5);
        TextView view = new TextView(mContext);
        view.setGravity(Gravity.CENTER);
        view.setCompoundDrawablePadding(padding);
        view.setPadding(0, padding, 0, padding);
        Drawable imgPopup = null;
        if (mAssociatedLocation.getLocalImageUrl() != null) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Decoding bounds only fills outWidth and outHeight without loading the pixels.
            o.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(mAssociatedLocation.getLocalImageUrl().getAbsolutePath(), o);

            if (o.outHeight != 0) {
                int height = Utils.getPixelFromDp(mContext.getResources(), 30),
                        width = height;
                // The shorter side is set to 30dp and the longer side keeps the aspect ratio: for
                // an 800x600 image the height is 30dp and the width 30 * 800 / 600 = 40dp.
                if (o.outWidth < o.outHeight)
                    height = height * o.outHeight / o.outWidth;
                else
                    width = width * o.outWidth / o.outHeight;

                imgPopup = new BitmapDrawable(mContext.getResources(), ImageUtil.getScaledBitmap(mAssociatedLocation.getLocalImageUrl(), width, height));
            }
        }

        // With no readable image the left slot is null and only the title and the arrow show.
        view.setCompoundDrawablesWithIntrinsicBounds(imgPopup, null, ContextCompat.getDrawable(mContext, R.drawable.arrow_small_right), null);
        view.setText(mAssociatedLocation.getTitle());
        mPopupView = view;
        // Tagging the view with this pin lets a listener that receives only the view find the pin.
        mPopupView.setTag(this);
        return mPopupView;
    }

    @Override
    public View getPopupView(Context context, GoogleMap map) {
        // The view is built once and cached; tour-start pins get no view and receive null on every
        // call.
        if (mPopupView == null) {
            if (mPinType == PIN_TYPE_HINT || mPinType == PIN_TYPE_WAYPOINT) {
                mPopupView = createPopupView();
            }
        }
        return mPopupView;
    }

    /**
     * pinState must be one of the PIN_STATE constants, 0 to 3, since it indexes the icon table
     * directly.
     */
    public void setPinState(int pinState) {
        mPinState = pinState;
        setIcon(sDrawables[mPinType][mPinState]);
    }

    public MappedLocation getLocation() {
        return mAssociatedLocation;
    }
}
