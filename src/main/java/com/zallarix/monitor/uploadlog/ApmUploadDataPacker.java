/*
 * Builds one JSON upload record of periodic performance samples for the upload pipeline it
 * extends. The constructor stores a NormalInfo sample and stamps the creation time, and getId
 * joins that time to a fixed tag. getContent collects device and configuration facts into one
 * key/value section. It then reuses the same list for the sample's memory, CPU, frame-rate,
 * battery and network readings, and passes both serialized sections to innerBuild with identity
 * values read from BuglyConfig.
 */
package com.zallarix.monitor.uploadlog;

import android.text.TextUtils;

import com.zallarix.monitor.core.collector.CpuSampler;
import com.zallarix.monitor.core.object.NormalInfo;
import com.zallarix.monitor.core.util.RootUtil;
import com.zallarix.uploaddata.Utils.MemorySampler;
import com.zallarix.uploaddata.upload.datapacker.BuglyPostDP;
import com.zallarix.uploaddata.upload.misc.DeviceUtil;
import com.zallarix.uploaddata.upload.misc.Misc;
import com.zallarix.uploaddata.upload.misc.NetWorkStateMgr;
import com.zallarix.uploaddata.upload.misc.structure.HashList;
import com.zallarix.uploaddata.upload.uploader.BuglyConfig;
import com.zallarix.uploaddata.upload.uploader.BuglyUploader;

import org.json.JSONObject;

public class ApmUploadDataPacker extends BuglyPostDP {
    /**
     * Creation time in milliseconds, set once in the constructor, so every getId call on one
     * packer returns the same id.
     */
    private final long TIME_TAG;
    private static String TAG = "NormalApm";
    private NormalInfo mNormalInfo;

    public ApmUploadDataPacker(NormalInfo info) {
        mNormalInfo = info;
        TIME_TAG = System.currentTimeMillis();
    }

    @Override
    public String getId() {
        // For example, a packer built when currentTimeMillis returned 123456 gets the id
        // NormalApm-123456.
        return TAG+"-"+TIME_TAG;
    }

    @Override
    public JSONObject getContent() {
        //收集信息
        String imei = DeviceUtil.getIMei(BuglyUploader.getContext());
        // An empty or null IMEI is replaced by "0", so the record always carries a non-empty
        // device value; BlockBuglyDataPacker passes its IMEI through without this fallback.
        if (TextUtils.isEmpty(imei)) {
            imei = "0";
        }
        HashList<String, String> baseInfoMap = new HashList();
        baseInfoMap.putBack("engine_version", BuglyConfig.sEngineVer);
        baseInfoMap.putBack("client_version", Misc.getLocalVersionString(BuglyUploader.getContext()));
        baseInfoMap.putBack("script_version", BuglyConfig.sScriptVer);
        baseInfoMap.putBack("os_version", "Android:" + android.os.Build.VERSION.RELEASE);
        baseInfoMap.putBack("login_platform", "2");
        baseInfoMap.putBack("device", android.os.Build.MODEL);
        // Total memory is divided by 1024 before being written as text, so a reading of 8192
        // yields 8.
        baseInfoMap.putBack("ram", String.valueOf(MemorySampler.getTotalMemory()/1024));
        baseInfoMap.putBack("cpu_frequency", String.valueOf(CpuSampler.getInstance().getCPUMaxFreqKHz()));
        baseInfoMap.putBack("cpu_core", String.valueOf(CpuSampler.getInstance().getNumberOfCPUCores()));
        baseInfoMap.putBack("jailbreak", "");
        baseInfoMap.putBack("root", RootUtil.isDeviceRooted() ? "1" : "0");
        baseInfoMap.putBack("monitor_interval", String.valueOf(BuglyConfig.mInterval));
        baseInfoMap.putBack("monitor_option", String.valueOf(BuglyConfig.mMonitorOptions));
        // The device section must be serialized before removeAll, because the same list is then
        // refilled with the sample readings.
        String baseInfo = genMap(baseInfoMap, true);
        baseInfoMap.removeAll();
        baseInfoMap.putBack("memory_pss", mNormalInfo.memInfo);
        baseInfoMap.putBack("cpu_uti", mNormalInfo.cpuInfo);
        baseInfoMap.putBack("fps", mNormalInfo.fpsInfo);
        baseInfoMap.putBack("battery_power", mNormalInfo.powerInfo);
        baseInfoMap.putBack("network_flow", mNormalInfo.netInfo);
        baseInfoMap.putBack("battery_charge", mNormalInfo.chargeInfo);
        baseInfoMap.putBack("battery_temp", mNormalInfo.temperatrueInfo);
        String apmInfo = genMap(baseInfoMap, false);
        return innerBuild(getTimeStr(), BuglyConfig.sLogicServiceId,
                BuglyConfig.sApmLogName, BuglyConfig.sLogType,
                imei, BuglyConfig.sUserId,
                BuglyConfig.sRoleId,
                NetWorkStateMgr.getIpAddressLong(), baseInfo, apmInfo);
    }

    @Override
    public String getTargetAddress() {
        return "";
    }

    @Override
    public String getTargetAddressSuffix() {
        return "";
    }
}
