/*
 * Accepts only ACTION_MEDIA_BUTTON broadcasts that carry a KeyEvent. It maps five key codes onto
 * four StreamService action strings and delivers the chosen one through startService, so the
 * service's start command does the work.
 */
package de.syvorix.radio.stream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Turns media button presses into StreamService commands. Only key-downs count.
 */
public class StreamIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A press sends a down and an up event; acting on both would send the service the same
        // command twice.
        if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        String action;
        switch (keyEvent.getKeyCode()) {
            // The headset hook button shares the play/pause toggle.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                action = StreamService.ACTION_PLAY_PAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                action = StreamService.ACTION_PLAY;
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                action = StreamService.ACTION_PAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                action = StreamService.ACTION_STOP;
                break;
            // Any other key starts nothing.
            default:
                return;
        }
        context.startService(StreamService.buildIntent(context, action));
    }
}
