package io.github.dalmedex;

import android.content.Context;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/** Swallows mouse events so that only other pointer input reaches the children. */
final class PanelTouchLayout extends LinearLayout {
    PanelTouchLayout(Context context) { super(context); }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning true consumes mouse events, so neither this layout nor its children handle
        // them. Other sources still pass through.
        if (event.isFromSource(InputDevice.SOURCE_MOUSE)
                || event.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE)) return true;
        return super.dispatchTouchEvent(event);
    }
}
