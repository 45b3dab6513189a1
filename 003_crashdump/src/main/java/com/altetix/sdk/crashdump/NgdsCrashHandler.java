/*
 * Catches any uncaught exception, shows a toast on a separate looper thread and appends one JSON
 * line to a timestamped log file in a dump directory. The line holds the API level, the device
 * model and the stack text. It then passes the thread and exception to the wrapped handler. The
 * dump directory is fixed at construction, either chosen automatically or taken from the caller's
 * path, and uncaughtException only reads it afterwards.
 */
package com.altetix.sdk.crashdump;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.altetix.sdk.crashdump.model.ErrorMsg;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.Thread.UncaughtExceptionHandler;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

//异常信息捕捉
public class NgdsCrashHandler implements UncaughtExceptionHandler {
	private Context mAppContext;
	/**
	 * Wrapped handler that receives the same thread and exception once the dump attempt has
	 * finished.
	 */
	private UncaughtExceptionHandler mUncaughtExceptionHandler;
	private File mCrashDumpDir;
	private final String defaultDirName = ".ngdsCrashDump/";
	/**
	 * Second resolution only, so two crashes within the same second map to one file name.
	 */
	private SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	
	public NgdsCrashHandler(Context appContext,UncaughtExceptionHandler uncaughtExceptionHandler)
	{
		mAppContext = appContext;
		mUncaughtExceptionHandler = uncaughtExceptionHandler;
		initCrashDumpFile();
	}
	
	/**
	 * Uses "<external storage>/.ngdsCrashDump/<package name>" when the external storage root is a
	 * directory and that folder can be made there, otherwise the app's private files directory.
	 */
	private void initCrashDumpFile()
	{
		File sdcard = Environment.getExternalStorageDirectory();
		if (sdcard.isDirectory())
		{
			String packageName = mAppContext.getPackageName();
			StringBuilder sb = new StringBuilder();
			// With a storage root of /sdcard and package pkg this yields
			// /sdcard/.ngdsCrashDump/pkg, since defaultDirName already ends in a slash.
			sb.append(sdcard.getPath()).append(File.separator).append(defaultDirName).append(packageName);
			mCrashDumpDir = new File(sb.toString());
			// mkdirs is tried only when the folder is not already a directory.
			if (!mCrashDumpDir.isDirectory() && !mCrashDumpDir.mkdirs())
			{
				mCrashDumpDir = mAppContext.getFilesDir();
			}
		}
		else
		{
			mCrashDumpDir = mAppContext.getFilesDir();
		}
	}
	
	/**
	 * Uses the caller's path as given and creates it if it is not yet a directory, with no
	 * fallback location.
	 */
	public NgdsCrashHandler(Context appContext,UncaughtExceptionHandler uncaughtExceptionHandler,String crashDumpDir)
	{
		mAppContext = appContext;
		mUncaughtExceptionHandler = uncaughtExceptionHandler;
		mCrashDumpDir = new File(crashDumpDir);
		if (!mCrashDumpDir.isDirectory())
		{
			mCrashDumpDir.mkdirs();
		}
	}
	
	/**
	 * Starts the toast thread, builds the record, writes it, then delegates; IO and JSON failures
	 * are only printed, so delegation still happens.
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		//提示崩溃
		//保存log
		new ErrorToastTask(mAppContext).start();
		ErrorMsg errorMsg = collectErrorMsg(ex);
		FileWriter fileWriter = null;
		String fileName = "crashdump_" + mFormatter.format(new Date()) + ".log";
		File file = new File(mCrashDumpDir,fileName);
		
		try {
			// Append mode lets a same-second crash add a second line instead of overwriting the
			// first.
			fileWriter = new FileWriter(file, true);
			fileWriter.write(errorMsg.toJson().toString() + "\n");
			fileWriter.flush();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		finally {
			// Closes the writer even when the write failed; it stays null if opening the file
			// threw.
			if (null != fileWriter) {
				try {
					fileWriter.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		mUncaughtExceptionHandler.uncaughtException(thread, ex);
	}
	

	/**
	 * Returns null when context or error is null. The error's own frames, then its cause's, follow
	 * error.toString(), joined with no separator.
	 */
	private ErrorMsg collectErrorMsg(Throwable error)
	{
		if (null == mAppContext || null == error) {
			Log.d("", "params is not usable");
			return null;
		}
		
		// Only one level of cause is walked, and only the cause's frames are added, not its
		// message.
		StringBuilder errorMsgBuilder = new StringBuilder();
		errorMsgBuilder.append(error.toString());
		for (StackTraceElement stackTraceElement : error.getStackTrace())
		{
			errorMsgBuilder.append(stackTraceElement.toString());
		}
		if (null != error.getCause()) {
			for (StackTraceElement stackTraceElement : error.getCause().getStackTrace())
			{
				errorMsgBuilder.append(stackTraceElement.toString());
			}
		}
		
		ErrorMsg errorMsg = new ErrorMsg();
		// Holds the device's Android API level as text, for example "29".
		errorMsg.sdkVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);
		errorMsg.phoneModel = android.os.Build.MODEL;
		errorMsg.errorDetailMsg = errorMsgBuilder.toString();
		return errorMsg;
		
	}
	
	/**
	 * Runs on its own thread because a Toast needs a Looper; Looper.loop blocks, so this thread
	 * keeps running until the process ends.
	 */
	public class ErrorToastTask  extends Thread{
		private Context mContext;
		public ErrorToastTask(Context context)
		{
			mContext = context;
		}
		
		@Override
		public void run() {
			Looper.prepare();
			Toast.makeText(mContext, "十分抱歉，程序由于异常退出，正在结束程序...", Toast.LENGTH_LONG).show();
			Looper.loop();
		}
		
	}
}
