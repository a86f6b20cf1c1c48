package com.elnotec.system.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.state.EngineState;

public final class ForegroundUtils {

    public static boolean isElnotecForeground() {
        // Only the top task is read; an empty task list would make get(0) throw.
        String packageName = ((ActivityManager) ELNOTECService.appContext
                        .getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningTasks(1)
                .get(0)
                .topActivity.getPackageName();

        // A package counts as foreground when it matches the engine's package, ignoring case, or
        // contains "com.elnotec".
        return packageName.equalsIgnoreCase(EngineState.packageName) || packageName.contains("com.elnotec");
    }
}
