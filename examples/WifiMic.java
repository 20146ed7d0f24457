// Serves this computer's microphone over Wi-Fi. On a machine without one, a
// WAV file named on the command line stands in for the microphone.
//
//     java -cp target/classes examples/WifiMic.java [sound.wav]

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import app.teldetia.mic.core.AudioInput;
import app.teldetia.mic.core.MicServer;
import app.teldetia.mic.core.Protocol;

public class WifiMic {
    /**
     * Runs until Enter is pressed on standard input, then stops the server and calls System.exit
     * so the JVM ends even if server threads are still alive.
     */
    public static void main(String[] args) throws Exception {
        // With no argument the file stays null, and each SoundInput then captures from the default
        // microphone line instead of reading a WAV file.
        final File wav = args.length > 0 ? new File(args[0]) : null;
        // The factory always reports the microphone as allowed, and each create call builds a
        // fresh SoundInput over the same optional file.
        AudioInput.Factory factory = new AudioInput.Factory() {
            @Override
            public boolean allowed() {
                return true;
            }

            @Override
            public AudioInput create() {
                return new SoundInput(wav);
            }
        };
        // The local host name is passed as the device name, and every status change is printed as
        // "state: detail".
        MicServer server = new MicServer(factory, InetAddress.getLocalHost().getHostName(),
                new MicServer.Listener() {
                    @Override
                    public void onStatus(String state, String detail) {
                        System.out.println(state + ": " + detail);
                    }
                });
        server.startWifi(Protocol.TCP_PORT, Protocol.DISCOVERY_PORT);
        // tcpPort is read after startWifi, so it prints the port the server actually bound.
        System.out.println("TCP port " + server.tcpPort() + "; press Enter to stop");
        System.in.read();
        server.stop();
        System.exit(0);
    }

    /** The default microphone line, or the WAV file, as 16-bit signed little-endian mono. */
    static final class SoundInput implements AudioInput {
        /**
         * The line is set only on the microphone path, and the byte buffer starts empty and grows
         * in read.
         */
        private final File wav;
        private TargetDataLine line;
        private InputStream stream;
        private byte[] bytes = new byte[0];

        SoundInput(File wav) {
            this.wav = wav;
        }

        @Override
        public int open(int source, int sampleRate) throws IOException {
            // Signed, little-endian (bigEndian false), 16-bit, mono at the requested rate; the WAV
            // is converted to it, or the line is opened in it.
            AudioFormat format = new AudioFormat(sampleRate, 16, 1, true, false);
            try {
                if (wav != null) {
                    // AudioSystem throws IllegalArgumentException when it cannot convert the file
                    // to this format, which the catch below turns into an IOException.
                    stream = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(wav));
                } else {
                    line = AudioSystem.getTargetDataLine(format);
                    line.open(format);
                    line.start();
                    stream = new AudioInputStream(line);
                }
            } catch (LineUnavailableException | UnsupportedAudioFileException
                    | IllegalArgumentException failure) {
                throw new IOException(failure.getMessage(), failure);
            }
            // The requested rate is reported back unchanged.
            return sampleRate;
        }

        @Override
        public int read(short[] buffer, int offset, int samples) throws IOException {
            // The buffer is reused across calls and is enlarged only when a request needs more
            // than 2 bytes per sample.
            if (bytes.length < samples * 2) {
                bytes = new byte[samples * 2];
            }
            int read = stream.read(bytes, 0, samples * 2);
            if (read < 0) {
                return -1;
            }
            for (int i = 0; i < read / 2; i++) {
                // The low byte is masked so it cannot sign-extend, while the high byte keeps its
                // sign; for example 0x34, 0xFF gives 0xFF34 = -204.
                buffer[offset + i] = (short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8));
            }
            return read / 2;
        }

        @Override
        public void close() {
            // The stream is closed before the microphone line, and a close failure is swallowed so
            // the line is still closed.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignored) {
                // Ignored during teardown.
            }
            if (line != null) {
                line.close();
            }
        }
    }
}
