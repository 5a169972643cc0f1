/*
 * Opens the panel, single-screen mode or setup guide when the launcher starts the app. If setup is
 * done but shell access is not ready, it shows a status text and waits. It then routes either when
 * the ShellAccess listener reports readiness or after a 700 ms timeout, whichever comes first. The
 * routed flag makes sure only one of them acts, and onDestroy cancels whatever is still pending.
 */
package io.github.dalmedex;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/// Entry point opened by the app launcher. It routes to the panel or setup
/// once shell access is ready.
public class LauncherActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean routed;
    private final Runnable route = this::route;
    /**
     * Readiness is always handled by posting route to the main looper.
     */
    private final Runnable received = () -> {
        if (ShellAccess.isReady()) main.post(route);
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        ShellAccess.initialize(this);
        RemoteApps.sync(this);
        // Setup that is not yet complete, or shell access that is already ready, needs no wait.
        if (!AppPreferences.flag(this, "setupComplete", false) || ShellAccess.isReady()) {
            route();
            return;
        }

        Appearance appearance = new Appearance(this);
        appearance.window(this);
        TextView view = new TextView(this);
        view.setText("正在检查连接…");
        view.setTextSize(18);
        view.setTextColor(appearance.text);
        view.setGravity(Gravity.CENTER);
        // The status text is only shown when display placement does not take over.
        if (!AppDisplayPlacement.enforce(this)) setContentView(view);
        ShellAccess.addListener(received);
        // Routes anyway after 700 ms if readiness never arrives.
        main.postDelayed(route, 700);
    }

    private void route() {
        // Both the listener and the timeout can reach this point; only the first call routes.
        if (routed || isFinishing() || isDestroyed()) return;
        routed = true;
        if (SingleScreenController.enabled(this)) {
            SingleScreenController.open(this);
            finish();
            return;
        }
        // The guide is shown when the setup state asks for it or the panel cannot be opened.
        if (SetupSupport.read(this).showGuide(AppPreferences.flag(this, "setupComplete", false))
                || !SetupSupport.openPanel(this)) {
            SetupSupport.showGuide(this);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending timeout or posted route, so route cannot run after destroy.
        main.removeCallbacksAndMessages(null);
        ShellAccess.removeListener(received);
        super.onDestroy();
    }
}
