/*
 * Quick Settings tile that shows whether single-screen mode is enabled. When tapped, it opens the
 * single panel screen if that mode is on and the input settings screen if not.
 */
package io.github.dalmedex;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public final class PanelTileService extends TileService {
    @Override
    public void onStartListening() {
        Tile tile = getQsTile();
        if (tile == null) return;
        tile.setState(SingleScreenController.enabled(this) ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.updateTile();
    }

    @Override
    public void onClick() {
        // unlockAndRun holds the launch until the user unlocks the device, and the target is
        // chosen only then.
        unlockAndRun(() -> {
            Intent intent = new Intent(this, SingleScreenController.enabled(this)
                    ? SinglePanelActivity.class : InputSettingsActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                // From API 34 the tile collapses through an immutable PendingIntent, and older
                // releases use the Intent overload. Launch failures are logged under "panel_tile"
                // instead of crashing the tile service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startActivityAndCollapse(PendingIntent.getActivity(this, 8423, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                } else {
                    startLegacyActivity(intent);
                }
            } catch (RuntimeException error) {
                DiagnosticLog.record("panel_tile", error);
            }
        });
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("StartActivityAndCollapseDeprecated")
    private void startLegacyActivity(Intent intent) {
        startActivityAndCollapse(intent);
    }
}
