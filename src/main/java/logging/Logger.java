/*
 * Writes debug-level messages to Android's log, under the fixed TAG or a caller-given tag.
 */
package logging;

import android.util.Log;

/**
 * Logger - 写入 android.util.Log 的日志工具
 */
public class Logger {
    private static final String TAG = "WanStream";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
