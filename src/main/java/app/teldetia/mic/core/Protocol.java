package app.teldetia.mic.core;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Wire protocol: a small request/answer handshake, UDP discovery, and packets
 * framed with a 3-byte header afterwards.
 */
public final class Protocol {
    public static final int TCP_PORT = 47820;
    public static final int DISCOVERY_PORT = 47821;
    public static final String BLUETOOTH_NAME = "Teldetia Mic";
    public static final String BLUETOOTH_UUID = "6b1d4a92-3c5e-4f7a-9b21-7d0e5a3c8f14";

    public static final Charset UTF8 = Charset.forName("UTF-8");

    public static final int VERSION = 1;

    public static final int CODEC_PCM16 = 0;
    public static final int CODEC_ADPCM = 1;

    public static final int SOURCE_MIC = 0;
    public static final int SOURCE_VOICE = 1;
    public static final int SOURCE_RAW = 2;

    public static final int STATUS_OK = 0;
    public static final int STATUS_BUSY = 1;
    public static final int STATUS_NO_PERMISSION = 2;
    public static final int STATUS_MIC_FAILED = 3;
    public static final int STATUS_BAD_REQUEST = 4;

    public static final int PACKET_AUDIO = 1;
    public static final int PACKET_TEXT = 2;

    private Protocol() {
    }

    /** The parsed client request. */
    public static final class Request {
        public int version;
        public int codec;
        public int source;
        /** Requested sample rate in Hz. */
        public int rate;
    }

    /** Reads a client request from a freshly connected stream. */
    public static Request readRequest(InputStream input) throws IOException {
        byte[] header = new byte[8];
        readFully(input, header);
        if (header[0] != 'T' || header[1] != 'P' || header[2] != 'M' || header[3] != 'Q') {
            throw new IOException("not a Teldetia request");
        }
        Request request = new Request();
        request.version = header[4] & 0xFF;
        request.codec = header[5] & 0xFF;
        request.source = header[6] & 0xFF;
        request.rate = (header[7] & 0xFF) * 1000;
        return request;
    }

    /** Writes the answer: status, chosen codec and rate, and device name. */
    public static void writeAnswer(OutputStream output, int status, int codec, int rate, String name)
            throws IOException {
        byte[] nameBytes = name.getBytes(UTF8);
        int nameLength = Math.min(nameBytes.length, 255);
        byte[] response = new byte[9 + nameLength];
        response[0] = 'T';
        response[1] = 'P';
        response[2] = 'M';
        response[3] = 'C';
        response[4] = VERSION;
        response[5] = (byte) status;
        response[6] = (byte) codec;
        response[7] = (byte) (rate / 1000);
        response[8] = (byte) nameLength;
        System.arraycopy(nameBytes, 0, response, 9, nameLength);
        output.write(response, 0, response.length);
        output.flush();
    }

    /** Writes one framed packet of {@code length} payload bytes from {@code payload}. */
    public static void writePacket(OutputStream output, int type, byte[] payload, int length,
                                   byte[] frame) throws IOException {
        frame[0] = (byte) type;
        frame[1] = (byte) length;
        frame[2] = (byte) (length >> 8);
        System.arraycopy(payload, 0, frame, 3, length);
        output.write(frame, 0, length + 3);
        output.flush();
    }

    /** Writes a UTF-8 text packet such as a server error message. */
    public static void writeText(OutputStream output, String message) throws IOException {
        byte[] bytes = message.getBytes(UTF8);
        writePacket(output, PACKET_TEXT, bytes, bytes.length, new byte[bytes.length + 3]);
    }

    /** Fills {@code buffer} completely or throws an end-of-file error. */
    public static void readFully(InputStream input, byte[] buffer) throws IOException {
        int offset = 0;
        while (offset < buffer.length) {
            int read = input.read(buffer, offset, buffer.length - offset);
            if (read < 0) {
                throw new EOFException();
            }
            offset += read;
        }
    }
}
