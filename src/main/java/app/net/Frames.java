package app.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

/** RFC 6455 framing: masked client frames out, server frames in. */
public final class Frames {
    public static final SecureRandom random = new SecureRandom();

    public static final class Frame {
        public int opcode;
        public byte[] payload;
        public boolean isFinal;
    }

    public static byte[] pack(int opcode, byte[] payload) {
        int n = payload.length;
        int head = n < 126 ? 2 : n < 65536 ? 4 : 10;
        byte[] out = new byte[head + 4 + n];
        out[0] = (byte) (0x80 | opcode);
        if (n < 126) {
            out[1] = (byte) (0x80 | n);
        } else if (n < 65536) {
            out[1] = (byte) (0x80 | 126);
            out[2] = (byte) (n >> 8);
            out[3] = (byte) n;
        } else {
            out[1] = (byte) (0x80 | 127);
            for (int i = 0; i < 8; i++) out[2 + i] = (byte) ((long) n >> (56 - 8 * i));
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        System.arraycopy(mask, 0, out, head, 4);
        for (int i = 0; i < n; i++) out[head + 4 + i] = (byte) (payload[i] ^ mask[i & 3]);
        return out;
    }

    public static Frame readFrame(InputStream in) throws IOException {
        int b0 = read(in);
        int b1 = read(in);
        Frame frame = new Frame();
        frame.isFinal = (b0 & 0x80) != 0;
        frame.opcode = b0 & 0x0F;
        long len = b1 & 0x7F;
        if (len == 126) {
            len = (read(in) << 8) | read(in);
        } else if (len == 127) {
            len = 0;
            for (int i = 0; i < 8; i++) len = (len << 8) | read(in);
        }
        byte[] mask = null;
        if ((b1 & 0x80) != 0) {
            mask = new byte[4];
            for (int i = 0; i < 4; i++) mask[i] = (byte) read(in);
        }
        byte[] payload = new byte[(int) len];
        for (int i = 0; i < payload.length; i++) {
            int b = read(in);
            payload[i] = (byte) (mask == null ? b : b ^ mask[i & 3]);
        }
        frame.payload = payload;
        return frame;
    }

    public static int read(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException();
        return b;
    }
}
