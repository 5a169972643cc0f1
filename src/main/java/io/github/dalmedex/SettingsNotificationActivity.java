/*
 * Handles a notification tap. pending builds the immutable PendingIntent that starts this
 * activity. onCreate launches InputSettingsActivity on the lower display if there is one, tries
 * the upper display once if that fails, and then always finishes. Any failure that remains is
 * logged and shown as a toast.
 */
package io.github.dalmedex;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

/** Opens settings from the notification, preferring the lower display and falling back to the upper one. */
public final class SettingsNotificationActivity extends Activity {
    static PendingIntent pending(Context context, int requestCode) {
        Intent intent = new Intent(context, SettingsNotificationActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, null);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            DisplayTopology topology = Displays.topology(this);
            // The default display stands in as upper when no upper display is known.
            int upper = topology.hasUpper() ? topology.upperId : Display.DEFAULT_DISPLAY;
            int preferred = topology.hasLower() ? topology.lowerId : upper;
            try {
                openSettings(preferred);
            } catch (RuntimeException e) {
                // && binds before ||, so this rethrows when the fallback is the same display, or
                // when a dual handheld automatic route does not allow the upper screen.
                if (preferred == upper || Displays.dualHandheld(Displays.automaticRoute(this))
                        && !AppPreferences.allowUpperScreen(this)) throw e;
                openSettings(upper);
            }
        } catch (RuntimeException e) {
            Log.w("Thor-settings", "Unable to open settings from notification", e);
            Toast.makeText(this, "无法打开设置，请重新打开应用", Toast.LENGTH_LONG).show();
        } finally {
            // Runs on success and failure alike, so this activity never stays open.
            finish();
        }
    }

    private void openSettings(int displayId) {
        Intent settings = new Intent(this, InputSettingsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // SINGLE_TOP together with REORDER_TO_FRONT brings an existing settings activity forward
        // instead of stacking another one.
        startActivity(settings, ActivityOptions.makeBasic().setLaunchDisplayId(displayId).toBundle());
    }
}
