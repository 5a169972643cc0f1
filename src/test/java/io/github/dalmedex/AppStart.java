/*
 * The start command (README): runs the app inside Robolectric, its host here, the way the
 * launcher starts it. It creates the named activity (LauncherActivity by default), follows each
 * activity that one starts while it finishes, prints the text on screen and writes a PNG
 * screenshot of the window that stays.
 */
package io.github.dalmedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Command-line entry point. The first argument names the activity and the second gives the PNG
 * path. Both are passed through system properties because JUnitCore runs Screen in this same JVM
 * and the test method takes no parameters. Each failure's stack trace goes to stderr, and the exit
 * code is 0 only when the whole run succeeded.
 */
public final class AppStart {
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("start.activity", args[0]);
        if (args.length > 1) System.setProperty("start.png", args[1]);
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode makes decor.draw render real pixels into the bitmap, so the saved PNG
     * shows the window's content.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Screen {
        @Test
        public void show() throws Exception {
            // The handheld's lower screen: a second display beside the default one.
            ShadowDisplayManager.addDisplay("w640dp-h480dp");
            // A name without a dot is resolved in the app package, so "LauncherActivity" becomes
            // io.github.dalmedex.LauncherActivity. A name with a dot is used as a full class name.
            String name = System.getProperty("start.activity", "LauncherActivity");
            Activity activity = start(new Intent().setClassName(RuntimeEnvironment.getApplication(),
                    name.contains(".") ? name : "io.github.dalmedex." + name));
            // Follows trampolines. While the current activity is finishing and the application has
            // a started intent recorded, that intent's activity is built next. The loop stops when
            // an activity stays or nothing more was started. Each getNextStartedActivity call
            // consumes one recorded intent.
            Intent next;
            while (activity.isFinishing() && (next = shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedActivity()) != null) {
                activity = start(next);
            }
            // Runs the main-looper tasks still posted, so UI updates land before the text is
            // printed and the screenshot is taken.
            ShadowLooper.idleMainLooper();
            View decor = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getClass().getSimpleName());
            print(decor);
            // A decor that was never laid out has width or height 0, and createBitmap would throw.
            // Each side is therefore clamped to at least 1 pixel.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()),
                    Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            String png = System.getProperty("start.png", "target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: " + png);
        }

        /**
         * Loads the class named by the intent's component. An intent with no component fails here.
         * asSubclass throws ClassCastException for a class that is not an Activity. setup drives
         * the activity through create, start, resume and visible before it is returned.
         */
        private static Activity start(Intent intent) throws Exception {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        }

        /**
         * Walks the tree depth-first and prints each non-empty TextView text in child order. A
         * view that is not VISIBLE is skipped together with its whole subtree, so text inside
         * hidden containers never prints.
         */
        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
            }
        }
    }
}
