/*
 * Shows a compass dial and the heading in whole degrees, worked out from accelerometer and
 * magnetometer readings together. onCreate finds the views and both default sensors, and it shows
 * the LED notice when the starting intent's IS_LED_ON extra is true. onResume registers this
 * activity with both sensors and onPause removes it, so readings arrive only between those two
 * calls. onSensorChanged keeps the latest reading of each sensor. Once both exist, it turns them
 * into a rotation matrix and then an azimuth, which rotates the dial and fills the text.
 */
package pl.alsazo.app.flashlight;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

// Compass screen, opened from the main screen with IS_LED_ON telling whether the LED is still lit
public class Compass extends AppCompatActivity implements SensorEventListener {

    ImageView compassDial; // Turns against the heading
    TextView headingText; // Heading in whole degrees

    private SensorManager sensorManager;
    Sensor accelerometer;
    Sensor magnetometer;
    /**
     * Latest reading of each sensor. Each stays null until its sensor first reports, and no update
     * happens while either is null.
     */
    float[] accelerometerValues;
    float[] magneticValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compass);
        compassDial = (ImageView) findViewById(R.id.compassDial);
        headingText = (TextView) findViewById(R.id.headingText);

        if (getIntent().getBooleanExtra("IS_LED_ON", false)) {
            findViewById(R.id.ledOnText).setVisibility(View.VISIBLE);
        }

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // getDefaultSensor gives null on a device without that sensor, and then onResume registers
        // nothing, so the dial never moves.
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens only while the screen is in front
        if (accelerometer != null && magnetometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // One call removes this listener from every sensor, which covers both registrations made
        // in onResume.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            accelerometerValues = event.values;

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            magneticValues = event.values;

        // The rotation matrix needs both readings, so the first events from only one sensor return
        // here.
        if (accelerometerValues == null || magneticValues == null) {
            return;
        }

        float rotation[] = new float[9];
        // getRotationMatrix returns false when the readings give no usable orientation, and the
        // display then keeps its last heading.
        if (SensorManager.getRotationMatrix(rotation, null, accelerometerValues, magneticValues)) {
            float orientation[] = new float[3];
            SensorManager.getOrientation(rotation, orientation);
            // Azimuth in radians, turned into whole degrees from 0 to 359
            int heading = (Math.round((float) Math.toDegrees(orientation[0])) + 360) % 360;
            // The dial is turned by minus the heading, so a heading of 90 turns it to -90 and its
            // north mark stays toward north.
            compassDial.setRotation(-heading);
            headingText.setText(getString(R.string.heading, heading));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
