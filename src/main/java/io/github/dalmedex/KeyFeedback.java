/*
 * Gives key press feedback from two cached preference flags: haptics, and optional sound. reload()
 * refreshes the cache, and press reads only the cache.
 */
package io.github.dalmedex;

import android.content.Context;
import android.media.AudioManager;
import android.view.HapticFeedbackConstants;
import android.view.View;

// Optional, low-volume key press feedback using Android's standard keyboard haptics.
final class KeyFeedback {
    static final String SOUND = "keySound";
    static final String HAPTICS = "keyHaptics";

    private final Context context;
    private final AudioManager audio;
    private boolean sound;
    private boolean haptics;

    KeyFeedback(Context context) {
        this.context = context;
        audio = context.getSystemService(AudioManager.class);
        reload();
    }

    /**
     * Defaults are sound off and haptics on. Call this again after preferences change, because
     * nothing here listens for them.
     */
    void reload() {
        sound = AppPreferences.flag(context, SOUND, false);
        haptics = AppPreferences.flag(context, HAPTICS, true);
    }

    void press(View key) {
        if (haptics) key.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        // Sound plays only in normal ringer mode, at a fixed volume of 0.35.
        if (sound && audio != null && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            audio.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, 0.35f);
        }
    }
}
