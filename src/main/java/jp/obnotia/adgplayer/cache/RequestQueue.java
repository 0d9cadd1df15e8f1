package jp.obnotia.adgplayer.cache;

import android.os.AsyncTask;

public class RequestQueue {

    /**
     * Runs the task on the shared pool rather than the serial executor, so a tracking ping does
     * not wait behind a media download.
     */
    @SuppressWarnings("unchecked")
    public static void execute(AsyncTask task, String... params) {
        // The cast hands the array over as the varargs themselves.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) params);
    }
}
