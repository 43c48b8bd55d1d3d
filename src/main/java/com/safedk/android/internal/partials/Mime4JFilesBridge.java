/*
 * Opens a file output stream for the Mime4J library, logs the call, and passes the stream, the
 * library's package name and the file path to another method whose result is returned.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class Mime4JFilesBridge {
    public static FileOutputStream fileOutputStreamCtor(File file) throws FileNotFoundException {
        Logger.d("Mime4JFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/Mime4JFilesBridge;->fileOutputStreamCtor(Ljava/io/File;)Ljava/io/FileOutputStream;");

        // If the file cannot be opened for writing, FileNotFoundException propagates here and the
        // next line never runs.
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        // Callers get whatever this call returns.
        return CreativeInfoManager.a("org.apache.james.mime4j", file.getPath(), fileOutputStream);
    }
}
