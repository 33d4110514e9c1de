/*
 * Pairs an AudioRecordProcessor with a TaskHandler whose callback reads and forwards one audio
 * buffer. start opens the recorder before starting the handler. stop works in reverse, halting the
 * handler before the recorder is released.
 */
package com.zenlalin.xeoma;

import android.util.Log;

class AudioRecordProcessorWrapper {
    private static final String LOG_TAG = "Audio Record Processor Wrapper";

    private AudioRecordProcessor audioRecordProcessor;
    private TaskHandler audioRecordingTaskHandler;

    AudioRecordProcessorWrapper(int audioSourceType) {
        audioRecordProcessor = new AudioRecordProcessor(audioSourceType);
        audioRecordingTaskHandler = new TaskHandler(0L, new TaskHandler.TaskHandlerCallback() {
            @Override
            public void processTask() {
                audioRecordProcessor.processAudioBuffer();
            }
        });
    }

    void start() {
        Log.d(LOG_TAG, "Start ...");

        audioRecordProcessor.startRecording();
        audioRecordingTaskHandler.start();
    }

    void stop() {
        Log.d(LOG_TAG, "Stop ...");

        audioRecordingTaskHandler.stop();
        audioRecordProcessor.stopRecording();
    }

}
