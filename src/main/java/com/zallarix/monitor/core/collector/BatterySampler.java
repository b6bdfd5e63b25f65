/*
 * Keeps the latest battery level, scale, temperature and status from ACTION_BATTERY_CHANGED
 * broadcasts in public fields. It estimates remaining charge from the level and a design capacity
 * read once at start. start registers the receiver and caches the capacity, and stop unregisters
 * it. A static flag makes repeated start or stop calls no-ops. The single instance is reached
 * through getInstance.
 */
package com.zallarix.monitor.core.collector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatterySampler {

    private static double sBatteryCapacity;
    private static final BatterySampler sInstance = new BatterySampler();
    private static boolean sIsStart = false;

    public static BatterySampler getInstance() {
        return sInstance;
    }
    
    public int mLastLevel;
    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each extra defaults to the last stored value, so a broadcast without it keeps the
            // previous reading.
            mLastLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, mLastLevel);
            mScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, mScale);
            // Temperature arrives in tenths of a degree Celsius, so 325 becomes 32.5; the default
            // turns the stored value back into tenths.
            int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, (int)(mLastTemperature * 10));
            mLastTemperature = ((double)temp) / 10;
            mLastStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                    BatteryManager.BATTERY_STATUS_UNKNOWN);
        }
    };


    private BatterySampler() {
    }


    public int mScale;

    public int mLastStatus;

    public double mLastTemperature;

    public void start(Context context) {
        if(sIsStart) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current state right after
        // registering instead of waiting for a change.
        context.registerReceiver(mBatteryReceiver, filter);
        sBatteryCapacity = getBatteryCapacity(context);
        sIsStart = true;
    }

    public void stop(Context context) {
        if (sIsStart) {
            // Android expects the context that registered the receiver; unregistering on a context
            // where it is not registered throws IllegalArgumentException.
            context.unregisterReceiver(mBatteryReceiver);
            sIsStart = false;
        }
    }

    public double getRealPower() {
        // Treats the level as a percentage: level 80 with capacity 4000 gives 80 * 4000 / 100 =
        // 3200. The result is 0 if the capacity lookup failed or start never ran.
        return mLastLevel * sBatteryCapacity / 100;
    }


    public static double getBatteryCapacity(Context context) {
        Object powerProfile;
        double batteryCapacity = 0;
        final String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";
        try {
            // PowerProfile is a hidden platform class reached by reflection; any failure is caught
            // and leaves the capacity at 0.
            powerProfile = Class.forName(POWER_PROFILE_CLASS)
                    .getConstructor(Context.class).newInstance(context);
            batteryCapacity = (Double) Class.forName(POWER_PROFILE_CLASS)
                    .getMethod("getBatteryCapacity")
                    .invoke(powerProfile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return batteryCapacity;
    }




}
