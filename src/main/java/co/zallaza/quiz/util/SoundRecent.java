/*
 * Builds a SoundPool through the builder API that Lollipop added, tagged for game sound effects
 * and capped at five streams playing at once.
 */
package co.zallaza.quiz.util;

import android.annotation.TargetApi;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;

public class SoundRecent {

    /**
     * AudioAttributes and SoundPool.Builder do not exist below Lollipop, so callers must check the
     * SDK level before calling this.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SoundPool initializeRecentAPISoundPool( SoundPool soundPool ) {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        return new SoundPool.Builder()
                .setMaxStreams( 5 )
                .setAudioAttributes(attributes)
                .build();
    }

}
