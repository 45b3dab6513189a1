/*
 * Runs a unit of work on a shared pool thread while its lifecycle callbacks run on a Handler's
 * thread, which is the main thread unless the task sets mHandler first. execute records the
 * caller's stack, wraps a TaskWorker in a FutureTask and submits it. The worker then calls
 * onPreExecute, call and onSuccess in that order. An Exception goes to the failure path, any other
 * Throwable goes to onError, and onFinally runs last from a finally block. Each callback is posted
 * to the handler and the pool thread blocks until it has run, so callbacks never overlap the work.
 */
package com.altetix.sdk.analystic;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public abstract class BackgroundTask<ResultT> implements Callable<ResultT> {

    /**
     * One pool of five threads serves every task that keeps the default mExecutor, so a sixth
     * concurrent task waits for a free thread.
     */
    protected static final Executor EXECUTOR = Executors.newFixedThreadPool(5);

    /**
     * Read when the worker is built in createFuture, so it must be set before execute; when it is
     * left null, callbacks go to the main looper.
     */
    protected Handler mHandler;
    protected Executor mExecutor = EXECUTOR;

    /**
     * Caller's stack captured by execute, appended by the worker to the stack trace of any
     * failure.
     */
    protected StackTraceElement[] mLaunchLocation;
    protected FutureTask<Void> mFutureTask;
    /**
     * Set true before submission and set false only by the base onFinally, so an override of
     * onFinally must call super to clear it.
     */
    protected volatile boolean mRunning;

    /**
     * Each call builds a new worker and future and replaces mFutureTask; nothing is submitted
     * here.
     */
    public FutureTask<Void> createFuture() {
        mFutureTask = new FutureTask<>(createWorker());
        return mFutureTask;
    }

    public void execute() {
        executeFrom(Thread.currentThread().getStackTrace());
    }

    /**
     * The flag and stack are stored before submitting, so the worker, which may start at once on a
     * pool thread, already sees them.
     */
    protected void executeFrom(StackTraceElement[] launchLocation) {
        this.mRunning = true;
        this.mLaunchLocation = launchLocation;
        this.mExecutor.execute(createFuture());
    }

    protected void onPreExecute() throws Exception {}
    protected void onSuccess(ResultT result) throws Exception {}
    /**
     * By default a failure ends in dispatchException and so in onError, which logs it.
     */
    protected void onFailure(Exception e) {dispatchException(e);}

    protected void dispatchException(Exception e) throws RuntimeException{
        onError(e);
    }

    protected void onError(Throwable e) throws RuntimeException {
        Log.e("", e.toString());
    }

    protected void onFinally() throws RuntimeException {
        this.mRunning = false;
    }

    protected TaskWorker<ResultT> createWorker() {
        return new TaskWorker<>(this);
    }

    public static class TaskWorker<ResultT> implements Callable {
        protected BackgroundTask<ResultT> mParent;
        protected Handler mHandler;

        public TaskWorker(BackgroundTask<ResultT> parent) {
            this.mParent = parent;
            this.mHandler = parent.mHandler != null
                    ? parent.mHandler
                    : new Handler(Looper.getMainLooper());
        }

        /**
         * If onPreExecute or onSuccess throws, that also takes the failure path, and call is
         * skipped when onPreExecute fails. An exception thrown by a failure or error callback is
         * only logged, so onFinally still runs.
         */
        public Void runTask() throws Exception {
            try {
                dispatchPreExecute();
                dispatchSuccess(callTask());
            } catch (final Exception e) {
                try {
                    dispatchFailure(e);
                } catch (final Exception f) {
                    Log.e("", f.toString());
                }
            } catch (final Throwable t) {
                // Only throwables that are not Exceptions, such as an Error, reach this branch.
                try {
                    dispatchError(t);
                } catch (Exception f) {
                    Log.e("", f.toString());
                }
            } finally {
                dispatchFinally();
            }
            // The FutureTask is typed Void, so null is its only result; the task's own result is
            // handed to onSuccess instead.
            return null;
        }

        protected void dispatchPreExecute() throws Exception {
            postAndWait(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    mParent.onPreExecute();
                    return null;
                }
            });
        }

        /**
         * Runs on the pool thread, unlike the callbacks around it.
         */
        protected ResultT callTask() throws Exception {
            return mParent.call();
        }

        protected void dispatchSuccess(final ResultT r) throws Exception {
            postAndWait(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    mParent.onSuccess(r);
                    return null;
                }
            });
        }

        protected void dispatchFailure(final Exception e) throws Exception {
            // Append the launch location so the trace shows where the task was started.
            if (mParent.mLaunchLocation != null) {
                // Example: an exception with 3 frames and a launch stack of 20 ends up with 23
                // frames, with the launch frames last.
                ArrayList<StackTraceElement> stack =
                        new ArrayList<>(Arrays.asList(e.getStackTrace()));
                stack.addAll(Arrays.asList(mParent.mLaunchLocation));
                e.setStackTrace(stack.toArray(new StackTraceElement[stack.size()]));
            }
            postAndWait(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // Only interruptions go through onFailure; any other exception skips onFailure
                    // overrides and goes straight to dispatchException.
                    if (e instanceof InterruptedException
                            || e instanceof InterruptedIOException) {
                        mParent.onFailure(e);
                    } else {
                        mParent.dispatchException(e);
                    }
                    return null;
                }
            });
        }

        protected void dispatchError(final Throwable e) throws Exception {
            if (mParent.mLaunchLocation != null) {
                ArrayList<StackTraceElement> stack =
                        new ArrayList<>(Arrays.asList(e.getStackTrace()));
                stack.addAll(Arrays.asList(mParent.mLaunchLocation));
                e.setStackTrace(stack.toArray(new StackTraceElement[stack.size()]));
            }
            postAndWait(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    mParent.onError(e);
                    return null;
                }
            });
        }

        protected void dispatchFinally() throws Exception {
            postAndWait(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    mParent.onFinally();
                    return null;
                }
            });
        }

        // Runs the callable on the handler's thread and blocks until it has finished,
        // rethrowing any exception it raised.
        protected void postAndWait(final Callable c) throws Exception {
            final CountDownLatch latch = new CountDownLatch(1);
            // A one-slot array lets the posted Runnable hand its exception back, because the
            // anonymous class can only capture effectively final locals.
            final Exception[] exceptions = new Exception[1];
            mHandler.post(new Runnable() {
                public void run() {
                    try {
                        c.call();
                    } catch (Exception e) {
                        exceptions[0] = e;
                    } finally {
                        // Counted down in finally so the waiting thread is released even when the
                        // callable throws.
                        latch.countDown();
                    }
                }
            });

            // Blocks until the handler has run the callable. Called on the handler's own thread,
            // this would never return, because the posted Runnable could not run.
            latch.await();

            if (exceptions[0] != null) {
                throw exceptions[0];
            }
        }

        @Override
        public Object call() throws Exception {
            // Lets FutureTask drive the worker; anything runTask throws is kept by the FutureTask.
            return runTask();
        }
    }
}
