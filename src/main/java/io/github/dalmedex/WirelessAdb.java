/*
 * Runs a loopback ADB client for Android wireless debugging. Pairing runs a SPAKE2 exchange inside
 * TLS and sends this app's RSA public key; connecting does the plain CNXN/STLS handshake, then
 * upgrades to TLS with the stored certificate; shell opens one shell stream and collects its
 * output. The key and certificate are generated once, stored atomically in the no-backup directory
 * and cached in memory. Each call is tagged with an operation number; a timer calls abort with
 * that number, and abort or finishOperation increments it so late callbacks do nothing. The socket
 * and its streams are shared across these steps, and connect must succeed before shell.
 */
package io.github.dalmedex;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.util.AtomicFile;

import io.github.muntashirakon.crypto.spake2.Spake2Context;
import io.github.muntashirakon.crypto.spake2.Spake2Role;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

import org.conscrypt.Conscrypt;

/**
 * Holds at most one socket at a time. close and the timer thread can run while a worker call is
 * blocked, so socket, connected and operation are swapped only under the instance lock and closed
 * outside it.
 */
final class WirelessAdb implements AutoCloseable {
    private static final String HOST = "127.0.0.1";
    private static final String PREFS = "wirelessAdb";
    private static final String KEY_FILE = "wireless-adb-identity";
    /**
     * Milliseconds; the whole-exchange deadline for pair and connect, and also the socket read
     * timeout.
     */
    private static final int TIMEOUT = 15000;
    /**
     * Fixed size of the pairing peer-info block; read also uses it as the upper bound for stored
     * key and certificate lengths.
     */
    private static final int PEER_SIZE = 8192;
    private static final byte[] EMPTY = new byte[0];
    /**
     * One daemon thread shared by all instances that only runs abort callbacks, so it never keeps
     * the process alive.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "wireless-adb-timeout");
        thread.setDaemon(true);
        return thread;
    });
    private final Context context;
    /**
     * Raw TCP socket, then the TLS socket once tls swaps it in; set to null whenever a connection
     * is dropped.
     */
    private volatile Socket socket;
    /**
     * Set once by close and never cleared, so every later call fails in checkOpen.
     */
    private volatile boolean closed;
    private InputStream input;
    private OutputStream output;
    private PrivateKey privateKey;
    private X509Certificate certificate;
    /**
     * True only after connect receives its second CNXN; cleared whenever the socket is dropped.
     */
    private volatile boolean connected;
    /**
     * Guarded by this. A caller's copy stays current only until abort, finishOperation or the next
     * beginOperation increments it, which is how a stale timeout or finish is recognised and
     * ignored.
     */
    private long operation;

    WirelessAdb(Context context) {
        // Keeps the application context so the instance does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    static boolean hasIdentity(Context context) {
        return identityFile(context).exists();
    }

    static boolean wasPaired(Context context) {
        // Both conditions are needed because loadIdentity removes the flag when it discards an
        // unreadable identity and makes a new one.
        return hasIdentity(context) && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("paired", false);
    }

    private static File identityFile(Context context) {
        return new File(context.getNoBackupFilesDir(), KEY_FILE);
    }

    /**
     * Validates input, ensures an identity exists (generating one if it is absent or unreadable),
     * then opens TCP and upgrades to TLS. The SPAKE2 password is the code followed by 64 bytes of
     * exported TLS keying material; SPAKE2 messages are swapped, an AES key is derived, and
     * encrypted peer-info blocks are exchanged. finishOperation always runs with success false, so
     * the socket is closed even after a successful pairing.
     */
    void pair(int port, String password) throws Exception {
        worker();
        WirelessAdbProtocol.validatePort(port);
        WirelessAdbProtocol.validateCode(password);
        loadIdentity(true);
        long current = beginOperation();
        // If the exchange takes longer than TIMEOUT, abort closes the socket and the blocked read
        // throws.
        ScheduledFuture<?> timeout = TIMER.schedule(() -> abort(current), TIMEOUT, TimeUnit.MILLISECONDS);

        Spake2Context spake2 = null;
        byte[] message = null;
        byte[] peerMessage = null;
        byte[] secret = null;
        byte[] key = null;
        try {
            // Exporting keying material ties the SPAKE2 password to this TLS session, so both ends
            // must share the same session to agree on a key.
            byte[] material = Conscrypt.exportKeyingMaterial(
                    tls(open(port, current), port, current), "adb-label\0", null, 64);
            byte[] code = password.getBytes(StandardCharsets.US_ASCII);
            // The code bytes come first, then the 64 material bytes; a 6-byte code gives a 70-byte
            // message.
            message = new byte[code.length + material.length];
            System.arraycopy(code, 0, message, 0, code.length);
            System.arraycopy(material, 0, message, code.length, material.length);
            Arrays.fill(code, (byte) 0);
            Arrays.fill(material, (byte) 0);

            spake2 = new Spake2Context(
                    Spake2Role.Alice,
                    "adb pair client\0".getBytes(StandardCharsets.UTF_8),
                    "adb pair server\0".getBytes(StandardCharsets.UTF_8));
            // Type 0 frames carry SPAKE2 messages, and the peer's reply must be exactly 32 bytes.
            pairingWrite(0, spake2.generateMessage(message));
            peerMessage = pairingRead(0, 32, 32);
            secret = spake2.processMessage(peerMessage);
            key = WirelessAdbCrypto.deriveKey(secret);

            // The outgoing block keeps first byte 0 and starts the encoded public key at offset 1,
            // with zeros after it. The decrypted reply must be exactly PEER_SIZE bytes with first
            // byte 1.
            byte[] peerInfo = new byte[PEER_SIZE];
            byte[] identity = WirelessAdbCrypto.publicKey((RSAPublicKey) certificate.getPublicKey());
            System.arraycopy(identity, 0, peerInfo, 1, identity.length);
            pairingWrite(1, WirelessAdbCrypto.crypt(true, key, 0, peerInfo));
            // The frame must be PEER_SIZE plus the 16-byte GCM tag. Decryption throws if the tag
            // does not verify, such as when the codes differ.
            peerMessage = WirelessAdbCrypto.crypt(false, key, 0, pairingRead(1, PEER_SIZE + 16, PEER_SIZE + 16));
            if (peerMessage.length != PEER_SIZE || peerMessage[0] != 1) {
                throw new IOException("Invalid pairing peer");
            }
            // Rechecked so that an exchange the timer has already aborted is not recorded as
            // paired.
            checkCurrent(current);
            // commit writes synchronously, so the flag is on disk before pair returns.
            if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("paired", true).commit()) {
                throw new IOException("Unable to save pairing state");
            }
            Arrays.fill(peerMessage, (byte) 0);
            Arrays.fill(peerInfo, (byte) 0);
        } finally {
            // Even if the timer task has already started, finishOperation increments the counter,
            // so that task finds a stale number and does nothing.
            timeout.cancel(false);
            finishOperation(current, false);
            // Secrets are wiped whether pairing succeeded or threw.
            if (spake2 != null) {
                spake2.destroy();
            }
            if (message != null) {
                Arrays.fill(message, (byte) 0);
            }
            if (secret != null) {
                Arrays.fill(secret, (byte) 0);
            }
            if (key != null) {
                Arrays.fill(key, (byte) 0);
            }
        }
    }

    /**
     * Drops any previous connection, then sends CNXN in plaintext, requires STLS back, answers
     * STLS and upgrades to TLS. The TLS client certificate is what authenticates, and a second
     * CNXN means the device accepted it. Only on success does finishOperation keep the socket open
     * for shell.
     */
    void connect(int port) throws Exception {
        worker();
        WirelessAdbProtocol.validatePort(port);
        loadIdentity(false);
        // Closing the old socket before beginOperation ensures no earlier connection survives into
        // this operation.
        disconnect();
        long current = beginOperation();
        ScheduledFuture<?> timeout = TIMER.schedule(() -> abort(current), TIMEOUT, TimeUnit.MILLISECONDS);
        boolean success = false;
        try {
            open(port, current);
            WirelessAdbProtocol.write(
                    output, WirelessAdbProtocol.CNXN, WirelessAdbProtocol.VERSION,
                    WirelessAdbProtocol.MAX_PAYLOAD, "host::\0".getBytes(StandardCharsets.UTF_8));
            WirelessAdbProtocol.Packet packet = WirelessAdbProtocol.read(input);
            if (packet.command != WirelessAdbProtocol.STLS) {
                throw new IOException("Wireless TLS connection required");
            }
            WirelessAdbProtocol.write(
                    output, WirelessAdbProtocol.STLS, 16777216, 0, EMPTY);
            tls(socket, port, current);
            packet = WirelessAdbProtocol.read(input);
            // The reply must report a version no lower than the one sent and a positive maximum
            // payload.
            if (packet.command != WirelessAdbProtocol.CNXN
                    || packet.arg0 < WirelessAdbProtocol.VERSION
                    || packet.arg1 <= 0) {
                throw new IOException("Wireless debugging authentication failed");
            }
            checkCurrent(current);
            connected = true;
            success = true;
        } finally {
            timeout.cancel(false);
            finishOperation(current, success);
        }
    }

    /**
     * Sends OPEN with local id 1 for "shell:" plus the command, and takes the remote id from the
     * first OKAY. Each WRTE payload is buffered and acknowledged until CLSE arrives. Output is
     * capped at 65536 bytes, and the timeout is 1 to 60000 ms. finishOperation runs with success
     * false and closes the connection, so each connect supports a single shell call.
     */
    String shell(String command, long timeout) throws Exception {
        worker();
        if (!connected || socket == null) {
            throw new IOException("Wireless debugging is not connected");
        }
        // A NUL inside the command would end the service string early.
        if (command == null
                || command.isEmpty()
                || command.length() > 8192
                || command.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("Invalid activation command");
        }
        if (timeout < 1
                || timeout > 60000) {
            throw new IllegalArgumentException("Invalid activation timeout");
        }
        long current = beginOperation();
        ScheduledFuture<?> cancel = TIMER.schedule(() -> abort(current), timeout, TimeUnit.MILLISECONDS);
        try {
            // The read timeout follows the caller's timeout so a quiet command can run its full
            // time.
            Socket stream = socket;
            if (stream != null) {
                stream.setSoTimeout((int) timeout);
            }
            WirelessAdbProtocol.write(
                    output,
                    WirelessAdbProtocol.OPEN,
                    1,
                    0,
                    ("shell:" + command + "\0").getBytes(StandardCharsets.UTF_8));
            // Remote stream id; 0 until the first OKAY arrives.
            int remoteId = 0;
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            WirelessAdbProtocol.Packet packet;
            while (true) {
                packet = WirelessAdbProtocol.read(input);
                // Every packet must be addressed to local stream 1, the only stream opened.
                if (packet.arg1 != 1) {
                    throw new IOException("Unexpected ADB stream");
                }
                if (packet.command == WirelessAdbProtocol.OKAY
                        && remoteId == 0
                        && packet.arg0 > 0) {
                    remoteId = packet.arg0;
                    continue;
                }
                if (packet.command == WirelessAdbProtocol.OKAY) {
                    throw new IOException("Unexpected ADB acknowledgement");
                }
                if (packet.command != WirelessAdbProtocol.WRTE) {
                    break;
                }
                if (remoteId == 0
                        || packet.arg0 != remoteId
                        || result.size() + packet.data.length > 65536) {
                    throw new IOException("Invalid activation response");
                }
                result.write(packet.data);
                // Each WRTE is acknowledged, because the device waits for an OKAY before sending
                // more.
                WirelessAdbProtocol.write(
                        output, WirelessAdbProtocol.OKAY, 1, remoteId, EMPTY);
            }
            if (packet.command != WirelessAdbProtocol.CLSE) {
                throw new IOException("Unexpected ADB response");
            }
            // A CLSE before any OKAY means the device refused to open the shell service.
            if (remoteId == 0) {
                throw new IOException("Activation command rejected");
            }
            if (packet.arg0 != remoteId) {
                throw new IOException("Unexpected ADB close");
            }
            checkCurrent(current);
            // Output is already complete here, so a failure to send the closing CLSE does not
            // discard it.
            try {
                WirelessAdbProtocol.write(
                        output, WirelessAdbProtocol.CLSE, 1, remoteId, EMPTY);
            } catch(IOException ignored) {
                // Closing the stream is best effort.
            }
            return new String(result.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            cancel.cancel(false);
            finishOperation(current, false);
        }
    }

    /**
     * The socket is published under the lock only if the operation is still current. This way a
     * timeout that has already fired never leaves an untracked socket, and one that fires later
     * can close the socket to interrupt the 5-second connect or a read.
     */
    private Socket open(int port, long current) throws Exception {
        checkOpen();
        Socket socket = new Socket();
        synchronized (this) {
            checkOpen();
            if (operation != current) {
                throw new IOException("Operation timed out");
            }
            this.socket = socket;
        }
        socket.connect(new InetSocketAddress(HOST, port), 5000);
        socket.setSoTimeout(TIMEOUT);
        socket.setTcpNoDelay(true);
        // The frame helpers read and write through these fields rather than through the socket.
        input = socket.getInputStream();
        output = socket.getOutputStream();
        return socket;
    }

    /**
     * Wraps raw in a TLS 1.3 client socket from Conscrypt that presents the stored certificate and
     * key under alias "adb" when the server asks for RSA. The socket is swapped in under the lock
     * only if the operation is still current. autoClose is true, so closing the TLS socket also
     * closes raw.
     */
    private SSLSocket tls(
            Socket raw,
            int port,
            long current) throws Exception {
        SSLContext context = SSLContext.getInstance("TLSv1.3", Conscrypt.newProvider());
        context.init(new KeyManager[] {
                new X509ExtendedKeyManager() {
                    @Override
                    public String[] getClientAliases(String keyType, Principal[] issuers) {
                        // The identity is always an RSA key, so only RSA requests get the alias.
                        return "RSA".equals(keyType) ? new String[] {"adb"} : null;
                    }

                    @Override
                    public String chooseClientAlias(
                            String[] keyTypes, Principal[] issuers, Socket tlsSocket) {
                        for (String keyType : keyTypes) {
                            if ("RSA".equals(keyType)) {
                                return "adb";
                            }
                        }
                        return null;
                    }

                    @Override
                    public String[] getServerAliases(String keyType, Principal[] issuers) {
                        return null;
                    }

                    @Override
                    public String chooseServerAlias(
                            String keyType, Principal[] issuers, Socket tlsSocket) {
                        return null;
                    }

                    @Override
                    public X509Certificate[] getCertificateChain(String alias) {
                        return "adb".equals(alias) ? new X509Certificate[] {certificate} : null;
                    }

                    @Override
                    public PrivateKey getPrivateKey(String alias) {
                        return "adb".equals(alias) ? privateKey : null;
                    }
                }
        }, new TrustManager[] {
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }
        }, new SecureRandom());
        SSLSocket tls = (SSLSocket) context.getSocketFactory()
                .createSocket(raw, HOST, port, true);
        synchronized (this) {
            // socket != raw detects that abort or disconnect has already cleared or replaced the
            // raw socket.
            if (closed || operation != current || socket != raw) {
                tls.close();
                throw new IOException("Operation cancelled");
            }
            socket = tls;
        }
        // The handshake starts only after the TLS socket is published, so abort can close it if
        // the handshake stalls.
        tls.setEnabledProtocols(new String[] {"TLSv1.3"});
        tls.setSoTimeout(TIMEOUT);
        tls.startHandshake();
        input = tls.getInputStream();
        output = tls.getOutputStream();
        return tls;
    }

    /**
     * Frame layout: version byte 1, type byte, 4-byte big-endian length, then the payload.
     * Payloads must be 1 to 16384 bytes.
     */
    private void pairingWrite(int type, byte[] payload) throws IOException {
        if (payload.length < 1 || payload.length > 16384) {
            throw new IOException("Invalid pairing payload");
        }
        DataOutputStream data = new DataOutputStream(output);
        data.writeByte(1);
        data.writeByte(type);
        data.writeInt(payload.length);
        data.write(payload);
        data.flush();
    }

    /**
     * Rejects the frame before reading its body unless the version is 1, the type matches and min
     * <= length <= max; min equal to max demands an exact size.
     */
    private byte[] pairingRead(int type, int min, int max) throws IOException {
        DataInputStream data = new DataInputStream(input);
        int version = data.readUnsignedByte();
        int messageType = data.readUnsignedByte();
        int length = data.readInt();
        if (version != 1 || messageType != type || length < min || length > max) {
            throw new IOException("Invalid pairing frame");
        }
        return WirelessAdbProtocol.readBytes(data, length);
    }

    /**
     * Returns at once when the identity is already cached. The class lock serialises file access
     * across instances. An unreadable file fails connect with a message asking the user to pair
     * again, while pair deletes it, clears the paired flag and generates a new one. File layout:
     * int 1, key length, PKCS#8 key, certificate length, DER certificate.
     */
    private void loadIdentity(boolean generate) throws Exception {
        if (privateKey != null && certificate != null) {
            return;
        }
        synchronized (WirelessAdb.class) {
            AtomicFile store = new AtomicFile(identityFile(context));
            if (store.getBaseFile().exists()) {
                try {
                    read(store);
                    return;
                } catch (IOException | GeneralSecurityException ignored) {
                    if (!generate) {
                        throw new IOException("连接密钥无法读取，请重新配对");
                    }
                    store.delete();
                    // The device does not know a new key, so an earlier pairing no longer counts.
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("paired").commit();
                }
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            X509Certificate certificate = WirelessAdbCrypto.certificate(pair);
            FileOutputStream output = null;
            byte[] key = pair.getPrivate().getEncoded();
            try {
                output = store.startWrite();
                DataOutputStream data = new DataOutputStream(output);
                data.writeInt(1);
                data.writeInt(key.length);
                data.write(key);
                byte[] certificateBytes = certificate.getEncoded();
                data.writeInt(certificateBytes.length);
                data.write(certificateBytes);
                data.flush();
                store.finishWrite(output);
            } catch (Exception exception) {
                if (output != null) {
                    // failWrite discards the partial temporary file, leaving no half-written
                    // identity behind.
                    store.failWrite(output);
                }
                throw exception;
            } finally {
                Arrays.fill(key, (byte) 0);
            }
            File file = store.getBaseFile();
            // Limits access to the owner by removing read and write for everyone, then granting
            // them back to the owner.
            file.setReadable(false, false);
            file.setWritable(false, false);
            file.setReadable(true, true);
            file.setWritable(true, true);
            // Rereading goes through the same validation as a normal load and fills the cached
            // fields.
            read(store);
        }
    }

    /**
     * Requires the exact layout, with both lengths between 256 and PEER_SIZE and no trailing
     * bytes. It checks the certificate's self-signature, then signs one byte with the private key
     * and verifies it with the certificate's key to prove they belong together. The fields are
     * assigned only after every check passes.
     */
    private void read(AtomicFile store) throws Exception {
        try (FileInputStream input = store.openRead();
             DataInputStream data = new DataInputStream(input)) {
            if (data.readInt() != 1) {
                throw new IOException("Invalid local identity");
            }
            int keyLength = data.readInt();
            if (keyLength < 256 || keyLength > PEER_SIZE) {
                throw new IOException("Invalid local identity");
            }
            byte[] key = new byte[keyLength];
            data.readFully(key);
            PrivateKey privateKey;
            try {
                KeyFactory factory = KeyFactory.getInstance("RSA");
                privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(key));
            } finally {
                Arrays.fill(key, (byte) 0);
            }
            int certificateLength = data.readInt();
            if (certificateLength < 256 || certificateLength > PEER_SIZE) {
                throw new IOException("Invalid local identity");
            }
            byte[] certificateBytes = new byte[certificateLength];
            data.readFully(certificateBytes);
            if (data.read() != -1) {
                throw new IOException("Invalid local identity");
            }
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificateBytes));
            certificate.verify(certificate.getPublicKey());
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(new byte[] {1});
            byte[] proof = signature.sign();
            signature.initVerify(certificate.getPublicKey());
            signature.update(new byte[] {1});
            if (!signature.verify(proof)) {
                throw new IOException("Local identity does not match");
            }
            this.privateKey = privateKey;
            this.certificate = certificate;
        }
    }

    /**
     * Network and key work must stay off the main looper. Wireless debugging needs API 30 or
     * later.
     */
    private void worker() throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("无线调试必须在后台连接");
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            throw new IOException("无线调试需要 Android 11 或更新版本");
        }
        checkOpen();
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("Operation cancelled");
        }
    }

    /**
     * Throws if close ran, if a timeout or finish has moved the counter on, or if the socket was
     * dropped.
     */
    private synchronized void checkCurrent(long current) throws IOException {
        checkOpen();
        if (operation != current || socket == null) {
            throw new IOException("Operation timed out");
        }
    }

    private synchronized long beginOperation() throws IOException {
        checkOpen();
        return ++operation;
    }

    /**
     * Acts only on the current operation. It increments the counter so later checks fail, and
     * closes the socket outside the lock, which makes the worker's blocked I/O throw.
     */
    private void abort(long current) {
        Socket socket;
        synchronized (this) {
            if (current != operation) {
                return;
            }
            operation++;
            socket = this.socket;
            this.socket = null;
            connected = false;
        }
        closeSocket(socket);
    }

    /**
     * Increments the counter so the operation's timer becomes a no-op. The socket is kept only on
     * success, which only connect reports.
     */
    private void finishOperation(long current, boolean success) {
        Socket socket = null;
        synchronized (this) {
            if (current != operation) {
                return;
            }
            operation++;
            if (!success) {
                socket = this.socket;
                this.socket = null;
                connected = false;
            }
        }
        closeSocket(socket);
    }

    private static void closeSocket(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Drops the connection unconditionally without touching the operation counter. An in-flight
     * operation then fails on its next socket use or checkCurrent.
     */
    private void disconnect() {
        Socket socket;
        synchronized (this) {
            socket = this.socket;
            this.socket = null;
            connected = false;
        }
        closeSocket(socket);
    }

    @Override
    public void close() {
        closed = true;
        disconnect();
    }
}
