/*
 * Owns the update download folder and the one background thread that update checks run on.
 * afterInstall tidies the folder once the activity starts, keeping only packages newer than the
 * installed version.
 */
package com.syritix.helm.preview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class UpdateCleanup {
    static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private UpdateCleanup() {}

    static File directory(Context context) {
        return new File(context.getFilesDir(), "updates");
    }

    static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? info.versionCode : info.getLongVersionCode();
    }

    /**
     * Deletes everything in the folder but N.apk files with N above code.
     */
    static void clean(File directory, long code) {
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            if (!name.matches("[1-9][0-9]{0,9}\\.apk")
                || Long.parseLong(name.substring(0, name.length() - 4)) <= code) file.delete();
        }
    }

    static void afterInstall(Activity activity) {
        Context context = activity.getApplicationContext();
        worker.execute(() -> {
            try {
                clean(directory(context), code(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)));
            } catch (Exception ignored) {
            }
        });
    }
}
