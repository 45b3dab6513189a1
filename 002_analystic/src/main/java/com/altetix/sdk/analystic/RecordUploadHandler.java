/*
 * Collects analytics records in memory and, when the task loop runs this handler, either uploads
 * them as one JSON array or appends them to a disk cache. addRecord adds a record under a lock and
 * enqueues the singleton. handle drains the batch and caches it when offline. Otherwise it uploads
 * the batch together with the cache when the combined text passes 2048 characters or Wi-Fi is up,
 * and caches it if neither holds. The cache is cleared only after a send that returns normally.
 */
package com.altetix.sdk.analystic;

import android.content.Context;
import android.text.TextUtils;

import com.altetix.sdk.analystic.SdkConfig.ApiEndpoints;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;

public class RecordUploadHandler implements TaskLoop.TaskHandler {
    private static final String TAG = "RecordUpdateHandler";
    private static RecordUploadHandler sInstance;
    /**
     * Guarded by this; drainRecords replaces the list rather than clearing it, so the caller owns
     * the list it gets back.
     */
    private ArrayList<AnalyticsRecord> mRecords = new ArrayList<>();

    public static RecordUploadHandler getInstance() {
        if (null == sInstance) {
            synchronized (RecordUploadHandler.class) {
                if (null == sInstance) {
                    sInstance = new RecordUploadHandler();
                }
            }
        }
        return sInstance;
    }

    public void addRecord(Context context,AnalyticsRecord record){
        synchronized (this){
            mRecords.add(record);
        }
        // Called outside the lock. The loop ignores a handler that is already queued, so records
        // added before one dispatch are all handled by a single handle call.
        TaskLoop.getInstance().enqueue(context,this);
    }

    public List<AnalyticsRecord> drainRecords(){
        List<AnalyticsRecord> toUploadRecordList;
        synchronized (this){
            toUploadRecordList = mRecords;
            mRecords = new ArrayList<>();
        }
        return toUploadRecordList;
    }

    private RecordUploadHandler(){

    }

    @Override
    public void handle(Context context) {
        // A null context is only logged and processing goes on.
        if(null == context){
            SdkLogger.i(TAG,"context is null");
        }

        List<AnalyticsRecord> toUploadRecordList = drainRecords();
        if (toUploadRecordList.size() <= 0) {
            return;
        }

        StringBuilder contentBuilder = new StringBuilder();

        try {
            // Joins the records' JSON with commas but no brackets, so two records give {..},{..}.
            // A JSONException stops the loop, leaving only the records before it in the text.
            for (int i = 0; i < toUploadRecordList.size(); i++) {
                contentBuilder.append(toUploadRecordList.get(i).toJsonString());
                if (i != toUploadRecordList.size() - 1) {
                    contentBuilder.append(",");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SdkLogger.i(TAG, "toUploadContent:" + contentBuilder.toString());

        if (!NetworkUtils.isConnected(context)) {
            SdkLogger.i(TAG, "cached");
            // saveToCache adds a trailing comma, so successive cache entries chain into one
            // comma-separated list.
            saveToCache(context, contentBuilder.toString());
            return;
        }

        String cacheContent = "";
        try {
            // A read failure is printed and handled as an empty cache.
            cacheContent = RecordCache.INSTANCE.readCache(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
        SdkLogger.i(TAG, "cached content :" + cacheContent);
        // Length is counted in chars of the new text plus the cache. For example, 1500 + 600 =
        // 2100 > 2048 uploads even off Wi-Fi, while on Wi-Fi a batch of any size is uploaded.
        boolean needUploadImmediately = exceedsSizeLimit(contentBuilder.toString() + cacheContent)
                || NetworkUtils.isWifiConnected(context);
        // Taken before the cache and brackets are inserted, so a failed upload re-caches only this
        // batch.
        String newRecords = contentBuilder.toString();
        if (needUploadImmediately) {
            SdkLogger.i(TAG, "start uploading...");
            // Cached records already end with a comma, so they can be prepended directly.
            if (!TextUtils.isEmpty(cacheContent)) {
                contentBuilder.insert(0, cacheContent);
            }
            // length() is read after the '[' is inserted, so ']' lands at the very end: cache {c},
            // plus new {a},{b} becomes [{c},{a},{b}].
            uploadRecords(context, contentBuilder.insert(0, "[").insert(contentBuilder.length(), "]").toString(), newRecords);
        }else {
            SdkLogger.i(TAG, "save to cache");
            saveToCache(context, newRecords);
        }
    }

    private boolean exceedsSizeLimit(String content) {
        // Counts chars, not encoded bytes.
        return content.length() > 2048L;
    }

    private void uploadRecords(Context context, String reportContent, String newRecords) {
        SdkLogger.i(TAG, "reportContent: "+ reportContent);
        HashMap<String, String> headersMap = new HashMap<>();
        headersMap.put("Content-Type", "application/json");
        headersMap.put("charset", "UTF-8");
        headersMap.put("App-id",NetworkUtils.getAppId(context));
        try {
            HttpSender.send(ApiEndpoints.RECORD_UPLOAD, new ByteArrayEntity(reportContent.getBytes()), headersMap);
            SdkLogger.i(TAG, "record update response success:" + reportContent);
            // Reached only when the send returned normally, so cached records stay until an upload
            // succeeds.
            RecordCache.INSTANCE.clearCache(context);
        } catch (HttpResponseException e) {
            SdkLogger.i(TAG, "record update response failure code:" + e.getStatusCode() + "| content:" + reportContent);
            // The cache was not cleared, so appending only the new records keeps each record
            // stored once.
            saveToCache(context, newRecords);
            e.printStackTrace();
        } catch (IOException e) {
            // The collector could not be reached: the new records wait in the cache as well.
            saveToCache(context, newRecords);
            e.printStackTrace();
        }
    }

    private void saveToCache(Context context, String newRecords) {
        try {
            RecordCache.INSTANCE.appendCache(context, newRecords + ",");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
