package io.github.dalmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import io.github.dalmedex.stub.AdbdStandIn;

import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNsdManager;

/** Wireless pairing, connect and shell against the adbd stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class WirelessAdbTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** WirelessAdb refuses the main looper, so each call runs on a worker thread. */
    private static <T> T worker(Callable<T> call) throws Exception {
        // Each call gets a new single-thread executor, and get waits at most 60 seconds. An
        // exception inside call surfaces as ExecutionException, which the second test's
        // assertThrows checks for.
        return Executors.newSingleThreadExecutor().submit(call).get(60, TimeUnit.SECONDS);
    }

    @Test
    public void setupPairsConnectsSendsStartCommandAndShellReturnsOutput() throws Exception {
        // The install location of a device, so the start command is built and sent; it then
        // fails here because the machine has no app_process.
        context.getApplicationInfo().sourceDir = "/data/app/io.github.dalmedex-1/base.apk";
        ShadowDisplayManager.addDisplay("w800dp-h600dp");
        Settings.Global.putInt(context.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        SetupGuideTest.fresh();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The app opens the wireless guide on the lower screen.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        SetupSupport.openWireless(caller);
        // openWireless started the guide for a result; its intent and options are reused to build
        // the real SetupActivity.
        ShadowActivity.IntentForResult open = shadowOf(caller).getNextStartedActivityForResult();
        try (AdbdStandIn adbd = new AdbdStandIn("482915");
             ActivityController<SetupActivity> shown = Robolectric.buildActivity(
                     SetupActivity.class, open.intent, open.options).setup()) {
            SetupActivity guide = shown.get();
            // The search finds the connect service but no pairing service, so after its ten
            // seconds the guide asks for the ports.
            NsdServiceInfo service = new NsdServiceInfo();
            service.setServiceName("adb-stand-in");
            service.setServiceType("_adb-tls-connect._tcp.");
            ShadowNsdManager nsd = Shadow.extract(context.getSystemService(NsdManager.class));
            main.idle();
            nsd.getDiscoveryListeners(service.getServiceType())
                    .forEach(found -> found.onServiceFound(service));
            main.idle();
            service.setHost(InetAddress.getLoopbackAddress());
            service.setPort(adbd.connectPort());
            nsd.getResolveListeners(service).forEach(resolve -> resolve.onServiceResolved(service));
            // Eleven seconds of looper time passes the guide's ten-second search, so the manual
            // port fields are on screen.
            main.idleFor(Duration.ofSeconds(11));
            View window = guide.getWindow().getDecorView();
            ((EditText) window.findViewWithTag("配对码")).setText("482915");
            ((EditText) window.findViewWithTag("配对端口")).setText("" + adbd.pairingPort());
            ((EditText) window.findViewWithTag("连接端口")).setText("" + adbd.connectPort());
            // Pairing runs off the main thread. The loop waits up to 60 seconds of wall time and
            // idles the main looper in 200 ms steps, so the guide's posted updates run while the
            // work goes on.
            SetupGuideTest.click(guide, guide.getString(R.string.setup_action_pair));
            // The guide is expected to end on this start failure, since the host has no
            // app_process; pairing itself has succeeded by then, which wasPaired confirms.
            String failed = "[服务未能启动。请保持无线调试开启，再点击启动服务重试。]";
            long deadline = System.currentTimeMillis() + 60_000;
            while (!SetupGuideTest.screen(guide).contains(failed)
                    && System.currentTimeMillis() < deadline) {
                main.idleFor(Duration.ofMillis(200));
                Thread.sleep(20);
            }
            String screen = SetupGuideTest.screen(guide);
            assertTrue(screen, screen.contains(failed));
            assertTrue(WirelessAdb.wasPaired(context));

            // The paired key connects again and a shell stream returns the command's output.
            try (WirelessAdb adb = new WirelessAdb(context)) {
                String output = worker(() -> {
                    adb.connect(adbd.connectPort());
                    return adb.shell("echo paired; echo to-stderr >&2", 10_000);
                });
                assertEquals("paired\nto-stderr\n", output);
            }
        } finally {
            // Clears guide state even when an assertion above failed.
            SetupGuideTest.fresh();
        }
    }

    @Test
    public void wrongCodeFailsPairingAndUnpairedKeyIsRefused() throws Exception {
        try (AdbdStandIn adbd = new AdbdStandIn("111111");
             WirelessAdb adb = new WirelessAdb(context)) {
            assertThrows(ExecutionException.class,
                    () -> worker(() -> { adb.pair(adbd.pairingPort(), "222222"); return null; }));
            assertFalse(WirelessAdb.wasPaired(context));
            // The client identity still exists after the failed pairing; only the paired flag
            // stays false.
            assertTrue(WirelessAdb.hasIdentity(context));
            assertThrows(ExecutionException.class,
                    () -> worker(() -> { adb.connect(adbd.connectPort()); return null; }));
        }
    }
}
