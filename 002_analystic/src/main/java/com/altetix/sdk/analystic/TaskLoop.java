package com.altetix.sdk.analystic;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A single worker thread that runs every queued handler and then waits for the next enqueue.
 */
public class TaskLoop extends Thread {
    private static final String TAG = "TaskLoop";
    private static TaskLoop sInstance = new TaskLoop();
    private ArrayList<TaskHandler> mHandlers = new ArrayList<>();
    private Context mContext;

    public static TaskLoop getInstance() {
        if (null == sInstance) {
            sInstance = new TaskLoop();
        }
        return sInstance;
    }

    public interface TaskHandler {
        void handle(Context context);
    }

    private TaskLoop() {

    }

    @Override
    public void run() {
        SdkLogger.i(TAG,"start taskloop");
        try {
            while (true) {
                awaitNext();
            }
        } catch (IOException e) {
            SdkLogger.e(TAG, "taskloop error:" + e.toString());
        }
    }

    public void wake() {
        synchronized (this) {
            notify();
        }
    }

    /**
     * A handler queued again before it runs is kept once, so it runs once per dispatch. The latest
     * non-null context replaces the stored one.
     */
    public void enqueue(Context context, TaskHandler handler) {
        if (null != context) {
            this.mContext = context;
        }

        synchronized (this) {
            if (mHandlers.indexOf(handler) < 0) {
                mHandlers.add(handler);
            }
            // The thread is started lazily, on the first enqueue, and only once: a thread that
            // has ended cannot be started again.
            if (getInstance().getState() == State.NEW) {
                getInstance().start();
            }
        }
        wake();
    }

    private void awaitNext() throws IOException {
        dispatchHandlers();
        long lastTaskFinishedTime = System.currentTimeMillis();
        try {
            synchronized (this) {
                // A handler enqueued while the last ones ran has already been woken for.
                if (mHandlers.isEmpty()) {
                    wait();
                }
            }
            // Dispatches are at least 5 s apart, so records that come in meanwhile go out together.
            long elapsed = System.currentTimeMillis() - lastTaskFinishedTime;
            if (elapsed < 5000L) {
                Thread.sleep(5000L - elapsed);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handlers are swapped out under the lock and run outside it. This way enqueue does not block
     * during an upload, and a handler enqueued meanwhile runs in the next round.
     */
    private void dispatchHandlers() {
        ArrayList<TaskHandler> handlers;
        synchronized (this) {
            handlers = mHandlers;
            mHandlers = new ArrayList<>();
        }
        for (TaskHandler taskHandler : handlers) {
            taskHandler.handle(mContext);
        }
    }
}
