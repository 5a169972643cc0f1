/*
 * Closes the single-screen panel through SingleScreenController.close when a broadcast with the
 * close action arrives; null or other intents are ignored.
 */
package io.github.dalmedex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Closes the single-screen panel when the close broadcast arrives. */
public final class PanelCloseReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (intent != null && "io.github.dalmedex.CLOSE_SINGLE_PANEL".equals(intent.getAction()))
            SingleScreenController.close();
    }
}
