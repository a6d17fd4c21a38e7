/*
 * Robolectric checks of the main screen, each starting from a fresh launch through the shared
 * helpers. They cover the launch counter and quick start, the screen light and its brightness, and
 * the mode buttons with and without an LED or the right to write settings. They also cover the
 * colour list, flashing timing, the option rows, the saved toggles, the info dialog, the hidden
 * ads switch, the window of launches with a rating prompt, analytics hits, and what leaving the
 * screen does. State passes between launches only through the saved preferences file, so each
 * check writes it before launching to pick its case.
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
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest extends AppTestBase {

    @Test
    public void launchCountsAndQuickStartsTheScreenLight() {
        FullscreenActivity activity = launch().get();

        // With no saved file the counter reads 0, so the first launch stores 1.
        assertEquals(1, savedPrefs().getInt("viewCounter", 0));
        assertTrue(activity.running);
        assertEquals(0xFFFFFFFF, screenColor(activity));
        // Quick start raised the brightness from the 100 set before each check to 250.
        assertEquals(250, brightness());
        assertEquals(R.drawable.button_on, resId(activity.switchFlashLightButton.getDrawable()));
        // Sound and vibration are on by default, so turning the light on plays the on click and
        // vibrates for 100 ms.
        assertEquals(R.raw.click_on3, shadowOf(activity.mp).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mp).getState());
        assertEquals(100, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void launchLoadsSavedStatesAndStaysDarkWithoutQuickStart() {
        savedPrefs().edit().putBoolean("soundStatus", false).putBoolean("vibrateStatus", false)
                .putBoolean("autoOnStatus", false).putInt("viewCounter", 4).apply();
        FullscreenActivity activity = launch().get();

        // The saved 4 becomes 5, because each launch adds one.
        assertEquals(5, activity.viewCounter);
        assertFalse(activity.running);
        // The light never came on, so brightness stays at the 100 set before each check.
        assertEquals(100, brightness());
        assertEquals(R.drawable.sound_off2, resId(activity.soundButton.getDrawable()));
        assertEquals(R.drawable.vibrate_off, resId(activity.vibrateButton.getDrawable()));
        assertEquals(R.drawable.auto_off, resId(activity.autoOnButton.getDrawable()));
        // With the light never turned on and sound off, no click player was ever made.
        assertNull(activity.mp);
    }

    @Test
    public void switchTurnsTheScreenLightOffAndOnAgain() {
        FullscreenActivity activity = launch().get();

        press(activity.switchFlashLightButton);
        assertFalse(activity.running);
        // When off, the screen shows a background image, so screenColor gives its resource id.
        assertEquals(R.drawable.bg_off, screenColor(activity));
        // Turning the light off puts back the brightness it found.
        assertEquals(100, brightness());
        assertEquals(R.drawable.button_off, resId(activity.switchFlashLightButton.getDrawable()));
        assertEquals(R.raw.click_off3, shadowOf(activity.mp).getSourceResId());

        activity.switchFlashLightButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Lifting the finger does not toggle again, so one tap changes the light once.
        assertFalse(activity.running);

        press(activity.switchFlashLightButton);
        assertTrue(activity.running);
        assertEquals(0xFFFFFFFF, screenColor(activity));
        assertEquals(250, brightness());
    }

    @Test
    public void screenLightLeavesBrightnessAloneWithoutTheRightToWriteSettings() {
        denyWriteSettings();
        FullscreenActivity activity = launch().get();

        // Without the right the screen still turns white, but the brightness stays at 100.
        assertTrue(activity.running);
        assertEquals(0xFFFFFFFF, screenColor(activity));
        assertEquals(100, brightness());
    }

    @Test
    public void withoutLedOnlyTheScreenModeIsOffered() {
        quickStartOff();
        FullscreenActivity activity = launch().get();

        // Mode 2 goes with the screen button being the selected one, and the LED buttons are
        // hidden.
        assertEquals(2, activity.mode);
        assertEquals(View.GONE, activity.ledModeButton.getVisibility());
        assertEquals(View.GONE, activity.screenLedModeButton.getVisibility());
        assertTrue(selected(activity.screenModeButton));
        assertFalse(selected(activity.ledModeButton));

        // The hidden LED button still answers a click: it keeps mode 2 and explains why with a
        // toast.
        activity.ledModeButton.performClick();
        assertEquals(2, activity.mode);
        assertEquals(app().getString(R.string.only_screen_light), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenButtonAsksOnceForTheRightToChangeSettings() {
        denyWriteSettings();
        quickStartOff();
        FullscreenActivity activity = launch().get();

        activity.screenModeButton.performClick();
        Intent asked = shadowOf(activity).getNextStartedActivity();
        // The request opens the system settings page for this package's right to write settings.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        assertEquals("package:" + app().getPackageName(), asked.getDataString());

        activity.screenModeButton.performClick();
        // getNextStartedActivity also removes the intent it returns, so null here means the second
        // press started nothing new.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void colourButtonOpensTheListOnTheCurrentColourAndAPickIsSaved() {
        quickStartOff();
        FullscreenActivity activity = launch().get();

        activity.colorPickerButton.performClick();
        // idle(0) runs the posted work that shows the list dialog.
        idle(0);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(list.isShowing());
        // The spinner sits on position 0, the colour in use so far.
        assertEquals(0, activity.colorSpinner.getSelectedItemPosition());

        // Item 1 picks the second colour, and the assertions check that it is applied, saved and
        // shown on the button.
        list.getListView().performItemClick(null, 1, 1);
        idle(0);
        assertEquals(0xFFFF0000, activity.screenColor);
        assertEquals(0xFFFF0000, savedPrefs().getInt("screenColor", 0));
        assertEquals(0xFFFF0000, ((ColorDrawable) activity.colorPickerButton.getBackground()).getColor());
    }

    @Test
    public void flashingFollowsItsTimingUntilTheBarIsAtZero() {
        quickStartOff();
        FullscreenActivity activity = launch().get();
        activity.showOptionButton.performClick();

        activity.flashingIconButton.performClick();
        // Level 7 lights the screen for 175 ms and then keeps it dark for 500 ms. It is dark from
        // 175 through 674 ms and lit again at 675 ms, as the idles below trace.
        assertEquals(7, activity.freqSeekBar.getProgress());
        assertEquals(0xFFFFFFFF, screenColor(activity));
        idle(175);
        assertEquals(0xFF000000, screenColor(activity));
        idle(499);
        assertEquals(0xFF000000, screenColor(activity));
        idle(1);
        assertEquals(0xFFFFFFFF, screenColor(activity));

        // Level 0 stops the flashing at once, and 2 s later no pending step has brought it back.
        activity.freqSeekBar.setProgress(0);
        assertFalse(activity.running);
        idle(2000);
        assertEquals(R.drawable.bg_off, screenColor(activity));
    }

    @Test
    public void optionsButtonShowsAndHidesTheRowsAndClosingStopsFlashing() {
        quickStartOff();
        FullscreenActivity activity = launch().get();

        activity.showOptionButton.performClick();
        assertEquals(View.VISIBLE, activity.modeLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.settingLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.flashingIconButton.getVisibility());

        activity.flashingIconButton.performClick();
        assertTrue(activity.running);
        // The screen light hides the options; the button still answers a press
        activity.showOptionButton.performClick();
        // Closing the options sets frequency to 0, which stops both the flashing and the light.
        assertEquals(0, activity.frequency);
        assertFalse(activity.running);
        assertEquals(View.INVISIBLE, activity.modeLayout.getVisibility());
        assertEquals(View.INVISIBLE, activity.settingLayout.getVisibility());
        assertEquals(View.INVISIBLE, activity.flashingIconButton.getVisibility());
    }

    @Test
    public void soundVibrationAndQuickStartButtonsToggleAndAreSaved() {
        quickStartOff();
        FullscreenActivity activity = launch().get();

        activity.soundButton.performClick();
        assertFalse(savedPrefs().getBoolean("soundStatus", true));
        assertEquals(R.drawable.sound_off2, resId(activity.soundButton.getDrawable()));
        activity.vibrateButton.performClick();
        assertFalse(savedPrefs().getBoolean("vibrateStatus", true));
        assertEquals(R.drawable.vibrate_off, resId(activity.vibrateButton.getDrawable()));
        // Quick start was off, so the first press turns it on and the second turns it off with a
        // toast.
        activity.autoOnButton.performClick();
        assertTrue(savedPrefs().getBoolean("autoOnStatus", false));
        assertEquals(R.drawable.auto_on, resId(activity.autoOnButton.getDrawable()));
        activity.autoOnButton.performClick();
        assertFalse(savedPrefs().getBoolean("autoOnStatus", true));
        assertEquals(app().getString(R.string.automatic_launch_turned_off), ShadowToast.getTextOfLatestToast());

        // A second press on sound turns it back on and saves that.
        activity.soundButton.performClick();
        assertTrue(savedPrefs().getBoolean("soundStatus", false));
        assertEquals(R.drawable.sound_on2, resId(activity.soundButton.getDrawable()));
    }

    @Test
    public void infoDialogOpensTheStoreAndPolicyPagesAndReloadsConsent() {
        quickStartOff();
        FullscreenActivity activity = launch().get();

        activity.infoButton.performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.flashlight_info), shadowOf(info).getMessage());
        // The positive button opens the app's store page, and the neutral button opens the privacy
        // policy page.
        click(info, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=pl.alsazo.app.flashlight",
                shadowOf(activity).getNextStartedActivity().getDataString());
        click(info, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("http://www.lightapp.example/app/policy/?package=pl.alsazo.app.flashlight",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // The consent lookup found consent to apply, so the dialog offers the consent form again
        assertEquals("GDPR Privacy", info.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(info, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        // The consent form's message carries the gdpr_support flag.
        assertTrue(shadowOf(consent).getMessage().toString().contains("gdpr_support=true"));
    }

    @Test
    public void longPressOnInfoTurnsAdsOffAndOn() {
        quickStartOff();
        FullscreenActivity activity = launch().get();

        // performLongClick returning true shows that the long press was handled.
        assertTrue(activity.infoButton.performLongClick());
        assertTrue(savedPrefs().getBoolean("noAdsKey", false));
        // Each long press flips noAdsKey and reports the new state in a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ads disabled"));
        activity.infoButton.performLongClick();
        assertFalse(savedPrefs().getBoolean("noAdsKey", true));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ads enabled"));
    }

    @Test
    public void ratingPromptOnTheThirdLaunchSendsADislikeByEmail() {
        // With 2 saved, this launch is the third.
        savedPrefs().edit().putInt("viewCounter", 2).apply();
        FullscreenActivity activity = launch().get();

        // The prompt comes with the switch press, not at launch.
        press(activity.switchFlashLightButton);
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.rate_dialog_title), shadowOf(rate).getTitle());
        // Showing the prompt saves 100, which is past the last launch that prompts, so it is not
        // asked again.
        assertEquals(100, savedPrefs().getInt("viewCounter", 0));

        click(rate, AlertDialog.BUTTON_POSITIVE);
        // The positive answer builds a chooser that wraps an email intent to the feedback address.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:feedback@lightapp.example", email.getDataString());
    }

    @Test
    public void ratingPromptOnlyFromTheThirdToThe99thLaunch() {
        // Each row holds the saved counter and whether a prompt is expected. Saved 1 and 99 mean
        // launches 2 and 100, which get none; saved 2 and 98 mean launches 3 and 99, which do.
        int[][] launchesAndPrompt = {{1, 0}, {2, 1}, {98, 1}, {99, 0}};
        for (int[] row : launchesAndPrompt) {
            // noAdsKey keeps the consent form from becoming the latest dialog on launches where
            // ads would be due.
            savedPrefs().edit().putInt("viewCounter", row[0]).putBoolean("noAdsKey", true).apply();
            FullscreenActivity activity = launch().get();
            // The reset comes after launch, so only a dialog from the switch press counts.
            ShadowDialog.reset();
            press(activity.switchFlashLightButton);
            assertEquals("launch " + (row[0] + 1), row[1] == 1, ShadowDialog.getLatestDialog() != null);
        }
    }

    @Test
    public void ratingPromptOffersTheStorePage() {
        // Saved 9 means launch 10, inside the window, and with ads off the latest dialog is the
        // prompt.
        savedPrefs().edit().putInt("viewCounter", 9).putBoolean("noAdsKey", true).apply();
        FullscreenActivity activity = launch().get();

        press(activity.switchFlashLightButton);
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        // After the store answer the counter reads 103.
        assertEquals(103, savedPrefs().getInt("viewCounter", 0));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void analyticsGetsScreenViewsAndErrorEvents() throws InterruptedException {
        ShadowLog.setLoggable("GAv4", Log.DEBUG);
        quickStartOff();
        FullscreenActivity activity = launch().get();
        // checkActivities(true) makes startActivity throw when nothing handles the intent, and the
        // app reports that failure as an analytics event.
        shadowOf(app()).checkActivities(true); // No store app is installed

        activity.infoButton.performClick();
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);

        // Google Analytics takes the hits on its own thread, in order, and logs each one
        List<String> hits = List.of();
        // This polls up to 100 times at 50 ms, about 5 s, until the error hit appears in the log.
        for (int wait = 0; wait < 100 && hits.stream().noneMatch(hit -> hit.contains("ea=Rate app error")); wait++) {
            Thread.sleep(50);
            hits = ShadowLog.getLogsForTag("GAv4").stream().map(log -> log.msg)
                    .filter(msg -> msg.startsWith("Hit delivery requested")).collect(Collectors.toList());
        }
        // Each hit is a parameter string: cd is the screen name, t the hit type, and ec and ea the
        // event category and action.
        assertTrue(hits.toString(), hits.stream().anyMatch(hit -> hit.contains("cd=Main screen") && hit.contains("t=screenview")));
        assertTrue(hits.toString(), hits.stream().anyMatch(hit -> hit.contains("cd=Info screen") && hit.contains("t=screenview")));
        assertTrue(hits.toString(), hits.stream().anyMatch(hit -> hit.contains("ea=Rate app error: android.content.ActivityNotFoundException")
                && hit.contains("ec=Action") && hit.contains("t=event")));
    }

    @Test
    public void leavingWithTheScreenLightFinishesAndRestoresBrightness() {
        ActivityController<FullscreenActivity> controller = launch();
        assertEquals(250, brightness());

        controller.pause();
        // With the light on, pause finishes the activity.
        assertTrue(controller.get().isFinishing());
        controller.stop();
        // stop puts back both the brightness and the automatic brightness mode found before the
        // light came on.
        assertEquals(100, brightness());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
    }

    @Test
    public void leavingForTheStoreKeepsTheActivity() {
        quickStartOff();
        ActivityController<FullscreenActivity> controller = launch();
        controller.get().infoButton.performClick();
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);

        controller.pause();
        // Pausing after the store page was started does not finish the activity, so it is still
        // there when the user comes back.
        assertFalse(controller.get().isFinishing());
    }
}
