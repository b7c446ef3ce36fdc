/*
 * Pattern-lock screen with three modes, chosen by an intent extra: setting a new pattern with a
 * confirm step, checking the stored pattern to silence an alarm, and changing the pattern after
 * the old one is verified. In check mode, a grace countdown read from default preferences starts
 * looping sound at maximum media volume, repeating vibration and a blinking torch on a background
 * thread. A matching pattern, or the screen being destroyed, stops all three through
 * cancelNotifications. The pattern is stored in the private "APP_PREFERENCES" file, while the
 * alarm options come from default shared preferences. Change mode switches itself to set mode once
 * the old pattern matches, so one session can verify and then replace the pattern.
 */
package com.renrira.antithefalarm;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.eftimoff.patternview.PatternView;

public class PatternActivity extends AppCompatActivity {

    private PatternView mPatternView;
    private TextView mTextview;

    /**
     * Holds the pattern and password type only; alarm options such as tone, grace and vibrate are
     * read from default preferences instead.
     */
    private SharedPreferences mAppPrefs;
    private String mPatternString;
    /**
     * First entry in set mode, compared against the confirmation entry that follows.
     */
    private String mTempPattern;
    /**
     * False while waiting for the first entry and true while waiting for its confirmation; change
     * mode resets it to false before handing over to set mode.
     */
    private boolean mConfirmPattern;

    private SharedPreferences.Editor mPrefEditor;
    /**
     * Can change from 2 to 0 during a session, inside the pattern listener.
     */
    private int mPatternType;// 0 --> with set mode ; 1 --> check mode; 2 --> change password mode;

    private MediaPlayer mPlayer;
    private Vibrator mVibrator;
    private CountDownTimer mCountDownTimer;
    private Thread mFlashLightThread;
    /**
     * Static, so the open camera is shared across instances; null means no camera is held, which
     * lets flashLightOn open it only once per on/off cycle.
     */
    private static Camera cam = null;
    /**
     * Written on the main thread by flashLight and cancelNotifications and read by the blink
     * thread on each loop pass; volatile makes the stop request visible to that thread.
     */
    private volatile boolean mStopFlashLight = false;
    /**
     * Keeps stopPlayingSound from unregistering an observer that is not currently registered.
     */
    private boolean mObserverActivated = false;

    /**
     * Replaced by a new instance each time enableMediaNotifications runs.
     */
    SettingsContentObserver mSettingsContentObserver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pattern);

        mPatternView = findViewById(R.id.patternView);
        mTextview = findViewById(R.id.textView);

        mAppPrefs = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);

        // A missing extra falls back to 0, which is set mode.
        mPatternType = getIntent().getIntExtra("PASSWORD_MODE_TYPE", 0);
        // Check mode starts the alarm countdown at once and shows no Up button, because leaving is
        // blocked until the pattern matches.
        if (mPatternType == 1) {
            mTextview.setText(R.string.title_enter_your_pattern);
            graceAlarm();
        } else {
            mTextview.setText(R.string.title_enter_your_pattern);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Called for each completed pattern; the branch taken depends on the current value of
        // mPatternType.
        mPatternView.setOnPatternDetectedListener(new PatternView.OnPatternDetectedListener() {
            @Override
            public void onPatternDetected() {
                if (mPatternType == 0) {
                    // The first entry is kept and the view cleared, so the user redraws the same
                    // pattern to confirm it.
                    if (!mConfirmPattern) {
                        mTempPattern = mPatternView.getPatternString();
                        mTextview.setText(R.string.title_enter_confirm_pattern);
                        mPatternView.clearPattern();
                        mConfirmPattern = true;
                    } else {
                        // The two entries are compared as pattern strings, ignoring case.
                        if (mTempPattern.equalsIgnoreCase(mPatternView.getPatternString())) {
                            mPrefEditor = mAppPrefs.edit();
                            mPrefEditor.putString("PATTERN", mTempPattern);
                            mPrefEditor.putInt("PASSWORD_TYPE", 2);
                            // commit writes synchronously, so the new pattern is saved before
                            // finish closes the screen.
                            mPrefEditor.commit();
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.title_passcode_notmactch, Toast.LENGTH_SHORT).show();
                            // A loop of -1 gives a single 200 ms buzz as feedback for the
                            // mismatch.
                            vibrate(-1);
                        }
                    }
                } else if (mPatternType == 1) {
                    // The stored pattern is read again on every attempt; on a match, every alarm
                    // output is stopped before the screen closes.
                    mPatternString = mAppPrefs.getString("PATTERN", null);
                    if (mPatternString.equalsIgnoreCase(mPatternView.getPatternString())) {
                        cancelNotifications();
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.title_passcode_notmactch, Toast.LENGTH_SHORT).show();
                    }
                } else if (mPatternType == 2) {
                    mPatternString = mAppPrefs.getString("PATTERN", null);
                    if (mPatternString.equalsIgnoreCase(mPatternView.getPatternString())) {
                        // Reusing set mode means the next two entries become the new pattern and
                        // its confirmation.
                        mPatternType = 0;
                        mConfirmPattern = false;
                        mPatternView.clearPattern();
                        mTextview.setText(R.string.title_enter_your_new_pattern);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.title_passcode_notmactch, Toast.LENGTH_SHORT).show();
                        vibrate(-1);
                    }
                }
            }
        });


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The Up arrow goes through onBackPressed, so the check-mode block applies to it as
            // well.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // In check mode, back is refused, so the alarm can be dismissed only with the correct
        // pattern.
        if (mPatternType != 1) {
            super.onBackPressed();
        } else {
            Toast.makeText(getApplicationContext(), "You cannot go back on this stage", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // A rotated or recreated screen starts its own alarm, so this one's must not outlive it.
        cancelNotifications();
        super.onDestroy();
    }

    private void vibrate(int loop) {
        // Skipped entirely when the vibrate preference is off; it defaults to on.
        boolean isVibrate = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notifications_vibrate", true);
        if (isVibrate) {
            if (mVibrator == null) {
                mVibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            }
            // Cancelling first makes a new pattern replace one that is still running instead of
            // overlapping it.
            mVibrator.cancel();
            // Starts after no delay, vibrates 200 ms, then pauses 0 ms; with loop 0 this repeats
            // from the start as continuous buzzing.
            long[] pattern = {0, 200, 0};
            mVibrator.vibrate(pattern, loop); // -1 plays once, 0 repeats indefinitely.
        }
    }

    private void playSound(boolean isLooping) {
        // Releases any earlier player and observer first, so repeated calls do not stack players
        // or registrations.
        stopPlayingSound();
        enableMediaNotifications();

        // The "alarm_tone" preference picks the raw resource, defaulting to "1".
        String soundIndex = PreferenceManager.getDefaultSharedPreferences(this).getString("alarm_tone", "1");

        switch (soundIndex) {
            case "1":
                mPlayer = MediaPlayer.create(this, R.raw.car_horn);
                break;
            case "2":
                mPlayer = MediaPlayer.create(this, R.raw.car_horn);
                break;
            case "3":
                mPlayer = MediaPlayer.create(this, R.raw.fire_alarm);
                break;
            case "4":
                mPlayer = MediaPlayer.create(this, R.raw.siren);
                break;
            case "5":
                mPlayer = MediaPlayer.create(this, R.raw.scary_sound);
                break;
            default:
                break;
        }
        // With isLooping true, as in the countdown's onFinish, the tone plays until
        // stopPlayingSound releases the player.
        mPlayer.setLooping(isLooping);
        mPlayer.start();
    }

    private void enableMediaNotifications() {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Raises the media stream to its maximum; flags of 0 show no volume UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

        // Watches the whole Settings.System tree, descendants included; the Handler is bound to
        // the calling thread's looper.
        mSettingsContentObserver = new SettingsContentObserver( this, new Handler() );
        getApplicationContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true,
                mSettingsContentObserver );

        mObserverActivated = true;
    }

    private void stopPlayingSound() {
        // The player is stopped and released only while it is playing, and the observer is
        // unregistered only while the flag says it is registered.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        if(mSettingsContentObserver != null && mObserverActivated ){
            getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
            mObserverActivated = false;
        }
    }

    private void graceAlarm() {
        // Maps "grace" to a delay: "1" gives 0 ms, "2" gives 5 s, "3" gives 10 s and "4" gives 15
        // s; any other value starts no countdown, so no alarm sounds.
        String grace = PreferenceManager.getDefaultSharedPreferences(this).getString("grace", "1");
        switch (grace) {
            case "1":
                countDownToAlarm(0);
                break;
            case "2":
                countDownToAlarm(5000);
                break;
            case "3":
                countDownToAlarm(10000);
                break;
            case "4":
                countDownToAlarm(15000);
                break;
            default:
                break;
        }
    }

    private void countDownToAlarm(long milisFuture) {
        // The 1000 ms tick interval has no effect because onTick is empty; only onFinish matters,
        // and with 0 ms it fires almost at once.
        mCountDownTimer = new CountDownTimer(milisFuture, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                playSound(true);
                vibrate(0);
                flashLight();
            }
        };
        mCountDownTimer.start();
    }


    private void cancelNotifications() {
        // Cancelling the countdown keeps a pending alarm from starting after the pattern has
        // already matched.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        if (mVibrator != null) {
            mVibrator.cancel();
        }
        stopPlayingSound();
        // The blink thread sees this flag, leaves its loop and turns the torch off itself.
        mStopFlashLight = true;
    }

    private void flashLight() {
        // The torch preference defaults to on; the stop flag is cleared so that a new thread is
        // not stopped at once by an earlier cancel.
        boolean flashLight = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notifications_flashlight", true);
        if (flashLight) {
            mStopFlashLight = false;
            mFlashLightThread = new Thread(new Runnable() {
                // Even values of i switch the torch on and odd values switch it off, so with a 30
                // ms delay the light toggles about every 30 ms.
                int i = 0;
                long blinkDelay = 30; //Delay in ms
                @Override
                public void run() {
                    // Below Android M the legacy Camera API is used; from M on, the CameraManager
                    // torch mode is used.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        while (true) {
                            if (mStopFlashLight) {
                                break;
                            }
                            if (i % 2 == 0) {
                                flashLightOn();
                            } else {
                                flashLightOff();
                            }
                            try {
                                // An interruption is only logged; the loop keeps going until
                                // mStopFlashLight is set.
                                Thread.sleep(blinkDelay); //Delay
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            i++;
                        }
                        // A final off call after the loop ensures the torch ends up dark,
                        // whichever state the last pass left it in.
                        flashLightOff();
                    } else {
                        while (true) {
                            if (mStopFlashLight) {
                                break;
                            }
                            if (i % 2 == 0) {
                                handleActionTurnOnFlashLight(getApplicationContext());
                            } else {
                                handleActionTurnOffFlashLight(getApplicationContext());
                            }
                            try {
                                Thread.sleep(blinkDelay); //Delay
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            i++;
                        }
                        handleActionTurnOffFlashLight(getApplicationContext());
                    }
                }
            });
            mFlashLightThread.start();
        }
    }
    public void flashLightOn() {
        try{
            // Does nothing on devices without a camera flash; any failure to open or configure the
            // camera is logged and swallowed.
            if (getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_FLASH)) {
                if (cam == null) {
                    cam = Camera.open();
                    Camera.Parameters p = cam.getParameters();
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    cam.setParameters(p);
                    // Torch mode on this API needs the preview running for the light to come on.
                    cam.startPreview();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public void flashLightOff() {
        try{
            if (getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_FLASH)) {
                // Releasing the camera frees it for other users, and setting cam to null lets the
                // next on call open it again.
                if (cam != null) {
                    cam.stopPreview();
                    cam.release();
                    cam = null;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // MARK: For flash light
    @TargetApi(Build.VERSION_CODES.M)
    private static void handleActionTurnOnFlashLight(Context context) {
        // Uses the first id that CameraManager lists and sets its torch on; access errors are
        // logged and not rethrown.
        try {
            CameraManager camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String cameraId = camManager.getCameraIdList()[0];
            camManager.setTorchMode(cameraId, true);
        } catch (CameraAccessException cae) {
            cae.printStackTrace();
        }
    }

    /**
     * Mirrors the on method with the same first camera id, switching its torch off.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static void handleActionTurnOffFlashLight(Context context) {
        try {
            CameraManager camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String cameraId = camManager.getCameraIdList()[0];
            camManager.setTorchMode(cameraId, false);
        } catch (CameraAccessException cae) {
            cae.printStackTrace();
        }
    }

}
