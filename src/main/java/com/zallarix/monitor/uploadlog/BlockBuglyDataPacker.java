/*
 * Wraps one BlockInfo as a JSON upload record in the same two-section layout as
 * ApmUploadDataPacker, and getId reuses the BlockInfo's own id. getContent fills the device
 * section with version and model values but leaves the hardware and root fields empty. It fills
 * the sample section with the block's app memory and empty strings for every other reading, and
 * sends both sections under the crash log name from BuglyConfig.
 */
package com.zallarix.monitor.uploadlog;

import com.zallarix.monitor.core.object.BlockInfo;
import com.zallarix.uploaddata.upload.datapacker.BuglyPostDP;
import com.zallarix.uploaddata.upload.misc.DeviceUtil;
import com.zallarix.uploaddata.upload.misc.Misc;
import com.zallarix.uploaddata.upload.misc.NetWorkStateMgr;
import com.zallarix.uploaddata.upload.misc.structure.HashList;
import com.zallarix.uploaddata.upload.uploader.BuglyConfig;
import com.zallarix.uploaddata.upload.uploader.BuglyUploader;

import org.json.JSONObject;

public class BlockBuglyDataPacker extends BuglyPostDP {
    static final long serialVersionUID = 10000001L;

    /**
     * Public and non-final, so getId and getContent read whatever BlockInfo is assigned at the
     * time they are called.
     */
    public BlockInfo blockInfo;

    public static BlockBuglyDataPacker genEvent(BlockInfo blockInfo) {
        return new BlockBuglyDataPacker(blockInfo);
    }

    /**
     * Private, so that genEvent is the only way for other classes to create an instance.
     */
    private BlockBuglyDataPacker(BlockInfo blockInfo) {
        this.blockInfo = blockInfo;
    }

    @Override
    public String getId() {
        return blockInfo.getId();
    }

    @Override
    public JSONObject getContent() {
        //收集信息
        String imei = DeviceUtil.getIMei(BuglyUploader.getContext());
        HashList<String, String> baseInfoMap = new HashList();
        baseInfoMap.putBack("engine_version", BuglyConfig.sEngineVer);
        baseInfoMap.putBack("client_version", Misc.getLocalVersionString(BuglyUploader.getContext()));
        baseInfoMap.putBack("script_version", BuglyConfig.sScriptVer);
        baseInfoMap.putBack("os_version", "Android:" + android.os.Build.VERSION.RELEASE);
        baseInfoMap.putBack("login_platform", "2");
        baseInfoMap.putBack("device", android.os.Build.MODEL);
        baseInfoMap.putBack("ram", "");  //卡顿没有这些参数
        baseInfoMap.putBack("cpu_frequency", "");
        baseInfoMap.putBack("jailbreak", "");
        baseInfoMap.putBack("root", "");
        String baseInfo = genMap(baseInfoMap);
        baseInfoMap.removeAll();
        baseInfoMap.putBack("memory_pss", String.valueOf(blockInfo.appMemory));
        baseInfoMap.putBack("cpu_uti", "");
        baseInfoMap.putBack("fps", "");
        baseInfoMap.putBack("battery_power", "");
        baseInfoMap.putBack("network_flow", "");
        baseInfoMap.putBack("battery_charge", "");
        baseInfoMap.putBack("battery_temp", "");
        String blockInfoMap = genMap(baseInfoMap);
        // Uses sCrashLogName where the periodic packer uses sApmLogName, so block records go under
        // a separate log name.
        return innerBuild(getTimeStr(), BuglyConfig.sLogicServiceId,
                BuglyConfig.sCrashLogName, BuglyConfig.sLogType,
                imei, BuglyConfig.sUserId,
                BuglyConfig.sRoleId,
                NetWorkStateMgr.getIpAddressLong(), baseInfo, blockInfoMap);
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
