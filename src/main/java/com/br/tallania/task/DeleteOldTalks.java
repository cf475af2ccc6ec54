/*
 * Runs TalkController.deleteOldTalks off the main thread as an AsyncTask with no input, progress
 * or result. Any exception is logged and sent to Crashlytics rather than ending the task
 * abnormally.
 */
package com.br.tallania.task;

import android.os.AsyncTask;
import android.util.Log;

import com.br.tallania.controller.TalkController;
import com.crashlytics.android.Crashlytics;

public class DeleteOldTalks extends AsyncTask<Void, Void, Void> {

    public static final String TAG = "DeleteOldTalks";

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            TalkController.getInstance().deleteOldTalks();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            Crashlytics.logException(e);
        }
        return null;
    }

}
