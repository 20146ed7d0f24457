/*
 * Runs a microphone streaming server over Wi-Fi: startWifi binds a TCP listener and an optional
 * UDP discovery responder, each served by its own daemon thread. Every accepted connection gets a
 * handler thread that calls serveClient, which reads the request, answers it and pumps microphone
 * frames until the stream ends. The volatile running flag, the busy flag and streamThread are
 * shared across these threads, and only one session holds the microphone at a time. stop clears
 * running, closes both sockets and interrupts the active stream, so every loop exits.
 */
package app.teldetia.mic.core;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The streaming server: Wi-Fi transport (TCP + discovery), one client at a
 * time. The microphone is supplied through an {@link AudioInput} factory.
 */
public final class MicServer {
    /**
     * Sent as the detail of an "error" status when the factory refuses microphone access.
     */
    public static final String NO_PERMISSION = "no-mic-permission";
    /**
     * Prefix joined with the exception message in "error" statuses for open or read failures.
     */
    public static final String MIC_FAILED = "mic-failed: ";

    /** Status callbacks. */
    public interface Listener {
        void onStatus(String state, String detail);
    }

    private final AudioInput.Factory audio;
    private final String deviceName;
    private final Listener listener;

    /**
     * True while a session owns the microphone; serveClient sets it with compareAndSet and clears
     * it in its finally block.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Thread running the current stream, kept so stop can interrupt it.
     */
    private final AtomicReference<Thread> streamThread = new AtomicReference<>();

    /**
     * Written by stop and read by the accept, discovery and stream loops; nothing sets it back to
     * true, so loops started after stop exit at once.
     */
    private volatile boolean running = true;
    private ServerSocket tcp;
    private DatagramSocket discovery;
    /**
     * Port actually bound by startWifi, which may differ from the one asked for; it is 0 before
     * startWifi and is advertised in discovery replies.
     */
    private int tcpPort;

    public MicServer(AudioInput.Factory audio, String deviceName, Listener listener) {
        this.audio = audio;
        this.deviceName = deviceName;
        this.listener = listener;
    }

    public int tcpPort() {
        return tcpPort;
    }

    public boolean isStreaming() {
        return busy.get();
    }

    /**
     * Opens the Wi-Fi transport: a TCP socket for the audio stream and, when
     * {@code discoveryPort} is positive, a UDP discovery responder. A taken TCP
     * port falls back to any free port; a taken discovery port stops the server
     * and is thrown.
     */
    public void startWifi(int tcpPortWanted, int discoveryPort) throws IOException {
        // Created unbound so that address reuse is set before the bind takes effect.
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        try {
            socket.bind(new InetSocketAddress(tcpPortWanted));
        } catch (IOException taken) {
            // Port 0 lets the system choose a free port, and getLocalPort below reads it back.
            socket.bind(new InetSocketAddress(0));
        }
        tcp = socket;
        tcpPort = socket.getLocalPort();
        // The accepter starts before discovery is bound; if that bind fails, stop closes tcp and
        // accept throws while running is false, so the loop exits silently.
        Thread accepter = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "teldetia-mic-tcp");
        accepter.setDaemon(true);
        accepter.start();

        if (discoveryPort > 0) {
            // A null address creates an unbound socket, so reuse and broadcast can be set before
            // binding.
            DatagramSocket responder = new DatagramSocket(null);
            try {
                responder.setReuseAddress(true);
                responder.setBroadcast(true);
                responder.bind(new InetSocketAddress(discoveryPort));
            } catch (IOException taken) {
                responder.close();
                // Tears down the TCP listener before rethrowing, so a failed start leaves nothing
                // listening.
                stop();
                throw taken;
            }
            discovery = responder;
            Thread finder = new Thread(new Runnable() {
                @Override
                public void run() {
                    discoveryLoop();
                }
            }, "teldetia-mic-search");
            finder.setDaemon(true);
            finder.start();
        }
    }

    /** Stops both transports and interrupts an active stream. */
    public void stop() {
        // Cleared first so each loop whose blocking call fails next treats the exception as
        // shutdown, not as an error.
        running = false;
        closeQuietly(tcp);
        if (discovery != null) {
            discovery.close();
        }
        Thread active = streamThread.get();
        if (active != null) {
            active.interrupt();
        }
    }

    private void acceptLoop() {
        while (running) {
            final Socket client;
            try {
                client = tcp.accept();
            } catch (IOException closed) {
                // Only an unexpected failure is reported; a close caused by stop is silent.
                if (running) {
                    listener.onStatus("error", "Wi-Fi: " + closed.getMessage());
                }
                return;
            }
            Thread handler = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Disables batching so each small audio frame leaves promptly; the
                        // 10-second timeout bounds reads from the client, such as waiting for the
                        // request header.
                        client.setTcpNoDelay(true);
                        client.setSoTimeout(10000);
                        serveClient(client.getInputStream(), client.getOutputStream(),
                                "Wi-Fi", client.getInetAddress().getHostAddress(),
                                new SocketCloser(client));
                    } catch (IOException gone) {
                        // The client connection failed.
                    } finally {
                        // Also covers sessions that return before the closer runs; closing an
                        // already closed Socket has no effect.
                        closeQuietly(client);
                    }
                }
            }, "teldetia-mic-client");
            handler.setDaemon(true);
            handler.start();
        }
    }

    private void discoveryLoop() {
        byte[] buffer = new byte[64];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                discovery.receive(packet);
                // Only datagrams starting with the five bytes "TPMD?" are answered; anything else
                // is ignored.
                if (packet.getLength() < 5 || buffer[0] != 'T' || buffer[1] != 'P'
                        || buffer[2] != 'M' || buffer[3] != 'D' || buffer[4] != '?') {
                    continue;
                }
                byte[] nameBytes = deviceName.getBytes(Protocol.UTF8);
                // The name is capped at 200 bytes, so a reply is at most 207 bytes.
                int nameLength = Math.min(nameBytes.length, 200);
                byte[] reply = new byte[7 + nameLength];
                reply[0] = 'T';
                reply[1] = 'P';
                reply[2] = 'M';
                reply[3] = 'D';
                reply[4] = '!';
                // Port goes little-endian: 47820 is 0xBACC, giving reply[5] = 0xCC and reply[6] =
                // 0xBA.
                reply[5] = (byte) tcpPort;
                reply[6] = (byte) (tcpPort >> 8);
                System.arraycopy(nameBytes, 0, reply, 7, nameLength);
                discovery.send(new DatagramPacket(reply, reply.length,
                        packet.getAddress(), packet.getPort()));
            } catch (IOException closed) {
                // While running, a failed receive or send is dropped and the loop waits for the
                // next probe.
                if (!running) {
                    return;
                }
            }
        }
    }

    /**
     * Runs one client session: reads the request, answers it (bad version, no
     * permission, busy, microphone failure or OK) and streams the microphone.
     * Blocks until the stream ends; {@code closer} releases the transport.
     */
    public void serveClient(InputStream input, OutputStream output, String transport,
                            String info, Closer closer) throws IOException {
        // Throws if the magic bytes differ or the stream ends early, so nothing is answered.
        Protocol.Request request = Protocol.readRequest(input);
        // Any codec other than ADPCM falls back to PCM16, e.g. a requested codec of 7 streams
        // PCM16.
        int codec = request.codec == Protocol.CODEC_ADPCM ? Protocol.CODEC_ADPCM : Protocol.CODEC_PCM16;
        // The rate byte is thousands of Hz; only 16, 24 and 48 kHz pass, so a byte of 44 (44000)
        // becomes 48000.
        int sampleRate = request.rate == 16000 || request.rate == 24000 || request.rate == 48000
                ? request.rate : 48000;

        if (request.version < Protocol.VERSION) {
            Protocol.writeAnswer(output, Protocol.STATUS_BAD_REQUEST, codec, sampleRate, deviceName);
            return;
        }
        if (!audio.allowed()) {
            Protocol.writeAnswer(output, Protocol.STATUS_NO_PERMISSION, codec, sampleRate, deviceName);
            listener.onStatus("error", NO_PERMISSION);
            return;
        }
        // A second client gets BUSY and returns without touching the finally block, so the running
        // session keeps the flag.
        if (!busy.compareAndSet(false, true)) {
            Protocol.writeAnswer(output, Protocol.STATUS_BUSY, codec, sampleRate, deviceName);
            return;
        }

        streamThread.set(Thread.currentThread());
        AudioInput microphone = audio.create();
        try {
            int opened;
            try {
                opened = microphone.open(request.source, sampleRate);
            } catch (IOException broken) {
                // A MIC_FAILED answer is followed by a text packet with the message ("null" when
                // the message is null); the finally block still releases the microphone and busy.
                Protocol.writeAnswer(output, Protocol.STATUS_MIC_FAILED, codec, sampleRate, deviceName);
                Protocol.writeText(output, String.valueOf(broken.getMessage()));
                listener.onStatus("error", MIC_FAILED + broken.getMessage());
                return;
            }
            // The answer and the stream use the opened rate, not the requested one; 44100 opened
            // is sent as 44.
            Protocol.writeAnswer(output, Protocol.STATUS_OK, codec, opened, deviceName);
            listener.onStatus("streaming", transport + (info == null ? "" : " " + info));
            stream(microphone, output, codec, opened);
        } catch (IOException transportError) {
            // The client went away mid-stream.
        } finally {
            microphone.close();
            // Cleared only if this thread is still the one recorded.
            streamThread.compareAndSet(Thread.currentThread(), null);
            // Released after the microphone is closed, so the next admitted session cannot open it
            // while this one still holds it.
            busy.set(false);
            if (closer != null) {
                closer.close();
            }
            listener.onStatus("stopped", transport);
        }
    }

    /** Blocking microphone-to-socket pump. */
    private void stream(AudioInput microphone, OutputStream output, int codec, int sampleRate)
            throws IOException {
        // Frames are 20 ms: 48000 gives 960 samples and 16000 gives 320, while an odd count such
        // as 22050/50 = 441 becomes 442.
        int samplesPerFrame = sampleRate / 50;
        if ((samplesPerFrame & 1) != 0) {
            samplesPerFrame++; // keep the frame length even
        }
        short[] pcmFrame = new short[samplesPerFrame];
        // Sized for whichever encoding needs more bytes; the envelope adds the 3-byte packet
        // header.
        byte[] payload = new byte[Math.max(samplesPerFrame * 2, Adpcm.blockSize(samplesPerFrame))];
        byte[] envelope = new byte[payload.length + 3];
        Adpcm adpcm = new Adpcm();

        while (running) {
            int offset = 0;
            // Partial reads accumulate until the frame is full, so every packet covers a whole
            // frame.
            while (offset < samplesPerFrame) {
                int read;
                try {
                    read = microphone.read(pcmFrame, offset, samplesPerFrame - offset);
                } catch (IOException broken) {
                    // Returns normally after reporting, so serveClient still runs its cleanup and
                    // sends "stopped".
                    listener.onStatus("error", MIC_FAILED + broken.getMessage());
                    return;
                }
                if (read < 0) {
                    return; // the microphone pipeline ended
                }
                offset += read;
            }
            int length;
            if (codec == Protocol.CODEC_ADPCM) {
                length = adpcm.encode(pcmFrame, 0, samplesPerFrame, payload, 0);
            } else {
                // Little-endian samples: 0x1234 becomes 0x34, 0x12, and -2 becomes 0xFE, 0xFF.
                for (int i = 0; i < samplesPerFrame; i++) {
                    payload[i * 2] = (byte) pcmFrame[i];
                    payload[i * 2 + 1] = (byte) (pcmFrame[i] >> 8);
                }
                length = samplesPerFrame * 2;
            }
            // The 16-bit length field holds the largest PCM frame, 960 samples × 2 = 1920 bytes.
            Protocol.writePacket(output, Protocol.PACKET_AUDIO, payload, length, envelope);
            // Checked once per frame, so an interrupt from stop ends the stream after the frame
            // being written; interrupted also clears the flag.
            if (Thread.interrupted()) {
                return;
            }
        }
    }

    /** Transport-specific session cleanup. */
    public interface Closer {
        void close();
    }

    /**
     * Closes the client socket when a Wi-Fi session ends.
     */
    private static final class SocketCloser implements Closer {
        private final Socket socket;

        SocketCloser(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void close() {
            closeQuietly(socket);
        }
    }

    static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // Ignored during teardown.
            }
        }
    }

    /**
     * Swallows close errors so teardown always proceeds; null is skipped.
     */
    static void closeQuietly(ServerSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // Ignored during teardown.
            }
        }
    }

    static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // Ignored during teardown.
            }
        }
    }
}
