/*
 * Captures microphone audio on its own thread and streams raw 16-bit mono samples at 44100 Hz into
 * a WAV file. prepare writes a header with zero sizes, the thread appends samples and counts their
 * bytes in payloadSize, and stop joins the thread before rewriting the header with the real sizes.
 * The state field gates each step: setOutputFile and prepare need INITIALIZING, start needs READY,
 * and stop acts only in RECORDING. getInstance builds a new recorder on every call.
 */
package com.lanberix.streamline.core.controller.manager;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.domain.Logger;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone as 16-bit mono PCM into a WAV file. The usual cycle is setOutputFile,
 * prepare, start, stop, reset; release frees the AudioRecord. Any failure puts it in ERROR.
 */
public class WavAudioRecorder {

    /**
     * No method leads out of ERROR: prepare and start demand other states and reset keeps ERROR,
     * so a failed recorder needs a new instance.
     */
    public enum State { INITIALIZING, READY, RECORDING, ERROR, STOPPED }

    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final short CHANNELS = 1;
    private static final short BITS_PER_SAMPLE = 16;
    private static final int WAV_HEADER_SIZE = 44;

    private final Logger log = LoggerFactory.getLogger(WavAudioRecorder.class);
    private AudioRecord audioRecorder;
    private final int bufferSize;
    private String filePath;
    private RandomAccessFile randomAccessWriter;
    private int payloadSize;
    private Thread recordingThread;
    private volatile State state;
    private volatile boolean recording;

    public static WavAudioRecorder getInstance() {
        return new WavAudioRecorder();
    }

    @SuppressLint("MissingPermission")
    private WavAudioRecorder() {
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
        // At least 0.1 s of audio: 44100 / 10 * 16 / 8 * 1 = 8820 bytes, or the platform minimum
        // if that is larger.
        bufferSize = Math.max(minBuffer, SAMPLE_RATE / 10 * BITS_PER_SAMPLE / 8 * CHANNELS);
        try {
            audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize);
            // An AudioRecord that is created but not initialized also leaves the recorder in
            // ERROR.
            state = audioRecorder.getState() == AudioRecord.STATE_INITIALIZED ? State.INITIALIZING : State.ERROR;
        } catch (Exception e) {
            log.toError(e);
            state = State.ERROR;
        }
    }

    public State getState() {
        return state;
    }

    /**
     * Ignored outside INITIALIZING, so the path cannot change once a file is open.
     */
    public void setOutputFile(String path) {
        if (state == State.INITIALIZING) {
            filePath = path;
        }
    }

    /**
     * Opens the output file and writes a WAV header whose sizes are filled in by stop().
     */
    public void prepare() {
        if (state != State.INITIALIZING || filePath == null) {
            log.toError("prepare() called in a wrong state or without an output file");
            state = State.ERROR;
            return;
        }
        try {
            randomAccessWriter = new RandomAccessFile(filePath, "rw");
            // Truncates earlier content, so a shorter recording leaves no stale bytes after its
            // data.
            randomAccessWriter.setLength(0);
            writeHeader(randomAccessWriter, 0);
            payloadSize = 0;
            state = State.READY;
        } catch (IOException e) {
            log.toError(e);
            state = State.ERROR;
        }
    }

    public void start() {
        if (state != State.READY) {
            log.toError("start() called in a wrong state");
            state = State.ERROR;
            return;
        }
        try {
            audioRecorder.startRecording();
        } catch (IllegalStateException e) {
            log.toError(e);
            state = State.ERROR;
            return;
        }
        state = State.RECORDING;
        recording = true;
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread alone writes samples. It appends only the bytes actually read and
                // adds them to payloadSize, which stop reads after the join.
                byte[] buffer = new byte[bufferSize];
                while (recording) {
                    int read = audioRecorder.read(buffer, 0, buffer.length);
                    if (read > 0) {
                        try {
                            randomAccessWriter.write(buffer, 0, read);
                            payloadSize += read;
                        } catch (IOException e) {
                            log.toError(e);
                            // A write failure ends the loop without changing state, and stop still
                            // completes the file with the bytes counted so far.
                            recording = false;
                        }
                    }
                }
            }
        }, "WavAudioRecorder");
        recordingThread.start();
    }

    /**
     * Ends the recording and completes the file; the state is STOPPED once the file is whole.
     */
    public void stop() {
        if (state != State.RECORDING) {
            return;
        }
        try {
            audioRecorder.stop();
        } catch (IllegalStateException e) {
            // A failed platform stop is only logged; the file is still completed.
            log.toError(e);
        }
        State finished = State.STOPPED;
        Thread thread = recordingThread;
        // The flag is cleared before the join so the loop can end. Joining before the seek makes
        // payloadSize final and keeps the thread's last write from landing after the header
        // rewrite.
        recording = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // If interrupted, the header is written without waiting for the thread.
                Thread.currentThread().interrupt();
            }
        }
        try {
            randomAccessWriter.seek(0);
            // The header is exactly 44 bytes, so rewriting it in place leaves the audio data
            // untouched.
            writeHeader(randomAccessWriter, payloadSize);
            randomAccessWriter.close();
        } catch (IOException e) {
            log.toError(e);
            finished = State.ERROR;
        }
        // On success the writer is already closed and this only clears the field; after a failure
        // it also closes the file.
        closeWriter();
        // State is set last, so a caller that sees STOPPED finds the file complete.
        state = finished;
    }

    /**
     * Makes the recorder ready for a new setOutputFile and prepare.
     */
    public void reset() {
        if (state == State.RECORDING) {
            // Stopping first completes the open file instead of leaving it with zero sizes.
            stop();
        }
        closeWriter();
        filePath = null;
        payloadSize = 0;
        // ERROR is kept, so a failed recorder stays unusable after reset.
        if (state != State.ERROR) {
            state = State.INITIALIZING;
        }
    }

    public void release() {
        if (state == State.RECORDING) {
            stop();
        }
        closeWriter();
        if (audioRecorder != null) {
            audioRecorder.release();
            // Clearing the field keeps a second release from touching the released AudioRecord;
            // state is not changed here.
            audioRecorder = null;
        }
    }

    private void closeWriter() {
        if (randomAccessWriter != null) {
            try {
                randomAccessWriter.close();
            } catch (IOException e) {
                log.toError(e);
            }
            randomAccessWriter = null;
        }
    }

    private static void writeHeader(RandomAccessFile out, int dataSize) throws IOException {
        // 44100 * 1 * 16 / 8 = 88200 bytes per second.
        int byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
        out.writeBytes("RIFF");
        // WAV fields are little-endian while RandomAccessFile writes big-endian, hence
        // reverseBytes; the RIFF size counts everything after this field, 36 + dataSize.
        out.writeInt(Integer.reverseBytes(WAV_HEADER_SIZE - 8 + dataSize));
        out.writeBytes("WAVE");
        out.writeBytes("fmt ");
        // 16 is the length of a PCM fmt block, and the 1 that follows is the PCM format code.
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes(CHANNELS));
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        out.writeInt(Integer.reverseBytes(byteRate));
        // Block align, the bytes of one sample frame: 1 * 16 / 8 = 2.
        out.writeShort(Short.reverseBytes((short) (CHANNELS * BITS_PER_SAMPLE / 8)));
        out.writeShort(Short.reverseBytes(BITS_PER_SAMPLE));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(dataSize));
    }
}
