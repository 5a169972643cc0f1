/*
 * Tests the boot auto-connect path. A boot broadcast schedules a persisted job that needs Wi-Fi.
 * The job service then waits for a Wi-Fi network before it turns on the adb_wifi_enabled global
 * setting and connects with the key paired earlier. Each test first pairs with an AdbdStandIn
 * instance and switches the feature on. It then drives the job by hand through onStartJob and the
 * callbacks registered on the ConnectivityManager shadow, idling the main looper after each step
 * so posted work runs. SetupGuideTest.fresh and closeAll bracket every test.
 */
package io.github.dalmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;

import io.github.dalmedex.stub.AdbdStandIn;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootAutoConnectTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        SetupGuideTest.fresh();
    }

    @After
    public void tearDown() throws Exception {
        SetupGuideTest.closeAll();
    }

    /** Paired earlier with the stand-in, auto-connect switched on and its grant held. */
    private void pairedWithAutoConnect(AdbdStandIn adbd) throws Exception {
        // Pairing runs on a separate single-thread executor with a 60-second bound, and get
        // rethrows any failure from it. The code "482915" must match the one the AdbdStandIn was
        // built with. try-with-resources closes the WirelessAdb once pairing returns.
        Executors.newSingleThreadExecutor().submit(() -> {
            try (WirelessAdb adb = new WirelessAdb(app)) { adb.pair(adbd.pairingPort(), "482915"); }
            return null;
        }).get(60, TimeUnit.SECONDS);
        AppPreferences.get(app).edit().putBoolean(BootAutoConnect.PREF, true).apply();
        // WRITE_SECURE_SETTINGS is the permission needed to write Settings.Global values such as
        // adb_wifi_enabled.
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
    }

    /** Runs the boot job as the scheduler does; it keeps running until its completion. */
    private static BootAutoConnectJobService startJob() {
        // The service is built without the scheduler, and JobParameters carries only the job ID.
        // onStartJob returning true is the JobService signal that the job keeps running until it
        // calls jobFinished.
        BootAutoConnectJobService job = Robolectric.buildService(BootAutoConnectJobService.class).create().get();
        assertTrue(job.onStartJob(new JobParameters(null, null, BootAutoConnectJobService.JOB_ID,
                null, null, null, 0, false, false, false, null, null, null)));
        return job;
    }

    @Test
    public void bootSchedulesAWifiJobThatConnectsThePairedDevice() throws Exception {
        try (AdbdStandIn adbd = new AdbdStandIn("482915")) {
            pairedWithAutoConnect(adbd);

            // The boot receiver only runs once the main looper is idled.
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            JobInfo scheduled = app.getSystemService(JobScheduler.class)
                    .getPendingJob(BootAutoConnectJobService.JOB_ID);
            // The job must survive reboots and require a Wi-Fi transport.
            assertTrue(scheduled.isPersisted());
            assertTrue(scheduled.getRequiredNetwork().hasTransport(NetworkCapabilities.TRANSPORT_WIFI));

            // The job runs; the active network is not Wi-Fi yet, so it waits for one.
            BootAutoConnectJobService job = startJob();
            // The setting is still 0 right after the start: nothing is switched on before a Wi-Fi
            // callback arrives.
            assertEquals(0, Settings.Global.getInt(app.getContentResolver(), "adb_wifi_enabled", 0));
            ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
            // Delivering onAvailable to every registered callback simulates Wi-Fi arriving. The
            // network passed is whatever the shadow reports as active.
            for (ConnectivityManager.NetworkCallback wifi : shadowOf(network).getNetworkCallbacks()) {
                wifi.onAvailable(network.getActiveNetwork());
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "adb_wifi_enabled", 0));

            // Wireless debugging advertises its connect port; the paired key connects to it.
            PairingNotificationTest.advertise("_adb-tls-connect._tcp.", adbd.connectPort());
            // Polls for up to 60 seconds of wall time. Each round advances the looper by 200 ms of
            // virtual time and then sleeps 20 ms of real time, so work on other threads can
            // progress between rounds.
            long deadline = System.currentTimeMillis() + 60_000;
            while (!shadowOf(job).getIsJobFinished() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                Thread.sleep(20);
            }
            assertTrue(shadowOf(job).getIsJobFinished());
            // Connected; only starting the shell server, which needs the device, failed.
            WirelessSetupController controller = WirelessSetupController.get(app);
            assertFalse(controller.connectionFailed());
            // connectionFailed being false shows the connect succeeded. The message is compared
            // verbatim with the controller's text.
            assertEquals("服务启动失败。请保持无线调试开启后重试。", controller.message());
        }
    }

    @Test
    public void jobEndsWhenTheFeatureTurnsOffWhileWaitingForWifi() throws Exception {
        // The AdbdStandIn is closed right after pairing, because this test stops before any
        // connect.
        try (AdbdStandIn adbd = new AdbdStandIn("482915")) {
            pairedWithAutoConnect(adbd);
        }
        BootAutoConnectJobService job = startJob();
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        // Exactly one callback means the job registered its single Wi-Fi wait.
        assertEquals(1, shadowOf(network).getNetworkCallbacks().size());

        // A failed re-grant stores the feature as off while the job waits; then Wi-Fi comes.
        AppPreferences.get(app).edit().putBoolean(BootAutoConnect.PREF, false).apply();
        for (ConnectivityManager.NetworkCallback wifi : shadowOf(network).getNetworkCallbacks()) {
            wifi.onAvailable(network.getActiveNetwork());
        }
        // Once Wi-Fi arrives, the job sees the feature off. It finishes, unregisters its callback
        // and leaves the setting at 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(job).getIsJobFinished());
        assertTrue(shadowOf(network).getNetworkCallbacks().isEmpty());
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), "adb_wifi_enabled", 0));
    }
}
