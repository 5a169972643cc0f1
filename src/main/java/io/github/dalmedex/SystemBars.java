/*
 * Keeps content clear of the system bars. padContent adds the status bar, navigation bar and
 * cutout insets to a view's own padding. panel pads the panel the same way at the sides and top,
 * and hands the bottom inset, which grows while an IME is shown, to the panel as its bottom
 * occlusion instead of padding it. Both read the insets again on every dispatch.
 */
package io.github.dalmedex;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import java.util.function.IntConsumer;

final class SystemBars {
    private SystemBars() {
    }

    static void padContent(Activity activity, View view) {
        apply(activity, view, null);
    }

    static void panel(Activity activity, View panel, IntConsumer bottomOcclusion) {
        apply(activity, panel, bottomOcclusion);
    }

    /**
     * The view's padding at the time of the call is the base that insets are added to, so a
     * repeated dispatch never adds them twice.
     */
    private static void apply(Activity activity, View view, IntConsumer bottom) {
        int left = view.getPaddingLeft(), top = view.getPaddingTop();
        int right = view.getPaddingRight(), base = view.getPaddingBottom();
        // From API 30 the content is laid out behind the bars, which Appearance paints in the page
        // colour; the padding below keeps text and buttons out from under them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.getWindow().setDecorFitsSystemWindows(false);
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout())
                    : insets.getSystemWindowInsets();
            if (bottom == null) {
                v.setPadding(left + bars.left, top + bars.top, right + bars.right, base + bars.bottom);
            } else {
                v.setPadding(left + bars.left, top + bars.top, right + bars.right, base);
                int ime = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
                bottom.accept(Math.max(bars.bottom, ime));
            }
            return insets;
        });
        view.requestApplyInsets();
    }
}
