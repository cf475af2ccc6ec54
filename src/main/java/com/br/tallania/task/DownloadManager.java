/*
 * Downloads a URL over HTTP into a file in a given directory, reporting start, progress,
 * completion or error through a Callback. download submits each job to one shared single-thread
 * executor, so downloads run one at a time in call order. It also records the job's Future in a
 * URL-keyed map, which stopDownload uses to cancel. The worker streams the body into the file in
 * small reads with periodic flushes. On any failure it deletes an opened, unfinished file and
 * calls onDownloadError. All callbacks run on the executor thread, not the caller's.
 */
package com.br.tallania.task;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class DownloadManager {

    private static final String TAG = "DownloadManager";

    /**
     * Once this many bytes have been read since the last flush, the sink is flushed, bounding how
     * much data waits in its buffer before reaching the file.
     */
    private static final long FLUSH_SIZE = 1098304L;
    /**
     * Minimum gap in milliseconds between onDownloadProgress calls, compared with
     * System.currentTimeMillis.
     */
    private static final long UPDATE_RATE = 1000;
    /**
     * Each read asks for at most 2048 bytes.
     */
    private static final long BUFFER_SIZE = 1024L * 2L;

    private static OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(2, TimeUnit.MINUTES)
            .build();

    private static ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Keyed by URL: starting the same URL twice replaces the earlier Future, and only the latest
     * can then be cancelled. Read and written only under the class lock.
     */
    private static Map<String, Future> downloading = new HashMap<>();

    public static synchronized void stopDownload(String url) {
        try {
            if (downloading.containsKey(url)) {
                // cancel(true) drops a job still queued or interrupts the one running.
                downloading.remove(url).cancel(true);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public static synchronized void download(final String url, final String directory, final String suffix, final Callback callback) {
        // A one-slot array lets the lambda reach its own Future, which exists only after submit
        // returns. The worker reads the slot in its finally block under the class lock. It can
        // take that lock only after this synchronized method has filled the slot and the map.
        Future[] future = new Future[1];
        future[0] = mExecutorService.submit(() -> downloadFile(url, directory, suffix, callback, future));
        downloading.put(url, future[0]);
    }

    private static void downloadFile(String url, String directory, String suffix, Callback callback, Future[] future) {
        Response response = null;
        BufferedSink sink = null;
        File outputFile = null;
        try {
            File file = new File(directory);
            file.mkdirs();

            String fileName = url.substring(url.lastIndexOf('/') + 1) + suffix;
            outputFile = new File(file, fileName);

            Request request = new Request.Builder().url(url).build();
            response = client.newCall(request).execute();
            // An error status (e.g. 404) has no file to save.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }

            sink = Okio.buffer(Okio.sink(outputFile));

            long total = 0L;
            long flushTemp = 0L;
            long updateTemp = 0L;

            // contentLength is -1 when the server reports no length.
            notifyStarted(callback, response.body().contentLength());

            while (true) {
                // Reads straight into the sink's buffer; -1 marks the end of the body.
                long read = response.body().source().read(sink.buffer(), BUFFER_SIZE);

                if (read < 0) {
                    break;
                }
                total += read;
                flushTemp += read;

                if (flushTemp >= FLUSH_SIZE) {
                    sink.flush();
                    flushTemp = 0;
                }

                // updateTemp starts at 0, so the first read always reports progress; after that,
                // reports come about once per UPDATE_RATE.
                if (System.currentTimeMillis() > updateTemp + UPDATE_RATE) {
                    notifyProgress(callback, total);
                    updateTemp = System.currentTimeMillis();
                }
            }
            sink.close();
            // The file is whole: nothing is left for the error path to close or remove.
            sink = null;
            notifyComplete(callback, outputFile);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // A partial file is not kept.
            if (sink != null) {
                // A failure before the sink opened leaves no file, and a completed download has
                // already set sink to null, so only an opened, unfinished file is deleted.
                outputFile.delete();
            }
            notifyError(callback, e);
        } finally {
            // Runs on success and failure alike. A later download of the same URL, queued behind
            // this one, keeps its own entry.
            try {
                if (sink != null) {
                    sink.close();
                }
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            synchronized (DownloadManager.class) {
                if (downloading.get(url) == future[0]) {
                    downloading.remove(url);
                }
            }
        }
    }

    private static void notifyStarted(Callback callback, long size) {
        callback.onDownloadStarted(size);
    }

    private static void notifyProgress(Callback callback, long total) {
        callback.onDownloadProgress(total);
    }

    private static void notifyComplete(Callback callback, File outputFile) {
        callback.onDownloadComplete(outputFile);
    }

    private static void notifyError(Callback callback, Exception e) {
        callback.onDownloadError(e);
    }

    /**
     * Implemented by callers. onDownloadStarted comes before any progress, but a failure before
     * the response arrives or an error status calls onDownloadError with no start.
     */
    public interface Callback {

        void onDownloadStarted(long contentLength);

        void onDownloadProgress(long downloaded);

        void onDownloadComplete(File file);

        void onDownloadError(Exception e);

    }

}
