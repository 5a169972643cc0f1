/*
 * Frames ADB messages as a 24-byte little-endian header followed by the payload. The header holds
 * the command, two arguments, the payload length, a byte-sum checksum and the bitwise complement
 * of the command. write and read use the same layout, and read rejects frames whose complement,
 * length or nonzero checksum do not match. It also holds the input checks for the pairing port and
 * the six-digit code.
 */
package io.github.dalmedex;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class WirelessAdbProtocol {
    static final int CNXN = 0x4e584e43, STLS = 0x534c5453, AUTH = 0x48545541;
    static final int OPEN = 0x4e45504f, OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    /**
     * MAX_PAYLOAD is 262144 bytes and limits writes, reads and readBytes alike.
     */
    static final int VERSION = 0x01000001, MAX_PAYLOAD = 256 * 1024;

    static final class Packet {
        final int command, arg0, arg1;
        final byte[] data;
        Packet(int command, int arg0, int arg1, byte[] data) {
            this.command = command; this.arg0 = arg0; this.arg1 = arg1; this.data = data;
        }
    }

    static void write(OutputStream out, int command, int arg0, int arg1, byte[] data) throws IOException {
        if (data.length > MAX_PAYLOAD) throw new IOException("ADB payload too large");
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length)
            .putInt(checksum(data)).putInt(~command);
        out.write(header.array());
        out.write(data);
        out.flush();
    }

    static Packet read(InputStream in) throws IOException {
        ByteBuffer header = ByteBuffer.wrap(readBytes(in, 24)).order(ByteOrder.LITTLE_ENDIAN);
        int command = header.getInt();
        int arg0 = header.getInt();
        int arg1 = header.getInt();
        int length = header.getInt();
        int declared = header.getInt();
        // The last header field must be the complement of the command, which catches misaligned or
        // corrupt headers.
        if (header.getInt() != ~command || length < 0 || length > MAX_PAYLOAD) {
            throw new IOException("Invalid ADB frame");
        }
        byte[] data = readBytes(in, length);
        // A declared checksum of 0 skips verification, so frames that leave the field unset are
        // still accepted.
        if (declared != 0 && declared != checksum(data)) {
            throw new IOException("Invalid ADB checksum");
        }
        return new Packet(command, arg0, arg1, data);
    }

    /**
     * Loops until the whole length is filled. End of stream throws EOFException, and a zero-byte
     * read is treated as an error rather than looped on.
     */
    static byte[] readBytes(InputStream in, int length) throws IOException {
        if (length < 0 || length > MAX_PAYLOAD) throw new IOException("Invalid data length");
        byte[] value = new byte[length];
        int offset = 0;
        while (offset < length) {
            int read = in.read(value, offset, length - offset);
            if (read < 0) throw new EOFException();
            if (read == 0) throw new IOException("Empty read");
            offset += read;
        }
        return value;
    }

    /**
     * Sums bytes as unsigned values, so {0xFF, 0x01} gives 255 + 1 = 256. At MAX_PAYLOAD the
     * largest sum is 255 * 262144 = 66,846,720, which cannot overflow an int.
     */
    static int checksum(byte[] data) {
        int sum = 0;
        for (byte value : data) sum += value & 0xff;
        return sum;
    }

    /**
     * Both validators throw IllegalArgumentException with a message meant to be shown to the user.
     */
    static void validatePort(int port) {
        if (port < 1 || port > 65_535) throw new IllegalArgumentException("请输入 1 到 65535 之间的端口");
    }

    static void validateCode(String code) {
        if (code == null || !code.matches("[0-9]{6}")) throw new IllegalArgumentException("请输入 6 位配对码");
    }
}
