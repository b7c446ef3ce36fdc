/*
 * Robolectric tests that drive PatternActivity with simulated finger drags over its pattern view.
 * They check what each flow stores in preferences, the title text, toasts and vibration, and, for
 * the armed alarm, the media player, volume, torch and settings observers. setUp registers a
 * camera and media info so that the alarm's player and torch have something to act on. Private
 * fields mPlayer and mFlashLightThread are read by reflection to reach objects the activity keeps.
 */
package com.renrira.antithefalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.TextView;

import com.eftimoff.patternview.PatternView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PatternActivityTest {

    /**
     * Dot indices run 0 to 8 row by row on the 3 x 3 grid, so STORED is the diagonal from top left
     * to bottom right and OTHER is the other diagonal. They share only the centre dot 4, so their
     * strings differ.
     */
    private static final int[] STORED = {0, 4, 8};
    private static final int[] OTHER = {2, 4, 6};

    private Context context;
    private SharedPreferences prefs;
    private AudioManager audio;
    private Vibrator vibrator;
    private CameraManager cameras;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The tests seed and read "PATTERN" and "PASSWORD_TYPE" in this file, so it has to be the
        // file PatternActivity writes to.
        prefs = context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        audio = context.getSystemService(AudioManager.class);
        vibrator = context.getSystemService(Vibrator.class);
        cameras = context.getSystemService(CameraManager.class);
        // Camera "0" gives the torch calls a camera id, and torchOn reads the torch state back
        // under the same id.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        for (int sound : new int[] {R.raw.car_horn, R.raw.siren}) {
            // Each sound gets a duration of 1000 ms and no preparation delay, so the shadow player
            // can take these resources as data sources.
            ShadowMediaPlayer.addMediaInfo(source(sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    @Test
    public void newPatternIsStoredOnlyWhenConfirmed() {
        // There is no PASSWORD_MODE_TYPE extra, so this is the first-time flow of entering a
        // pattern and then confirming it.
        PatternActivity activity = start(new Intent(context, PatternActivity.class));
        draw(activity, STORED);
        assertEquals(context.getString(R.string.title_enter_confirm_pattern), text(activity));

        // A confirmation that does not match gives a toast and one short buzz, stores nothing and
        // keeps the screen open.
        draw(activity, OTHER);
        assertNotMatched();
        assertVibratedOnce();
        assertFalse(prefs.contains("PATTERN"));
        assertFalse(activity.isFinishing());

        draw(activity, STORED);
        // The view still holds the last drawing, STORED, so its string must be what was saved.
        assertEquals(view(activity).getPatternString(), prefs.getString("PATTERN", null));
        assertEquals(2, prefs.getInt("PASSWORD_TYPE", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changeNeedsTheOldPatternThenStoresTheNewOne() {
        // Mode 2 is the change flow, which asks for the stored pattern before it accepts a new
        // one.
        PatternActivity activity = storeAndStart(2);
        String old = prefs.getString("PATTERN", null);
        draw(activity, OTHER);
        assertNotMatched();
        assertVibratedOnce();
        assertEquals(context.getString(R.string.title_enter_your_pattern), text(activity));

        draw(activity, STORED);
        assertEquals(context.getString(R.string.title_enter_your_new_pattern), text(activity));
        // The first OTHER is taken as the new pattern and the second as its confirmation.
        draw(activity, OTHER);
        draw(activity, OTHER);
        assertNotEquals(old, prefs.getString("PATTERN", null));
        assertEquals(view(activity).getPatternString(), prefs.getString("PATTERN", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void armedAlarmSoundsAfterGraceUntilStoredPatternIsDrawn() throws Exception {
        // With these settings the test expects no player at 4900 ms, a player at 5100 ms and the
        // siren as its source.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("grace", "2").putString("alarm_tone", "4").commit();
        PatternActivity activity = storeAndStart(1);
        assertEquals(context.getString(R.string.title_enter_your_pattern), text(activity));
        // While the alarm is armed, back is refused with a toast and the activity stays open.
        activity.onBackPressed();
        assertEquals("You cannot go back on this stage", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Only the main looper's clock is advanced, so delayed posts run without waiting in real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(ReflectionHelpers.getField(activity, "mPlayer"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        MediaPlayer player = ReflectionHelpers.getField(activity, "mPlayer");
        assertTrue(player.isPlaying() && player.isLooping());
        assertEquals(source(R.raw.siren), shadowOf(player).getDataSource());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(vibrator).isVibrating());
        // A repeat index of 0 means the vibration pattern loops, unlike the -1 that
        // assertVibratedOnce expects.
        assertEquals(0, shadowOf(vibrator).getRepeat());
        // The torch is switched on and off by another thread, so these waits poll in real time.
        awaitTorch(true);
        awaitTorch(false);

        // A wrong pattern is rejected without stopping the sound.
        draw(activity, OTHER);
        assertNotMatched();
        assertTrue(player.isPlaying());

        disarm(activity);
        // After the disarm the player has been released, and the vibration, the settings observer
        // and the torch have all been stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(shadowOf(vibrator).isCancelled());
        assertTrue(shadowOf(context.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
        assertFalse(torchOn());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotatingTheSoundingAlarmLeavesNothingOfTheOldScreenRunning() throws Exception {
        // The controller is kept so the test can recreate the activity, as a rotation would.
        ActivityController<PatternActivity> screen = storeAndSetUp(1);
        MediaPlayer player = ReflectionHelpers.getField(screen.get(), "mPlayer");
        // Both objects are read before recreate, so they belong to the old instance.
        Thread torch = ReflectionHelpers.getField(screen.get(), "mFlashLightThread");
        screen.recreate();

        // Disarming the new instance must also end the old instance's torch thread, release its
        // player and unregister its observer.
        disarm(screen.get());
        torch.join(2000);
        assertFalse(torch.isAlive());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(shadowOf(context.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }

    @Test
    public void volumeIsForcedBackToMaximumOnlyWhileTheAlarmSounds() throws Exception {
        PatternActivity activity = storeAndStart(1);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        turnVolumeDown();
        // The observer has put the volume back from 1 to the maximum.
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        disarm(activity);
        turnVolumeDown();
        // After the disarm nothing restores the volume, which shows the observer is gone.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private static DataSource source(int sound) {
        // The URI is built from the package name and the resource id. It must equal what the
        // activity passes to the player for the comparison of sources to hold.
        return DataSource.toDataSource("android.resource://com.renrira.antithefalarm/" + sound);
    }

    private PatternActivity storeAndStart(int mode) {
        return storeAndSetUp(mode).get();
    }

    private ActivityController<PatternActivity> storeAndSetUp(int mode) {
        // The stored value is produced by drawing on a real view, so it has whatever format the
        // view gives.
        prefs.edit().putString("PATTERN", patternString(STORED)).commit();
        // setup() takes the activity through create, start and resume, so it is on screen when the
        // test draws.
        return Robolectric.buildActivity(PatternActivity.class,
                new Intent(context, PatternActivity.class).putExtra("PASSWORD_MODE_TYPE", mode)).setup();
    }

    private static PatternActivity start(Intent intent) {
        return Robolectric.buildActivity(PatternActivity.class, intent).setup().get();
    }

    /** The string that the view gives for these dots, drawn on a view of its own. */
    private String patternString(int... dots) {
        PatternView view = new PatternView(context, null);
        // A view that has not been laid out has size 0. Every dot would then sit at 0,0 with
        // radius 0, no touch could hit one, and the string would be empty.
        view.layout(0, 0, 300, 300);
        draw(view, dots);
        return view.getPatternString();
    }

    private static PatternView view(PatternActivity activity) {
        return activity.findViewById(R.id.patternView);
    }

    private static String text(PatternActivity activity) {
        return ((TextView) activity.findViewById(R.id.textView)).getText().toString();
    }

    private static void draw(PatternActivity activity, int... dots) {
        draw(view(activity), dots);
    }

    /** A finger goes down on the first dot, moves over each dot in turn and lifts. */
    private static void draw(PatternView view, int... dots) {
        // ACTION_DOWN clears any earlier drawing in the view. The moves then add each dot in turn,
        // and ACTION_UP reports the finished pattern.
        touch(view, MotionEvent.ACTION_DOWN, dots[0]);
        for (int dot : dots) {
            touch(view, MotionEvent.ACTION_MOVE, dot);
        }
        touch(view, MotionEvent.ACTION_UP, dots[dots.length - 1]);
    }

    private static void touch(PatternView view, int action, int dot) {
        // Each touch lands on the centre of its cell. For dot 5 on a 300 x 300 view, x = 300 * 2.5
        // / 3 = 250 and y = 300 * 1.5 / 3 = 150.
        float x = view.getWidth() * (dot % 3 + 0.5f) / 3;
        float y = view.getHeight() * (dot / 3 + 0.5f) / 3;
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool once the view has handled it.
        event.recycle();
    }

    private void assertNotMatched() {
        assertEquals(context.getString(R.string.title_passcode_notmactch), ShadowToast.getTextOfLatestToast());
    }

    /** One short buzz, played once. */
    private void assertVibratedOnce() {
        assertTrue(shadowOf(vibrator).isVibrating());
        // A repeat index of -1 means the pattern is played once and not looped.
        assertEquals(-1, shadowOf(vibrator).getRepeat());
    }

    private void disarm(PatternActivity activity) throws InterruptedException {
        draw(activity, STORED);
        // The thread is read after the draw, and the join waits at most 2 s for it to end.
        Thread torch = ReflectionHelpers.getField(activity, "mFlashLightThread");
        torch.join(2000);
        assertFalse(torch.isAlive());
    }

    private void awaitTorch(boolean on) throws InterruptedException {
        // The poll waits up to 200 times 5 ms, about one second, for the torch to reach the wanted
        // state.
        for (int i = 0; i < 200 && torchOn() != on; i++) {
            Thread.sleep(5);
        }
        assertEquals(on, torchOn());
    }

    private boolean torchOn() {
        try {
            return shadowOf(cameras).getTorchMode("0");
        } catch (NullPointerException neverSet) {
            return false;
        }
    }

    /** The music stream is turned down, and the system tells the settings' observers. */
    private void turnVolumeDown() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        // Setting the volume does not notify settings observers here, so the change to the music
        // volume URI is announced by hand.
        context.getContentResolver().notifyChange(Uri.withAppendedPath(Settings.System.CONTENT_URI, "volume_music"), null);
        // A ContentObserver built with a handler gets onChange on that handler, so the main looper
        // is idled to deliver it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
