/*
 * Stand-in for the device's wireless-debugging daemon (adbd), which cannot be had on this machine.
 * It is not part of the app: it lets the app's wireless pairing and connect run against loopback.
 * The pairing port runs TLS 1.3 (Conscrypt), SPAKE2 as Bob with a six-digit code over the code
 * plus 64 bytes of exported keying material, then swaps AES-GCM peer-info blocks and keeps the
 * RSA public key the client sends. A wrong code leaves the client's block undecryptable, and the
 * connection is dropped without a reply. The connect port answers CNXN with STLS, runs TLS that
 * requires a client certificate whose key was paired, sends the second CNXN, and serves "shell:"
 * streams by running the command with /bin/sh -c. Both ports bind to 127.0.0.1 only.
 * Run: main prints the pairing port, connect port and code, then serves until stopped.
 */
package io.github.dalmedex.stub;

import io.github.muntashirakon.crypto.spake2.Spake2Context;
import io.github.muntashirakon.crypto.spake2.Spake2Role;

import org.conscrypt.Conscrypt;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class AdbdStandIn implements AutoCloseable {
    private static final int CNXN = 0x4e584e43, STLS = 0x534c5453, OPEN = 0x4e45504f;
    private static final int OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    private static final int VERSION = 0x01000001, MAX_PAYLOAD = 256 * 1024;
    private static final int PEER_SIZE = 8192;

    private final String code;
    /** Modulus and exponent of every key paired since start, as "n:e". */
    private final Set<String> paired = ConcurrentHashMap.newKeySet();
    private final ServerSocket pairing;
    private final ServerSocket connect;
    private final SSLContext tls;
    private volatile boolean closed;

    public AdbdStandIn(String code) throws Exception {
        this.code = code;
        tls = serverContext();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        pairing = new ServerSocket(0, 8, loopback);
        connect = new ServerSocket(0, 8, loopback);
        serve(pairing, this::pair);
        serve(connect, this::session);
    }

    public int pairingPort() {
        return pairing.getLocalPort();
    }

    public int connectPort() {
        return connect.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        String code = String.format("%06d", new SecureRandom().nextInt(1_000_000));
        AdbdStandIn adbd = new AdbdStandIn(code);
        System.out.println("adbd stand-in on 127.0.0.1");
        System.out.println("pairing port: " + adbd.pairingPort());
        System.out.println("connect port: " + adbd.connectPort());
        System.out.println("pairing code: " + code);
        System.out.println("(Ctrl+C to stop)");
        Thread.currentThread().join();
    }

    private interface Handler {
        void handle(Socket socket) throws Exception;
    }

    private void serve(ServerSocket server, Handler handler) {
        Thread acceptor = new Thread(() -> {
            while (!closed) {
                Socket socket;
                try {
                    socket = server.accept();
                } catch (IOException e) {
                    return;
                }
                Thread worker = new Thread(() -> {
                    try (Socket s = socket) {
                        s.setSoTimeout(30_000);
                        handler.handle(s);
                    } catch (Exception e) {
                        System.err.println("adbd stand-in: " + e);
                    }
                }, "adbd-stand-in-client");
                worker.setDaemon(true);
                worker.start();
            }
        }, "adbd-stand-in-" + server.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** One pairing attempt; the client speaks first in every step. */
    private void pair(Socket raw) throws Exception {
        SSLSocket socket = handshake(raw, false);
        byte[] material = Conscrypt.exportKeyingMaterial(socket, "adb-label\0", null, 64);
        byte[] codeBytes = code.getBytes(StandardCharsets.US_ASCII);
        byte[] password = Arrays.copyOf(codeBytes, codeBytes.length + material.length);
        System.arraycopy(material, 0, password, codeBytes.length, material.length);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        Spake2Context spake2 = new Spake2Context(Spake2Role.Bob,
                "adb pair server\0".getBytes(StandardCharsets.UTF_8),
                "adb pair client\0".getBytes(StandardCharsets.UTF_8));
        byte[] key;
        try {
            byte[] mine = spake2.generateMessage(password);
            byte[] theirs = readFrame(in, 0);
            writeFrame(out, 0, mine);
            key = aesKey(spake2.processMessage(theirs));
        } finally {
            spake2.destroy();
        }
        byte[] info;
        try {
            info = gcm(Cipher.DECRYPT_MODE, key, readFrame(in, 1));
        } catch (java.security.GeneralSecurityException wrongCode) {
            // As a device does: the pairing fails and the connection is closed without a reply.
            System.err.println("adbd stand-in: pairing refused (wrong code)");
            return;
        }
        if (info.length != PEER_SIZE || info[0] != 0) {
            throw new IOException("Invalid peer info");
        }
        int end = 1;
        while (end < info.length && info[end] != 0) end++;
        String text = new String(info, 1, end - 1, StandardCharsets.UTF_8);
        paired.add(fingerprint(adbKey(text.split(" ", 2)[0])));
        byte[] reply = new byte[PEER_SIZE];
        reply[0] = 1;
        byte[] guid = "adb-stand-in".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(guid, 0, reply, 1, guid.length);
        writeFrame(out, 1, gcm(Cipher.ENCRYPT_MODE, key, reply));
        System.out.println("adbd stand-in: paired " + text.substring(text.indexOf(' ') + 1));
    }

    /** CNXN, STLS, TLS with a paired client key, CNXN, then shell streams until the peer leaves. */
    private void session(Socket raw) throws Exception {
        Packet packet = read(raw.getInputStream());
        if (packet.command != CNXN) throw new IOException("Expected CNXN");
        write(raw.getOutputStream(), STLS, 0x01000000, 0, new byte[0]);
        packet = read(raw.getInputStream());
        if (packet.command != STLS) throw new IOException("Expected STLS");
        SSLSocket socket = handshake(raw, true);
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        // The banner advertises only the shell feature, far fewer than the features a device's
        // adbd lists.
        write(out, CNXN, VERSION, MAX_PAYLOAD,
                "device::ro.product.name=stand-in;features=shell\0".getBytes(StandardCharsets.UTF_8));
        int nextId = 1;
        while (true) {
            try {
                packet = read(in);
            } catch (IOException end) {
                return;
            }
            if (packet.command != OPEN) continue;
            String service = new String(packet.data, StandardCharsets.UTF_8);
            if (service.endsWith("\0")) service = service.substring(0, service.length() - 1);
            // Services other than shell:, which a device's adbd also serves, are answered with
            // CLSE. An empty shell: command is also closed at once here, whereas a device's adbd
            // opens an interactive shell for it.
            if (!service.startsWith("shell:") || service.length() == "shell:".length()) {
                write(out, CLSE, 0, packet.arg0, new byte[0]);
                continue;
            }
            // shell runs to completion before the next packet is read, so a session carries one
            // stream at a time, unlike a device's adbd, which keeps several streams open at once.
            shell(in, out, nextId++, packet.arg0, service.substring("shell:".length()));
        }
    }

    /** Streams the command's merged output as WRTE, each waiting for the client's OKAY. */
    private void shell(InputStream in, OutputStream out, int local, int remote, String command)
            throws Exception {
        // Client input never reaches the command. Stdin is closed at once, and a client WRTE in
        // place of OKAY ends the session with an IOException, whereas a device's adbd passes
        // stream data on to the shell.
        Process process = new ProcessBuilder("/bin/sh", "-c", command)
                .redirectErrorStream(true)
                .start();
        process.getOutputStream().close();
        write(out, OKAY, local, remote, new byte[0]);
        byte[] buffer = new byte[4096];
        try (InputStream output = process.getInputStream()) {
            int count;
            while ((count = output.read(buffer)) > 0) {
                write(out, WRTE, local, remote, Arrays.copyOf(buffer, count));
                Packet ack = read(in);
                if (ack.command == CLSE) {
                    process.destroy();
                    return;
                }
                if (ack.command != OKAY) throw new IOException("Expected OKAY");
            }
        }
        process.waitFor();
        write(out, CLSE, local, remote, new byte[0]);
    }

    private SSLSocket handshake(Socket raw, boolean requireClient) throws IOException {
        SSLSocket socket = (SSLSocket) tls.getSocketFactory()
                .createSocket(raw, raw.getInetAddress().getHostAddress(), raw.getPort(), true);
        socket.setUseClientMode(false);
        socket.setEnabledProtocols(new String[] {"TLSv1.3"});
        socket.setNeedClientAuth(requireClient);
        socket.startHandshake();
        return socket;
    }

    /** TLS 1.3 server context with a fresh self-signed certificate made by the JDK's keytool. */
    private SSLContext serverContext() throws Exception {
        File dir = Files.createTempDirectory("adbd-stand-in").toFile();
        File store = new File(dir, "adbd.p12");
        char[] secret = "stand-in".toCharArray();
        try {
            Process keytool = new ProcessBuilder(
                    new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "adbd", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=adbd stand-in", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", "stand-in", "-keypass", "stand-in")
                    .redirectErrorStream(true)
                    .start();
            byte[] log = keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + new String(log, StandardCharsets.UTF_8));
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream input = new FileInputStream(store)) {
                keys.load(input, secret);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, secret);
            SSLContext context = SSLContext.getInstance("TLSv1.3", Conscrypt.newProvider());
            context.init(factory.getKeyManagers(), new TrustManager[] {new PairedKeys()},
                    new SecureRandom());
            return context;
        } finally {
            store.delete();
            dir.delete();
        }
    }

    /** Accepts a client certificate only when its key is one that was paired. */
    private final class PairedKeys implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            if (chain == null || chain.length == 0 || !paired.contains(fingerprint(chain[0].getPublicKey()))) {
                throw new CertificateException("Key not paired");
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            throw new CertificateException("Server only");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    private static String fingerprint(PublicKey key) {
        if (!(key instanceof RSAPublicKey)) return "";
        RSAPublicKey rsa = (RSAPublicKey) key;
        return rsa.getModulus().toString(16) + ":" + rsa.getPublicExponent().toString(16);
    }

    /**
     * Reads adb's key encoding: word count, n0inv, modulus and R² as little-endian words, then the
     * exponent, all little-endian.
     */
    private static PublicKey adbKey(String base64) throws Exception {
        ByteBuffer buffer = ByteBuffer.wrap(Base64.getDecoder().decode(base64)).order(ByteOrder.LITTLE_ENDIAN);
        int words = buffer.getInt();
        buffer.getInt();
        byte[] modulus = new byte[words * 4];
        buffer.get(modulus);
        buffer.position(buffer.position() + words * 4);
        int exponent = buffer.getInt();
        byte[] bigEndian = new byte[modulus.length + 1];
        for (int index = 0; index < modulus.length; index++) {
            bigEndian[bigEndian.length - 1 - index] = modulus[index];
        }
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(bigEndian), BigInteger.valueOf(exponent & 0xffffffffL)));
    }

    /** HKDF-SHA256 with an empty salt and info "adb pairing_auth aes-128-gcm key", 16 bytes. */
    private static byte[] aesKey(byte[] secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
        mac.init(new SecretKeySpec(mac.doFinal(secret), "HmacSHA256"));
        mac.update("adb pairing_auth aes-128-gcm key".getBytes(StandardCharsets.UTF_8));
        mac.update((byte) 1);
        return Arrays.copyOf(mac.doFinal(), 16);
    }

    /** AES-128-GCM with the first message's nonce: counter 0, little-endian in 12 bytes. */
    private static byte[] gcm(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, new byte[12]));
        return cipher.doFinal(data);
    }

    /** Pairing frame: version 1, type, big-endian length, payload. */
    private static byte[] readFrame(DataInputStream in, int type) throws IOException {
        int version = in.readUnsignedByte();
        int actual = in.readUnsignedByte();
        int length = in.readInt();
        if (version != 1 || actual != type || length < 1 || length > 16384) {
            throw new IOException("Invalid pairing frame");
        }
        byte[] payload = new byte[length];
        in.readFully(payload);
        return payload;
    }

    private static void writeFrame(DataOutputStream out, int type, byte[] payload) throws IOException {
        out.writeByte(1);
        out.writeByte(type);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }

    private static final class Packet {
        int command, arg0, arg1;
        byte[] data;
    }

    /** adb message: six little-endian words (command, arg0, arg1, length, byte sum, ~command). */
    private static Packet read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[24];
        data.readFully(header);
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        Packet packet = new Packet();
        packet.command = buffer.getInt();
        packet.arg0 = buffer.getInt();
        packet.arg1 = buffer.getInt();
        int length = buffer.getInt();
        buffer.getInt();
        if (buffer.getInt() != ~packet.command || length < 0 || length > MAX_PAYLOAD) {
            throw new IOException("Invalid adb message");
        }
        packet.data = new byte[length];
        data.readFully(packet.data);
        return packet;
    }

    private static void write(OutputStream out, int command, int arg0, int arg1, byte[] data)
            throws IOException {
        int sum = 0;
        for (byte value : data) sum += value & 0xff;
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~command);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(header.array());
        message.write(data);
        out.write(message.toByteArray());
        out.flush();
    }

    @Override
    public void close() throws IOException {
        closed = true;
        pairing.close();
        connect.close();
    }
}
