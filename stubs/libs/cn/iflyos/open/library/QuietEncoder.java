// Stand-in for the iFLYOS Quiet sound-wave encoder: turns the bytes given to send() into 16-bit
// little-endian mono PCM, one tone per bit (LSB first, 200 bits a second), read out by emit().
package cn.iflyos.open.library;

import java.io.ByteArrayOutputStream;

public class QuietEncoder {
    private static final int BITS_PER_SECOND = 200;

    private final EncoderConfig config;
    private final int sampleRate;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private byte[] pcm = new byte[0];
    private int position;

    public QuietEncoder(EncoderConfig config, int sampleRate) {
        this.config = config;
        this.sampleRate = sampleRate;
    }

    /** Queues the samples of data after those not yet emitted. */
    public void send(byte[] data) {
        pending.write(pcm, position, pcm.length - position);
        int samplesPerBit = sampleRate / BITS_PER_SECOND;
        for (byte b : data) {
            for (int bit = 0; bit < 8; bit++) {
                int hz = ((b >> bit) & 1) == 1 ? config.oneHz : config.zeroHz;
                for (int n = 0; n < samplesPerBit; n++) {
                    short sample = (short) (Math.sin(2 * Math.PI * hz * n / sampleRate) * 16000);
                    pending.write(sample & 0xff);
                    pending.write((sample >> 8) & 0xff);
                }
            }
        }
        pcm = pending.toByteArray();
        pending.reset();
        position = 0;
    }

    /** Copies the next samples into buffer; returns the byte count, 0 when all were emitted. */
    public int emit(byte[] buffer) {
        int count = Math.min(buffer.length & ~1, pcm.length - position);
        System.arraycopy(pcm, position, buffer, 0, count);
        position += count;
        return count;
    }

    public void destroy() {
        pcm = new byte[0];
        position = 0;
    }
}
