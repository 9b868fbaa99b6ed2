package com.valdedex.gameon.util;

import android.os.Looper;

/**
 * Logging through android.util.Log. The message is formatted with String.format only when
 * arguments are given; a message that fails to format is logged as it is. Never throws.
 */
public class Log {

    public static void v(String tag, String fmt, Object... args) {
        android.util.Log.v(tag, format(fmt, args));
    }

    public static void d(String tag, String fmt, Object... args) {
        android.util.Log.d(tag, format(fmt, args));
    }

    public static void i(String tag, String fmt, Object... args) {
        android.util.Log.i(tag, format(fmt, args));
    }

    public static void e(String tag, String fmt, Object... args) {
        android.util.Log.e(tag, format(fmt, args));
    }

    public static void exception(String tag, Throwable t) {
        android.util.Log.e(tag, String.valueOf(t), t);
    }

    /** Logs the name of the method that called mark. */
    public static void mark(String tag) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int i = 0;
        while (i < stack.length - 1 && !stack[i].getClassName().equals(Log.class.getName())) i++;
        android.util.Log.v(tag, "mark: " + stack[Math.min(i + 1, stack.length - 1)].getMethodName());
    }

    /** Logs whether the caller runs on the main thread. */
    public static void mainThread(String tag) {
        android.util.Log.v(tag, "main thread: " + (Looper.myLooper() == Looper.getMainLooper())
                + " (" + Thread.currentThread().getName() + ")");
    }

    private static String format(String fmt, Object... args) {
        if (args == null || args.length == 0) {
            return String.valueOf(fmt);
        }
        try {
            return String.format(fmt, args);
        } catch (RuntimeException e) {
            return fmt + " " + java.util.Arrays.toString(args);
        }
    }
}
