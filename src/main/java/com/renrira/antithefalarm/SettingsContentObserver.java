package com.renrira.antithefalarm;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Registered on the system settings while the alarm sounds: any change there (a volume change is
 * one) puts the music stream back to its maximum, so turning the volume down cannot silence it.
 */
public class SettingsContentObserver extends ContentObserver {

    private AudioManager mAudioManager;

    public SettingsContentObserver(Context context, Handler handler) {
        super(handler);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
    }
}
