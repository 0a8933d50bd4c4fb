/*
 * onSensorChanged keeps the latest accelerometer and magnetometer vectors. Once both have arrived
 * since start(), it builds a rotation matrix and derives azimuth, pitch and roll for the listener.
 * stop() forgets both vectors, so after a restart nothing is reported until each sensor has sent a
 * fresh reading. The class does not register with SensorManager itself; the caller routes sensor
 * events to it.
 */
package de.teldatix.android.eyeguidemap.lib.graphic;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns accelerometer and magnetometer readings into azimuth, pitch and roll (radians) for its
 * listener, and reports the magnetometer's accuracy (0 unreliable .. 3 high). Readings arrive only
 * between start() and stop().
 */
public class OrientationSensor implements SensorEventListener {

    public interface OrientationListener {
        void onOrientationChanged(float[] accelerometerValues, float[] magneticValues, float[] orientation);
    }

    public interface CompassAccuracyListener {
        void onAccuracyChanged(short accuracy);
    }

    private final OrientationListener listener;
    private CompassAccuracyListener compassAccuracyListener;
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];
    private boolean hasGravity;
    private boolean hasGeomagnetic;
    private boolean running;

    public OrientationSensor(OrientationListener listener) {
        this.listener = listener;
    }

    public void setCompassAccuracyListener(CompassAccuracyListener compassAccuracyListener) {
        this.compassAccuracyListener = compassAccuracyListener;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
        hasGravity = false;
        hasGeomagnetic = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!running) {
            return;
        }
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // Only x, y and z are copied; any further entries in event.values are ignored.
                System.arraycopy(event.values, 0, gravity, 0, 3);
                hasGravity = true;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, geomagnetic, 0, 3);
                hasGeomagnetic = true;
                break;
            default:
                // the gyroscope is registered too, but the orientation comes from gravity and the
                // magnetic field alone
                return;
        }
        // getRotationMatrix returns false when it cannot compute a matrix, for example in free
        // fall, and the event is then dropped.
        if (hasGravity && hasGeomagnetic && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            SensorManager.getOrientation(rotation, orientation);
            // The clones give the listener arrays that later events, which overwrite these fields,
            // will not change.
            listener.onOrientationChanged(gravity.clone(), geomagnetic.clone(), orientation.clone());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only the magnetometer's accuracy is passed on, as a short holding SensorManager's status
        // value from 0 to 3. It is passed on even while the sensor is stopped.
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && compassAccuracyListener != null) {
            compassAccuracyListener.onAccuracyChanged((short) accuracy);
        }
    }
}
