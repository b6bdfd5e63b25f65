package com.zallarix.monitor.core.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Background threads of the monitor, each made on first use: one writes the block records, one
 * runs the samplers.
 */
public class HandlerThreadFactory {
    private static Handler sWriteLogHandler;
    private static Handler sCollectHandler;

    public static synchronized Handler getWriteLogThreadHandler() {
        if (sWriteLogHandler == null) {
            sWriteLogHandler = newHandler("apm-writer");
        }
        return sWriteLogHandler;
    }

    public static synchronized Handler getCollectThreadHandler() {
        if (sCollectHandler == null) {
            sCollectHandler = newHandler("apm-collector");
        }
        return sCollectHandler;
    }

    private static Handler newHandler(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new Handler(thread.getLooper());
    }
}
