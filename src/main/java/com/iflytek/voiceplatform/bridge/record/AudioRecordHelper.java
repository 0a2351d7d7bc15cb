/*
 * Records microphone audio on a worker thread into a WAV file and reports start, finish, cancel or
 * error through a RecordListener. startRecord opens and starts the AudioRecord, then the thread
 * copies PCM into the file until stop or cancel clears the recording flag. cancel also sets
 * canceled, so the file is deleted instead of reported. The header is written as zeros first and
 * filled in once the data size is known.
 */
package com.iflytek.voiceplatform.bridge.record;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.iflytek.ys.core.util.file.FileUtils;
import com.iflytek.ys.core.util.log.Logging;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 录音：16 kHz 单声道 16 位 PCM，写成 WAV 文件 (dir/id.wav)
 */
public class AudioRecordHelper {
    private static final int SAMPLE_RATE = 16000;
    private static final int HEADER_SIZE = 44;

    /**
     * The caller's thread writes these flags through startRecord, stop and cancel, and the
     * recording thread reads them, hence volatile; recording is also the condition of the write
     * loop.
     */
    private volatile boolean recording;
    private volatile boolean canceled;

    public AudioRecordHelper(Context context) {
    }

    public boolean isRecording() {
        return recording;
    }

    @SuppressLint("MissingPermission")
    public void startRecord(final String id, String dir, final RecordListener listener) {
        // The file is dir/id.wav, so a second recording with the same id overwrites the first.
        FileUtils.makeDirs(dir);
        final File file = new File(dir, id + ".wav");
        // The minimum buffer size is also the size of each read; if the platform rejects the
        // format, this returns a negative error code and the AudioRecord constructor then throws
        // into the catch.
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            record.startRecording();
        } catch (Exception e) {
            Logging.e("AudioRecordHelper", "startRecord()| error happened", e);
            // A recorder that can't be created or started is reported with code 608 on the
            // caller's thread, and no worker thread starts.
            listener.onRecordError(id, "608");
            return;
        }
        // startRecording can return without throwing yet leave the recorder stopped; the recorder
        // is released here so it isn't leaked.
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            record.release();
            listener.onRecordError(id, "608");
            return;
        }
        // Both flags are set before the thread starts, so the loop sees recording as true on its
        // first check and a cancel from an earlier run doesn't carry over.
        canceled = false;
        recording = true;
        listener.onRecordStart(id);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // write blocks until the loop ends, and only then is the recorder stopped and
                // released; finish, cancel and error are reported on this worker thread.
                boolean written = write(record, file, bufferSize);
                record.stop();
                record.release();
                // Also cleared here so that isRecording turns false when a read or I/O error ended
                // the loop by itself.
                recording = false;
                // canceled is checked first, so a cancel discards the file even when all data was
                // written.
                if (canceled) {
                    file.delete();
                    listener.onRecordCancel(id);
                } else if (written) {
                    listener.onRecordFinish(id, file.getAbsolutePath());
                } else {
                    listener.onRecordError(id, "609");
                }
            }
        }).start();
    }

    /**
     * Only clears the flag; the worker finishes its current read, writes the header, and then
     * reports onRecordFinish.
     */
    public void stop() {
        recording = false;
    }

    /**
     * canceled is set before recording is cleared, so the worker sees it once the loop exits.
     */
    public void cancel() {
        canceled = true;
        recording = false;
    }

    private boolean write(AudioRecord record, File file, int bufferSize) {
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Truncates an older file of the same name so stale bytes can't trail the new data.
            out.setLength(0);
            // A placeholder for the header, whose sizes are unknown until recording stops; on an
            // early false return these bytes stay zero.
            out.write(new byte[HEADER_SIZE]);
            byte[] buffer = new byte[bufferSize];
            int dataSize = 0;
            while (recording) {
                int len = record.read(buffer, 0, buffer.length);
                // A negative result is an AudioRecord error code; the caller then reports 609
                // unless the recording was canceled.
                if (len < 0) {
                    return false;
                }
                out.write(buffer, 0, len);
                // An int count covers about 2^31 bytes, which at 32000 bytes per second is roughly
                // 18.6 hours of audio.
                dataSize += len;
            }
            // Goes back to offset 0 to overwrite the placeholder once dataSize is final.
            out.seek(0);
            out.write(header(dataSize));
            return true;
        } catch (IOException e) {
            Logging.e("AudioRecordHelper", "write()| error happened", e);
            return false;
        }
    }

    private static byte[] header(int dataSize) {
        int byteRate = SAMPLE_RATE * 2;
        byte[] h = new byte[HEADER_SIZE];
        put(h, 0, "RIFF");
        // The RIFF size counts everything after its own 8 bytes, that is, 36 header bytes plus the
        // data; for example, 10 s of audio gives dataSize 16000 × 2 × 10 = 320000 and a RIFF size
        // of 320036.
        putInt(h, 4, 36 + dataSize);
        put(h, 8, "WAVEfmt ");
        putInt(h, 16, 16);
        // Two-byte fields are little-endian, so setting the low byte is enough for these small
        // values; the high bytes stay zero from the new array.
        h[20] = 1; // PCM
        h[22] = 1; // mono
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, byteRate);
        h[32] = 2; // block align
        h[34] = 16; // bits per sample
        put(h, 36, "data");
        putInt(h, 40, dataSize);
        return h;
    }

    /**
     * Writes each character as one byte, which suits ASCII tags such as the 8-character "WAVEfmt "
     * with its trailing space.
     */
    private static void put(byte[] h, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            h[at + i] = (byte) s.charAt(i);
        }
    }

    /**
     * Little-endian: byte i takes bits 8i to 8i+7; for example, 16000 (0x3E80) becomes 0x80, 0x3E,
     * 0x00, 0x00.
     */
    private static void putInt(byte[] h, int at, int v) {
        for (int i = 0; i < 4; i++) {
            h[at + i] = (byte) (v >> (8 * i));
        }
    }
}
