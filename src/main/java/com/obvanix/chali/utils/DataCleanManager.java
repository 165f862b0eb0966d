package com.obvanix.chali.utils;

import android.content.Context;

import java.io.File;

/**
 * Clears the app's cache.
 */
public class DataCleanManager {

    /** Deletes what the app's internal and external cache directories hold. */
    public static void clearAllCache(Context context) {
        deleteDir(context.getCacheDir());
        deleteDir(context.getExternalCacheDir());
    }

    private static void deleteDir(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteDir(child);
            }
            child.delete();
        }
    }
}
