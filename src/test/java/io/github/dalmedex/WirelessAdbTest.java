package io.github.dalmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import io.github.dalmedex.stub.AdbdStandIn;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Wireless pairing, connect and shell against the adbd stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class WirelessAdbTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** WirelessAdb refuses the main looper, so each call runs on a worker thread. */
    private static <T> T worker(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get(60, TimeUnit.SECONDS);
    }

    @Test
    public void setupPairsConnectsSendsStartCommandAndShellReturnsOutput() throws Exception {
        // The install location of a device, so the start command is built and sent; it then
        // fails here because the machine has no app_process.
        context.getApplicationInfo().sourceDir = "/data/app/io.github.dalmedex-1/base.apk";
        try (AdbdStandIn adbd = new AdbdStandIn("482915")) {
            WirelessSetupController controller = WirelessSetupController.get(context);
            long id = controller.pair(adbd.pairingPort(), "482915", adbd.connectPort());
            assertTrue(id > 0);
            long deadline = System.currentTimeMillis() + 60_000;
            while (controller.busy() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                Thread.sleep(20);
            }
            assertEquals("服务未能启动。请保持无线调试开启，再点击启动服务重试。", controller.message());
            assertTrue(controller.wasPaired());

            // The paired key connects again and a shell stream returns the command's output.
            try (WirelessAdb adb = new WirelessAdb(context)) {
                String output = worker(() -> {
                    adb.connect(adbd.connectPort());
                    return adb.shell("echo paired; echo to-stderr >&2", 10_000);
                });
                assertEquals("paired\nto-stderr\n", output);
            }
        }
    }

    @Test
    public void wrongCodeFailsPairingAndUnpairedKeyIsRefused() throws Exception {
        try (AdbdStandIn adbd = new AdbdStandIn("111111");
             WirelessAdb adb = new WirelessAdb(context)) {
            assertThrows(ExecutionException.class,
                    () -> worker(() -> { adb.pair(adbd.pairingPort(), "222222"); return null; }));
            assertFalse(WirelessAdb.wasPaired(context));
            assertTrue(WirelessAdb.hasIdentity(context));
            assertThrows(ExecutionException.class,
                    () -> worker(() -> { adb.connect(adbd.connectPort()); return null; }));
        }
    }
}
