/*
 * A singleton that turns periodic raw samples of CPU ticks, memory and cumulative traffic into
 * per-interval figures held in one shared static GTRAnalysisResult, adding chart points timed in
 * seconds since startTestTime. onCollectNormalInfo keeps the previous sample in the last* fields
 * and computes deltas against it; the first call only seeds them. After init, a runnable on the
 * given HandlerThread reschedules itself every second to sample smoothness, count low-smoothness
 * episodes and chart them until stopRefresh removes it. Static turnTo* methods lazily create one
 * dialog fragment each and show it from APMController's current activity.
 */
package com.zallarix.monitor.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.zallarix.monitor.core.APMController;
import com.zallarix.monitor.core.collector.FpsSampler;
import com.zallarix.monitor.uploadlog.QAUploaderProxy;
import com.zallarix.uploaddata.upload.misc.SDKConfig;

public class RealTimeClient extends GTRAnalysisCallBackManager {
    /**
     * A smoothness sample below this value counts as being inside a low episode.
     */
    public static final int LOW_SM = 25;
    public static final int WARNING_SM = 45;
    public static final int ERROR_SM = 25;
    /**
     * Set when the class loads, so chart x-values count seconds since first class use, not since
     * init.
     */
    public static long startTestTime = System.currentTimeMillis();
    static GTRAnalysisResult gtrAnalysisResult = new GTRAnalysisResult();
    /**
     * Created eagerly; the private constructor leaves getInstance as the only way in.
     */
    private static RealTimeClient sInstance = new RealTimeClient();
    private static ApmDetailLineChartFragment chartFragment;
    private static ApmMenuFragment optionFragment;
    private static BlockListFragment blockListFragment;
    private static BlockDetailFragment blockDetailFragment;
    /**
     * Zero means no previous sample yet, so the first callback only stores values and adds no
     * chart points.
     */
    private long lastTime = 0;
    private long lastCPUApp = 0;
    private long lastCPUTotal = 0;
    private long lastFlowUpload = 0;
    private long lastFlowDownload = 0;
    private boolean isInLowSM;
    private Handler handler = null;
    private String TAG = "RealTimeClient";
    private boolean isCollectQAData = false;
    private DataFloatWindow mDataFloatWindow;
    private RealTimeClient() {

    }

    /**
     * When SHOW_FLOAT_UI is false nothing is scheduled and handler stays null, making stopRefresh
     * a no-op; otherwise the first run comes one second later on the thread's looper, which must
     * already be started.
     */
    public void init(HandlerThread aloneHandlerThread) {
        if (SDKConfig.SHOW_FLOAT_UI) {
            handler = new Handler(aloneHandlerThread.getLooper());
            handler.postDelayed(getSMChartDataRunnable, 1000);
        }
    }

    /**
     * The window object is created once and reused; the isShowingFloatView check keeps onCreate
     * from running again while it is shown.
     */
    public void showFloatView(Activity activity) {
        if (mDataFloatWindow == null) {
            mDataFloatWindow = new DataFloatWindow();
            Log.i(TAG, "new DataFloatWindow");
        }
        if (mDataFloatWindow.isShowingFloatView) {
            return;
        }
        mDataFloatWindow.onCreate(activity);
        mDataFloatWindow.isShowingFloatView = true;
    }

    public static RealTimeClient getInstance() {
        return sInstance;
    }

    public static GTRAnalysisResult getGtrAnalysisResult() {
        return gtrAnalysisResult;
    }

    // 普通Apm上报数据的回调接口
    public void onCollectNormalInfo(long totalTime, long cpuTotal, long cpuApp,
                                    String cpuItems, int memory, long flowUpload, long flowDownLoad, double power, String apmIgnoreCPUApp) {
        // Each cpuItems entry is "name:value", and the values of names listed in apmIgnoreCPUApp
        // are taken out of cpuApp. Example: cpuItems "a:30,b:12", ignore list "b", cpuApp 100
        // gives 88.
        String[] ignoredNames = apmIgnoreCPUApp.split(",");
        String[] items = cpuItems.split(",");
        for (String item : items) {
            String[] nameAndValue = item.split(":");
            for (String ignoredName : ignoredNames) {
                if (nameAndValue[0].equals(ignoredName)) {
                    cpuApp -= Integer.parseInt(nameAndValue[1]);
                }
            }
        }
        if (lastTime != 0)//已拿到前一次的初始值
        {
            // A non-positive app delta, or a zero total delta, gives 0%. Example: app 1500 to 1530
            // and total 20000 to 20300 give 30*100/300 = 10.
            if (cpuApp - lastCPUApp <= 0) {

                gtrAnalysisResult.nowCPU = 0;
            } else {
                gtrAnalysisResult.nowCPU = cpuTotal - lastCPUTotal == 0 ? 0 : (cpuApp - lastCPUApp) * 100 / (cpuTotal - lastCPUTotal);
            }
            // Integer division truncates, so 204800 becomes 200.
            gtrAnalysisResult.nowMemory = memory / 1024;
            // nowFlow keeps growing across samples, adding each interval's upload plus download
            // delta.
            gtrAnalysisResult.nowFlow = gtrAnalysisResult.nowFlow + (flowUpload + flowDownLoad - lastFlowUpload - lastFlowDownload);
            // Multiplying by 1000 before dividing keeps precision in integer math. Example: 20480
            // bytes over 2000 ms gives 20480*1000/1024/2000 = 10.
            gtrAnalysisResult.nowFlowSpeed = (flowUpload + flowDownLoad - lastFlowUpload - lastFlowDownload) * 1000 / 1024 / (totalTime - lastTime);
            gtrAnalysisResult.nowFlowUploadSpeed = (flowUpload - lastFlowUpload) * 1000 / 1024 / (totalTime - lastTime);
            gtrAnalysisResult.nowFlowDownloadSpeed = (flowDownLoad - lastFlowDownload) * 1000 / 1024 / (totalTime - lastTime);
            //记录这一秒的数据到chart中
            gtrAnalysisResult.allCPUChartDatas.add(new DetailPointData((totalTime - startTestTime) / 1000, gtrAnalysisResult.nowCPU));
            gtrAnalysisResult.allMemoryChartDatas.add(new DetailPointData((totalTime - startTestTime) / 1000, gtrAnalysisResult.nowMemory));
            // The flow chart plots the running total divided by 1024 once more.
            gtrAnalysisResult.allFlowChartDatas.add(new DetailPointData((totalTime - startTestTime) / 1000, gtrAnalysisResult.nowFlow / 1024));
            //累计本次的前台流量增量

            long thisTimeFlowSend = flowUpload - lastFlowUpload;
            long thisTimeFlowReceive = flowDownLoad - lastFlowDownload;
            gtrAnalysisResult.frontFlowUpload += thisTimeFlowSend;
            gtrAnalysisResult.frontFlowDownload += thisTimeFlowReceive;
        }
        // cpuApp is stored after the ignored apps were subtracted, so the next delta compares like
        // with like.
        lastTime = totalTime;
        lastCPUApp = cpuApp;
        lastCPUTotal = cpuTotal;
        lastFlowUpload = flowUpload;
        lastFlowDownload = flowDownLoad;

        // The UI refresh runs on every call, including the first seeding call.
        refreshNormalInfo();

        //QA压测上报
        if (APMController.isSupportQA() && isCollectQAData) {
            // Forwarded only when QA is supported and collection was enabled through
            // setCollectQAData; it sends the sample time and the values just computed, plus the
            // current smoothness.
            QAUploaderProxy.onCollectNormalInfo(lastTime, gtrAnalysisResult.nowCPU, gtrAnalysisResult.nowMemory,
                                                gtrAnalysisResult.nowFlowUploadSpeed,gtrAnalysisResult.nowFlowDownloadSpeed,
                                                FpsSampler.getInstance().getCurSm(), power);

        }
    }

    public String getCpu() {
        return String.valueOf(gtrAnalysisResult.nowCPU);
    }

    private Runnable getSMChartDataRunnable = new Runnable() {
        public void run() {
            int sm = FpsSampler.getInstance().getCurSm();
            //统计SMLost次数
            if (sm < LOW_SM) {
                if (!isInLowSM) {
                    isInLowSM = true;
                }
            } else {
                // An episode is counted only when it ends, on the first sample at or above LOW_SM,
                // so one still running is not counted yet. Samples 50, 20, 18, 40 add one, at the
                // 40.
                if (isInLowSM) {
                    gtrAnalysisResult.lowSMNum++;
                    refreshBlockInfo();
                    isInLowSM = false;
                }
            }

            // Clamped before charting so the chart never goes above 60; the low-episode check
            // above already used the raw value.
            if (sm > 60) {
                Log.e(TAG, "something error set sm to 60");
                sm = 60;
            }
            // The time comes from the wall clock relative to startTestTime, while
            // onCollectNormalInfo uses the caller's totalTime.
            long sampleTime = (System.currentTimeMillis() - startTestTime)/1000 ;
            gtrAnalysisResult.allSMChartDatas.add(new DetailPointData(sampleTime,sm));

            refreshSMInfo();
            // Rescheduling at the end keeps the chain going at about one-second spacing plus run
            // time; stopRefresh breaks it by removing the pending post.
            handler.postDelayed(getSMChartDataRunnable, 1000);
        }
    };

    /**
     * 关闭悬浮窗
     */
    public void removeFloatView() {
        // The window is destroyed but the instance is kept, so a later showFloatView reuses it.
        if (mDataFloatWindow != null) {
            mDataFloatWindow.onDestroy();
        }
    }

    public void stopRefresh() {
        if (handler != null) {
            handler.removeCallbacks(getSMChartDataRunnable);
        }
    }

    /**
     * 图表信息
     *
     * @param type 图表类型
     */
    public static void turnToChart(int type) {
        // One fragment is reused across calls; setType is applied even when it is already visible,
        // and the isVisible check keeps it from being shown twice.
        if (chartFragment == null) {
            chartFragment = new ApmDetailLineChartFragment();
        }
        chartFragment.setType(type);
        if (!chartFragment.isVisible()) {
            chartFragment.show(APMController.getActivity().getFragmentManager(),
                    ApmDetailLineChartFragment.class.getSimpleName());
        }
    }

    public static void turnToDetail() {
        if (optionFragment == null) {
            optionFragment = new ApmMenuFragment();
        }
        if (!optionFragment.isVisible()) {
            optionFragment.show(APMController.getActivity().getFragmentManager(),
                    ApmMenuFragment.class.getSimpleName());
        }
    }

    public static void turnToBlockList() {
        if (blockListFragment == null) {
            blockListFragment = new BlockListFragment();
        }
        if (!blockListFragment.isVisible()) {
            blockListFragment.show(APMController.getActivity().getFragmentManager(),
                    BlockListFragment.class.getSimpleName());
        }
    }

    public static void turnToBlockDetail(String blockName) {
        if (blockDetailFragment == null) {
            blockDetailFragment = new BlockDetailFragment();
        }
        // The path is set before the visibility check, so an open detail dialog gets the new block
        // name too.
        blockDetailFragment.setPath(blockName);
        if (!blockDetailFragment.isVisible()) {
            blockDetailFragment.show(APMController.getActivity().getFragmentManager(),
                    BlockDetailFragment.class.getSimpleName());
        }
    }

    /**
     * Turns forwarding of each normal sample to QAUploaderProxy on or off; it takes effect from
     * the next onCollectNormalInfo call.
     */
    public void setCollectQAData(boolean collectQAData) {
        isCollectQAData = collectQAData;
    }

    public void drawRed() {
        // Does nothing until showFloatView has created the window.
        if(mDataFloatWindow != null) {
            mDataFloatWindow.drawRed();
        }
    }
}
