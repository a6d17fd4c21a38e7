/*
 * Renders the launched activity's decor view into an ARGB_8888 bitmap of the view's size and
 * writes it to target/screenshot.png. The device first gets the same LED setup as LedTest and the
 * accelerometer and magnetic field sensors through CompassTest.
 */
package pl.alsazo.app.flashlight;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

// The start: launches the app on a phone with a flash LED, lets its quick start run and saves the screen as a PNG
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        LedTest.giveTheDeviceAnLed(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        CompassTest.addSensor(Sensor.TYPE_ACCELEROMETER);
        CompassTest.addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // The qualifiers give a 360 by 640 dp screen at xhdpi, which is 2 pixels per dp.
        View screen = launch().get().getWindow().getDecorView();

        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw produce real pixels.
        screen.draw(new Canvas(shot));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of the main screen: " + png.getAbsolutePath());
    }
}
