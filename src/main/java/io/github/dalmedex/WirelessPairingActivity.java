/*
 * Runs the wireless pairing window on the lower display and opens one system settings page chosen
 * by the action carried in its intent. openLower launches or reuses it from another activity.
 * onCreate and onNewIntent mark the intent as a wireless-only pairing window before the base class
 * handles it. The settings page opens once per request, either on resume or at once when a new
 * intent arrives while resumed. settingsOpened is saved across recreation so a rotation does not
 * open the page again.
 */
package io.github.dalmedex;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;

public final class WirelessPairingActivity extends SetupActivity {
    private static final String OPENED = "pairingSettingsOpened";
    private static final String ACTION = "pairingSettingsAction";
    private boolean settingsOpened;
    private boolean resumed;

    /**
     * Returns false, leaving the caller to handle the action, in several cases: the caller is
     * finishing, destroyed or already this activity; the action is not a settings action; there is
     * no lower display or the caller is already on it; or launching throws. SINGLE_TOP with
     * CLEAR_TOP lets an existing instance receive the request through onNewIntent.
     */
    static boolean openLower(Activity caller, SetupFlow.Action action) {
        if (caller == null || caller.isFinishing() || caller.isDestroyed()
                || caller instanceof WirelessPairingActivity || !settingsAction(action)) return false;
        try {
            Display lower = Displays.lower(caller);
            Display current = caller.getWindowManager().getDefaultDisplay();
            // && binds tighter than ||, so this reads: lower is null, or the current display is
            // known and is the lower one.
            if (lower == null || current != null && current.getDisplayId() == lower.getDisplayId()) {
                return false;
            }
            Intent intent = new Intent(caller, WirelessPairingActivity.class)
                .putExtra("wirelessOnly", true)
                .putExtra("fromSettings", true)
                .putExtra("pairingWindow", true)
                .putExtra(ACTION, action.name())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            WirelessSetupNavigation.rememberCaller(caller, intent);
            caller.startActivity(intent, ActivityOptions.makeBasic()
                .setLaunchDisplayId(lower.getDisplayId()).toBundle());
            return true;
        } catch (RuntimeException unavailable) {
            return false;
        }
    }

    @Override public void onCreate(Bundle state) {
        // The flag is restored and the extras are added before super.onCreate, so the base class
        // sees the pairing extras.
        settingsOpened = state != null && state.getBoolean(OPENED, false);
        pairingIntent(getIntent());
        super.onCreate(state);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        pairingIntent(intent);
        setIntent(intent);
        // A new intent is a new request, so the flag is cleared. If the activity is not resumed,
        // onResume opens the page instead.
        settingsOpened = false;
        if (resumed) openRequestedSettings();
    }

    @Override public void onResume() {
        super.onResume();
        resumed = true;
        openRequestedSettings();
    }

    @Override public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean(OPENED, settingsOpened);
    }

    private static void pairingIntent(Intent intent) {
        if (intent != null) {
            intent.putExtra("wirelessOnly", true)
                .putExtra("fromSettings", true)
                .putExtra("pairingWindow", true);
        }
    }

    private static boolean settingsAction(SetupFlow.Action action) {
        return action == SetupFlow.Action.OPEN_WIRELESS_SETTINGS
            || action == SetupFlow.Action.OPEN_DEVELOPER_OPTIONS
            || action == SetupFlow.Action.OPEN_SYSTEM_SETTINGS;
    }

    private void openRequestedSettings() {
        if (settingsOpened || isFinishing() || isDestroyed()) return;
        // Set before opening, so an unknown action or a return from settings does not open the
        // page again.
        settingsOpened = true;
        Intent intent = getIntent();
        String value = intent == null ? null : intent.getStringExtra(ACTION);
        if (SetupFlow.Action.OPEN_WIRELESS_SETTINGS.name().equals(value)) {
            WirelessSettings.openWireless(this);
        } else if (SetupFlow.Action.OPEN_DEVELOPER_OPTIONS.name().equals(value)) {
            openDeveloperSettings();
        } else if (SetupFlow.Action.OPEN_SYSTEM_SETTINGS.name().equals(value)) {
            WirelessSettings.openSystem(this);
        }
    }
}
