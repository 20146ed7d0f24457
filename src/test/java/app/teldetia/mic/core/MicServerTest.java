/*
 * Exercises MicServer both over real loopback sockets and with in-memory streams, using a fake
 * microphone factory whose inputs produce a 440 Hz sine sampled at 16 kHz. Listener callbacks
 * arrive on server threads and are queued as "state detail" strings, which the tests poll in order
 * with a timeout. Helpers build the 8-byte request, parse the answer and the 3-byte packet
 * headers, and decode ADPCM blocks independently of the encoder. Each test sets the factory's
 * fields before a session starts, because each created input copies them at creation time.
 */
package app.teldetia.mic.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class MicServerTest {
    private static final String NAME = "Test Mic";
    /**
     * 320 samples at 16 kHz is 20 ms of audio per packet.
     */
    private static final int FRAME = 320; // samples per packet at 16 kHz

    /**
     * Filled from server threads and drained by nextEvent, so the queue must be thread-safe.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private final Microphones microphones = new Microphones();
    private final MicServer server = new MicServer(microphones, NAME, new MicServer.Listener() {
        @Override
        public void onStatus(String state, String detail) {
            events.add(state + " " + detail);
        }
    });

    /**
     * Stopping after every test releases the ports and ends the server threads before the next
     * test starts.
     */
    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void wifiSessionStreamsPcm16UntilTheMicrophoneEnds() throws Exception {
        // 960 samples make the microphone end exactly after three full packets.
        microphones.total = 3 * FRAME;
        // TCP port 0 lets the system pick any free port, and discovery takes a UDP port that was
        // just freed.
        server.startWifi(0, freeUdpPort());
        // Two sessions in a row check that the server accepts a new client after the previous
        // microphone has ended.
        for (int client = 0; client < 2; client++) {
            Socket socket = connect(Protocol.CODEC_PCM16);
            DataInputStream input = new DataInputStream(socket.getInputStream());
            byte[] answer = readAnswer(input);
            // In the answer, byte 5 is the status, byte 6 the codec and byte 7 the rate byte,
            // which echoes the requested 16.
            assertEquals(Protocol.STATUS_OK, answer[5]);
            assertEquals(Protocol.CODEC_PCM16, answer[6]);
            assertEquals(16, answer[7]);
            for (int packet = 0; packet < 3; packet++) {
                byte[] payload = readPacket(input, Protocol.PACKET_AUDIO);
                assertEquals(2 * FRAME, payload.length);
                for (int i = 0; i < FRAME; i++) {
                    // The payload is PCM16 little-endian, so the low byte is masked and the high
                    // byte keeps its sign.
                    int sample = (short) ((payload[2 * i] & 0xFF) | (payload[2 * i + 1] << 8));
                    assertEquals(sine(packet * FRAME + i), sample);
                }
            }
            // Once the microphone returns -1, the server closes the connection, so the next read
            // sees end of stream.
            assertEquals(-1, input.read());
            assertEquals("streaming Wi-Fi 127.0.0.1", nextEvent());
            assertEquals("stopped Wi-Fi", nextEvent());
            socket.close();
        }
    }

    @Test
    public void adpcmPacketsDecodeFromTheirOwnHeaders() throws Exception {
        microphones.total = 2 * FRAME;
        server.startWifi(0, 0);
        DataInputStream input = new DataInputStream(connect(Protocol.CODEC_ADPCM).getInputStream());
        byte[] answer = readAnswer(input);
        assertEquals(Protocol.STATUS_OK, answer[5]);
        assertEquals(Protocol.CODEC_ADPCM, answer[6]);
        long error = 0;
        for (int packet = 0; packet < 2; packet++) {
            byte[] block = readPacket(input, Protocol.PACKET_AUDIO);
            assertEquals(Adpcm.blockSize(FRAME), block.length);
            // Each block is decoded from its own header alone, so this passes only if every block
            // records the encoder state it started from.
            short[] decoded = decode(block, FRAME);
            for (int i = 0; i < FRAME; i++) {
                error += Math.abs(decoded[i] - sine(packet * FRAME + i));
            }
        }
        // This checks the mean absolute error over 640 samples of an amplitude-8000 sine; the
        // integer division truncates it before the comparison with 200.
        assertTrue("mean error " + error / (2 * FRAME), error / (2 * FRAME) < 200);
    }

    @Test
    public void discoveryAnswersOnlyItsQuestion() throws Exception {
        int discoveryPort = freeUdpPort();
        server.startWifi(0, discoveryPort);
        DatagramSocket client = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        client.setSoTimeout(3000);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // A datagram ending in '!' has the reply's own magic and must be ignored; only the one
        // ending in '?' is a question.
        client.send(new DatagramPacket(new byte[] {'T', 'P', 'M', 'D', '!'}, 5, loopback, discoveryPort));
        client.send(new DatagramPacket(new byte[] {'T', 'P', 'M', 'D', '?'}, 5, loopback, discoveryPort));
        DatagramPacket reply = new DatagramPacket(new byte[64], 64);
        client.receive(reply);
        byte[] data = reply.getData();
        assertEquals("TPMD!", new String(data, 0, 5, Protocol.UTF8));
        // The reply is the 5-byte magic, then the TCP port as unsigned little-endian in bytes 5
        // and 6, then the name in UTF-8 up to the datagram's length.
        assertEquals(server.tcpPort(), (data[5] & 0xFF) | (data[6] & 0xFF) << 8);
        assertEquals(NAME, new String(data, 7, reply.getLength() - 7, Protocol.UTF8));
        // A second receive must time out, which shows that the '!' datagram got no reply.
        client.setSoTimeout(300);
        try {
            client.receive(reply);
            fail("a second reply came");
        } catch (SocketTimeoutException expected) {
            // Only the question was answered.
        } finally {
            client.close();
        }
    }

    @Test
    public void refusalsAndMicrophoneFailures() throws Exception {
        // Version 0 is refused as a bad request before any microphone is involved.
        assertEquals(Protocol.STATUS_BAD_REQUEST, serve(0, 16, null)[5]);

        // When the factory disallows, the answer is NO_PERMISSION and an error event carries the
        // MicServer constant.
        microphones.allowed = false;
        assertEquals(Protocol.STATUS_NO_PERMISSION, serve(1, 16, null)[5]);
        assertEquals("error " + MicServer.NO_PERMISSION, nextEvent());
        microphones.allowed = true;

        // Here open throws, so the server answers MIC_FAILED, sends the message as a text packet,
        // reports it, closes the input and runs the caller's closer.
        microphones.failure = new IOException("no line");
        final boolean[] closed = new boolean[1];
        byte[] output = serve(1, 16, new MicServer.Closer() {
            @Override
            public void close() {
                closed[0] = true;
            }
        });
        assertEquals(Protocol.STATUS_MIC_FAILED, output[5]);
        // Skips the 9 fixed answer bytes plus the name length taken from byte 8, leaving the text
        // packet.
        InputStream rest = new ByteArrayInputStream(output, 9 + output[8], output.length);
        assertArrayEquals("no line".getBytes(Protocol.UTF8), readPacket(rest, Protocol.PACKET_TEXT));
        assertEquals("error " + MicServer.MIC_FAILED + "no line", nextEvent());
        assertTrue(microphones.last.closed);
        assertTrue(closed[0]);
        microphones.failure = null;

        events.clear();
        microphones.total = FRAME;
        // Reading throws after one frame, so the session still answers OK, and the events come in
        // the order streaming, error, stopped.
        microphones.broken = new IOException("unplugged");
        assertEquals(Protocol.STATUS_OK, serve(1, 16, null)[5]);
        assertEquals("streaming test", nextEvent());
        assertEquals("error " + MicServer.MIC_FAILED + "unplugged", nextEvent());
        assertEquals("stopped test", nextEvent());
        microphones.broken = null;

        // A request for rate 44 is answered with 48 in the rate byte.
        assertEquals(48, serve(1, 44, null)[7]);

        try {
            // The magic "TPMX" is not a request, so serveClient throws instead of answering.
            server.serveClient(new ByteArrayInputStream("TPMXabcd".getBytes(Protocol.UTF8)),
                    new ByteArrayOutputStream(), "test", null, null);
            fail("a wrong magic was accepted");
        } catch (IOException expected) {
            // Not a request.
        }
    }

    @Test
    public void stopEndsTheStreamAndClosesThePort() throws Exception {
        // This holds a port so startWifi must fall back to another one, which the next assertion
        // checks.
        ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // A negative total makes the sine endless, so the session lasts until stop.
        microphones.total = -1;
        server.startWifi(taken.getLocalPort(), 0);
        assertNotEquals(taken.getLocalPort(), server.tcpPort());
        taken.close();

        Socket socket = connect(Protocol.CODEC_PCM16);
        InputStream input = socket.getInputStream();
        assertEquals(Protocol.STATUS_OK, readAnswer(input)[5]);
        assertEquals("streaming Wi-Fi 127.0.0.1", nextEvent());
        // A second session while the first is streaming is refused as busy.
        assertEquals(Protocol.STATUS_BUSY, serve(1, 16, null)[5]);

        // stop must end the live session, so the client reads until end of stream before checking
        // the stopped event.
        server.stop();
        byte[] drain = new byte[4096];
        while (input.read(drain) >= 0) {
            // Read until the server closes the stream.
        }
        assertEquals("stopped Wi-Fi", nextEvent());
        assertRefuses(server.tcpPort());

        // The UDP port is held open so the new server's discovery bind fails; its TCP listener
        // must then be closed again as well.
        DatagramSocket discovery = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        MicServer unstarted = new MicServer(microphones, NAME, null);
        try {
            unstarted.startWifi(0, discovery.getLocalPort());
            fail("a taken discovery port was bound");
        } catch (BindException expected) {
            // The TCP transport is closed again.
        } finally {
            discovery.close();
        }
        assertRefuses(unstarted.tcpPort());
    }

    /**
     * Waits for stopped accept threads (until one leaves accept(), its port
     * still takes a connection), then connects.
     */
    private static void assertRefuses(int port) throws Exception {
        // Joins each thread named "teldetia-mic-tcp" for up to 5 s each, because a listener still
        // inside accept() can still take a connection.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("teldetia-mic-tcp")) {
                thread.join(5000);
            }
        }
        try {
            // A ConnectException is the only outcome that passes, since a successful connect hits
            // fail.
            new Socket(InetAddress.getLoopbackAddress(), port).close();
            fail("port " + port + " still accepts");
        } catch (ConnectException expected) {
            // Closed.
        }
    }

    private Socket connect(int codec) throws IOException {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.tcpPort());
        // A 5 s read timeout makes a silent server fail the test instead of blocking it.
        socket.setSoTimeout(5000);
        socket.getOutputStream().write(request(1, codec, 16));
        return socket;
    }

    /** Runs one in-memory session and returns all the server wrote. */
    private byte[] serve(int version, int rate, MicServer.Closer closer) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Runs a session on the caller's thread with the peer label "test", so the events show
        // "test" instead of an address.
        server.serveClient(new ByteArrayInputStream(request(version, Protocol.CODEC_PCM16, rate)),
                output, "test", null, closer);
        return output.toByteArray();
    }

    private static byte[] request(int version, int codec, int rate) {
        // Request layout: the magic "TPMQ", the version, the codec, a zero byte, then the rate
        // byte.
        return new byte[] {'T', 'P', 'M', 'Q', (byte) version, (byte) codec, 0, (byte) rate};
    }

    /** Reads the answer's fixed part after checking its magic and device name. */
    private static byte[] readAnswer(InputStream input) throws IOException {
        // The fixed part is the 4-byte magic, bytes 5 to 7 checked by the tests, and the name
        // length in byte 8.
        byte[] answer = new byte[9];
        Protocol.readFully(input, answer);
        assertEquals("TPMC", new String(answer, 0, 4, Protocol.UTF8));
        byte[] name = new byte[answer[8]];
        Protocol.readFully(input, name);
        assertEquals(NAME, new String(name, Protocol.UTF8));
        return answer;
    }

    private static byte[] readPacket(InputStream input, int type) throws IOException {
        byte[] header = new byte[3];
        Protocol.readFully(input, header);
        assertEquals(type, header[0]);
        // The header is the type byte, then the payload length as unsigned little-endian in two
        // bytes.
        byte[] payload = new byte[(header[1] & 0xFF) | (header[2] & 0xFF) << 8];
        Protocol.readFully(input, payload);
        return payload;
    }

    private String nextEvent() throws InterruptedException {
        // Returns null after 5 s, so a missing event fails the following assertEquals instead of
        // hanging.
        return events.poll(5, TimeUnit.SECONDS);
    }

    private static int freeUdpPort() throws IOException {
        // Binding port 0 and closing again yields a UDP port that was free a moment ago.
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    private static short sine(int i) {
        // Sample i of a 440 Hz tone at a 16 kHz sampling rate, scaled to amplitude 8000 and
        // truncated to a short.
        return (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
    }

    private static final int[] STEPS = {
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
        337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707,
        1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845,
        8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767,
    };
    /**
     * Indexed by the three magnitude bits (code & 7), because the index change does not depend on
     * the sign bit.
     */
    private static final int[] INDEX_CHANGES = {-1, -1, -1, -1, 2, 4, 6, 8};

    /** A plain IMA ADPCM decoder, started from the block's own header. */
    private static short[] decode(byte[] block, int samples) {
        // The predictor is rebuilt as signed 16-bit from header bytes 0 and 1, and the step index
        // comes from byte 2.
        int predictor = (short) ((block[0] & 0xFF) | (block[1] << 8));
        int index = block[2];
        short[] pcm = new short[samples];
        for (int i = 0; i < samples; i++) {
            // An even sample takes the low nibble of its byte and an odd sample the high nibble.
            int code = (block[4 + i / 2] >> ((i & 1) * 4)) & 0xF;
            int step = STEPS[index];
            int delta = step >> 3;
            if ((code & 4) != 0) {
                delta += step;
            }
            if ((code & 2) != 0) {
                delta += step >> 1;
            }
            if ((code & 1) != 0) {
                delta += step >> 2;
            }
            // Applies the delta with the sign from bit 8 and clamps the result to the 16-bit
            // range, as the encoder does.
            predictor = Math.max(-32768, Math.min(32767, predictor + ((code & 8) != 0 ? -delta : delta)));
            index = Math.max(0, Math.min(88, index + INDEX_CHANGES[code & 7]));
            pcm[i] = (short) predictor;
        }
        return pcm;
    }

    /** Hands out sine microphones that end, or break, after {@code total} samples (never when negative). */
    private static final class Microphones implements AudioInput.Factory {
        /**
         * These fields are volatile because the test thread sets them while server threads read
         * them.
         */
        volatile boolean allowed = true;
        volatile int total;
        volatile IOException failure;
        volatile IOException broken;
        volatile Sine last;

        @Override
        public boolean allowed() {
            return allowed;
        }

        @Override
        public AudioInput create() {
            // Each input copies the current settings, and the latest one is kept so a test can
            // check that it was closed.
            last = new Sine(total, failure, broken);
            return last;
        }
    }

    private static final class Sine implements AudioInput {
        private final int total;
        private final IOException failure;
        private final IOException broken;
        private int position;
        volatile boolean closed;

        Sine(int total, IOException failure, IOException broken) {
            this.total = total;
            this.failure = failure;
            this.broken = broken;
        }

        @Override
        public int open(int source, int sampleRate) throws IOException {
            if (failure != null) {
                throw failure;
            }
            return sampleRate;
        }

        @Override
        public int read(short[] buffer, int offset, int samples) throws IOException {
            // Breakage is checked first, so reaching the total throws instead of ending the
            // stream; with a negative total it throws at once.
            if (broken != null && position >= total) {
                throw broken;
            }
            if (total >= 0 && position >= total) {
                return -1;
            }
            // A negative total fills every request; otherwise reads clip to what remains, for
            // example total 960 and position 900 with 320 asked gives 60.
            int count = total < 0 ? samples : Math.min(samples, total - position);
            for (int i = 0; i < count; i++) {
                buffer[offset + i] = sine(position++);
            }
            return count;
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
