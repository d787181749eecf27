package com.talnoro.ssl.analyze;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Big-endian helpers and the record layer shared by Request and Response: one handshake
 * record out, and the handshake bytes read back across record boundaries.
 */
public class SSLRecord {
    static final int HANDSHAKE = 22;
    static final int ALERT = 21;

    static void enc16be(int val, byte[] buf, int off) {
        buf[off] = (byte)(val >>> 8);
        buf[off + 1] = (byte)val;
    }

    static void enc24be(int val, byte[] buf, int off) {
        buf[off] = (byte)(val >>> 16);
        enc16be(val, buf, off + 1);
    }

    static void enc32be(int val, byte[] buf, int off) {
        buf[off] = (byte)(val >>> 24);
        enc24be(val, buf, off + 1);
    }

    static int dec16be(byte[] buf, int off) {
        return ((buf[off] & 0xff) << 8) | (buf[off + 1] & 0xff);
    }

    static int dec24be(byte[] buf, int off) {
        return ((buf[off] & 0xff) << 16) | dec16be(buf, off + 1);
    }

    static int dec32be(byte[] buf, int off) {
        return ((buf[off] & 0xff) << 24) | dec24be(buf, off + 1);
    }

    /**
     * Writes msg as one handshake record: type 22, the version, the 16-bit length, then msg.
     */
    static void send(OutputStream out, int version, byte[] msg) throws IOException {
        byte[] header = new byte[5];
        header[0] = HANDSHAKE;
        enc16be(version, header, 1);
        enc16be(msg.length, header, 3);
        out.write(header);
        out.write(msg);
        out.flush();
    }

    /**
     * Fills buffer from the payloads of handshake records, reading further records as needed.
     * An alert or any other record type ends the read with an IOException, as does the end of
     * the stream.
     */
    static void readIntoBuffer(SSLRecordStream rec, byte[] buffer) throws IOException {
        int filled = 0;
        while (filled < buffer.length) {
            if (rec.remaining() == 0) {
                rec.next();
            }
            if (rec.type == ALERT) {
                throw new IOException("Alert received");
            }
            if (rec.type != HANDSHAKE) {
                throw new IOException("Unexpected record type " + rec.type);
            }
            int n = Math.min(rec.remaining(), buffer.length - filled);
            System.arraycopy(rec.payload, rec.pos, buffer, filled, n);
            rec.pos += n;
            filled += n;
        }
    }

    /**
     * Reads records one at a time and hands out the payload of the current one.
     */
    static class SSLRecordStream {
        private final DataInputStream in;
        int type;
        byte[] payload = new byte[0];
        int pos;

        SSLRecordStream(InputStream in) {
            this.in = new DataInputStream(in);
        }

        int remaining() {
            return payload.length - pos;
        }

        void next() throws IOException {
            byte[] header = new byte[5];
            in.readFully(header);
            type = header[0] & 0xff;
            payload = new byte[dec16be(header, 3)];
            in.readFully(payload);
            pos = 0;
        }
    }
}
