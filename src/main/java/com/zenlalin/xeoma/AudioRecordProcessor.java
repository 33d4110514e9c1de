/*
 * Captures raw PCM audio from an AudioRecord and hands it to native code. startRecording releases
 * any previous recorder, then initialize probes rate, channel and encoding combinations until one
 * initializes, and that format is reported to native code. Each processAudioBuffer call then reads
 * one buffer and forwards the bytes read. stopRecording clears the recorder, the buffer and the
 * isInitialized flag that the other methods check.
 */
package com.zenlalin.xeoma;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

class AudioRecordProcessor {
    private static final String LOG_TAG = "Audio record processor";
    private static final int BUFFER_ENLARGEMENT = 10;

    /**
     * Probed from highest to lowest rate; at each rate mono is tried before stereo and 16-bit
     * before 8-bit.
     */
    private static final int[] sampleRatesInHz = new int[]{
            44100,
            22050,
            11025,
            8000
    };

    private static final int[] channelConfigs = new int[]{
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.CHANNEL_IN_STEREO
    };

    private static final int[] audioFormats = new int[]{
            AudioFormat.ENCODING_PCM_16BIT,
            AudioFormat.ENCODING_PCM_8BIT
    };

    private int audioSourceType;
    private AudioRecord recorder;
    private boolean isInitialized;
    private byte[] audioBuffer;

    AudioRecordProcessor(int audioSourceType) {
        this.audioSourceType = audioSourceType;
    }

    void startRecording() {
        stopRecording();

        initialize();
        if (isInitialized) {
            try {
                recorder.startRecording();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    void stopRecording() {
        if (isInitialized) {
            try {
                recorder.stop();
                recorder.release();
                recorder = null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            isInitialized = false;
            audioBuffer = null;
        }
    }

    void processAudioBuffer() {

        // Before startRecording succeeds, or after stopRecording, this does nothing.
        if (isInitialized) {
            int readCount = readAudioBufferFromHardware();

            // Only positive byte counts reach native code: the two mapped errors become 0, and any
            // other negative error code also fails this test.
            if (readCount > 0) {
                nativeSendAudioBuffer(audioBuffer, readCount);
            }
        }
    }

    public native void nativeSendAudioBuffer(byte[] audioData, int valid);

    public native void nativeSendSoundInfoParameters(int sampleRate, int channelsCount, int samplesSizeInBytes);

    private int readAudioBufferFromHardware() {
        int readCount = recorder.read(audioBuffer, 0, audioBuffer.length);

        switch (readCount) {
            case AudioRecord.ERROR_BAD_VALUE:
            case AudioRecord.ERROR_INVALID_OPERATION:
                readCount = 0;
                break;
        }

        return readCount;
    }

    private void initialize() {
        isInitialized = false;

        for (int sampleRate : sampleRatesInHz) {
            for (int channelConfig : channelConfigs) {
                for (int audioFormat : audioFormats) {
                    // The first combination that initializes wins, and later ones are skipped.
                    if (!isInitialized) {
                        createRecorder(audioSourceType, sampleRate, channelConfig, audioFormat);
                    }
                }
            }
        }
    }

    private void createRecorder(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat) {
        int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        // Combinations the device cannot record report these codes and are skipped without
        // creating a recorder.
        if (bufferSizeInBytes != AudioRecord.ERROR_BAD_VALUE && bufferSizeInBytes != AudioRecord.ERROR) {
            boolean hasError = false;

            try {
                recorder = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, BUFFER_ENLARGEMENT * bufferSizeInBytes);
            } catch (IllegalArgumentException e) {
                hasError = true;
                Log.e(LOG_TAG, "Error creating AudioRecord instance");
            }

            if (!hasError) {
                isInitialized = recorder.getState() == AudioRecord.STATE_INITIALIZED;
                if (isInitialized) {
                    // Only the listed configs and encodings reach here, so non-mono means two
                    // channels and non-8-bit means two bytes per sample.
                    int channelCount = channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
                    int bytesPerSample = audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;

                    nativeSendSoundInfoParameters(sampleRateInHz, channelCount, bytesPerSample);
                    // Reads use half the minimum size; e.g. a minimum of 4096 bytes gives a
                    // 40960-byte recorder buffer and 2048-byte reads.
                    audioBuffer = new byte[bufferSizeInBytes / 2];
                } else {
                    // A recorder that constructs but fails to initialize is released so the next
                    // combination can try.
                    recorder.release();
                }
            }
        }
    }
}
