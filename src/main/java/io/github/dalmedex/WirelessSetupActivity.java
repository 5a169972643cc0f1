/*
 * Launches SetupActivity in wireless-only mode with the caller's extras, hands its result back to
 * the original caller, then closes.
 */
package io.github.dalmedex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WirelessSetupActivity extends Activity {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Intent forward = new Intent(this, SetupActivity.class)
                .putExtra("wirelessOnly", true)
                .putExtra("fromSettings",
                        getIntent().getBooleanExtra("fromSettings", false))
                .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        // Copied after the defaults, so caller extras with the same keys replace wirelessOnly and
        // fromSettings.
        Bundle extras = getIntent().getExtras();
        if (extras != null) forward.putExtras(extras);
        WirelessSetupNavigation.rememberCallerIfMissing(this, forward);
        try {
            startActivity(forward);
        } catch (RuntimeException ignored) {
        }
        // Reached even when the launch throws, so this screen never stays open.
        finish();
    }
}
