package io.github.dalmedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.os.Looper;

import java.util.concurrent.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class ScratchProbeTest {
    static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("[").append(((TextView) view).getText()).append(view.isEnabled() ? "" : " (off)").append("] ");
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out);
    }
    static String screen(Activity a) { shadowOf(Looper.getMainLooper()).idle(); StringBuilder b = new StringBuilder(); print(a.getWindow().getDecorView(), b); return b.toString(); }

    @Test
    public void probe() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("myUid " + android.os.Process.myUid() + " app uid " + app.getApplicationInfo().uid + " src " + app.getApplicationInfo().sourceDir);
        ShadowDisplayManager.addDisplay("w800dp-h600dp");
        java.lang.reflect.Constructor<ShellServer> c = ShellServer.class.getDeclaredConstructor(Context.class, int.class, long.class, String.class);
        c.setAccessible(true);
        ShellServer server = c.newInstance(app, app.getApplicationInfo().uid, 0L, app.getApplicationInfo().sourceDir);
        ShellProvider provider = Robolectric.setupContentProvider(ShellProvider.class, ShellProtocol.AUTHORITY);
        ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder().setUid(2000).build());
        String nonce = provider.call("prepare", null, null).getString("nonce");
        Bundle extras = new Bundle();
        extras.putBinder("server", server);
        extras.putString("nonce", nonce);
        provider.call("attach", null, extras);
        ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder().setUid(app.getApplicationInfo().uid).build());
        for (int i = 0; i < 100 && !ShellAccess.isEmbeddedReady(); i++) Thread.sleep(20);
        System.out.println("ready " + ShellAccess.isEmbeddedReady());
        CompletableFuture<IBinder> bound = new CompletableFuture<>();
        ShellAccess.bindControl(new ServiceConnection() {
            public void onServiceConnected(ComponentName n, IBinder s) { System.out.println("connected " + n); bound.complete(s); }
            public void onServiceDisconnected(ComponentName n) { System.out.println("disc " + n); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        IBinder service = bound.get(5, TimeUnit.SECONDS);
        Bridge bridge = new Bridge(service);
        ExecutorService ex = Executors.newSingleThreadExecutor();
        for (int code : new int[] {Bridge.STATUS, Bridge.RELEASE, Bridge.CAPABILITIES, Bridge.FOREGROUND_PACKAGE}) {
            try { System.out.println(code + " -> " + ex.submit(() -> bridge.call(code, null)).get()); }
            catch (Exception e) { System.out.println(code + " !! " + e.getCause()); }
        }
        System.out.println("dual: " + screen(Robolectric.buildActivity(SetupActivity.class).setup().get()));
    }
}
