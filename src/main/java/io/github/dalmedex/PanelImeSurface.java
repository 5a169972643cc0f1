/*
 * Shows or hides the soft keyboard through the IME window insets animation and tells the caller
 * when the keyboard is ready, jumping straight to the shown state instead of animating. Each
 * request starts with cancel, which opens a new generation and drops the previous timeout and
 * cancellation signal, so only the latest request can call its ready callback.
 */
package io.github.dalmedex;

import android.graphics.Insets;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimationControlListener;
import android.view.WindowInsetsAnimationController;
import android.view.WindowInsetsController;

final class PanelImeSurface {
    private final Handler main = new Handler(Looper.getMainLooper());
    private CancellationSignal cancellation;
    /**
     * Bumped by every cancel; each request captures it, and callbacks from an older request see a
     * mismatch and do nothing.
     */
    private int generation;

    void cancel() {
        generation++;
        // Drops the pending 1500 ms timeout along with anything else posted to this private
        // handler.
        main.removeCallbacksAndMessages(null);
        CancellationSignal take = cancellation;
        cancellation = null;
        if (take != null)
            take.cancel();
    }

    void hide(View view) {
        cancel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = view.getWindowInsetsController();
            if (controller != null)
                controller.hide(WindowInsets.Type.ime());
        }
    }

    void revealCandidates(View view, Runnable ready) {
        show(view, true, ready);
    }

    void show(View view, Runnable ready) {
        show(view, false, ready);
    }

    private void show(View view, boolean candidateStrip, Runnable ready) {
        cancel();
        int owner = generation;
        // Without inset animation control there is nothing to wait for, so ready runs immediately.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || view.getWindowInsetsController() == null) {
            ready.run();
            return;
        }
        WindowInsetsController controller = view.getWindowInsetsController();
        cancellation = new CancellationSignal();
        // done runs ready at most once per request: its own cancel bumps generation, so the
        // timeout and the animation callbacks cannot run it again.
        Runnable done = () -> {
            if (owner != generation)
                return;
            cancel();
            ready.run();
        };
        // Fallback in case the animation never reports finish or cancel.
        main.postDelayed(done, 1500);
        try {
            controller.controlWindowInsetsAnimation(WindowInsets.Type.ime(), 0, null,
                    cancellation, new WindowInsetsAnimationControlListener() {
                        @Override public void onReady(WindowInsetsAnimationController controller, int types) {
                            if (owner != generation)
                                return;
                            Insets target = controller.getShownStateInsets();
                            WindowInsets window = view.getRootWindowInsets();
                            Insets navigation = window == null ? Insets.NONE
                                    : window.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars());
                            // Keyboard height excludes the navigation bar, e.g. shown bottom 900
                            // minus navigation bottom 48 gives 852; a height of 1 or less counts
                            // as no keyboard.
                            int keyboardHeight = Math.max(target.bottom - navigation.bottom,
                                    target.top - navigation.top);
                            // Candidate-strip requests finish even with a tiny height; otherwise
                            // the animation is cancelled, which ends in onCancelled and then done.
                            if (window != null && (candidateStrip || keyboardHeight > 1)) {
                                controller.setInsetsAndAlpha(target, 1, 1);
                                controller.finish(true);
                            } else {
                                CancellationSignal take = cancellation;
                                if (take != null)
                                    take.cancel();
                            }
                        }

                        @Override public void onFinished(WindowInsetsAnimationController controller) {
                            main.post(done);
                        }

                        @Override public void onCancelled(WindowInsetsAnimationController controller) {
                            main.post(done);
                        }
                    });
        } catch (RuntimeException error) {
            done.run();
        }
    }
}
