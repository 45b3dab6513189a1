package com.altetix.sdk.exception;

import android.app.Activity;
import android.widget.Toast;

import com.altetix.sdk.util.GameLog;

/**
 * Becomes the process-wide default handler on the first getInstance() call. Later calls return the
 * same instance and ignore their activity argument.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler{
    private static CrashHandler instance;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private Activity activity;

    private CrashHandler(Activity activity) {
        this.activity = activity;
        // The previous default handler is kept so that uncaught exceptions are still passed on to
        // it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

    }

    public static CrashHandler getInstance(Activity activity) {
        if (instance == null) {
            instance = new CrashHandler(activity);
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        GameLog.logError("CrashHandler", ex.getMessage(), ex);
        // isHandled() always returns false, so every exception is logged and then forwarded
        // whenever a previous handler exists. The notice is shown on the UI thread first, since
        // the previous handler usually ends the process.
        if (!isHandled(ex) && defaultHandler != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity,"程序异常，即将自动关闭",Toast.LENGTH_SHORT).show();
                }
            });
            try{
                Thread.sleep(3000L);
            }catch (InterruptedException e){
                e.printStackTrace();
            }
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private boolean isHandled(Throwable exception){
        if(null == exception){
            return false;
        }
        return false;
    }
}
