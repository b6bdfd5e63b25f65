/*
 * Caches one monitor per key string, built lazily by create and reused afterwards. Monitors are
 * started either from a JSON plan or from a JSON array of keys. A static started flag lets only
 * the first successful start call take effect until stopAllMonitors clears it. The block key
 * always resolves to the BlockMonitor singleton, while the other keys get instances owned by this
 * manager's map.
 */
package com.zallarix.monitor.core.monitor;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonitorManager {
    public static final String TAG = "MonitorManager";
    public static final String BLOCK_MONITOR = "block";
    public static final String MEMORY_MONITOR = "memory";
    public static final String NORMAL_MONITOR = "normal";
    public static final String APM_UPLOAD_MONITOR = "apm_upload";

    private static MonitorManager sInstance;
    private HashMap<String, AbsMonitor> monitorMap = new HashMap<String, AbsMonitor>();
    private Context context;
    /**
     * Shared by all three start paths; only stopMonitors resets it.
     */
    protected static volatile boolean started = false;

    private MonitorManager() {

    }

    public static MonitorManager getInstance() {
        if (sInstance == null) {
            sInstance = new MonitorManager();
        }
        return sInstance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns null for an unknown key, so callers that start the result directly need a known key.
     */
    public static AbsMonitor getMonitor(String monitorKey) {
        return getInstance().createMonitor(monitorKey);
    }

    /**
     * Does nothing until setContext has stored a non-null context.
     */
    public static void startMonitors(String apmUploadPlan) {
        MonitorManager instance = getInstance();
        if (instance.context != null) {
            startMonitor(instance.context, apmUploadPlan);
        }
    }

    /**
     * The apm upload monitor starts only for a nonzero "monitor_options", while the real-time
     * and block monitors always start. started is set only when the plan parses, so a bad plan
     * lets a later call try again.
     */
    public static void startMonitor(Context context, String apmUploadPlan) {
        if (started) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(apmUploadPlan);
            int options = jsonObject.optInt("monitor_options");
            if (options != 0) {
                ApmUploadMonitor apmUploadMonitor = (ApmUploadMonitor)getMonitor(APM_UPLOAD_MONITOR);
                if (apmUploadMonitor != null) {
                    apmUploadMonitor.start(apmUploadPlan);
                }
            }
            RealTimeMonitor realTimeMonitor = (RealTimeMonitor)getMonitor(NORMAL_MONITOR);
            realTimeMonitor.start();
            getMonitor(BLOCK_MONITOR).start();
            started = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void startMonitors(Context context, String forceStartMonitors) {
        if (started) {
            return;
        }
        // A null list starts only the block monitor.
        if (forceStartMonitors == null) {
            startDefaultMonitors(context);
            started = true;
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(forceStartMonitors);
            for (int i = 0; i < jsonArray.length(); i++) {
                Object item = jsonArray.get(i);
                // Non-string items and unknown keys are skipped without error.
                if (item instanceof String) {
                    AbsMonitor monitor = getMonitor((String) item);
                    if (monitor != null) {
                        Log.d(TAG, "monitor forceStart :" + item);
                        monitor.start();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            stopAllMonitors();
            // A malformed array falls back to the default set.
            startDefaultMonitors(context);
        }
        // Set even after the fallback, so further start calls are ignored.
        started = true;
    }

    public static void startDefaultMonitors(Context context) {
        Log.d(TAG, "monitor default forceStart");
        AbsMonitor blockMonitor = getMonitor(BLOCK_MONITOR);
        blockMonitor.start();
    }

    private AbsMonitor createMonitor(String monitorKey) {
        AbsMonitor monitor;
        // Unknown keys are never cached, so create runs again for them on each lookup.
        if (monitorMap.containsKey(monitorKey)) {
            monitor = monitorMap.get(monitorKey);
        } else {
            monitor = create(monitorKey);
            if (monitor != null) {
                monitorMap.put(monitorKey, monitor);
            }
        }
        return monitor;
    }

    private AbsMonitor create(String monitorKey) {
        AbsMonitor monitor = null;
        // A null key makes this string switch throw NullPointerException.
        switch (monitorKey) {
            case BLOCK_MONITOR:
                monitor = BlockMonitor.getInstance();
                break;
            case NORMAL_MONITOR:
                monitor = new RealTimeMonitor();
                break;
            case MEMORY_MONITOR:
                monitor = new MemoryMonitor();
                break;
            case APM_UPLOAD_MONITOR:
                monitor = new ApmUploadMonitor();
                break;
        }
        return monitor;
    }


    public static void stopAllMonitors() {
        getInstance().stopMonitors();
    }

    private void stopMonitors() {
        if (!started) {
            return;
        }

        // Only monitors created through this manager are stopped.
        for (String key : monitorMap.keySet()) {
            AbsMonitor monitor = monitorMap.get(key);
            monitor.stop();
        }

        started = false;
    }

    public static boolean isRunning() {
        return started;
    }


}
