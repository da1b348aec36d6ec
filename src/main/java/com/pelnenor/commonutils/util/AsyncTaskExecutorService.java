/*
 * Base class that runs a background computation on a private single-thread executor and posts
 * progress and the result to the main thread through a Handler bound to the main Looper. execute
 * calls onPreExecute on the caller's thread, then queues doInBackground. onPostExecute is posted
 * only if cancel has not been called before the work finishes. cancel only sets a flag and calls
 * onCancelled, so work already inside doInBackground runs to the end.
 */
package com.pelnenor.commonutils.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class AsyncTaskExecutorService<Params, Progress, Result> {

    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Handler handler;
    private Future<?> future;
    private boolean isCancel = false;


    protected AsyncTaskExecutorService() {
    }

    public void cancel() {
        isCancel = true;
        onCancelled();
    }

    protected abstract Result doInBackground(Params params);

    public ExecutorService getExecutor() {
        return executor;
    }

    public Handler getHandler() {
        if (handler == null) {
            synchronized (AsyncTaskExecutorService.class) {
                handler = new Handler(Looper.getMainLooper());
            }
        }

        return handler;
    }

    /**
     * Reflects executor shutdown or termination, not the flag set by cancel; isCancelling reports
     * that flag.
     */
    public boolean isCancelled() {
        return executor == null || executor.isTerminated() ||
                executor.isShutdown();
    }

    protected boolean isCancelling() {
        return isCancel;
    }

    protected void onCancelled() {
    }

    protected abstract void onPostExecute(Result result);

    protected void onPreExecute() {
    }

    protected void onProgressUpdate(Progress... progress) {
    }

    /**
     * Posts to the main thread whether or not cancel was called.
     */
    public void publishProgress(Progress... progress) {
        getHandler().post(() -> onProgressUpdate(progress));
    }

    public void execute() {
        execute(null);
    }

    public void execute(Params params) {
        onPreExecute();
        if (!isCancel) {
            executor.execute(() -> {
                // The flag is checked again on the worker thread, so a cancel made after queuing
                // but before the task starts skips doInBackground.
                if (!isCancel) {
                    Result result = doInBackground(params);
                    if (!isCancel) {
                        getHandler().post(() -> onPostExecute(result));
                    }
                }

            });
        }
    }

}
