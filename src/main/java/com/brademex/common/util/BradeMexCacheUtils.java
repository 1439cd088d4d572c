/*
 * Stores and loads Java-serialized objects as files in the app's cache folder, one file per key
 * and file-name pair. I/O and serialization failures are logged instead of thrown.
 */
package com.brademex.common.util;

import android.content.Context;

import com.brademex.common.logging.BradeMexLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps one serialized object per key, in a file of the app's cache folder.
 */
public class BradeMexCacheUtils {

    /**
     * Overwrites any earlier file for the same pair. On failure nothing is cached, and the caller
     * is not told.
     */
    public static void saveSerializableObjectToCache(Context context, String fileName, String key,
                                                     Serializable object) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cacheFile(context, fileName, key)))) {
            out.writeObject(object);
        } catch (Exception e) {
            BradeMexLog.e("Unable to cache " + key + ": " + e);
        }
    }

    /**
     * Null covers three cases: no file, a read failure, and a stored null. A caller can't tell
     * them apart.
     */
    public static Object getSerializableObjectFromCache(Context context, String fileName, String key) {
        File file = cacheFile(context, fileName, key);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            BradeMexLog.e("Unable to read cached " + key + ": " + e);
            return null;
        }
    }

    private static File cacheFile(Context context, String fileName, String key) {
        // The name is the key followed directly by fileName: key "ads" and fileName "_list" give
        // "ads_list". Key "a" with "bc" and key "ab" with "c" therefore share one file.
        return new File(context.getCacheDir(), key + fileName);
    }
}
