/*
 * Hosts the single-screen panel. If the feature is off, the shell is not ready, or no launchable
 * app is selected, it redirects to settings or setup and finishes. Otherwise it builds a status
 * line, a row of mode buttons and the SinglePanelHost view, and forwards lifecycle events to the
 * shared controller from ThorApplication.singleScreen(). panelHost, panelVisible, showRecovery and
 * showReady are package-level hooks that report state or change the status line.
 */
package io.github.dalmedex;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SinglePanelActivity extends Activity {
    private SingleScreenController controller;
    private SinglePanelHost host;
    private TextView status;
    private boolean resumed;
    private BackNavigation backNavigation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before the early returns, so onDestroy closes it even when the activity
        // finishes straight away. On those paths controller stays null, which is why every
        // lifecycle method checks it.
        backNavigation = BackNavigation.install(this, this::handleBack);
        if (!SingleScreenController.enabled(this)) {
            startActivity(new Intent(this, InputSettingsActivity.class));
            finish();
            return;
        }
        if (!ShellAccess.isReady() || !RemoteApps.hasLaunchableSelection(this)) {
            startActivity(new Intent(this, SetupActivity.class)
                .putExtra("experimentalSingleScreen", true));
            finish();
            return;
        }
        controller = ThorApplication.singleScreen();
        // The host gets a close action and an action that opens input settings.
        host = new SinglePanelHost(this, SingleScreenController::close,
            () -> startActivity(new Intent(this, InputSettingsActivity.class)));
        LinearLayout root = new PanelTouchLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        status.setText(R.string.single_preparing);
        status.setTextSize(14f);
        root.addView(status);
        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        add(controls, R.string.single_retry, controller::retry);
        add(controls, R.string.single_split,
            () -> controller.select(ModePolicy.Preference.SPLIT));
        // Without overlay permission, this opens the system screen for this package instead of
        // selecting the mode, so the user must press again after granting it.
        add(controls, R.string.single_floating, () -> {
            if (!Settings.canDrawOverlays(this)) {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            } else controller.select(ModePolicy.Preference.FLOATING);
        });
        add(controls, R.string.single_auto,
            () -> controller.select(ModePolicy.Preference.AUTO));
        root.addView(controls);
        // Width matches the parent, and zero height with weight 1 lets the host fill whatever the
        // status line and button row leave.
        root.addView(host.view(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        SystemBars.padContent(this, root);
        NotificationAccess.ensure(this);
        // A missing panelWindowRequest extra is passed as 0.
        controller.activityCreated(this, host,
            getIntent().getLongExtra("panelWindowRequest", 0L));
    }

    private void add(LinearLayout row, int resource, Runnable action) {
        Button button = new Button(this);
        button.setText(resource);
        // 48 dp in pixels, so a density of 2.75 gives 132.
        button.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
        row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        button.setOnClickListener(v -> action.run());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (controller != null) {
            controller.activityCreated(this, host,
                intent.getLongExtra("panelWindowRequest", 0L));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (controller != null) controller.activityResumed(this);
    }

    SinglePanelHost panelHost() { return host; }

    /**
     * resumed is cleared in onStop, not onPause, so a paused but still visible panel counts as
     * visible.
     */
    boolean panelVisible() {
        return resumed && !isFinishing() && !isDestroyed();
    }

    void showRecovery(String message) {
        if (status != null) {
            status.setVisibility(View.VISIBLE);
            status.setText(message);
        }
    }

    void showReady() {
        if (status != null) status.setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        // Cleared before the controller is told, so panelVisible already reports false during
        // activityStopped.
        resumed = false;
        if (controller != null) controller.activityStopped(this);
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes are handled in place, and the controller is asked to observe the
        // new state.
        if (controller != null) controller.observe(this);
    }

    /**
     * Shared by the BackNavigation callback and onBackPressed. It closes the single-screen session
     * before finishing.
     */
    private void handleBack() {
        SingleScreenController.close();
        finish();
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onDestroy() {
        if (backNavigation != null) backNavigation.close();
        if (controller != null) controller.activityDestroyed(this);
        super.onDestroy();
    }
}
