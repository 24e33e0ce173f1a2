package com.allalin.kiosk.utils;

import android.os.Debug;

public class DebugUtil {

    /**
     * Reports a live or pending debugger only, not whether the build is debuggable.
     */
    public static boolean isDebugMode() {

        // Debug.isDebuggerConnected checks whether a debugger is attached.
        return Debug.isDebuggerConnected() ||

                // Debug.waitingForDebugger checks whether someone is attempting to attach a debugger.
                Debug.waitingForDebugger();
    }
}
