/*
 * Runs on the UI thread for a WebAppBridge call. Byte 3 (sonarOferta): plays the app's offer
 * sound, res/raw/aviso, once; the player is released when the sound ends or fails.
 */
package unnamed;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.txofi.conductor.R;

public final class OfferSoundTask implements Runnable {
    public final WebAppBridge bridge;
    public final byte kind;

    public OfferSoundTask(WebAppBridge bridge, byte kind) {
        this.bridge = bridge;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 3: {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                // create returns null when the sound cannot be prepared; then nothing is played.
                MediaPlayer player = MediaPlayer.create(bridge.activity, R.raw.aviso, attributes,
                        AudioManager.AUDIO_SESSION_ID_GENERATE);
                if (player == null) {
                    return;
                }
                player.setOnCompletionListener(MediaPlayer::release);
                player.setOnErrorListener((mp, what, extra) -> {
                    mp.release();
                    return true;
                });
                player.start();
                break;
            }
            default:
                break;
        }
    }
}
