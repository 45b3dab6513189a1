/*
 * Keeps records waiting for upload in one file in the app's files folder. Text is appended to the
 * file, read back whole, and cleared by deleting the file. Every method is synchronized on the one
 * instance, so one read never interleaves with another thread's append or delete.
 */
package com.altetix.sdk.analystic;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Records waiting for upload, kept in a file in the app's files folder.
 */
public enum RecordCache {
    /**
     * The only instance; using an enum makes it a singleton without a getInstance method.
     */
    INSTANCE;

    private static final String FILE_NAME = "analystic_records.cache";

    private File file(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    /**
     * The cached text, or "" when nothing is cached.
     */
    public synchronized String readCache(Context context) throws IOException {
        File file = file(context);
        // A missing file, whether never written or deleted by clearCache, reads as empty text.
        if (!file.exists()) {
            return "";
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public synchronized void appendCache(Context context, String content) throws IOException {
        // Opened in append mode, so each call adds to the existing text and creates the file if it
        // is not there.
        FileOutputStream out = new FileOutputStream(file(context), true);
        try {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    public synchronized void clearCache(Context context) {
        // The result of delete is ignored; a missing file simply stays missing.
        file(context).delete();
    }
}
