/*
 * Starts a copy of the given intent as a new task on the default display and reports whether the
 * launch was accepted. A runtime failure shows the error text as a long toast and returns false
 * instead of propagating.
 */
package io.github.dalmedex;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.view.Display;
import android.widget.Toast;

final class ExternalActivities {
    static boolean open(Context context, Intent intent, String error) {
        try {
            // Copying the intent leaves the caller's own intent without the added new-task flag.
            context.startActivity(
                    new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    ActivityOptions.makeBasic().setLaunchDisplayId(
                            Display.DEFAULT_DISPLAY
                    ).toBundle()
            );
            return true;
        } catch (RuntimeException exception) {
            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
