/*
 * Locates one input device in a single `dumpsys input` snapshot, checks it against the live
 * InputManager entry, and picks a key layout before grabbing the device through the native
 * library. With no descriptor it looks for the one built-in pad; otherwise it matches the chosen
 * device by id, name and descriptor. Once grabbed, a dedicated thread reads batches of (type,
 * code, value) triples and passes them to GamepadEvents. The volatile closed flag and the object's
 * monitor let close() and the thread's own teardown agree. Together they ensure the handles are
 * disposed exactly once, and disconnected() is reported only when sampling ends without close().
 */
package io.github.dalmedex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.os.Build;
import android.util.Log;
import android.view.InputDevice;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Grabs a gamepad through native code and forwards its samples to a listener. */
final class ThorGamepad implements AutoCloseable {
    private static final String TAG = "ThorGamepad";
    /** Number of (type, code, value) samples read per native call. */
    private static final int EVENT_BATCH = 64;

    /**
     * Of these callbacks, only disconnected() is called directly here, from the sampling thread
     * after the handles are released; the others reach the listener through GamepadEvents.
     */
    interface Listener {
        void stick(String side, float x, float y);
        void button(String control, boolean pressed);
        void systemBack(int action);
        void disconnected();
    }

    /**
     * A null descriptor selects the built-in pad and ignores nativeId. Every failed check ends in
     * an IOException, and unexpected exceptions during inspection are wrapped. The method returns
     * null when grab reports -2.
     */
    static ThorGamepad start(Context context, Listener listener, int nativeId, String descriptor)
            throws IOException {
        // Depends only on the build strings, compared case-insensitively; the model may appear in
        // either of two spellings.
        final boolean thorBuild = "AYN".equalsIgnoreCase(Build.MANUFACTURER)
                && ("Thor".equalsIgnoreCase(Build.MODEL) || "AYN Thor".equalsIgnoreCase(Build.MODEL));
        boolean thor;
        Device device;
        String path;
        GamepadLayout layout;
        try {
            // One snapshot feeds both branches, so every block parsed below describes the same
            // moment.
            String dump = CommandRunner.run(1500L, "/system/bin/dumpsys", "input");
            if (descriptor == null) {
                if (!thorBuild) throw new IOException("请选择已连接的手柄");
                thor = true;
                device = stockDevice(dump);
            } else {
                InputManager input = context.getSystemService(InputManager.class);
                InputDevice current = input == null ? null : input.getInputDevice(nativeId);
                if (!ConnectedGamepads.candidate(current) || !descriptor.equals(current.getDescriptor()))
                    throw new IOException("所选手柄已断开");
                device = selected(dump, nativeId, descriptor);
                // The device found in the dump must still be the live device. identity follows
                // IDENTITY's group order (bus, vendor, product, version), so index 1 is the vendor
                // and index 2 the product.
                if (!device.name.equals(current.getName())
                        || device.identity[1] != current.getVendorId()
                        || device.identity[2] != current.getProductId())
                    throw new IOException("手柄已更换，请重试");
                // A selected device gets the thor layout only when the build matches,
                // ConnectedGamepads accepts it and its EventHub block passes every stockBlock
                // check.
                thor = thorBuild && ConnectedGamepads.thorController(current)
                        && stockBlock(device.name, device.block);
            }
            // Canonicalising follows the sysfs symlink to the real device directory, which is the
            // path internalPath classifies.
            path = new File("/sys/class/input", device.node).getCanonicalPath();
            if (thor && internalPath(path)) {
                // After trimming, the property must be exactly "0" or "1"; true is passed for "0".
                String type = CommandRunner.run(500L, "/system/bin/getprop",
                        "persist.sys.gamepad.type").trim();
                if (!"0".equals(type) && !"1".equals(type))
                    throw new IOException("无法识别系统手柄布局");
                layout = GamepadLayout.thor("0".equals(type));
            } else {
                // Without a descriptor there is no reader block or key layout to fall back on, so
                // a built-in pad that fails the checks above cannot be used.
                if (descriptor == null) throw new IOException("无法确认内置手柄");
                // The key layout file must be a .kl file directly under usr/keylayout on one of
                // the listed partitions, with a name made only of letters, digits, '_', '.' or
                // '-'. For example, /vendor/usr/keylayout/X.kl passes, while a file in a
                // subdirectory fails.
                String file = field(device.block, "KeyLayoutFile");
                if (!file.matches("/(?:system(?:/vendor)?|vendor|product|odm|system_ext)"
                        + "/usr/keylayout/[a-zA-Z0-9_.-]+\\.kl"))
                    throw new IOException("暂不支持这种手柄键位布局");
                layout = GamepadLayout.standard(new String(Files.readAllBytes(new File(file).toPath()),
                        StandardCharsets.UTF_8), device.reader);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the cancellation into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("手柄启动已取消", e);
        } catch (IOException e) {
            // IOExceptions are rethrown unchanged, so their specific messages are not replaced by
            // the generic wrap below.
            throw e;
        } catch (Exception e) {
            throw new IOException("无法检查手柄", e);
        }
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo app = pm.getApplicationInfo("io.github.dalmedex", 0);
            System.load(new File(app.nativeLibraryDir,
                    "libthor_gamepad.so").getAbsolutePath());
        } catch (PackageManager.NameNotFoundException | UnsatisfiedLinkError e) {
            throw new IOException("无法载入手柄控制服务", e);
        }
        // grab fills info. Element 0 becomes the wake handle, and the whole array is handed to
        // GamepadEvents.
        int[] info = new int[17];
        int fd = grab(device.node, path, device.name, device.identity,
                layout.thor, layout.axes, layout.keys, info);
        if (fd == -2) return null;
        try {
            ThorGamepad pad = new ThorGamepad(listener, fd, info, layout);
            new Thread(pad::sample, "Thor-gamepad").start();
            return pad;
        } catch (RuntimeException | Error e) {
            // No sampling thread exists yet to release the handles, so they are disposed here
            // before rethrowing.
            dispose(fd, info[0]);
            throw e;
        }
    }

    /**
     * Matches one EventHub entry: a 4-space "id: name" line followed by one or more 6-space lines.
     * Group 3 holds those lines, including the final newline.
     */
    private static final Pattern HUB = Pattern.compile(
            "(?m)^    ([0-9]+): ([^\\n]+)\\n((?:      [^\\n]*\\n)+)");
    private static final Pattern EVENT = Pattern.compile("(?m)^      Path: /dev/input/(event[0-9]+)$");
    private static final Pattern IDENTITY = Pattern.compile(
            "(?m)^      Identifier: bus=0x([0-9a-fA-F]{4}), vendor=0x([0-9a-fA-F]{4}), "
                    + "product=0x([0-9a-fA-F]{4}), version=0x([0-9a-fA-F]{4})$");

    /** Enabled input device parsed from an EventHub block of the input dump. */
    static final class Device {
        /**
         * name, block and reader hold the device name, the EventHub entry body and the reader
         * block (empty for the built-in pad). node is the eventN name from the entry's Path line.
         */
        final String name;
        final String block;
        final String reader;
        final String node;
        final int[] identity = new int[4];

        /**
         * The entry must have a Path, an Identifier and an "Enabled: true" line; otherwise the
         * constructor throws. The four identity values are parsed as hexadecimal.
         */
        Device(String name, String block, String reader) throws IOException {
            this.name = name;
            this.block = block;
            this.reader = reader;
            Matcher node = EVENT.matcher(block);
            Matcher id = IDENTITY.matcher(block);
            if (!node.find() || !id.find() || !block.contains("      Enabled: true\n"))
                throw new IOException("手柄节点不可用");
            this.node = node.group(1);
            for (int i = 0; i < 4; i++) identity[i] = Integer.parseInt(id.group(i + 1), 16);
        }
    }

    /**
     * key is inserted into the regex unescaped. Returns the rest of the first 6-space "key: "
     * line, or an empty string if that line is blank after the colon.
     */
    private static String field(String block, String key) throws IOException {
        Matcher match = Pattern.compile("(?m)^      " + key + ": ([^\\n]*)$").matcher(block);
        if (!match.find()) throw new IOException("未能识别手柄设备信息");
        return match.group(1);
    }

    /**
     * Searches only from the "Event Hub State:" header to the next blank line. Without the header,
     * the matcher runs on an empty string and finds nothing.
     */
    private static Matcher hubs(String dump) {
        int state = dump.indexOf("Event Hub State:\n");
        int end = state < 0 ? -1 : dump.indexOf("\n\n", state);
        return HUB.matcher(state < 0 ? "" : dump.substring(state, end < 0 ? dump.length() : end + 1));
    }

    /**
     * Cuts the reader section off at the dispatcher header, finds the 2-space "Device nativeId:"
     * block and reads its single EventHub id. It then accepts the hub entry whose id, name and
     * Descriptor all match. For example, "EventHub Devices: [ 7 ]" selects the hub entry "7:
     * name".
     */
    static Device selected(String dump, int nativeId, String descriptor) throws IOException {
        int start = dump.indexOf("\nInput Reader State");
        int stop = start < 0 ? -1 : dump.indexOf("\nInput Dispatcher State", start);
        String reader = start < 0 ? "" : dump.substring(start, stop < 0 ? dump.length() : stop);
        Matcher match = Pattern.compile("(?m)^  Device " + nativeId
                + ": ([^\\n]+)\\n((?:    [^\\n]*\\n)+)").matcher(reader);
        if (!match.find()) throw new IOException("所选手柄已断开");
        String name = match.group(1);
        String block = match.group(2);
        // Only a single bracketed number is accepted, so a device backed by several hub entries
        // (such as "[3, 4]") is rejected.
        Matcher hub = Pattern.compile("(?m)^    EventHub Devices: \\[\\h*([0-9]+)\\h*\\]\\h*$")
                .matcher(block);
        if (!hub.find()) throw new IOException("暂不支持复合输入设备");
        Matcher state = hubs(dump);
        while (state.find()) {
            // A hub entry with the right id and name but no Descriptor line makes field throw,
            // which ends the whole search.
            if (hub.group(1).equals(state.group(1))
                    && name.equals(state.group(2))
                    && descriptor.equals(field(state.group(3), "Descriptor"))) {
                return new Device(name, state.group(3), block);
            }
        }
        throw new IOException("无法确认所选手柄");
    }

    /**
     * The device name picks the expected product code, and an unknown name fails at once. Every
     * listed line must also be present: a Classes line naming GAMEPAD before JOYSTICK, blank
     * Location and UniqueId, the exact identifier prefix and the matching key layout file name.
     */
    private static boolean stockBlock(String name, String block) {
        String product = "Odin Controller".equals(name) ? "0111"
                : "Xbox Wireless Controller".equals(name) ? "0112" : null;
        return product != null && EVENT.matcher(block).find()
                && block.contains("Enabled: true\n")
                && block.matches("(?s).*Classes:[^\\n]*GAMEPAD[^\\n]*JOYSTICK[^\\n]*\\n.*")
                && block.contains("Location: \n") && block.contains("UniqueId: \n")
                && block.contains("Identifier: bus=0x0003, vendor=0x2020, product=0x"
                + product + ",")
                && block.contains("/Vendor_2020_Product_" + product + ".kl\n");
    }

    static String eventName(String dump) throws IOException {
        return stockDevice(dump).node;
    }

    /**
     * Exactly one hub entry may pass stockBlock; a second match throws instead of picking one.
     */
    private static Device stockDevice(String dump) throws IOException {
        Device found = null;
        Matcher match = hubs(dump);
        while (match.find()) {
            if (!stockBlock(match.group(2), match.group(3))) continue;
            if (found != null)
                throw new IOException("发现多个匹配的手柄，无法确认内置设备");
            found = new Device(match.group(2), match.group(3), "");
        }
        if (found == null) throw new IOException("未找到受支持的 Thor 内置手柄");
        return found;
    }

    /**
     * Accepts virtual input nodes, or platform devices outside any usbN, bluetooth or uhid
     * directory whose path ends in input/inputN/eventN. For example,
     * /sys/devices/platform/soc/usb1/1-1/input/input5/event5 is rejected.
     */
    static boolean internalPath(String path) {
        return path.matches("/sys/devices/virtual/input/input[0-9]+/event[0-9]+")
                || path.startsWith("/sys/devices/platform/")
                && !path.matches(".*/usb[0-9]+/.*")
                && !path.contains("/bluetooth/")
                && !path.contains("/uhid/")
                && path.matches(".*/input/input[0-9]+/event[0-9]+");
    }


    private final Listener listener;
    private final GamepadEvents events;
    private final int fd;
    private final int wake;
    /**
     * The sampling loop reads this without the lock; it is only written under the monitor.
     */
    private volatile boolean closed;

    private ThorGamepad(Listener listener, int fd, int[] info, GamepadLayout layout) {
        this.listener = listener;
        this.fd = fd;
        wake = info[0];
        events = new GamepadEvents(listener, info, layout);
    }

    /**
     * Runs on the "Thor-gamepad" thread. Each read returns the number of triples placed in batch.
     * Sampling ends on a non-positive count, on an event that accept rejects, or when close() sets
     * closed.
     */
    private void sample() {
        int[] batch = new int[EVENT_BATCH * 3];
        try {
sampling:
            while (!closed) {
                int count = read(fd, wake, batch);
                if (count <= 0) break;
                // closed is checked again for every event, so close() stops delivery partway
                // through a batch.
                for (int i = 0; i < count && !closed; i++) {
                    if (!events.accept(batch[i * 3], batch[i * 3 + 1], batch[i * 3 + 2])) break sampling;
                }
            }
        } catch (RuntimeException e) {
            // A RuntimeException from event handling ends sampling like a disconnect; it is logged
            // rather than propagated.
            Log.w(TAG, "Gamepad listener stopped", e);
        } finally {
            boolean unexpected;
            // Holding the monitor means close() either ran fully before this point or will return
            // early afterwards. As a result, stop is never called on handles that dispose has
            // already released.
            synchronized (this) {
                unexpected = !closed;
                closed = true;
                dispose(fd, wake);
            }
            if (unexpected) {
                try { listener.disconnected(); } catch (RuntimeException e) {
                    Log.w(TAG, "Gamepad disconnect listener failed", e);
                }
            }
        }
    }

    /**
     * Calling close() twice has no extra effect. It only calls stop and leaves disposal to the
     * sampling thread's finally block.
     */
    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        stop(fd, wake);
    }

    private static native int grab(String event, String device, String name, int[] identity,
            boolean thor, int[] axes, int[] keys, int[] info) throws IOException;
    private static native int read(int fd, int wake, int[] batch);
    private static native void stop(int fd, int wake);
    private static native void dispose(int fd, int wake);
}
