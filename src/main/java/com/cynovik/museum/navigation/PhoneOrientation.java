/*
 * Derives a compass heading from the accelerometer and magnetometer and reports it in degrees to a
 * NavigationCallback. The constructor registers one listener for both sensors. Each event stores
 * that sensor's latest vector, and once both vectors are present a rotation matrix and an azimuth
 * are computed. release unregisters the listener from all sensors.
 */
package com.cynovik.museum.navigation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class PhoneOrientation implements OrientationGetter {
    private final float[] mGravity = new float[3];
    private final float[] mGeomagnetic = new float[3];
    private final float[] RM = new float[9];
    private final float[] IM = new float[9];
    private final float[] orientation = new float[3];

    private final SensorManager mSensorManager;
    private final SensorEventListener mSensorListener;

    public PhoneOrientation(Context context, NavigationCallback navigationCallback) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mSensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_ACCELEROMETER:
                        System.arraycopy(event.values, 0, mGravity, 0, 3);
                        break;
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        System.arraycopy(event.values, 0, mGeomagnetic, 0, 3);
                }
                // A zero first component marks a vector not yet received since the last reading.
                // Both are cleared after each successful reading, so every reported heading uses a
                // fresh sample from each sensor.
                if (mGeomagnetic[0] == 0 || mGravity[0] == 0) {
                    return;
                }
                // If no matrix can be computed, the vectors are kept and the next event tries
                // again.
                if (!SensorManager.getRotationMatrix(RM, IM, mGravity, mGeomagnetic)) {
                    return;
                }
                mGravity[0] = mGeomagnetic[0] = 0;
                SensorManager.getOrientation(RM, orientation);
                // The azimuth in radians is negated and converted to degrees, e.g. 0.5 pi becomes
                // -90.
                navigationCallback.onNewOrientation((float) (-orientation[0] * 360 / (2 * Math.PI)));
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };
        mSensorManager.registerListener(mSensorListener, accelSensor, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(mSensorListener, magneticSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void release() {
        mSensorManager.unregisterListener(mSensorListener);
    }
}
