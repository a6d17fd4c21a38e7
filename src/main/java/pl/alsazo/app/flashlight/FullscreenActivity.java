/*
 * Runs a full-screen flashlight that lights the camera LED through FlashlightController, the
 * display in a chosen color at raised brightness, or both, optionally flashing at a user-set rate.
 * onCreate reads saved preferences, probes the LED, wires every control in initListeners and
 * starts the consent, banner and interstitial ad flows. startLight, stopLight, resetLight and the
 * toggleLight/scheduleFlashing loop then move the shared fields mode, running and screenLightOn
 * between states on the main-thread handler. A launch counter in preferences gates the rating
 * prompt and ads, sensor readings rotate the compass button, and onPause finishes the activity
 * unless the LED should keep shining or another screen was opened on purpose.
 */
package pl.alsazo.app.flashlight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Also acts as the sensor listener for the compass button; it is registered in onResume only when
 * both sensors exist and unregistered in every onPause.
 */
public class FullscreenActivity extends AppCompatActivity implements SensorEventListener {

    ImageButton switchFlashLightButton; // Turn on / off button
    ImageButton soundButton; // Sound on / off button
    ImageButton vibrateButton; // Vibration on / off button
    ImageButton autoOnButton; // Autolaunch on / off button
    ImageButton infoButton; // Info button
    ImageButton screenModeButton; // Screen mode
    ImageButton ledModeButton; // Led mode
    ImageButton screenLedModeButton; // Screen and led mode
    ImageButton flashingIconButton; // Flashing on / off button
    ImageButton colorPickerButton; // Color picker button
    ImageButton showOptionButton; // Show options button
    ImageButton compassButton; // Compass button

    LinearLayout modeLayout;
    LinearLayout settingLayout;

    Spinner colorSpinner; // Choose screen color spinner

    MediaPlayer mp; // Sound player
    FlashlightController flashlight; // Flashlight
    private RelativeLayout screenLayout;
    AlertDialog loadingDialog;

    SeekBar freqSeekBar;
    Toast lastToast; // Last information toast
    private Vibrator vibrator;

    /**
     * Opaque ARGB value used as the screen-light background; persisted under "screenColor" and
     * defaulting to 0xFFFFFFFF.
     */
    int screenColor; // Screen light color
    private boolean screenLightOn; // Screen  state
    /**
     * Launch count kept in preferences under "viewCounter"; normally increments once per onCreate,
     * but showRateDialog jumps it to 100 or 103 to steer shouldShowAds.
     */
    int viewCounter;
    /**
     * Stays 0 when the brightness read in onCreate throws; every brightness write and restore
     * checks for non-zero, so the system setting is then never touched.
     */
    int savedBrightness = 0; // Last brightness
    int savedBrightnessMode = 0; // Last brightness mode
    public static String appPackage;
    /**
     * Can also be forced to 2 at runtime when the LED is missing or fails to turn on.
     */
    int mode = 1; // 1: Led only, 2: Screen only, 3: Screen + led
    int flashingMode = 0; // 0: off, 1: on
    /**
     * Mirrors freqSeekBar progress; 0 means steady light, and larger values shorten both the on
     * and off phases in scheduleFlashing.
     */
    int frequency = 0; // 0: off
    /**
     * Holds the auto-start runnable and the next flash toggle; removeCallbacksAndMessages(null) on
     * it drops all of them at once.
     */
    final Handler handler = new Handler();
    /**
     * Stays false until the color button is tapped, so spinner selections fired while the adapter
     * is first laid out are ignored.
     */
    boolean colorPicked = false;
    String[] colorNames = new String[8]; // Colors available to choose
    /**
     * True while the user has the light switched on, even during the dark phase of flashing;
     * toggleLight and scheduleFlashing do nothing while it is false.
     */
    boolean running = false; // App start (led/screen light on)
    Boolean soundOn; // Sound on/off
    Boolean vibrateOn; // Vibrate on/off
    Boolean autoOn; // Quickstart on/off

    /**
     * True below Android M, where writing system brightness needs no runtime grant; on M and above
     * it is rechecked on every switch touch.
     */
    boolean canWriteSettings = false;
    boolean optionsVisible = false; // Options state

    SharedPreferences prefs; // Saved preferences object
    /**
     * Result of the last FlashlightController.turnOn call; false after a failed turnOn makes
     * startLight and toggleLight fall back to screen-only mode.
     */
    boolean lightAvailable = false; // Flash led light availability (corrected during run app)
    /**
     * Set to false before launching another screen (store, mail, settings, ad, compass) so that
     * the resulting onPause does not finish the activity; onResume sets it back.
     */
    boolean resumeAllowed = true; // Finish the app when it is paused
    /**
     * Result of FlashlightController.init; copied into hasLed so later checks only consult hasLed.
     */
    boolean ledAvailable = false;
    boolean flashingHintShown = false;
    boolean ledHintShown = false;
    boolean screenLedHintShown = false;
    boolean screenHintShown = false;
    Activity activity;
    boolean writeSettingsRequested = false;
    boolean adsDisabled = false;
    /**
     * Starts true and flips to false after the first calibration toast, so that toast appears at
     * most once per activity instance.
     */
    boolean calibrationWarningShown = true;
    AdRequest adRequest;
    private AdView bannerAd;


    ConsentInformation consentInfo;
    ConsentForm consentForm;
    /**
     * Decides whether ad requests carry the non-personalized extra; set by the consent callbacks
     * before each banner load.
     */
    Boolean personalizedAds = false;
    /**
     * True when the consent SDK reports the request location as EEA or unknown; also changes the
     * info dialog's first button into a consent-form trigger.
     */
    Boolean consentRequired = false;
    /**
     * Multiplier on flash durations: 1 in the foreground, 4 after onPause, so a flashing LED left
     * running in the background blinks four times slower.
     */
    int timeFactor = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);
        // Kept so anonymous listeners can pass this activity to Settings.System.canWrite.
        activity = this;
        FullscreenActivity.appPackage = getApplicationContext().getPackageName();
        // Brightness changes need the write-settings grant on Android M and later; older versions
        // get it from the manifest, so canWriteSettings is true there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            canWriteSettings = false;
        } else {
            canWriteSettings = true;
        }

        // Get saved preferences
        prefs = getPreferences(Activity.MODE_PRIVATE);

        tracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();

        colorNames[0] = getResources().getString(R.string.white);
        colorNames[1] = getResources().getString(R.string.red);
        colorNames[2] = getResources().getString(R.string.green);
        colorNames[3] = getResources().getString(R.string.blue);
        colorNames[4] = getResources().getString(R.string.yellow);
        colorNames[5] = getResources().getString(R.string.pink);
        colorNames[6] = getResources().getString(R.string.warm_white);
        colorNames[7] = getResources().getString(R.string.cold_white);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        switchFlashLightButton = (ImageButton) findViewById(R.id.switchFlashLightButton);
        soundButton = (ImageButton) findViewById(R.id.soundButton);
        vibrateButton = (ImageButton) findViewById(R.id.vibrateButton);
        autoOnButton = (ImageButton) findViewById(R.id.autoOnButton);
        infoButton = (ImageButton) findViewById(R.id.infoButton);
        screenModeButton = (ImageButton) findViewById(R.id.screenModeButton);
        ledModeButton = (ImageButton) findViewById(R.id.ledModeButton);
        screenLedModeButton = (ImageButton) findViewById(R.id.screenLedModeButton);
        flashingIconButton = (ImageButton) findViewById(R.id.flashingIconButton);
        colorPickerButton = (ImageButton) findViewById(R.id.colorPickerButton);
        showOptionButton = (ImageButton) findViewById(R.id.showOptionButton);
        screenLayout = (RelativeLayout) findViewById(R.id.screen);
        freqSeekBar = (SeekBar) findViewById(R.id.freqSeekBar);
        modeLayout = (LinearLayout) findViewById(R.id.modeLayout);
        settingLayout = (LinearLayout) findViewById(R.id.settingLayout);
        compassButton = (ImageButton) findViewById(R.id.compassButton);
        colorSpinner = (Spinner) findViewById(R.id.colorSpinner); // Choose screen color spinner
        // The adapter draws each row from colorNames plus a parallel color table, so colorNames
        // must be filled before this line.
        colorSpinner.setAdapter(new FullscreenActivity.ColorSpinnerAdapter(this,
                R.layout.spinner_row, colorNames));

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");


        URL privacyPolicyURL = null;
        try {

            // If the URL cannot be built, privacyPolicyURL stays null and is still passed to the
            // consent form builder below.
            privacyPolicyURL = new URL("http://www.lightapp.example/app/policy/?gdpr_support=true&package=" + FullscreenActivity.appPackage);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // The form is built here but only fetched by consentForm.load(); its listener shows it as
        // soon as it loads, and closing it decides personalization and requests the banner.
        consentForm = new ConsentForm.Builder(this, privacyPolicyURL)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        try {
                            // Any exception from show is swallowed, and in that case no banner
                            // request follows for this launch.
                            consentForm.show();

                        } catch (Exception e) {
                            return;
                        }

                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form open
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean fromStorage) {
                        // Consent form closed
                        personalizedAds = consentStatus == ConsentStatus.PERSONALIZED;

                        loadBannerAd();
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Form errors are only reported as an analytics event; the banner is not
                        // loaded on this path.
                        tracker.send(new HitBuilders
                                .EventBuilder()
                                .setCategory("Action")
                                .setAction("GDPR5 onConsentFormError: " + errorDescription)
                                .build());
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();

        consentInfo = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-0000000000000000"};
        // Decision tree: outside the EEA, or with consent already PERSONALIZED, a personalized
        // banner loads; inside it, NON_PERSONALIZED loads a non-personalized banner, and UNKNOWN
        // opens the consent form.
        consentInfo.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                consentRequired = consentInfo.isRequestLocationInEeaOrUnknown();

                if (consentRequired && consentStatus != ConsentStatus.PERSONALIZED) {
                    if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                        personalizedAds = false;
                        loadBannerAd();
                    } else {
                        // The form is only loaded when ads would be shown, so users in an ad-free
                        // counter range are not asked for consent.
                        if (shouldShowAds()) {
                            consentForm.load();
                        }
                    }
                } else {
                    personalizedAds = true;
                    loadBannerAd();
                }


            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                personalizedAds = false;
                // When the consent status cannot be fetched, the banner still loads, but as
                // non-personalized.
                loadBannerAd();
            }
        });

        // Save latest screen brightness value
        try {
            // Both reads may throw when a setting is absent; the catch leaves the earlier values,
            // and a savedBrightness of 0 disables all later brightness changes.
            savedBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            savedBrightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Exception e) {
            // Do nothing
        }

        // These loaders also set the button icons and must run before the autoOn check below,
        // which reads the Boolean they fill.
        loadSoundState();
        loadVibrateState();
        loadAutoOnState();
        // The counter is bumped before any shouldShowAds call in onCreate, so this launch's ad
        // decision already counts this launch.
        incrementViewCounter();

        initListeners();

        flashlight = new FlashlightController(this); // Flash light object
        // hasLed starts as the hardware report and is narrowed to the init result, so a device
        // with a flash that cannot be opened is treated as having none.
        hasLed = flashlight.hasFlash();

        if (hasLed) {
            ledAvailable = flashlight.init();
            if (!ledAvailable) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.only_screen_light), Toast.LENGTH_SHORT).show();
            }

            hasLed = ledAvailable;
        }

        // Without an LED, mode 2 is forced and the two LED mode buttons are hidden, leaving screen
        // light as the only choice.
        if (!hasLed) { // Enable only screen light
            mode = 2;
        }

        if (!hasLed) { // Hide led modes
            ledModeButton.setVisibility(View.GONE);
            screenLedModeButton.setVisibility(View.GONE);
        }

        if (autoOn) { // Launch app with flashlight on
            // The light starts 110 ms after creation; if onPause has already released the
            // controller by then, the runnable falls back to screen-only mode instead of touching
            // a null flashlight.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (flashlight == null) {
                        hasLed = false;
                        ledAvailable = false;
                        mode = 2;
                    }

                    startLight();
                }
            }, 110);
            // Feedback plays right away, before the delayed startLight runs.
            playSwitchFeedback(1);
        }

        loadScreenColor();
        updateModeButtons();

        // Init ads
        adsDisabled = prefs.getBoolean("noAdsKey", false);
        // The banner view is hidden only here, so a change to adsDisabled made later takes effect
        // on the next launch.
        if (!shouldShowAds()) {
            AdView adView = (AdView) findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
        }
        showOptionButton.setVisibility(View.VISIBLE);
        // Half transparency marks the options panel as collapsed; the options click handler
        // switches between 0.5 and 1.
        showOptionButton.setAlpha(0.5f);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Hide the compass when the accelerometer or magnetometer sensor is missing.
        // Some devices does not have a compass.
        if (accelerometer != null && magnetometer != null) {
            // hasSensors gates listener registration in onResume and every show or hide of the
            // compass button.
            hasSensors = true;
        } else {
            compassButton.setVisibility(View.INVISIBLE);
        }

        tracker.setScreenName("Main screen");
        tracker.send(new HitBuilders
                .ScreenViewBuilder()
                .build());

        // The object is always created, but its unit ID and listener are set only when ads are
        // due; requestInterstitialAd is reached only when shouldShowAds is true.
        interstitialAd = new InterstitialAd(this);

        if (shouldShowAds()) {
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {

                    try {
                        // The ad is shown only while adPending is still true; once the 5 second
                        // timeout has cleared adPending, a late load is ignored.
                        if (interstitialAd.isLoaded()) {
                            if (adPending) {
                                if (loadingDialog != null) {
                                    if (loadingDialog.isShowing()) {
                                        loadingDialog.cancel();
                                    }
                                }

                                if (adHandler != null) {
                                    // Cancels the 5 second timeout so it cannot also fire
                                    // openCompass while the ad is on screen.
                                    adHandler.removeCallbacksAndMessages(null);
                                }

                                // resumeAllowed stays false here, so the pause caused by the ad
                                // covering the activity does not finish it; onAdClosed restores
                                // it.
                                interstitialAd.show();
                                adPending = false;
                            }
                        }
                    } catch (Exception e) {
                        tracker.send(new HitBuilders
                                .EventBuilder()
                                .setCategory("Action")
                                .setAction("Interstitial onAdLoaded Exception: " + e.toString())
                                .build());
                    }

                }

                @Override
                public void onAdFailedToLoad(int i) {
                    // On failure the loading dialog and timeout are cleared and the compass target
                    // still gets its action; options and switch targets already ran their own
                    // action when the ad was requested.
                    if (adPending) {
                        try {

                            if (adHandler != null) {
                                adHandler.removeCallbacksAndMessages(null);
                            }

                            if (loadingDialog != null) {
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.cancel();
                                }
                            }

                            if (adTarget == 1) {
                                openCompass();
                            }

                        } catch (Exception e) {
                            tracker.send(new HitBuilders
                                    .EventBuilder()
                                    .setCategory("Action")
                                    .setAction("Interstitial onAdFailedToLoad Exception: " + e.toString())
                                    .build());
                        }

                        resumeAllowed = true;
                        adPending = false;
                    }
                }

                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdClosed() {
                    // After the ad closes, the compass tap that triggered it is completed, and the
                    // activity may again finish on pause.
                    resumeAllowed = true;

                    if (adTarget == 1) {
                        openCompass();
                    }
                }

                @Override
                public void onAdLeftApplication() {

                }
            });
        }
    }

    /**
     * Called from the consent callbacks once personalization is known; the view is looked up even
     * when no ad is loaded so onPause, onResume and onDestroy can still reach it.
     */
    private void loadBannerAd() {
        bannerAd = (AdView) findViewById(R.id.adView);

        if (shouldShowAds()) {
            Bundle extras = new Bundle();
            if (!personalizedAds) {
                // The "npa" extra set to "1" is how AdMob requests are marked as non-personalized.
                extras.putString("npa", "1");
            }

            adRequest = new AdRequest
                    .Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

            bannerAd.loadAd(adRequest);
        }
    }

    /**
     * Default is on; the sound toggle also calls this after saving, only to refresh the icon.
     */
    private void loadSoundState() {
        soundOn = prefs.getBoolean("soundStatus", true); // Get saved sound state
        if (soundOn) {
            soundButton.setImageResource(R.drawable.sound_on2);
        } else {
            soundButton.setImageResource(R.drawable.sound_off2);
        }
    }

    private void loadVibrateState() {
        vibrateOn = prefs.getBoolean("vibrateStatus", true); // Get saved vibration state

        if (vibrateOn) {
            vibrateButton.setImageResource(R.drawable.vibrate_on);
        } else {
            vibrateButton.setImageResource(R.drawable.vibrate_off);
        }
    }

    /**
     * Default is on, so on a fresh install the light starts automatically at launch.
     */
    private void loadAutoOnState() {
        autoOn = prefs.getBoolean("autoOnStatus", true); // Get saved quickstart state
        if (autoOn) {
            autoOnButton.setImageResource(R.drawable.auto_on);
        } else {
            autoOnButton.setImageResource(R.drawable.auto_off);
        }
    }

    /**
     * True only when the device reports a flash and FlashlightController.init succeeded; cleared
     * for the rest of the session if a turnOn fails.
     */
    private boolean hasLed;

    /**
     * Also paints the color picker button so it previews the saved color.
     */
    private void loadScreenColor() {
        screenColor = prefs.getInt("screenColor", 0xFFFFFFFF); // Screen light state

        colorPickerButton.setBackgroundColor(screenColor);
    }

    /**
     * Lights the current mode steadily; flashing uses toggleLight instead. Example: mode 3 on a
     * device whose turnOn returns false shows the toast, drops to mode 2 and keeps only the screen
     * lit.
     */
    private void startLight() {
        // Start light
        running = true;
        switch (mode) {
            case 1: // Flashlight
                if (hasLed) {
                    lightAvailable = flashlight.turnOn();
                    // In LED-only mode the screen stays dark except for the background drawable,
                    // and the controls stay visible.
                    screenLayout.setBackgroundResource(R.drawable.bg);
                } else {
                    startScreenLight();
                }

                break;
            case 2:
                startScreenLight();
                break;
            case 3:
                if (hasLed) {
                    lightAvailable = flashlight.turnOn();
                }
                startScreenLight();
                break;
            default:
                break;
        }

        // Mode 1 without an LED also lands here, because lightAvailable was never set true.
        if (!lightAvailable && mode != 2) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.only_screen_light), Toast.LENGTH_SHORT).show();
            mode = 2;
            hasLed = false;
            updateModeButtons();
            startScreenLight();
        }

        screenLightOn = true;
        switchFlashLightButton.setImageResource(R.drawable.button_on);
    }

    /**
     * Turns off whatever the current mode lit, so it must run before mode changes; it leaves
     * running untouched, which resetLight clears.
     */
    private void stopLight() {
        switch (mode) {
            case 1: // Flashlight
                if (hasLed) {
                    flashlight.turnOff();
                } else {
                    stopScreenLight();
                }

                break;
            case 2:
                stopScreenLight();
                break;
            case 3:
                if (hasLed) {
                    flashlight.turnOff();
                }

                stopScreenLight();
                break;
            default:
                break;
        }

        screenLightOn = false;
    }

    /**
     * Uses the same non-personalized extra as the banner, based on the consent result current at
     * request time.
     */
    private void loadInterstitialAd() {
        Bundle extras = new Bundle();
        if (!personalizedAds) {
            extras.putString("npa", "1");
        }
        AdRequest adRequest = new AdRequest
                .Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        interstitialAd.loadAd(adRequest);
    }

    /**
     * Reads, increments and stores the counter; apply writes in the background, and the in-memory
     * viewCounter is what the rest of the class uses.
     */
    private void incrementViewCounter() {
        viewCounter = prefs.getInt("viewCounter", 0);
        viewCounter++;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("viewCounter", viewCounter);
        editor.apply();
    }

    private Tracker tracker;
    private SensorManager sensorManager;
    Sensor accelerometer;
    Sensor magnetometer;

    /**
     * Holds only the 5 second interstitial timeout, separate from the flashing handler so each can
     * be cleared on its own.
     */
    final Handler adHandler = new Handler();
    /**
     * Starts true and is only ever set to false, so after one interstitial outcome every later tap
     * goes straight to its action.
     */
    boolean adPending = true;
    int adTarget = 1; // 1 - compass, 2 - options, 3 - flashlight
    /**
     * Counts ACTION_DOWN touches on the switch; a switch-triggered interstitial is only requested
     * from the third touch on.
     */
    int touchCount = 0;
    InterstitialAd interstitialAd;

    // Move the current angle a fifth of the way towards the target, across the -180/180 boundary too
    protected float smoothRotation(float target, float current) {
        float difference = target - current;

        // A jump above 100 degrees is treated as crossing the ±180 seam. Example: target 170,
        // current -170 gives -170 - (-170+180+10)*0.2 = -174, moving toward -180 instead of
        // spinning through zero.
        if (Math.abs(difference) > 100) {
            if (target > 0f) {
                return current - ((current + 180f + (180f - target)) * 0.2f);
            } else {
                // Mirror case: target -170, current 170 gives 170 + (-170+180+10)*0.2 = 174.
                return current + ((target + 180f + (180f - current)) * 0.2f);
            }
        }

        return current + (difference * 0.2f);
    }

    // Vibrate and play turn on / turn off light sound
    void playSwitchFeedback(int state) {
        try {
            if (vibrateOn) {
                long milliseconds = 100;
                vibrator.vibrate(milliseconds);
            }

            if (soundOn) {
                if (mp != null) {
                    // The previous player is released before a new one is created, so at most one
                    // player is held at a time.
                    mp.release();
                }

                if (state == 0) { // Stop sound
                    mp = MediaPlayer.create(getApplicationContext(), R.raw.click_off3);
                } else { // Start sound
                    mp = MediaPlayer.create(getApplicationContext(), R.raw.click_on3);
                }

                mp.start();
            }
        } catch (Exception e) {
            return;
        }
    }

    // Whether ads should be shown
    boolean shouldShowAds() {
        if (viewCounter > 102 || (viewCounter > 6 && viewCounter < 100)) return !adsDisabled;
        return false;
    }

    // Invite user to submit review
    void showRateDialog() {
        // Counters above 6 are already in the ad range and jump to 103 to stay there; lower ones
        // jump to 100, leaving a short ad-free stretch. Either value stops the prompt from being
        // offered again, because the switch handler requires a counter below 100.
        if (viewCounter > 6) {
            viewCounter = 103;
        } else {
            viewCounter = 100;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("viewCounter", viewCounter);
        editor.apply();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.rate_dialog_content));
        builder.setTitle(getResources().getString(R.string.rate_dialog_title));
        builder.setCancelable(true);
        builder.setIcon(R.drawable.stars);

        builder.setNeutralButton(getResources().getString(R.string.rate_dialog_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.setPositiveButton(getResources().getString(R.string.rate_dialog_dislike),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Leaving for the mail app must not make onPause finish the activity.
                        resumeAllowed = false;
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        emailIntent.setData(Uri.parse("mailto:feedback@lightapp.example"));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Flashlight. " + FullscreenActivity.appPackage);
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "");

                        try {
                            // If no app can handle the mail intent, the exception is ignored and
                            // the dialog just closes.
                            startActivity(Intent.createChooser(emailIntent, FullscreenActivity.this.getResources().getString(R.string.rate_dialog_dislike_thanks)));
                        } catch (ActivityNotFoundException ex) {
                            // No app can handle the e-mail intent
                        }

                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.rate_dialog_5stars),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Leaving for the store page must not make onPause finish the activity; a
                        // failure to open it is only reported to analytics.
                        resumeAllowed = false;

                        try {
                            final Intent intent = new Intent(Intent.ACTION_VIEW).setData(
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage));
                            startActivity(intent);
                        } catch (Exception e) {
                            tracker.send(new HitBuilders
                                    .EventBuilder()
                                    .setCategory("Action")
                                    .setAction("Rate app error: " + e.toString())
                                    .build());
                        }

                        dialog.cancel();

                    }
                });

        builder.create().show();
    }

    // Activate / deactivate screen / led light
    void toggleLight() {
        if (!running) {
            // After resetLight sets running to false, the next scheduled call lands here and the
            // loop ends.
            return;
        }

        try {
            if (!screenLightOn) {
                switch (mode) {
                    case 1: // Flashlight
                        if (hasLed) {
                            lightAvailable = flashlight.turnOn();
                        } else {
                            // Only the background color changes per flash; brightness is raised
                            // once when flashing starts, not on every cycle.
                            screenLayout.setBackgroundColor(screenColor);
                        }

                        break;
                    case 2: // Screen light
                        screenLayout.setBackgroundColor(screenColor);
                        hideButtons();
                        break;
                    case 3: // Screen and led light
                        if (hasLed) {
                            lightAvailable = flashlight.turnOn();
                        }

                        screenLayout.setBackgroundColor(screenColor);
                        hideButtons();
                        break;
                    default:
                        break;
                }

                screenLightOn = true;

                // Modes 1 and 3 update lightAvailable here.
                if (!lightAvailable && mode != 2) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.only_screen_light), Toast.LENGTH_SHORT).show();
                    mode = 2;
                    // With hasLed false, later toggles stay on the screen path and the LED mode
                    // buttons refuse with a toast.
                    hasLed = false;
                    updateModeButtons();
                }
            } else {
                switch (mode) {
                    case 1: // Flashlight
                        if (hasLed) {
                            flashlight.turnOff();
                        }

                        break;
                    case 2: // Screen light
                        screenLayout.setBackgroundColor(Color.BLACK);
                        break;
                    case 3: // Screen and led light
                        if (hasLed) {
                            flashlight.turnOff();
                        }

                        screenLayout.setBackgroundColor(Color.BLACK);
                        break;
                    default:
                        break;
                }

                screenLightOn = false;
            }
        } catch (Exception e) {
            // Errors from the controller are shown as a short toast with the exception message
            // instead of stopping the loop.
            lastToast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT);
            lastToast.show();
        }

        // Re-arming here after every toggle is what keeps flashing going without any other timer.
        scheduleFlashing();
    }

    // Flashing
    void scheduleFlashing() {
        if (!running) {
            return;
        }

        if (handler != null) {
            // Clearing first guarantees at most one pending toggle, even when toggleLight is
            // called directly while one is queued.
            handler.removeCallbacksAndMessages(null);
        }

        int time = 0;
        if (screenLightOn) {
            if (frequency == 0) { // Flashing off
                time = 0;
            } else { // Light on time for the selected frequency
                // On time is 700 ms divided by (frequency+1)/2. Example: frequency 7 gives 700/4 =
                // 175 ms, or 700 ms while paused with timeFactor 4.
                time = (int) ((float) timeFactor * 700 / ((frequency + 1) / 2f));
            }
        } else {
            if (frequency == 0) { // Flashing off
                time = timeFactor * 00;
            } else { // Light off time for the selected frequency
                // Off time uses 2000 ms the same way: frequency 7 gives 2000/4 = 500 ms; frequency
                // 1 gives the longest off phase, 2000 ms.
                time = (int) ((float) timeFactor * 2000 / ((frequency + 1) / 2f));
            }
        }

        // Runs on the main thread, so toggleLight may touch views directly.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toggleLight();
            }
        }, time);
    }

    // Changing background to selected mode
    void updateModeButtons() {
        // Reset all mode buttons
        screenModeButton.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.noselected_background));
        screenLedModeButton.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.noselected_background));
        ledModeButton.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.noselected_background));
        // After all three reset, exactly one is highlighted for modes 1 to 3; any other value
        // returns with none selected.
        switch (mode) {
            case 1: // Flashlight
                ledModeButton.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.selected_background));
                break;
            case 2: // Screen light
                screenModeButton.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.selected_background));
                break;
            case 3: // Screen and led light
                screenLedModeButton.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.selected_background));
                break;
            default:
                return;
        }
    }

    /**
     * True only when both accelerometer and magnetometer exist.
     */
    boolean hasSensors = false;

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only the magnetometer's accuracy matters; high, medium and low all count as calibrated,
        // and any other status swaps the icon and warns once.
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            switch (accuracy) {
                case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                    compassButton.setImageResource(R.drawable.compass);
                    break;
                default:
                    if (calibrationWarningShown) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.need_calibration), Toast.LENGTH_LONG).show();
                        calibrationWarningShown = false;
                    }

                    compassButton.setImageResource(R.drawable.compass_no_calibrate);
            }
        }
    }

    /**
     * Latest reading of each sensor, null until its first event; a heading needs both.
     */
    float[] accelerometerValues;
    float[] magneticValues;
    Float azimuth = 0f;

    /**
     * Holds the negated angle of the last frame, used as the start angle of the next rotation.
     */
    private float lastRotation = 0f;
    /**
     * False while the controls are hidden for screen light, so the compass is not animated behind
     * the lit screen.
     */
    boolean rotateCompass = true;
    float smoothAngle = 0f;

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            accelerometerValues = event.values;

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            magneticValues = event.values;

        if (accelerometerValues == null) {
            return;
        }

        if (magneticValues == null) {
            return;
        }

        // The heading is recomputed only on magnetometer events, so its update rate follows that
        // sensor.
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            float R[] = new float[9];
            float I[] = new float[9];

            // getRotationMatrix returns false when it cannot derive an orientation from the
            // readings; the frame is then skipped.
            boolean success = SensorManager.getRotationMatrix(R, I, accelerometerValues,
                    magneticValues);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                azimuth = orientation[0]; // orientation contains: azimuth, pitch and roll
                // Azimuth arrives in radians and is scaled to degrees. Example: 1.5708 * 360 /
                // 6.28318 ≈ 90, then eased toward that value by smoothRotation.
                smoothAngle = smoothRotation(azimuth.floatValue() * 360.0F / 6.28318F, smoothAngle);
                // Rounding to whole degrees lets small jitter produce the same angle, which the
                // check below then skips.
                smoothAngle = Math.round(smoothAngle);
                // lastRotation stores the negated previous angle, so this test is true only when
                // the rounded angle actually moved.
                if (smoothAngle != -lastRotation) {
                    RotateAnimation ra = new RotateAnimation(
                            lastRotation,
                            -smoothAngle,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);

                    // Keeps the button at its end angle after the animation instead of snapping
                    // back.
                    ra.setFillAfter(true);

                    if (rotateCompass) {
                        compassButton.startAnimation(ra);
                    } else {
                        // While hidden the animation is cleared, which returns the button to its
                        // unrotated pose.
                        compassButton.clearAnimation();
                    }
                }

                // Updated even when no animation ran, so the next animation starts from the
                // current heading.
                lastRotation = -smoothAngle;
            }
        }


    }

    @Override
    protected void onStop() {
        super.onStop();
        // Returns brightness and its mode to the values captured in onCreate whenever the activity
        // leaves the screen.
        if (savedBrightness != 0 && canWriteSettings) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, savedBrightnessMode);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, savedBrightness);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (bannerAd != null) {
            bannerAd.pause();
        }

        timeFactor = 4;
        sensorManager.unregisterListener(this);

        // The flash handler is cleared only when the controller is already null, so LED flashing
        // keeps running while paused, at the slower timeFactor.
        if (handler != null) {
            if (flashlight == null) {
                handler.removeCallbacksAndMessages(null);
            }
        }

        if (adHandler != null) {
            adHandler.removeCallbacksAndMessages(null);
        }

        // Example: LED mode with the light on keeps the activity alive; screen mode, or any mode
        // with the light off, finishes it unless resumeAllowed is false or the compass is opening.
        if ((mode == 2 || !running) && resumeAllowed && !openingCompass) {
            if (flashlight != null) {
                flashlight.turnOff();
                flashlight.release();
                flashlight = null;
            }
            finish();
        }
    }

    @Override
    public void onResume() { // Called after onCreate
        super.onResume();


        if (hasSensors) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
        }

        openingCompass = false;

        timeFactor = 1;
        resumeAllowed = true;

        if (bannerAd != null) {
            bannerAd.resume();
        }

    }

    @Override
    public void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // The controller is released here only while an LED is in use; onPause may already have
        // released and cleared it.
        if (hasLed && flashlight != null) {
            flashlight.turnOff();
            flashlight.release();
        }

        if (mp != null) {
            mp.release();
        }

        super.onDestroy();
    }

    // Turn off light and reset all
    void resetLight() {
        if (savedBrightness != 0 && canWriteSettings) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, savedBrightnessMode);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, savedBrightness);
        }

        if (hasSensors) {
            rotateCompass = true;
            compassButton.setVisibility(View.VISIBLE);
        }
        // Must run while mode still names the old mode, because stopLight chooses what to turn off
        // from it.
        stopLight();
        // Dropping pending callbacks stops the flashing loop even if it was in its off phase.
        handler.removeCallbacksAndMessages(null);
        switchFlashLightButton.setImageResource(R.drawable.button_off);
        showButtons();
        screenLayout.setBackgroundColor(Color.BLACK);
        // The bg_off drawable replaces the black color set just before.
        screenLayout.setBackgroundResource(R.drawable.bg_off);
        screenLightOn = false;
        running = false;
        switchFlashLightButton.setAlpha(1f);
    }

    // Initialization
    void initListeners() {
        // Change screen light color
        colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Positions follow the order of colorNames and ColorSpinnerAdapter.colors, so the
            // three lists must stay aligned.
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (!colorPicked) {

                    return;
                }

                switch (pos) {
                    case 0: // White
                        screenColor = 0xFFFFFFFF;
                        break;
                    case 1: // Red
                        screenColor = 0xFFFF0000;
                        break;
                    case 2: // Green
                        screenColor = 0xFF00FF00;
                        break;
                    case 3: // Blue
                        screenColor = 0xFF0000FF;
                        break;
                    case 4: // Yellow
                        screenColor = 0xFFFFFF00;
                        break;
                    case 5: // Pink
                        screenColor = 0xFFFF00FF;
                        break;
                    case 6: // Warm White
                        screenColor = 0xFFFFFFE5;
                        break;
                    case 7: // Cold White
                        screenColor = 0xFFDDF6FF;
                        break;
                    default:
                        return;
                }

                // The light is reset before the new color is stored, so a running light goes off
                // and the next start uses the new color.
                resetLight();
                colorPickerButton.setBackgroundColor(screenColor);

                // Picking a color while in LED-only mode switches to screen mode, since the color
                // only shows on the screen.
                if (mode == 1) {
                    mode = 2;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.screen_flashlight), Toast.LENGTH_SHORT).show();
                    updateModeButtons();


                    screenModeButton.setVisibility(View.VISIBLE);
                    screenLedModeButton.setVisibility(View.VISIBLE);
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("screenColor", screenColor);
                editor.apply();
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // With ads due and not yet served, the compass opens only after the interstitial closes,
        // fails or times out; otherwise it opens at once.
        compassButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (shouldShowAds() && adPending) {
                    adTarget = 1;
                    requestInterstitialAd();
                } else {
                    openCompass();
                }
            }
        });


        colorPickerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Enables the spinner listener only now, after which any selection applies and
                // stores a color.
                colorPicked = true;
                // Maps the current color back to its spinner row so the dropdown opens on it; a
                // color not in the list returns without opening.
                switch (screenColor) {
                    case 0xFFFF0000: // Red
                        colorSpinner.setSelection(1);
                        break;
                    case 0xFF00FF00: // Green
                        colorSpinner.setSelection(2);
                        break;
                    case 0xFF0000FF: // Blue
                        colorSpinner.setSelection(3);
                        break;
                    case 0xFFFFFF00: // Yellow
                        colorSpinner.setSelection(4);
                        break;
                    case 0xFFFF00FF: // Pink
                        colorSpinner.setSelection(5);
                        break;
                    case 0xFFFFFFE5: // Warm White
                        colorSpinner.setSelection(6);
                        break;
                    case 0xFFDDF6FF: // Cold White
                        colorSpinner.setSelection(7);
                        break;
                    case 0xFFFFFFFF: // White
                        colorSpinner.setSelection(0);
                        break;
                    default:
                        return;
                }

                // performClick opens the spinner's dropdown as if it were tapped.
                colorSpinner.performClick();
            }
        });

        // Flashing
        freqSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                frequency = progress;
                if (frequency > 0) {
                    freqSeekBar.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.selected_background));
                    freqSeekBar.setAlpha(1f);
                } else {
                    freqSeekBar.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.noselected_background));
                    freqSeekBar.setAlpha(0.1f);
                    resetLight();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Any drag ends with the light reset and flashing started or stopped for the new
                // value.
                resetLight();
                updateFlashing();
            }
        });

        flashingIconButton.setOnClickListener(new View.OnClickListener() { // Flashing
            public void onClick(View v) {
                // Toggles between progress 7 and 0; the progress listener updates frequency first,
                // then updateFlashing starts or stops the loop.
                if (frequency == 0) {
                    freqSeekBar.setProgress(7);
                } else {
                    freqSeekBar.setProgress(0);
                }

                updateFlashing(); // Set/reset flashing
            }
        });

        showOptionButton.setOnClickListener(new View.OnClickListener() { // Options
            public void onClick(View v) {
                // The interstitial is requested, but unlike the compass the options panel still
                // toggles right away.
                if (shouldShowAds() && adPending) {
                    adTarget = 2;
                    requestInterstitialAd();
                }

                int visibility;
                if (optionsVisible) {
                    visibility = View.INVISIBLE;
                    // Collapsing the options while flashing also stops flashing, since the slider
                    // that controls it is hidden.
                    if (frequency > 0) {
                        freqSeekBar.setProgress(0);
                        updateFlashing();
                    }

                    showOptionButton.setAlpha(0.5f);
                } else {
                    showOptionButton.setAlpha(1f);
                    visibility = View.VISIBLE;
                }
                modeLayout.setVisibility(visibility);
                flashingIconButton.setVisibility(visibility);
                settingLayout.setVisibility(visibility);
                optionsVisible = !optionsVisible;
            }
        });

        screenModeButton.setOnClickListener(new View.OnClickListener() { // Screen light
            public void onClick(View v) {
                // The system write-settings screen is opened at most once per activity instance;
                // resumeAllowed is cleared so leaving for it does not finish the activity.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !Settings.System.canWrite(activity) && !writeSettingsRequested) {
                    writeSettingsRequested = true;
                    resumeAllowed = false;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.allow_bright_change), Toast.LENGTH_LONG).show();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.allow_bright_change), Toast.LENGTH_LONG).show();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.allow_bright_change), Toast.LENGTH_LONG).show();

                    try {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getApplication().getPackageName()));
                        startActivity(intent);
                    } catch (Exception e) {
                        // Settings screen not available
                    }
                }

                // Resetting before the mode change switches off the old mode's light.
                resetLight();
                // With no LED the screen mode is already the only mode, so the tap just repeats
                // the toast.
                if (!hasLed && mode == 2) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.only_screen_light), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (mode != 2 && !screenHintShown) {
                    screenHintShown = true;
                }

                mode = 2;
                updateModeButtons();
            }
        });

        screenLedModeButton.setOnClickListener(new View.OnClickListener() { // Screen and led light
            public void onClick(View v) {
                // LED modes are refused without a working LED, and the current light is left as it
                // was.
                if (!hasLed) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.only_screen_light), Toast.LENGTH_SHORT).show();
                    return;
                }

                resetLight();
                if (mode != 3) {
                    if (!screenLedHintShown) {
                        screenLedHintShown = true;
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.screen_led_flashlight), Toast.LENGTH_SHORT).show();
                    }
                }

                mode = 3;
                updateModeButtons();
            }
        });

        ledModeButton.setOnClickListener(new View.OnClickListener() { // Flashlight
            public void onClick(View v) {
                // Shows the other two mode buttons before checking for an LED, so they reappear
                // even when the LED is refused.
                screenModeButton.setVisibility(View.VISIBLE);
                screenLedModeButton.setVisibility(View.VISIBLE);

                if (!hasLed) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.only_screen_light), Toast.LENGTH_SHORT).show();
                    return;
                }

                resetLight();
                if (mode != 1) {
                    if (!ledHintShown) {
                        ledHintShown = true;
                    }
                }

                mode = 1;
                updateModeButtons();
            }
        });

        // Toggles and stores the ad opt-out; the banner is hidden only in onCreate, so the change
        // fully applies after reopening.
        infoButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                adsDisabled = !adsDisabled;
                if (adsDisabled) {
                    Toast.makeText(getApplicationContext(), "Ads disabled, reopen the app. Share the flashlight with your friends. Regards, Alex Carter", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Ads enabled. Thank you! Reopen the app. Regards, Alex Carter", Toast.LENGTH_LONG).show();
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("noAdsKey", adsDisabled);
                editor.apply();
                // Returning true consumes the long press so the normal click dialog does not also
                // open.
                return true;
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String okString = "OK";
                // In a consent region the first button reopens the consent form instead of just
                // closing.
                if (consentRequired) {
                    okString = "GDPR Privacy";
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(FullscreenActivity.this);
                builder.setMessage(getResources().getString(R.string.flashlight_info));
                builder.setTitle(getResources().getString(R.string.flashlight_info_title));
                builder.setCancelable(true);

                builder.setNegativeButton(okString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (consentRequired) {
                            // load fetches the form, and the form listener in onCreate shows it
                            // when ready.
                            consentForm.load();
                        }
                    }
                });
                builder.setPositiveButton(getResources().getString(R.string.rate_flashlight),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Leaving for the store page must not make onPause finish the
                                // activity.
                                resumeAllowed = false;

                                try {
                                    final Intent intent = new Intent(Intent.ACTION_VIEW).setData(
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage));
                                    startActivity(intent);
                                } catch (Exception e) {
                                    tracker.send(new HitBuilders
                                            .EventBuilder()
                                            .setCategory("Action")
                                            .setAction("Rate app error: " + e.toString())
                                            .build());
                                }
                            }
                        });
                builder.setNeutralButton(getResources().getString(R.string.privacy_policy), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Leaving for the policy page must not make onPause finish the activity;
                        // if no browser opens it, the address is shown in a toast.
                        resumeAllowed = false;
                        try {
                            final Intent intent = new Intent(Intent.ACTION_VIEW).setData(
                                    Uri.parse("http://www.lightapp.example/app/policy/?package=" + appPackage));
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "Can not open the link. Visit: http://www.lightapp.example/app/policy/?package=" + appPackage, Toast.LENGTH_LONG).show();
                            tracker.send(new HitBuilders
                                    .EventBuilder()
                                    .setCategory("Action")
                                    .setAction("Policy privacy link error: " + e.toString())
                                    .build());
                        }
                    }
                });

                builder.create().show();
                if (vibrateOn) {
                    vibrator.vibrate(100);
                }

                tracker.setScreenName("Info screen");
                tracker.send(new HitBuilders
                        .ScreenViewBuilder()
                        .build());
            }
        });

        soundButton.setOnClickListener(new View.OnClickListener() { // Sound
            public void onClick(View v) {
                // Flip, store, then reload so the icon matches the saved value.
                soundOn = !soundOn;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("soundStatus", soundOn);
                editor.apply();
                loadSoundState();
                if (vibrateOn) {
                    vibrator.vibrate(100);
                }
            }
        });

        autoOnButton.setOnClickListener(new View.OnClickListener() { // Quickstart
            public void onClick(View v) {
                // Only turning auto-start off shows a toast; it takes effect on the next launch.
                if (autoOn) {
                    autoOn = false;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.automatic_launch_turned_off), Toast.LENGTH_SHORT).show();
                } else {
                    autoOn = true;
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("autoOnStatus", autoOn);
                editor.apply();
                loadAutoOnState();
                if (vibrateOn) {
                    vibrator.vibrate(100);
                }
            }
        });

        vibrateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                vibrateOn = !vibrateOn;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("vibrateStatus", vibrateOn);
                editor.apply();
                loadVibrateState();
                // Checked after the flip, so the confirmation buzz only happens when vibration was
                // just turned on.
                if (vibrateOn) {
                    vibrator.vibrate(100);
                }
            }
        });

        switchFlashLightButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent evt) {
                // Only the initial press acts, so holding or releasing does not toggle twice;
                // every event is consumed.
                if (evt.getAction() != MotionEvent.ACTION_DOWN) {
                    return true;
                }

                // Picks up a grant made in the system settings screen since launch.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && Settings.System.canWrite(activity)) {
                    canWriteSettings = true;
                }

                // The rating prompt only appears while the light is on and the counter is 3 to 99;
                // showRateDialog then raises the counter so it is not offered again.
                if (running && viewCounter > 2 && viewCounter < 100) {
                    showRateDialog();
                }

                touchCount++;

                // Requires ads due, an interstitial not yet served, at least the third touch, and
                // the light currently on.
                if (shouldShowAds() && adPending && touchCount > 2 & running) {
                    adTarget = 3;
                    requestInterstitialAd();
                }

                try {

                    // With the light on, the touch turns everything off; otherwise it starts
                    // either the flashing loop or a steady light.
                    if (running) { // Screen was active, now we have to clear all.
                        resetLight();
                        running = false;
                        playSwitchFeedback(0);
                    } else { // Light is off, turn it on
                        // Set before toggleLight, which returns early while running is false.
                        running = true;
                        if (flashingMode == 1) {
                            toggleLight();

                            if (mode == 1) {
                                screenLayout.setBackgroundResource(R.drawable.bg);
                            }

                            // Brightness is raised only for modes that light the screen and only
                            // when the original value is known and writable.
                            if ((mode == 2 || mode == 3) && savedBrightness != 0 && canWriteSettings) {
                                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 250); // Referential brightness
                                switchFlashLightButton.setAlpha(0.2f);
                            }

                            if (mode == 2 || mode == 3) {
                                switchFlashLightButton.setAlpha(0.2f);
                            }
                        }

                        if (flashingMode == 0) {
                            startLight();
                        }

                        switchFlashLightButton.setImageResource(R.drawable.button_on);
                        playSwitchFeedback(1);
                    }
                } catch (Exception e) {
                    lastToast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT);
                    lastToast.show();
                }

                return true;
            }
        });
    }

    boolean openingCompass = false;

    /**
     * Starts the compass screen, telling it through IS_LED_ON whether an LED mode is currently
     * lit; openingCompass keeps onPause from finishing.
     */
    void openCompass() {
        resumeAllowed = false;
        openingCompass = true;
        final Intent intent = new Intent(this, Compass.class);
        // Modes 1 and 3 use the LED, so the flag is true only for those while the light is on.
        if (mode != 2 && running) {
            intent.putExtra("IS_LED_ON", true);
        } else {
            intent.putExtra("IS_LED_ON", false);
        }

        startActivity(intent);
    }

    // Show a loading dialog while the interstitial ad loads, give up after 5 seconds
    void requestInterstitialAd() {
        resumeAllowed = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.ads_loading));
        builder.setMessage(getResources().getString(R.string.ads_please_wait));
        builder.setIcon(R.drawable.loading);
        loadingDialog = builder.create();
        // The dialog cannot be dismissed by the user, so it stays up until an ad callback or the
        // timeout cancels it.
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();

        loadInterstitialAd();

        adHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.cancel();
                    }
                }

                resumeAllowed = true;

                // On timeout the compass target still opens, but only if no ad callback got there
                // first.
                if (adTarget == 1 && adPending) {
                    openCompass();
                }

                adPending = false;
            }
        }, 5000);
    }

    // Flashing on/off
    void updateFlashing() {
        if (frequency != 0) { // On
            if (flashingMode != 1) {
                if (!flashingHintShown) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.flashing_mode), Toast.LENGTH_SHORT).show();
                    flashingHintShown = true;
                }
            }
            flashingMode = 1;

            flashingIconButton.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.selected_background));
            // running must be true before toggleLight, or the loop would never start.
            running = true;

            // The first toggle lights the current mode and schedules the next one, starting the
            // loop.
            toggleLight();

            switchFlashLightButton.setImageResource(R.drawable.button_on);
            if (mode == 1) {
                screenLayout.setBackgroundResource(R.drawable.bg);
            }
            hideButtons();

            if ((mode == 2 || mode == 3) && savedBrightness != 0 && canWriteSettings) {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 250); // Referential brightness
                switchFlashLightButton.setAlpha(0.2f);
            }

            if (mode == 2 || mode == 3) {
                switchFlashLightButton.setAlpha(0.2f);
            }

            playSwitchFeedback(1);
        } else {
            // Stopping flashing also fully resets the light and plays the off click.
            flashingMode = 0;
            flashingIconButton.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.noselected_background));
            resetLight();
            playSwitchFeedback(0);
        }
    }

    // Show buttons
    void showButtons() {
        showOptionButton.setVisibility(View.VISIBLE);
        if (optionsVisible) {
            modeLayout.setVisibility(View.VISIBLE);
            settingLayout.setVisibility(View.VISIBLE);
            flashingIconButton.setVisibility(View.VISIBLE);

            if (hasSensors) {
                rotateCompass = true;
                compassButton.setVisibility(View.VISIBLE);
            }
        }
    }

    // Hide buttons
    void hideButtons() {
        if (mode == 2 || mode == 3) { // Hide interface
            showOptionButton.setVisibility(View.INVISIBLE);
            modeLayout.setVisibility(View.INVISIBLE);
            settingLayout.setVisibility(View.INVISIBLE);
            flashingIconButton.setVisibility(View.INVISIBLE);

            if (hasSensors) {
                rotateCompass = false;
                compassButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    // Start screen light
    void startScreenLight() {
        screenLayout.setBackgroundColor(screenColor);
        switchFlashLightButton.setAlpha(0.2f);
        hideButtons();

        if (savedBrightness != 0 && canWriteSettings) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 250); // Referential brightness
        }
    }

    // Stop screen light
    void stopScreenLight() {
        screenLayout.setBackgroundColor(Color.BLACK);
        // The background drawable replaces the black color set just before, and the controls are
        // shown again.
        screenLayout.setBackgroundResource(R.drawable.bg);
        showButtons();
    }

    /**
     * Renders each spinner row as a color swatch with its name, for both the closed spinner and
     * its dropdown.
     */
    public class ColorSpinnerAdapter extends ArrayAdapter<String> {
        /**
         * Parallel to colorNames and to the colors in the spinner's selection listener; index i of
         * each must describe the same color.
         */
        int[] colors = {0xFFFFFFFF,
                0xFFFF0000,
                0xFF00FF00,
                0xFF0000FF,
                0xFFFFFF00,
                0xFFFF00FF,
                0xFFFFFFE5,
                0xFFDDF6FF};

        public ColorSpinnerAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        /**
         * Inflates a new row on every call and fills it from colorNames and colors at the same
         * index, which must be 0 to 7.
         */
        public View getRowView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(R.layout.spinner_row, parent, false);
            TextView tv = (TextView) row.findViewById(R.id.colorName);
            tv.setText(colorNames[position]);
            ImageView iv = (ImageView) row.findViewById(R.id.colorImage);
            iv.setBackgroundColor(colors[position]);
            return row;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getRowView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getRowView(position, convertView, parent);
        }
    }
}
