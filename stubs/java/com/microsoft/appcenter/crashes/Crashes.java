// Stand-in for App Center Crashes: the minidump directory is a real directory under the app's
// files folder; nothing is uploaded.
package com.microsoft.appcenter.crashes;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.utils.async.AppCenterFuture;

import java.io.File;

public final class Crashes {
    public static AppCenterFuture<String> getMinidumpDirectory() {
        String path = null;
        if (AppCenter.isStarted(Crashes.class)) {
            File directory = new File(AppCenter.getApplication().getFilesDir(), "error/minidump");
            if (directory.isDirectory() || directory.mkdirs()) {
                path = directory.getAbsolutePath();
            }
        }
        return new AppCenterFuture<>(path);
    }
}
