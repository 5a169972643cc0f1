/*
 * Decides whether the dock should show from four flags set by separate calls. It shows only when
 * the editor is on the default display, settings are closed, and either an open is in progress or
 * the keyboard is up.
 */
package io.github.dalmedex;

import android.view.Display;

final class DockVisibility {
    private int editorDisplay;
    private boolean opening;
    private boolean settings;
    private boolean keyboard;

    void editorDisplay(int displayId) {
        editorDisplay = displayId;
    }

    boolean upperEditor() {
        return editorDisplay == Display.DEFAULT_DISPLAY;
    }

    void beginOpen() {
        opening = true;
        settings = false;
    }

    void finishOpen() {
        opening = false;
    }

    void showSettings() {
        settings = true;
        opening = false;
    }

    void dismissSettings() {
        settings = false;
    }

    void keyboard(boolean visible) {
        keyboard = visible;
    }

    boolean visible() {
        return upperEditor() && !settings && (opening || keyboard);
    }
}
