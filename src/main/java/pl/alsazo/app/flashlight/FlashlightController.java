/*
 * Uses the camera's flash as a steady light. init opens the default camera and reports whether it
 * offers torch mode. turnOn and turnOff set the flash mode, start or stop the preview to match,
 * and read the mode back. release hands the camera back. The mode methods work on the camera that
 * init opened, so init comes first. hasFlash asks only the package manager and needs no camera.
 */
package pl.alsazo.app.flashlight;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import java.util.List;

// The LED, driven through the camera's torch flash mode
public class FlashlightController {
    private final Context context;
    Camera camera;

    public FlashlightController(Context context) {
        this.context = context;
    }

    boolean hasFlash() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    // Opens the camera; true when it opened and offers torch mode
    boolean init() {
        try {
            camera = Camera.open();
            List<String> flashModes = camera.getParameters().getSupportedFlashModes();
            // A null list means the camera reports no flash modes at all.
            return flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        } catch (Exception e) {
            // Any failure, such as the camera being in use, counts as having no usable LED, and
            // the camera field may then stay null.
            return false;
        }
    }

    // True when the LED is lit
    boolean turnOn() {
        return setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    void turnOff() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private boolean setFlashMode(String flashMode) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(flashMode);
            camera.setParameters(parameters);
            if (Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
                camera.startPreview();
            } else {
                camera.stopPreview();
            }

            // The mode is read back, so a device that accepts the call but keeps another mode
            // reports false.
            return flashMode.equals(camera.getParameters().getFlashMode());
        } catch (Exception e) {
            return false;
        }
    }

    void release() {
        if (camera != null) {
            camera.release();
            // Setting the field to null makes a second release do nothing.
            camera = null;
        }
    }
}
