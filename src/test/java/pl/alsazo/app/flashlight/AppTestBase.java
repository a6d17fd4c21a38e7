/*
 * Shared helpers for the Robolectric checks. They reach the app and its saved preferences, start
 * the main screen, move the main looper's clock, imitate touches and dialog clicks, and read back
 * drawables, colours and the system brightness. prepareDevice runs before each check, so every one
 * starts from the same brightness and brightness mode, with the network permissions granted and
 * sounds that the media player can play. Work the app posts, delays it schedules and dialog
 * answers happen only when the looper is idled, so callers idle after each action whose effects
 * come later.
 */
package pl.alsazo.app.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

// Helpers of the tests, which start the app as its launcher does
public abstract class AppTestBase {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences savedPrefs() {
        // The activity keeps its settings in this file. Checks write into it before launch to
        // choose the launch count and the on/off switches.
        return app().getSharedPreferences("FullscreenActivity", Context.MODE_PRIVATE);
    }

    // Starts the app from the manifest's launcher intent and lets the quick start run
    static ActivityController<FullscreenActivity> launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup takes the activity through create, start, post-create and resume, and makes it
        // visible.
        ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class, launcher).setup();
        // The 110 ms of looper time is what the quick start needs to have happened before the
        // controller is returned.
        idle(110);
        return controller;
    }

    static void idle(long milliseconds) {
        // idleFor runs every task that falls due within this span of looper time, moving the clock
        // forward. A value of 0 runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    static void press(View view) {
        // Only ACTION_DOWN is sent, and the switch reacts to it. An ACTION_UP alone leaves the
        // light unchanged.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    // Dialog buttons answer through the main looper
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(0);
    }

    static int resId(Drawable drawable) {
        // Robolectric records which resource each drawable was built from, so drawables can be
        // compared by resource id.
        return shadowOf(drawable).getCreatedFromResId();
    }

    // The screen light's colour, or the resource id of the background image
    static int screenColor(FullscreenActivity activity) {
        Drawable background = activity.findViewById(R.id.screen).getBackground();
        // The result is one of two kinds: a colour int while a colour fills the screen, or a
        // resource id for a background image such as the off screen. Compare it only with the
        // matching kind.
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : resId(background);
    }

    static boolean selected(View button) {
        // A mode button counts as selected when its background is filled with this highlight
        // colour.
        return ((GradientDrawable) button.getBackground()).getColor().getDefaultColor() == 0xFF1E88E5;
    }

    static int brightness() {
        // The default of -1 shows up when the setting is missing.
        return Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    static void denyWriteSettings() {
        AppOpsManager appOps = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED on the write-settings operation makes the app see that it may not change
        // system settings.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    static void quickStartOff() {
        // With autoOnStatus false, the screen light does not start at launch.
        savedPrefs().edit().putBoolean("autoOnStatus", false).apply();
    }

    // Brightness 100 on automatic, sounds that the media player can play, and the manifest's network permissions, which
    // a device grants at install
    @Before
    public void prepareDevice() {
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        // An empty MediaInfo for every data source lets the shadow player prepare and start any
        // sound instead of failing.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
    }
}
