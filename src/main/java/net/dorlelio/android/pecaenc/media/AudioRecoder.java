/*
 * Records 16-bit PCM from the microphone on a background thread and passes it to registered
 * listeners. start() creates an AudioRecordRunnable and its thread. The runnable opens an
 * AudioRecord and retries startRecording, then loops reading blocks. It hands each block, or zeros
 * when muted, to the listeners, and on every fourth block it also hands them an averaged volume.
 * stop() only clears the loop flag, so the thread finishes its current read and calls release()
 * itself. The mute flag and the listener list are shared between the caller's thread and the
 * recording thread.
 */
package net.dorlelio.android.pecaenc.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorlelio.android.pecaenc.listener.OnAudioListener;

public class AudioRecoder {
    private static final String LOG_TAG = "PecaEncMicRec";
    /**
     * 音声設定
     */
    private int sampleAudioRateInHz = 44100;
    /**
     * Channel count: a value of 2 selects stereo in the runnable, and any other value selects
     * mono.
     */
    private int audioChannel = 1;

    /**
     * Created by the recording thread and set back to null by release().
     */
    private AudioRecord audioRecord;
    private List<OnAudioListener> listeners = new ArrayList<>();
    /**
     * Read on every pass of the recording loop; while it is true, listeners get a zero-filled
     * buffer instead of the recorded samples.
     */
    private boolean mute = false;
    private AudioRecordRunnable audioRecordRunnable;

    /**
     * Each call creates a new runnable and thread and keeps only the latest runnable, so stop()
     * reaches only that one.
     */
    public void start() {
        audioRecordRunnable = new AudioRecordRunnable();
        Thread th = new Thread(audioRecordRunnable);
        th.start();

        Log.i(LOG_TAG, "start mic rec");
    }

    public void stop() {
        // Only clears the loop flag; the recording thread sees it after its blocking read returns
        // and then releases the recorder.
        audioRecordRunnable.runAudioThread = false;

        Log.i(LOG_TAG, "stop mic rec");
    }

    /**
     * Averages the absolute value of every fifth sample. For example, a 10-sample array is read at
     * indices 0 and 5, so c = 2 and the result is (|s0|+|s5|)/2. It scans the whole array, not
     * just the part filled by the last read.
     */
    private void dispatchVolume(final short[] audioData) {
        int max = 0;
        int c = 0;
        for (int i = 0; i < audioData.length; i += 5) {
            max += Math.abs(audioData[i]);
            c++;
        }

        fireAudioVolume(max / c);
    }

    /**
     * Stops and then releases the recorder; the finally block makes release and nulling happen
     * even when stop() throws, and any exception from either step is swallowed.
     */
    public void release() {
        try {
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } finally {
                    audioRecord.release();
                    audioRecord = null;
                }
            }
        } catch (Exception e) {
        }
    }

    public int getAudioChannel() {
        return audioChannel;
    }

    public int getSampleRate() {
        return sampleAudioRateInHz;
    }

    /**
     * Removing first keeps each listener in the list only once and moves a re-added listener to
     * the end of the delivery order.
     */
    public void addAudioListener(OnAudioListener listener) {
        listeners.remove(listener);
        listeners.add(listener);
    }

    public void removeAudioListener(OnAudioListener listener) {
        listeners.remove(listener);
    }

    /**
     * Runs on the recording thread, so a slow listener delays the next microphone read.
     */
    private void fireAudioVolume(int max) {
        for (int i = 0; i < listeners.size(); i++) {
            OnAudioListener listener = listeners.get(i);
            listener.onAudioVolume(max);
        }
    }

    /**
     * The wrapped array is reused by the runnable and overwritten by the next read, so a listener
     * that needs the samples later must copy them.
     */
    private void fireAudioBuffer(ShortBuffer s) {
        for (int i = 0; i < listeners.size(); i++) {
            OnAudioListener listener = listeners.get(i);
            listener.onAudioBuffer(s);
        }
    }

    public void unmute() {
        Log.d(LOG_TAG, "unmute");
        mute = false;
    }

    public void mute() {
        Log.d(LOG_TAG, "mute");
        mute = true;
    }

    class AudioRecordRunnable implements Runnable {

        /**
         * Volatile so that the write made by stop() on another thread is seen by the loop.
         */
        volatile boolean runAudioThread = true;

        @Override public void run() {
            // Set audio recording thread priority
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            int ac = audioChannel == 2
                    ? AudioFormat.CHANNEL_CONFIGURATION_STEREO
                    : AudioFormat.CHANNEL_CONFIGURATION_MONO;
            // Minimum buffer size for this rate, channel layout and 16-bit encoding; the same
            // number is used as the length of the short arrays below.
            int bufferSize = AudioRecord.getMinBufferSize(sampleAudioRateInHz, ac,
                    AudioFormat.ENCODING_PCM_16BIT);

            audioRecord =
                    new AudioRecord(AudioSource.MIC, sampleAudioRateInHz, ac,
                            AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            Log.i(LOG_TAG, "audio bufferSize:" + bufferSize);

            short[] audioData = new short[bufferSize];
            // Zero block of the same length, sent in place of audioData while muted, so listeners
            // keep receiving silent buffers at the normal pace.
            short[] muteData = new short[bufferSize];
            Arrays.fill(muteData, (short)0);

            int nread = 0;
            // try 3times
            for (int i = 0; i < 3; i++) {
                // Makes up to three attempts, each preceded by a one-second sleep; if all three
                // throw, execution still falls through to the read loop.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                try {
                    audioRecord.startRecording();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "startRecording error " + e.getMessage());
                    continue;
                }
                break;
            }

            // Counts non-empty reads; it is used only to pick every fourth read for a volume
            // update.
            long audioTimestamp = 0;
            try {
                while (runAudioThread) {
                    nread = audioRecord.read(audioData, 0, audioData.length);
                    // An error (e.g. recording never started) ends the loop instead of spinning.
                    if (nread < 0) {
                        break;
                    }

                    // Chosen on every pass, so mute() and unmute() take effect from the next
                    // block.
                    short[] out = mute ? muteData : audioData;

                    if (nread > 0) {
                        // Wraps only the first nread shorts, so listeners see exactly that many
                        // samples, or that many zeros.
                        fireAudioBuffer(ShortBuffer.wrap(out, 0, nread));

                        audioTimestamp++;

                        if (audioTimestamp % 4 == 0) {
                            // Volume is taken from audioData, the recorded samples, even while
                            // muted.
                            dispatchVolume(audioData);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "audioRecord while error " + e.getMessage());
            }

            // Reached after stop(), after a read error or after an exception, so the thread frees
            // the recorder before it ends.
            release();
        }
    }
}
