/*
 * Checks the app's microphone capture under Robolectric with a shadow audio source in place of
 * hardware. Each read takes about 10 ms and returns either a full buffer or the error code held in
 * readResult. One test checks the format reported to the engine, the size of the first chunk, and
 * that chunks stop after pause. The other checks that failing reads never turn into engine buffer
 * calls.
 */
package com.zenlalin.xeoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioRecord;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.List;

public class MicrophoneTest extends AppHarness
{
    /**
     * Volatile so that a value set by the test thread is seen by whichever thread calls
     * readInByteArray; the default of 0 means reads succeed.
     */
    private volatile int readResult;

    @Before
    public void recordFromMicrophone()
    {
        grant(Manifest.permission.RECORD_AUDIO);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking)
            {
                try {
                    // Paces the capture loop at about one read per 10 ms, so a 100 ms wait spans
                    // roughly ten reads.
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
                // A negative readResult is handed back as the error code; otherwise the whole
                // requested size counts as read, and the buffer is left as it was.
                return readResult < 0 ? readResult : sizeInBytes;
            }
        });
    }

    @Test
    public void firstWorkingFormatThenChunksGoToEngineUntilPause() throws Exception
    {
        launch();

        // 8-bit formats have no minimum buffer size here, so 44100 Hz mono 16-bit is the first that works
        assertEquals(List.of("nativeSendSoundInfoParameters 44100 1 2"), EngineCalls.waitFor("nativeSendSoundInfoParameters"));
        // The expected chunk is half the minimum buffer size for this format, and both numbers in
        // the logged call must equal it.
        int chunk = AudioRecord.getMinBufferSize(44100, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT) / 2;
        assertEquals("nativeSendAudioBuffer " + chunk + " " + chunk, EngineCalls.waitFor("nativeSendAudioBuffer").get(0));

        controller.pause();
        // The count is taken at pause, and the 100 ms wait must add no calls, which shows capture
        // stopped.
        int chunksAtPause = EngineCalls.waitFor("nativeSendAudioBuffer").size();
        Thread.sleep(100);
        assertEquals(chunksAtPause, EngineCalls.waitFor("nativeSendAudioBuffer").size());
    }

    @Test
    public void readErrorsNeverReachEngine() throws Exception
    {
        // Each error code gets its own launch and close, with readResult set first so that even
        // the first read fails.
        for (int error : new int[]{AudioRecord.ERROR_INVALID_OPERATION, AudioRecord.ERROR_DEAD_OBJECT}) {
            readResult = error;
            launch();
            EngineCalls.waitFor("nativeSendSoundInfoParameters");
            Thread.sleep(100);
            closeApp();
        }
        assertTrue(EngineCalls.lines().stream().noneMatch(line -> line.startsWith("nativeSendAudioBuffer")));
    }
}
