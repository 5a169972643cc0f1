/*
 * Tests the feedback dialog on InputSettingsActivity and the format of DiagnosticLog's snapshot.
 * find walks a view tree for a TextView with an exact text, and other tests reuse it. press opens
 * the feedback dialog by its label, clicks one dialog button and idles the main looper so the
 * click's effects land. The first test checks that the positive button copies a report to the
 * clipboard and the neutral button starts a SENDTO mail. The second checks how many log entries
 * are kept and what is stripped from them.
 */
package io.github.dalmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    /**
     * Searches depth-first and returns the first match in child order, or null. contentEquals
     * compares against any CharSequence, including styled text. For a leaf, the loop condition is
     * false at once.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Throws NullPointerException if no view carries the label. The dialog clicked is the latest
     * one shown.
     */
    private static void press(InputSettingsActivity activity, int button) {
        find(activity.getWindow().getDecorView(), "反馈问题").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void feedbackCopiesTheReportAndMailsIt() {
        InputSettingsActivity activity =
                Robolectric.buildActivity(InputSettingsActivity.class).setup().get();
        // Recorded before pressing, so the copied report includes this entry.
        DiagnosticLog.record("update_check", new IllegalStateException());
        press(activity, AlertDialog.BUTTON_POSITIVE);
        String copied = activity.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("兼容性检查：")
                && copied.contains(" update_check java.lang.IllegalStateException"));
        press(activity, AlertDialog.BUTTON_NEUTRAL);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The recipient is the mailto scheme-specific part before the first "?"; the query that
        // follows is dropped.
        assertEquals(SupportMail.RECIPIENT, mail.getData().getSchemeSpecificPart().split("\\?")[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("[雷神的锤][问题反馈][其他] "));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("问题日志"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("应用版本：1.0（1）"));
    }

    @Test
    public void logKeepsTheLastFortyWithListedCategoriesAndOwnFramesOnly() {
        // Records 41 failures, i = 0 to 40. Each has one frame from another package and one app
        // frame with line i + 1. The last uses a category with a newline in it, which is not a
        // listed one.
        for (int i = 0; i <= 40; i++) {
            Exception failure = new RuntimeException("private text");
            failure.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("com.other.Library", "run", "Library.java", 1),
                new StackTraceElement("io.github.dalmedex.UpdateController", "check", "U.java", i + 1)});
            DiagnosticLog.record(i == 40 ? "free\ntext" : "update_download", failure);
        }
        String snapshot = DiagnosticLog.snapshot();
        String[] lines = snapshot.split("\n");
        assertEquals(2 + 40 * 2, lines.length);
        assertEquals("  at io.github.dalmedex.UpdateController.check:2", lines[3]);
        assertTrue(lines[80].endsWith("Z control java.lang.RuntimeException"));
        assertFalse(snapshot.contains("private") || snapshot.contains("com.other"));
    }
}
