package io.github.dalmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import io.github.dalmedex.stub.AdbdStandIn;

import java.net.InetAddress;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PairingNotificationTest {
    /**
     * The Robolectric application, used as the context for services, settings and preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** What the system's DNS-SD reports for the device's own wireless-debugging service. */
    static void advertise(String type, int port) {
        NsdManager nsd = RuntimeEnvironment.getApplication().getSystemService(NsdManager.class);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceType(type);
        found.setServiceName("adb-test");
        // Runs queued main-thread work so a pending discovery start has registered its listener
        // before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // Fires the found callback on the first listener for this type; get(0) throws if the app
        // never began discovery.
        shadowOf(nsd).getDiscoveryListeners(type).get(0).onServiceFound(found);
        shadowOf(Looper.getMainLooper()).idle();
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceType(type);
        resolved.setServiceName("adb-test");
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(port);
        // Resolve listeners are looked up by the found record, so the same object has to be passed
        // back.
        shadowOf(nsd).getResolveListeners(found).get(0).onServiceResolved(resolved);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        // Drops the setup controller left by an earlier test.
        SetupGuideTest.fresh();
        // Granted so the pairing notification can be posted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() throws Exception {
        SetupGuideTest.closeAll();
    }

    @Test
    public void codeTypedIntoTheNotificationPairsTheDevice() throws Exception {
        try (AdbdStandIn adbd = new AdbdStandIn("482915")) {
            // start's result must be non-null; the intent it issued is read back next.
            assertNotNull(WirelessPairingService.start(app));
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // startCommand(0, 1) means no flags and start id 1; the typed reply later goes in as
            // start id 2.
            ServiceController<WirelessPairingService> service =
                    Robolectric.buildService(WirelessPairingService.class, started).create().startCommand(0, 1);
            assertTrue(WirelessPairingService.state().ready);
            // 7105 is the id the pairing notification is posted under in every test here.
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            // Only cancel is offered until wireless debugging shows its pairing port.
            assertEquals(1, shadowOf(notifications).getNotification(7105).actions.length);
            // Pairing port first, then connect port, each found and resolved through advertise.
            advertise("_adb-tls-pairing._tcp.", adbd.pairingPort());
            advertise("_adb-tls-connect._tcp.", adbd.connectPort());

            // The user types the code into the notification's reply field.
            Notification.Action reply = shadowOf(notifications).getNotification(7105).actions[1];
            // Checking the title confirms that index 1 is the reply action.
            assertEquals("输入配对码", reply.title.toString());
            // The copy keeps the pending intent's saved intent unchanged when results are added.
            Intent typed = new Intent(shadowOf(reply.actionIntent).getSavedIntent());
            Bundle code = new Bundle();
            code.putCharSequence(WirelessPairingService.REPLY_KEY, "482915");
            // Puts the code into the intent's remote-input results, as the system does when the
            // user sends a reply.
            RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, code);
            // Delivers the reply to the same service instance as a second start command.
            service.withIntent(typed).startCommand(0, 2);

            WirelessSetupController controller = WirelessSetupController.get(app);
            // Pairing runs on other threads, so the loop allows up to 60 s of real time.
            long deadline = System.currentTimeMillis() + 60_000;
            while ((controller.busy() || WirelessPairingService.state().active) && System.currentTimeMillis() < deadline) {
                // Each round moves the looper 200 ms so timed main-thread work runs, then sleeps
                // 20 ms for the background threads.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                Thread.sleep(20);
            }
            // Holds only if the controller saw pairing succeed.
            assertTrue(controller.wasPaired());
            // Null means the notification was removed once pairing finished.
            assertNull(shadowOf(notifications).getNotification(7105));
        }
    }

    @Test
    public void startRefusedAfterNotificationsWereTurnedOffEntersTheForegroundBeforeStopping() {
        assertNotNull(WirelessPairingService.start(app));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Notifications are turned off after the start intent is sent but before the service is
        // created.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        ServiceController<WirelessPairingService> service =
                Robolectric.buildService(WirelessPairingService.class, started).create().startCommand(0, 1);
        // A service launched by startForegroundService that stops before startForeground crashes the app.
        assertEquals(7105, shadowOf(service.get()).getLastForegroundNotificationId());
        // It stops itself, but only after having entered the foreground.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // state() reports the failure as a string resource id.
        assertEquals(R.string.pairing_start_failed, WirelessPairingService.state().error);
    }

    @Test
    public void cancellingFromTheGuideReportsNoInterruption() {
        // Developer options and the experimentalSingleScreen flag are set so the guide offers the
        // start-pairing button the next click needs.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        AppPreferences.get(app).edit().putBoolean("experimentalSingleScreen", true).apply();
        SetupActivity guide = SetupGuideTest.open(SetupActivity.class, null);
        // The click starts the service; it is built from the intent that was sent.
        SetupGuideTest.click(guide, "开始配对");
        ServiceController<WirelessPairingService> service = Robolectric.buildService(WirelessPairingService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // Cancels from the guide while the service is running.
        SetupGuideTest.click(guide, "取消配对");
        // The system then destroys the stopped service.
        service.destroy();
        // The start button is back, and the restart-needed text is absent.
        assertTrue(SetupGuideTest.screen(guide).contains("[开始配对]"));
        assertFalse(SetupGuideTest.screen(guide).contains(app.getString(R.string.pairing_restart_needed)));
    }
}
