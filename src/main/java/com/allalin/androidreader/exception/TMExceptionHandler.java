package com.allalin.androidreader.exception;

import com.allalin.androidreader.extra.TMLog;

/**
 * Provides a custom exception handler that logs uncaught exceptions to the log file.
 */
public class TMExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Friendly thread name from init(); it is logged next to the real thread name.
     */
    private String thread;
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    /**
     * Connect to the default Thread.UncaughtExceptionHandler and wait for an exception to handle.
     * @param thread Friendly name of the thread that is being watched.
     */
    private TMExceptionHandler(String thread) {
        this.thread = thread;
        // Keeps the handler that was the default at construction, so exceptions still reach it
        // after init() replaces it. Calling init() again wraps the earlier TMExceptionHandler, and
        // each exception is then logged once per call.
        uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Logs first, then hands the exception on unchanged.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String exceptionMessage = "Uncaught exception. Thread :  " + this.thread + " (" + thread.getName() + ")";
        TMLog.e(this.getClass(), exceptionMessage, ex);
        // Flush before delegating. The handler it passes to may end the process, and buffered log
        // lines would be lost.
        TMLog.flush();
        // Pass the exception on to the original handler
        uncaughtExceptionHandler.uncaughtException(thread, ex);
    }

    /**
     * Installs the custom TMExceptionHandler as the default uncaught exception handler.
     * @param threadName Friendly name of the thread that is being watched.
     */
    public static void init(String threadName) {
        Thread.setDefaultUncaughtExceptionHandler(new TMExceptionHandler(threadName));
    }
}
