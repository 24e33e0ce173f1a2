package com.allalin.androidreader.extra;

import android.content.Context;
import android.os.Debug;
import android.util.Log;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.androidreader.util.FileUtil;
import com.allalin.androidreader.util.StringUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Outputs log messages to both logcat and a log text file.
 */
public class TMLog {
    static File logFile = null;
    static SimpleDateFormat dateFormat = null;
    static BufferedWriter writer = null;

    public static void separator() {
        i(TMLog.class, "================================================================================");
    }

    public static void diskUsage() {
        final long usedSpace = DeviceUtil.getUsedDiskSpace();
        final long totalSpace = DeviceUtil.getTotalDiskSpace();
        String usedFormatted = FileUtil.formatFileSize(usedSpace);
        String totalFormatted = FileUtil.formatFileSize(totalSpace);
        TMLog.i(TMLog.class, "SD Card Usage: " + usedFormatted + " of " + totalFormatted);
    }


    /**
     * Logs a debug message to LogCat and the log file, only while a debugger is attached.
     */
    public static void d(Class<?> clazz, String message) {
        // Without an attached or awaited debugger, debug messages go nowhere, not even to the
        // file.
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
            String tag = clazz.getName();
            Log.d(tag, message);
            logToFile("DEBUG", tag, message);
        }
    }

    /**
     * Logs a debug message with a formatted json object.
     */
    public static void d(Class<?> clazz, String message, JSONObject object) {
        d(clazz, message + " " + formatJson(object));
    }


    /**
     * Logs a debug message with a formatted query string.
     */
    public static void d(Class<?> clazz, String message, List<NameValuePair> params) {
        d(clazz, message + " " + formatQueryString(params));
    }

    /**
     * Logs a debug message. Logs only to LogCat (only applies for developer).
     */
    public static void ed(Class<?> clazz, String message) {
        // && binds tighter than ||, so waitingForDebugger() alone logs regardless of
        // extendedLogging. Output goes only to logcat, under the tag "DEVELOPER".
        if (PlistProperties.extentedLogging() && Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
            String tag = clazz.getName();
            Log.d("DEVELOPER", message + " // " + tag);
        }
    }


    /**
     * Logs an info message with a formatted json object.
     */
    public static void i(Class<?> clazz, String message, JSONObject object) {
        i(clazz, message + " " + formatJson(object));
    }

    /**
     * Logs an info message with a formatted query string.
     */
    public static void i(Class<?> clazz, String message, List<NameValuePair> params) {
        i(clazz, message + " " + formatQueryString(params));
    }

    /**
     * Logs an info message. Logs to both LogCat and the log file.
     */
    public static void i(Class<?> clazz, String message) {
        String tag = clazz.getName();
        Log.i(tag, message);
        // Level names are padded to five characters so the file columns line up.
        logToFile("INFO ", tag, message);
    }

    /**
     * Logs a warning message. Logs to both LogCat and the log file.
     */
    public static void w(Class<?> clazz, String message) {
        String tag = clazz.getName();
        Log.w(tag, message);
        logToFile("WARN ", tag, message);
    }

    /**
     * Logs an error message. Logs to both LogCat and the log file.
     */
    public static void e(Class<?> clazz, String message) {
        String tag = clazz.getName();
        Log.e(tag, message);
        logToFile("ERROR", tag, message);
    }

    /**
     * Logs an error message. Logs to both LogCat and the log file.
     */
    public static void e(Class<?> clazz, Throwable e) {
        e(clazz, formatThrowable(e));
    }

    /**
     * Logs an error message. Logs to both LogCat and the log file.
     */
    public static void e(Class<?> clazz, String message, Throwable e) {
        // Message and stack trace are written as two separate entries. The trace entry is skipped
        // for a null throwable.
        e(clazz, message);
        String throwbleOutput = formatThrowable(e);
        if (throwbleOutput != null && !throwbleOutput.isEmpty()) {
            e(clazz, formatThrowable(e));
        }
    }

    /**
     * Logs an error message. Logs to both LogCat and the log file.
     */
    public static void e(Class<?> clazz, Exception e) {
        // Overload resolution sends Exception arguments here and other Throwables to the Throwable
        // overloads; the output is the same.
        e(clazz, formatException(e));
    }

    /**
     * Logs an error message. Logs to both LogCat and the log file.
     */
    public static void e(Class<?> clazz, String message, Exception e) {
        e(clazz, message);
        String exceptionOutput = formatException(e);
        if (exceptionOutput != null && !exceptionOutput.isEmpty()) {
            e(clazz, formatException(e));
        }
    }


    // ----------------------------------------------------------------------------------------------------------------
    // FILE
    // ----------------------------------------------------------------------------------------------------------------


    /**
     * Returns the current, formatted date/time stamp.
     */
    private static String getDateTimeStamp() {
        // Init
        if (dateFormat == null) {
            // Created lazily once. Locale.ENGLISH keeps the digits independent of the device
            // locale.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        }

        // Format
        Date dateNow = Calendar.getInstance().getTime();
        return dateFormat.format(dateNow);
    }

    /**
     * Logs a message to the log file
     */
    private static void logToFile(String level, String tag, String message) {
        try {
            // Initialize file
            if (logFile == null) {
                Context context = ReaderApplication.getAppContext();
                // Before the application context exists, messages reach logcat only.
                if (context == null) {
                    return;
                }
                logFile = new File(context.getExternalFilesDir(null), "twixl-publisher.log");
            }

            // Reset if over 10MB
            if (logFile.exists() && logFile.length() > 10000000) {
                // The open writer still points at the deleted file: a new one is opened below.
                if (writer != null) writer.close();
                writer = null;
                logFile.delete();
            }

            // Create if does not exist
            if (!logFile.exists()) {
                Log.i("TMLog", "Creating log file: " + logFile);
                logFile.createNewFile();
            }

            // Open writer
            if (writer == null) {
                // Append mode keeps entries from earlier sessions. The writer is opened once and
                // then reused until the file is reset.
                writer = new BufferedWriter(new FileWriter(logFile, true));
            }

            // Write to log file
            String shortTag = tag.substring(tag.lastIndexOf('.') + 1);
            // Produces "<timestamp> | ERROR | TMFile | <message>" with CRLF line endings.
            writer.write(String.format("%1s | %2s | %3s | %4s\r\n", getDateTimeStamp(), level, shortTag, message));

            // Flush
            flush();
        } catch (IOException ioe) {
            Log.e("TMLog", "Unable to flush the logfile.", ioe);
        } catch (Exception e) {
            Log.e("TMLog", Log.getStackTraceString(e));
        }
    }

    /**
     * Flushes file writers.
     */
    public static void flush() {
        if (writer != null) {
            try {
                writer.flush();
            } catch (IOException ioe) {
                Log.e("TMLog", "Unable to flush the logfile.", ioe);
            }

        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // PRIVATE
    // ----------------------------------------------------------------------------------------------------------------

    /**
     * Formats a Throwable error output to string.
     */
    private static String formatThrowable(Throwable t) {
        // null becomes "", which lets callers skip the extra entry.
        if (t == null) return "";
        String result = "";
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            result = sw.toString();
        } catch (Exception ex) {
            // ignore
        }
        return result;
    }

    /**
     * Formats an Exception output to string.
     */
    private static String formatException(Exception e) {
        if (e == null) return "";
        String result = "";
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            result = sw.toString();
        } catch (Exception ex) {
            // ignore
        }
        return result;
    }

    /**
     * Formats a JSON object with indent 4 to string.
     */
    private static String formatJson(JSONObject object) {
        try {
            // Indent of 4 spaces per level.
            return object.toString(4);
        } catch (Exception ex) {
            TMLog.e(TMLog.class, "jsonFormat", ex);
            return object.toString();
        }
    }

    /**
     * Formats a list of query params to string using & as delimeter.
     */
    private static String formatQueryString(List<NameValuePair> params) {
        List<String> keyValuePairs = new ArrayList<>();
        for (NameValuePair pair : params) {
            keyValuePairs.add(pair.toString());
        }
        // Pairs are joined by "&" as rendered by each pair's toString, with no URL encoding.
        return StringUtil.joinList(keyValuePairs, "&");
    }

}
