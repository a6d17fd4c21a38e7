/*
 * Robolectric tests of how FullscreenActivity drives the camera flash LED. Before each test the
 * device gets the flash feature and a camera that supports the off and torch modes. torchLit then
 * reads the flash mode from the Camera.Parameters kept in the camera field, which is how every
 * test sees the LED from outside the app. Tests that set up or toggle a mode themselves call
 * quickStartOff before launch. The modes asserted across the tests are 1 for the LED alone, 2 for
 * the screen alone and 3 for screen plus LED.
 */
package pl.alsazo.app.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LedTest extends AppTestBase {

    Camera.Parameters camera; // The parameters that the app's camera shares

    // Gives the device the flash feature and a camera with these flash modes
    static Camera.Parameters giveTheDeviceAnLed(String... flashModes) {
        // Both settings go on the device before launch. The flash feature goes on the package
        // manager, and the flash modes go on the Parameters of a camera that is opened and
        // released again here, so the helper holds no camera once it returns.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFlashModes(flashModes);
        camera.release();
        return parameters;
    }

    /**
     * The constant's equals is called, so a null flash mode also counts as unlit.
     */
    boolean torchLit() {
        return Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getFlashMode());
    }

    /**
     * The two-argument call below resolves to the static varargs helper, not to this no-argument
     * method of the same name. A test that needs other flash modes calls the helper again and
     * replaces the camera field.
     */
    @Before
    public void giveTheDeviceAnLed() {
        camera = giveTheDeviceAnLed(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
    }

    @Test
    public void switchLightsAndPutsOutTheTorch() {
        FullscreenActivity activity = launch().get();
        // Without quickStartOff the app starts lit in mode 1, with the torch on and the camera
        // previewing.
        assertEquals(1, activity.mode);
        assertTrue(selected(activity.ledModeButton));
        assertTrue(torchLit());
        assertTrue(shadowOf(activity.flashlight.camera).isPreviewing());
        assertEquals(R.drawable.bg, screenColor(activity));

        // A first press puts out the torch and stops the preview, and a second press lights it
        // again.
        press(activity.switchFlashLightButton);
        assertFalse(torchLit());
        assertFalse(shadowOf(activity.flashlight.camera).isPreviewing());
        press(activity.switchFlashLightButton);
        assertTrue(torchLit());
    }

    @Test
    public void screenAndLedModeLightsBoth() {
        quickStartOff();
        FullscreenActivity activity = launch().get();

        activity.screenLedModeButton.performClick();
        assertTrue(selected(activity.screenLedModeButton));
        press(activity.switchFlashLightButton);
        assertTrue(torchLit());
        assertEquals(0xFFFFFFFF, screenColor(activity));
    }

    @Test
    public void screenAndLedFlashingKeepsItsModeAndPutsOutTheTorch() {
        quickStartOff();
        FullscreenActivity activity = launch().get();
        activity.screenLedModeButton.performClick();
        activity.showOptionButton.performClick();

        activity.flashingIconButton.performClick();
        assertTrue(torchLit());
        assertEquals(3, activity.mode);
        // At 175 ms after flashing starts the torch is dark, and at 675 ms it is lit again.
        idle(175);
        assertFalse(torchLit());
        idle(500);
        activity.flashingIconButton.performClick();
        assertFalse(torchLit());
    }

    @Test
    public void flashingTogglesTheTorchOnItsTimingAndSlowerInTheBackground() {
        quickStartOff();
        ActivityController<FullscreenActivity> controller = launch();
        FullscreenActivity activity = controller.get();
        activity.showOptionButton.performClick();

        activity.flashingIconButton.performClick();
        assertTrue(torchLit());
        idle(175);
        assertFalse(torchLit());
        idle(500);
        assertTrue(torchLit());

        // Pausing does not finish the activity. From the pause the torch is dark by 175 ms and
        // stays dark through 2174 ms. It lights at exactly 2175 ms, stays lit through 2874 ms and
        // goes out at 2875 ms, so the background phase is lit for 700 ms.
        controller.pause();
        assertFalse(activity.isFinishing());
        idle(175);
        assertFalse(torchLit());
        idle(1999);
        assertFalse(torchLit());
        idle(1);
        assertTrue(torchLit());
        idle(699);
        assertTrue(torchLit());
        idle(1);
        assertFalse(torchLit());
    }

    @Test
    public void withoutTorchModeOnlyTheScreenLightIsLeft() {
        // Replacing the field makes torchLit read the new Parameters, which offer only the off
        // mode.
        camera = giveTheDeviceAnLed(Camera.Parameters.FLASH_MODE_OFF);
        FullscreenActivity activity = launch().get();

        assertEquals(app().getString(R.string.only_screen_light), ShadowToast.getTextOfLatestToast());
        assertEquals(2, activity.mode);
        assertEquals(View.GONE, activity.ledModeButton.getVisibility());
        assertEquals(View.GONE, activity.screenLedModeButton.getVisibility());
        assertEquals(0xFFFFFFFF, screenColor(activity));
        assertFalse(torchLit());
    }

    @Test
    public void aFailedLedFallsBackToTheScreenLight() {
        quickStartOff();
        FullscreenActivity activity = launch().get();
        // Releasing the camera before the press makes the LED fail when it is switched on.
        activity.flashlight.release(); // The camera is gone

        press(activity.switchFlashLightButton);
        assertEquals(app().getString(R.string.only_screen_light), ShadowToast.getTextOfLatestToast());
        assertEquals(2, activity.mode);
        assertTrue(selected(activity.screenModeButton));
        assertEquals(0xFFFFFFFF, screenColor(activity));
    }

    @Test
    public void savedColourLoadsAndAPickMovesLedModeToScreenMode() {
        quickStartOff();
        // The saved red 0xFFFF0000 is loaded as the screen colour and appears as spinner position
        // 1. Picking item 2 gives green 0xFF00FF00 and switches mode 1 to mode 2.
        savedPrefs().edit().putInt("screenColor", 0xFFFF0000).apply();
        FullscreenActivity activity = launch().get();
        assertEquals(0xFFFF0000, activity.screenColor);

        activity.colorPickerButton.performClick();
        // idle(0) runs the tasks already posted, so the dialog exists before it is read.
        idle(0);
        assertEquals(1, activity.colorSpinner.getSelectedItemPosition());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        idle(0);
        assertEquals(0xFF00FF00, activity.screenColor);
        assertEquals(2, activity.mode);
        assertEquals(app().getString(R.string.screen_flashlight), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWithTheLedLitKeepsItAndDestroyReleasesTheCamera() {
        ActivityController<FullscreenActivity> controller = launch();
        // Kept in a local so that the release check after destroy uses the camera the app opened.
        Camera appCamera = controller.get().flashlight.camera;

        // Pause and stop without finishing leave the torch lit. Only destroy puts it out and
        // releases the camera.
        controller.pause().stop();
        assertFalse(controller.get().isFinishing());
        assertTrue(torchLit());

        controller.destroy();
        assertFalse(torchLit());
        assertTrue(shadowOf(appCamera).isReleased());
    }
}
