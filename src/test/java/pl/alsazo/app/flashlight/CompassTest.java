/*
 * Checks both places the compass appears: the small turning button on the main screen, which also
 * warns about calibration, and the Compass screen that it opens. The shadow sensor manager starts
 * with no sensors, so the checks that need them add an accelerometer and a magnetometer before
 * launching. headEast then sends one reading of each to every registered listener. openedCompass
 * asserts that the next started activity is the Compass screen and returns its intent so the LED
 * extra can be read.
 */
package pl.alsazo.app.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.animation.RotateAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompassTest extends AppTestBase {

    static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
    }

    static Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors().addSensor(sensor);
        return sensor;
    }

    // A device lying flat with its top pointing east
    static void headEast(Sensor accelerometer, Sensor magnetometer) {
        // Gravity entirely along z means the device lies flat.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.81f}).build());
        // With the field along -x, the rotation matrix rows come out as (0,1,0), (-1,0,0) and
        // (0,0,1), and the azimuth is atan2(1, 0) = π/2, or 90 degrees.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{-20f, 0f, -40f}).build());
    }

    static Intent openedCompass(FullscreenActivity activity) {
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Compass.class.getName(), opened.getComponent().getClassName());
        return opened;
    }

    @Test
    public void compassButtonOpensTheCompassTellingWhetherTheLedIsLit() {
        ActivityController<FullscreenActivity> controller = launch();
        FullscreenActivity screenOnly = controller.get();
        assertEquals(View.INVISIBLE, screenOnly.compassButton.getVisibility()); // No sensors
        screenOnly.compassButton.performClick();
        // The default here is true, so reading false means the activity itself put false in the
        // extra.
        assertFalse(openedCompass(screenOnly).getBooleanExtra("IS_LED_ON", true));
        // The screen light is kept for the way back
        controller.pause().stop().restart().resume();
        // The activity is not finishing and the light still runs, whereas leaving in other ways
        // with the light on finishes the activity.
        assertFalse(screenOnly.isFinishing());
        assertTrue(screenOnly.running);

        // This second launch has an LED with torch mode. Its default is false, so true must come
        // from the activity.
        LedTest.giveTheDeviceAnLed(Camera.Parameters.FLASH_MODE_TORCH);
        FullscreenActivity led = launch().get();
        led.compassButton.performClick();
        assertTrue(openedCompass(led).getBooleanExtra("IS_LED_ON", false));
    }

    @Test
    public void withAdsDueTheCompassOpensOnceTheInterstitialWaitIsOver() {
        FullscreenActivity activity = AdsTest.launchSeventh();
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);

        activity.compassButton.performClick();
        // The click waits behind the interstitial's wait dialog, and nothing starts until 5000 ms
        // of looper time pass with no ad.
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle(5000);
        openedCompass(activity);
    }

    @Test
    public void compassScreenTurnsWithTheHeadingWhileInFront() {
        // The sensors must be added before the activity is created, because onCreate looks them up
        // only then.
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Intent intent = new Intent(app(), Compass.class).putExtra("IS_LED_ON", true);
        ActivityController<Compass> controller = Robolectric.buildActivity(Compass.class, intent).setup();
        Compass compass = controller.get();

        headEast(accelerometer, magnetometer);
        // The east reading gives an azimuth of 90 degrees, so the dial turns to -90 and the text
        // shows 90.
        assertEquals(-90f, compass.compassDial.getRotation(), 0f);
        assertEquals("90°", compass.headingText.getText().toString());
        // The intent carried IS_LED_ON true, so the notice is visible.
        assertEquals(View.VISIBLE, compass.findViewById(R.id.ledOnText).getVisibility());

        controller.pause();
        // onPause removed the listener from every sensor.
        assertFalse(sensors().hasListener(compass));
    }

    @Test
    public void mainCompassButtonTurnsAndAsksOnceForCalibration() {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        quickStartOff(); // The screen light hides the compass
        FullscreenActivity activity = launch().get();
        assertEquals(View.VISIBLE, activity.compassButton.getVisibility());

        headEast(accelerometer, magnetometer);
        assertEquals(18f, activity.smoothAngle, 0f); // A fifth of the way to 90
        // The button turns through a RotateAnimation, not through setRotation.
        assertTrue(activity.compassButton.getAnimation() instanceof RotateAnimation);

        activity.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_UNRELIABLE);
        activity.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_UNRELIABLE);
        // Two unreliable reports give one toast, so the calibration prompt appears once.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app().getString(R.string.need_calibration), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.compass_no_calibrate, resId(activity.compassButton.getDrawable()));
        activity.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        // Low accuracy already brings the normal icon back.
        assertEquals(R.drawable.compass, resId(activity.compassButton.getDrawable()));
    }
}
