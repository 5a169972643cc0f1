/*
 * Drives the input settings screen under Robolectric and checks that each widget writes a
 * preference that AppPreferences then reads back. Views are found by tag, and in every case here
 * the tag is the same string as the preference key.
 */
package io.github.dalmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputSettingsActivityTest {
    /**
     * Searches the whole window from the decor view down and returns null when no view carries the
     * tag.
     */
    private static View view(InputSettingsActivity activity, String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    @Test
    public void changingSettingsChangesWhatThePanelReads() {
        InputSettingsActivity activity =
                Robolectric.buildActivity(InputSettingsActivity.class).setup().get();
        view(activity, KeyFeedback.SOUND).performClick();
        ((ViewGroup) view(activity, "pointerSpeed")).getChildAt(3).performClick();
        assertTrue(AppPreferences.flag(activity, KeyFeedback.SOUND, false));
        assertEquals(2f, AppPreferences.speed(activity, "pointerSpeed"), 0f);
    }

    @Test
    public void dragHoldStaysWithinTheGestureLimits() {
        // A stored 5000 ms hold is set before the screen opens; the assertions below expect the
        // bar at its top and the read-back value clamped to MAX_HOLD_MS.
        AppPreferences.get(RuntimeEnvironment.getApplication()).edit()
                .putInt(AppPreferences.DRAG_HOLD_MS, 5000).apply();
        InputSettingsActivity activity =
                Robolectric.buildActivity(InputSettingsActivity.class).setup().get();
        SeekBar bar = (SeekBar) view(activity, AppPreferences.DRAG_HOLD_MS);
        assertEquals(bar.getMax(), bar.getProgress());
        assertEquals(TouchpadGesture.MAX_HOLD_MS, AppPreferences.dragHoldMs(activity));
        // Progress 0 is the bar's low end and must map to MIN_HOLD_MS, so the bar spans the
        // gesture limits from end to end.
        bar.setProgress(0);
        assertEquals(TouchpadGesture.MIN_HOLD_MS, AppPreferences.dragHoldMs(activity));
    }
}
