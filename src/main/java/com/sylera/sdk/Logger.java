/*
 * Debug logging: both methods pass messages to Log.d only while the static debug flag is true, and
 * that flag starts as false.
 */
package com.sylera.sdk;

import android.util.Log;

/**
 * 打印专用类
 *
 */
final class Logger {
    private static String tag = "api";
    private static boolean debug = false;
    /** 输出tag类型log */
    protected static void logWithTag(String tag,String message){
        if(debug) Log.d(tag, message);
    }
    /** 默认输出log */
    protected static void logMessage(String message) {
        if(debug) Log.d(tag, message);

    }
}
