package com.br.tallania.androidaudio;

import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;

/**
 * Records one voice message at a time into a file through MediaRecorder.
 */
public class AudioRecorder {

    private static final String TAG = "AudioRecorder";
    private static AudioRecorder instance;

    private MediaRecorder recorder;
    /**
     * elapsedRealtime when recording started, 0 while not recording.
     */
    private long startedAt;

    public static synchronized AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }
        return instance;
    }

    /**
     * Releases any earlier recorder and prepares a new one writing to file; false when the
     * recorder refuses the settings or the file.
     */
    public synchronized boolean prepareRecord(int audioSource, int outputFormat, int audioEncoder, File file) {
        stopRecord();
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(audioSource);
            recorder.setOutputFormat(outputFormat);
            recorder.setAudioEncoder(audioEncoder);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
            release();
            return false;
        }
    }

    public synchronized boolean startRecord() {
        if (recorder == null) {
            return false;
        }
        try {
            recorder.start();
            startedAt = SystemClock.elapsedRealtime();
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
            release();
            return false;
        }
    }

    /**
     * Stops and releases the recorder; returns the recorded length in whole seconds, 0 when
     * nothing was recording.
     */
    public synchronized int stopRecord() {
        int seconds = progress();
        if (recorder != null) {
            try {
                if (startedAt > 0) {
                    recorder.stop();
                }
            } catch (Exception e) {
                // stop() throws when nothing usable was recorded yet
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            release();
        }
        return seconds;
    }

    /**
     * Whole seconds since recording started, 0 while not recording.
     */
    public synchronized int progress() {
        return startedAt > 0 ? (int) ((SystemClock.elapsedRealtime() - startedAt) / 1000) : 0;
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        startedAt = 0;
    }
}
