/*
 * Opens the panel for a remote package once shell access is ready, or after a 1.2 s wait, and then
 * finishes itself. Shell readiness, the binding, setup state and whether the panel is already open
 * are checked before it opens the panel.
 */
package io.github.dalmedex;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public final class AutoLaunchActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean routed;
    private final Runnable route = this::route;
    /**
     * Posts to the main looper, so route runs there whatever thread the listener uses.
     */
    private final Runnable received = () -> {
        if (ShellAccess.isReady()) {
            main.post(route);
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        ShellAccess.initialize(this);
        if (ShellAccess.isReady()) {
            route();
            return;
        }
        ShellAccess.addListener(received);
        // Route anyway after a short wait if shell access does not report ready.
        main.postDelayed(route, 1200L);
    }

    private void route() {
        // Both the listener and the timer can fire, so routed makes route run only once.
        if (routed || isFinishing()) {
            return;
        }
        routed = true;
        String remotePackage = getIntent().getStringExtra("remotePackage");
        // All four conditions must hold to open the panel; the activity finishes either way.
        if (RemoteApps.isBound(this, remotePackage)
                && AppPreferences.flag(this, "setupComplete", false)
                && SetupSupport.read(this).canUse()
                && !PanelSession.remoteOpened(remotePackage)) {
            SetupSupport.openPanel(this, remotePackage);
        }
        finish();
    }

    @Override
    public void onDestroy() {
        // Drops a pending fallback timer or posted route so neither runs after destroy.
        main.removeCallbacksAndMessages(null);
        ShellAccess.removeListener(received);
        super.onDestroy();
    }
}
