/*
 * Holds the one PanelRuntime and SingleScreenController for the process. Both are reached through
 * static accessors, which throw until onCreate has stored the instance. onCreate sets up
 * ShellAccess, attaches a PanelConnection to the runtime before creating the controller, then
 * starts RemoteApps and schedules UpdateCheckService.
 */
package io.github.dalmedex;

import android.app.Application;

/** Process-wide owner of the panel runtime and the single-screen controller. */
public final class ThorApplication extends Application {
    private static ThorApplication application;

    private final PanelRuntime panelRuntime = new PanelRuntime();
    private SingleScreenController singleScreen;

    static PanelRuntime panelRuntime() {
        if (application == null) throw new IllegalStateException("Application is not initialized");
        return application.panelRuntime;
    }

    static SingleScreenController singleScreen() {
        if (application == null || application.singleScreen == null) {
            throw new IllegalStateException("Application is not initialized");
        }
        return application.singleScreen;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        ShellAccess.initialize(this);
        // The null check keeps a second onCreate on the same instance from creating another
        // connection and controller.
        if (singleScreen == null) {
            panelRuntime.attachConnection(new PanelConnection(this, panelRuntime));
            singleScreen = new SingleScreenController(this);
        }
        RemoteApps.initialize(this);
        RemoteApps.sync(this);
        UpdateCheckService.schedule(this);
    }
}
