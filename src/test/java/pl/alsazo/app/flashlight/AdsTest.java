package pl.alsazo.app.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends AppTestBase {

    static List<String> adRequests() {
        return ShadowLog.getLogsForTag("Ads").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    // The launch before this one was the sixth, so ads are due
    static FullscreenActivity launchSeventh() {
        savedPrefs().edit().putInt("viewCounter", 6).apply();
        quickStartOff();
        FullscreenActivity activity = launch().get();
        idle(0);
        return activity;
    }

    @Test
    public void theFirstSixLaunchesShowNoAds() {
        savedPrefs().edit().putInt("viewCounter", 5).apply();
        quickStartOff();
        FullscreenActivity activity = launch().get();
        idle(0);

        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        activity.showOptionButton.performClick();
        idle(0);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(adRequests().isEmpty());
    }

    @Test
    public void adsTurnedOffShowNone() {
        savedPrefs().edit().putBoolean("noAdsKey", true).apply();
        FullscreenActivity activity = launchSeventh();

        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(adRequests().isEmpty());
    }

    @Test
    public void consentFormChoiceDecidesTheBannerAndIsKept() {
        FullscreenActivity activity = launchSeventh();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        assertTrue(adRequests().isEmpty());

        click(form, AlertDialog.BUTTON_NEGATIVE); // Non-personalized ads
        assertEquals(1, adRequests().size());
        assertTrue(adRequests().get(0), adRequests().get(0).startsWith("banner") && adRequests().get(0).contains("npa=1"));

        // The next launch finds the stored choice and asks no more
        ShadowDialog.reset();
        launch();
        idle(0);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(adRequests().get(1).contains("npa=1"));
    }

    @Test
    public void personalizedConsentRequestsPersonalizedAds() {
        launchSeventh();
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);

        assertEquals(1, adRequests().size());
        assertFalse(adRequests().get(0), adRequests().get(0).contains("npa"));
    }

    @Test
    public void optionsTryOneInterstitialWithTheWaitDialog() {
        FullscreenActivity activity = launchSeventh();
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);

        activity.showOptionButton.performClick();
        AlertDialog wait = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.ads_loading), shadowOf(wait).getTitle());
        assertTrue(wait.isShowing());
        assertEquals(View.VISIBLE, activity.modeLayout.getVisibility());

        idle(0); // No ad server: the request fails
        assertFalse(wait.isShowing());
        assertTrue(adRequests().get(1), adRequests().get(1).startsWith("interstitial") && adRequests().get(1).contains("npa=1"));
        assertTrue(activity.resumeAllowed);

        activity.showOptionButton.performClick();
        activity.showOptionButton.performClick();
        idle(5000);
        assertEquals(2, adRequests().size());
    }

    @Test
    public void theThirdSwitchPressThatTurnsTheLightOffTriesAnInterstitial() {
        FullscreenActivity activity = launchSeventh();
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);

        press(activity.switchFlashLightButton);
        press(activity.switchFlashLightButton);
        press(activity.switchFlashLightButton);
        assertEquals(1, adRequests().size());
        press(activity.switchFlashLightButton);
        idle(0);
        assertTrue(adRequests().get(1).startsWith("interstitial"));
    }
}
