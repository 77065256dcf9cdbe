/*
 * Runs one piece of work off the calling thread. execute calls onPreExecute on the thread that
 * calls it, submits doInBackground to a shared pool, and posts the result back through a
 * main-looper handler. The volatile status and cancelled fields are read and written by the
 * caller, the worker and the main thread.
 */
package app.core.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs doInBackground on a worker thread and the other hooks on the main thread, in the order
 * onPreExecute, doInBackground, onPostExecute. The status turns FINISHED once onPostExecute has run,
 * or once a cancelled task's background work has ended.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    /**
     * One cached pool serves every task and starts new threads as needed, so tasks do not wait for
     * each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled;
    private Future<?> future;

    public final TaskStatus getStatus() {
        return status;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        // After the first execute, status is RUNNING or FINISHED, so a second call throws instead
        // of submitting the work again.
        if (status != TaskStatus.PENDING) throw new IllegalStateException("A task runs only once: " + status);
        status = TaskStatus.RUNNING;
        onPreExecute();
        future = EXECUTOR.submit(() -> {
            // A task cancelled before the worker starts skips doInBackground and passes null on.
            final Result result = cancelled ? null : doInBackground(params);
            MAIN.post(() -> {
                // The flag is checked again on the main thread, so a cancel made while the work
                // ran suppresses onPostExecute. Status still becomes FINISHED.
                if (!cancelled) onPostExecute(result);
                status = TaskStatus.FINISHED;
            });
        });
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // Before execute, future is null, so cancel only sets the flag and status stays PENDING.
        if (status == TaskStatus.FINISHED) return false;
        cancelled = true;
        if (future != null) future.cancel(mayInterruptIfRunning);
        if (future != null && future.isCancelled()) status = TaskStatus.FINISHED;
        return true;
    }

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }
}
