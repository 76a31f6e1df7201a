/*
 * Writes a value or a list to Android's log at the priority that the static level picks, and shows
 * short toasts from any thread. A null value or a null list becomes one fixed non-null string
 * before it reaches Log or Toast.
 */
package app.logging;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

public class Logger {
    /**
     * This field is private and assigned only here, so log and logList always take the DEBUG
     * branch.
     */
    private static LogLevel level = LogLevel.DEBUG;


    /**
     * The value goes through toText, so a null value still logs a line instead of throwing.
     */
    public static void log(String tag, Object value) {
        if (level == LogLevel.DEBUG) {
            Log.d(tag, toText(value));
        } else if (level == LogLevel.VERBOSE) {
            Log.v(tag, toText(value));
        } else if (level == LogLevel.INFO) {
            Log.i(tag, toText(value));
        } else if (level == LogLevel.WARN) {
            Log.w(tag, toText(value));
        } else if (level == LogLevel.ERROR) {
            Log.e(tag, toText(value));
        } else if (level == LogLevel.WHAT_A_TERRIBLE_FAILURE) {
            Log.wtf(tag, toText(value));
        }
    }

    public static void logList(String tag, List<?> values) {
        if (level == LogLevel.DEBUG) {
            Log.d(tag, listToText(values));
        } else if (level == LogLevel.VERBOSE) {
            Log.v(tag, listToText(values));
        } else if (level == LogLevel.INFO) {
            Log.i(tag, listToText(values));
        } else if (level == LogLevel.WARN) {
            Log.w(tag, listToText(values));
        } else if (level == LogLevel.ERROR) {
            Log.e(tag, listToText(values));
        } else if (level == LogLevel.WHAT_A_TERRIBLE_FAILURE) {
            Log.wtf(tag, listToText(values));
        }
    }

    public static void toast(final Context context, final Object message) {
        // A Handler on the main looper lets callers on worker threads show a toast, which needs a
        // thread with a Looper. The message text is built when the Runnable runs, not when toast
        // is called.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, toText(message), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static String toText(Object value) {
        if (value != null) {
            return value.toString();
        }
        return "gaali ah iruku";
    }

    /**
     * Appends a tab after every element, the last one included. For example, a list of 1 and null
     * gives "1\t", then the fixed null string, then "\t". An empty list gives "".
     */
    private static String listToText(List<?> items) {
        if (items != null) {
            Iterator<?> iterator = items.iterator();
            String text = "";
            while (iterator.hasNext()) {
                text = text + toText(iterator.next()) + "\t";
            }
            return text;
        }

        return "gaali ah iruku";
    }

    public enum LogLevel {DEBUG, VERBOSE, INFO, WARN, ERROR, WHAT_A_TERRIBLE_FAILURE}
}
