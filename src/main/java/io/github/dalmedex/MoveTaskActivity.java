package io.github.dalmedex;

import android.app.Activity;
import android.os.Bundle;

/** Finishes as soon as it is created. */
public final class MoveTaskActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing in onCreate means the activity never shows any content.
        finish();
    }
}
