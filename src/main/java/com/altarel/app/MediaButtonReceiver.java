/*
 * Maps media-button key events to the radio player through RadioFragment's static mMediaPlayer and
 * its static runPlayer and stopPlayer. It therefore needs no reference to a screen.
 */
package com.altarel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.altarel.app.Fragments.RadioFragment;

/**
 * Receives the media-button presses of the lock-screen controls and the headset: play/pause
 * toggles the player, stop pauses it.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A single press arrives as a down and then an up event; acting on down only makes one
        // press toggle once.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                // A missing player counts as not playing, so the first press starts one.
                if (RadioFragment.mMediaPlayer != null && RadioFragment.mMediaPlayer.isPlaying()) {
                    RadioFragment.stopPlayer();
                } else {
                    RadioFragment.runPlayer();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                RadioFragment.stopPlayer();
                break;
        }
    }
}
