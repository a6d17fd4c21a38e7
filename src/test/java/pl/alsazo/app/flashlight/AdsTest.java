/*
 * Robolectric checks of when the main screen shows ads. No ads appear before the seventh launch or
 * while noAdsKey is saved. Otherwise a consent form comes first: its answer decides the banner
 * request's npa extra and is stored for later launches. An interstitial is then tried behind a
 * wait dialog, from the options button and from the switch. launchSeventh seeds the saved launch
 * counter. npa reads the banner request. waitDialogShows reads the latest dialog.
 */
package pl.alsazo.app.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends AppTestBase {

    // The banner request's "npa" extra, "1" for non-personalized ads
    static String npa(FullscreenActivity activity) {
        // This works only once adRequest exists, which is null until the consent form is answered.
        return activity.adRequest.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa");
    }

    static boolean waitDialogShows() {
        AlertDialog latest = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title is checked too, because the latest dialog may instead be the consent form,
        // which stays the latest until another dialog opens.
        return latest.isShowing() && app().getString(R.string.ads_loading).equals(shadowOf(latest).getTitle());
    }

    // The launch before this one was the sixth, so ads are due
    static FullscreenActivity launchSeventh() {
        savedPrefs().edit().putInt("viewCounter", 6).apply();
        // Quick start is off so that the screen light does not hide the options and compass
        // buttons these checks press.
        quickStartOff();
        FullscreenActivity activity = launch().get();
        idle(0);
        return activity;
    }

    @Test
    public void theFirstSixLaunchesShowNoAds() {
        // With 5 saved, this launch counts as the sixth, the last one without ads.
        savedPrefs().edit().putInt("viewCounter", 5).apply();
        quickStartOff();
        FullscreenActivity activity = launch().get();
        idle(0);

        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        activity.showOptionButton.performClick();
        idle(0);
        // Pressing options on a launch without ads opens no dialog at all, not even the wait
        // dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(activity.adRequest);
    }

    @Test
    public void adsTurnedOffShowNone() {
        savedPrefs().edit().putBoolean("noAdsKey", true).apply();
        FullscreenActivity activity = launchSeventh();

        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(activity.adRequest);
    }

    @Test
    public void consentFormChoiceDecidesTheBannerAndIsKept() {
        FullscreenActivity activity = launchSeventh();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        // No banner request exists while the form is still unanswered.
        assertNull(activity.adRequest);

        click(form, AlertDialog.BUTTON_NEGATIVE); // Non-personalized ads
        assertEquals("1", npa(activity));

        // The next launch finds the stored choice and asks no more
        ShadowDialog.reset();
        // The reset clears the latest dialog, so the null below proves that the new launch showed
        // none. The counter is now past seven, so ads are still due.
        FullscreenActivity next = launch().get();
        idle(0);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("1", npa(next));
    }

    @Test
    public void personalizedConsentRequestsPersonalizedAds() {
        FullscreenActivity activity = launchSeventh();
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);

        // Personalized ads carry no npa extra, so the lookup gives null.
        assertNull(npa(activity));
    }

    @Test
    public void optionsTryOneInterstitialWithTheWaitDialog() {
        FullscreenActivity activity = launchSeventh();
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);

        activity.showOptionButton.performClick();
        assertTrue(waitDialogShows());
        // The option rows open even while the wait dialog shows.
        assertEquals(View.VISIBLE, activity.modeLayout.getVisibility());

        idle(5000); // No ad comes from the ad server, or the request fails sooner
        assertFalse(waitDialogShows());
        assertTrue(activity.resumeAllowed);

        // Closing and reopening the options brings no second wait dialog, because only one
        // interstitial is tried.
        activity.showOptionButton.performClick();
        activity.showOptionButton.performClick();
        assertFalse(waitDialogShows());
    }

    @Test
    public void theThirdSwitchPressThatTurnsTheLightOffTriesAnInterstitial() {
        FullscreenActivity activity = launchSeventh();
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);

        // Starting dark, the presses turn the light on, off, on and off. The second press turns it
        // off before three presses have happened, and only the fourth, an off press after the
        // third, brings the wait dialog.
        press(activity.switchFlashLightButton);
        press(activity.switchFlashLightButton);
        press(activity.switchFlashLightButton);
        assertFalse(waitDialogShows());
        press(activity.switchFlashLightButton);
        assertTrue(waitDialogShows());
    }
}
