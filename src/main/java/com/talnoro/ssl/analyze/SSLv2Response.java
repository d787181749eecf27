package com.talnoro.ssl.analyze;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An SSLv2 SERVER-HELLO: a 2-byte header with bit 0x80 set and a 15-bit length, then the
 * message, whose first byte is its type, 4. Anything else throws.
 */
public class SSLv2Response {

    public SSLv2Response(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[2];
        data.readFully(header);
        if ((header[0] & 0x80) == 0) {
            throw new IOException("Not an SSLv2 record");
        }
        byte[] msg = new byte[((header[0] & 0x7f) << 8) | (header[1] & 0xff)];
        data.readFully(msg);
        if (msg.length == 0 || msg[0] != 4) {
            throw new IOException("Expected SSLv2 SERVER-HELLO");
        }
    }
}
