/*
 * Drives two compass views from accelerometer and magnetometer readings: a small Compass found in
 * the activity by id, and a large one that this fragment returns as its own view. The id comes
 * from the "id" argument or from the CompassFrag layout attribute; with id 0 no small compass is
 * bound. Sensors are looked up in onAttach and listened to between onResume and onPause, and each
 * computed azimuth goes to whichever views still exist. Compass animates its arrow toward each new
 * heading in steps of at most 5 degrees per frame.
 */
package com.cynovik.guide.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cynovik.guide.R;

/**
 * Compass fragment.
 */
public class CompassFrag extends Fragment implements SensorEventListener {

    private static final String TAG = "CompassFrag";

    /**
     * Resource id of the small compass view in the activity layout; 0 means there is none.
     */
    private int mSmallCompass;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;

    private Compass mCompassView;
    private Compass mBigCompass;
    /**
     * Latest accelerometer reading; element 0 also serves as a freshness flag and is reset to 0
     * after each matrix computation, as is mGeomagnetic[0].
     */
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];
    /**
     * 3x3 rotation and inclination matrices filled by getRotationMatrix; orientation then receives
     * azimuth, pitch and roll in radians.
     */
    private float[] RM = new float[9];
    private float[] IM = new float[9];
    private float[] orientation = new float[3];

    public static CompassFrag newInstance(int viewId) {
        CompassFrag frag = new CompassFrag();

        Bundle args = new Bundle();
        args.putInt("id", viewId);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null){
            mSmallCompass = args.getInt("id");
        }
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        TypedArray arr = activity
                .obtainStyledAttributes(attrs, R.styleable.CompassFrag);
        // Reads the first attribute of the styleable and gives 0 when it is absent; onCreate runs
        // later and overwrites this only when arguments exist.
        mSmallCompass = arr.getResourceId(0, 0);
        arr.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The large compass starts hidden; tapping it hides it again, and only a tap on the small
        // compass shows it.
        mBigCompass = new Compass(getActivity(), false);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        mBigCompass.setVisibility(View.GONE);
        mBigCompass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBigCompass.setVisibility(View.GONE);
            }
        });

        return mBigCompass;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without an id, no small compass is bound and the large one can never be opened.
        if (mSmallCompass == 0) return;

        mCompassView = (Compass) getActivity().findViewById(mSmallCompass);
        // On a device without either sensor, the small compass is made invisible and gets no click
        // listener.
        if (mAccelerometer == null || mMagnetometer == null) {
            mCompassView.setVisibility(View.INVISIBLE);
        } else {
            mCompassView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mBigCompass != null) {
                        mBigCompass.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mBigCompass = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCompassView = null;
        // Unregisters here as well as in onPause before the sensor fields are cleared.
        mSensorManager.unregisterListener(this);

        mSensorManager = null;
        mAccelerometer = null;
        mMagnetometer = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening starts only when both sensors exist; otherwise no readings arrive and the
        // views keep their last angle.
        if (mAccelerometer == null || mMagnetometer == null) {
            return;
        }

        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, mGravity, 0, 3);
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, mGeomagnetic, 0, 3);
        }

        // A computation needs a nonzero x value from both sensors since the last computation; a
        // real x reading of exactly 0 is treated as not yet received.
        if (mGravity[0] == 0 || mGeomagnetic[0] == 0) {
            return;
        }

        final boolean haveRM =
                SensorManager.getRotationMatrix(RM, IM, mGravity, mGeomagnetic);

        // Resetting the x values makes the next computation wait for fresh readings from both
        // sensors.
        mGravity[0] = 0;
        mGeomagnetic[0] = 0;

        if (haveRM) {
            SensorManager.getOrientation(RM, orientation);
            // Radians are converted to degrees with the sign flipped; an azimuth of π/2 gives -90.
            float azimuth = (float) (-orientation[0] * 360 / (2 * Math.PI));
            if (mCompassView != null) {
                mCompassView.setDegree(azimuth);
            }

            if (mBigCompass != null) {
                mBigCompass.setDegree(azimuth);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public static class Compass extends View {

        /**
         * The arrow is rotated by mDegree; the base is drawn without rotation.
         */
        private Drawable mArrow;

        private Drawable mBase;
        /**
         * mDegree is the angle currently drawn, kept within ±180 by onDraw; mGapDegree is the
         * rotation still to animate toward the target.
         */
        private float mDegree;
        private float mGapDegree;
        /**
         * While the view is detached or not visible, setDegree sets the angle directly instead of
         * animating.
         */
        private boolean mAttached;

        public Compass(Context context, boolean isSmall) {
            super(context);
            init(isSmall);
        }

        public Compass(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(true);
        }

        private void init(boolean isSmall) {
            mDegree = 0;
            mArrow = getResources()
                    .getDrawable(isSmall ? R.drawable.compass_arrow_small : R.drawable.compass_arrow);
            mBase = getResources().getDrawable(
                    isSmall ? R.drawable.compass_base_small_white : R.drawable.compass_base);
            setContentDescription(getContext().getString(
                    isSmall ? R.string.btn_compass : R.string.btn_hide_compass));
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            mAttached = true;
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            mAttached = false;
        }

        /**
         * The gap is recomputed from the drawn angle, replacing any unfinished one, and wrapped to
         * the shorter way round. Example: mDegree 170 and a new degree of -170 give a gap of -340,
         * which becomes +20. Gaps smaller than 5 degrees either way are dropped and trigger no
         * redraw.
         */
        void setDegree(float degree) {
            if (mAttached && getVisibility() == View.VISIBLE) {
                mGapDegree = degree - mDegree;
                if (mGapDegree < 5 && mGapDegree > -5) {
                    mGapDegree = 0;
                }
                if (mGapDegree > 180) {
                    mGapDegree -= 360;
                } else if (mGapDegree < -180) {
                    mGapDegree += 360;
                }
                if (mGapDegree != 0) {
                    invalidate();
                }
            } else {
                // A hidden or detached view snaps to the new angle, so there is nothing left to
                // animate when it is shown.
                mDegree = degree;
                mGapDegree = 0;
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            int dl = 0;
            int dt = 0;

            // Centres a square of the smaller side; w=300, h=200 gives dl=50 and bounds (50, 0,
            // 250, 200).
            if (w > h) {
                dl = (w - h) / 2;
            }

            if (h > w) {
                dt = (h - w) / 2;
            }

            int size = Math.min(w, h);
            mBase.setBounds(dl, dt, dl + size, size + dt);
            mArrow.setBounds(dl, dt, dl + size, size + dt);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            mBase.draw(canvas);

            canvas.save();

            // Rotate towards the target in steps of at most 5 degrees per frame
            if (mGapDegree != 0) {
                if (mGapDegree > 0) {
                    // Example: a gap of 12 is used up over frames as 5, 5 and 2.
                    mDegree += (mGapDegree > 5) ? 5 : mGapDegree;
                    mGapDegree -= Math.min(5, mGapDegree);
                } else {
                    mDegree -= (mGapDegree < -5) ? 5 : -mGapDegree;
                    mGapDegree -= Math.max(-5, mGapDegree);
                }

                // Wrapping keeps mDegree within ±180 after each step.
                if (mDegree > 180) {
                    mDegree -= 360;
                } else if (mDegree < -180) {
                    mDegree += 360;
                }
            }

            // Rotates around the centre of the measured size, which is also the centre of the
            // square set in onSizeChanged.
            canvas.rotate(mDegree, getMeasuredWidth() / 2, getMeasuredHeight() / 2);

            mArrow.draw(canvas);
            canvas.restore();

            // Requests another frame until the whole gap is used up.
            if (mGapDegree != 0) {
                invalidate();
            }
        }
    }
}
