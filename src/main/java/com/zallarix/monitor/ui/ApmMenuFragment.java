/*
 * Shows a dialog listing live CPU, memory, traffic and frame-rate values, and opens a chart or the
 * block log list when a row is tapped. After the layout is inflated and its rows are looked up by
 * resource name, onViewCreated wires click handling, registers a callback with RealTimeClient and
 * fills in the current values. Callback updates are posted to a main-looper Handler before they
 * touch views, and onDestroy unregisters the callback and drops pending posts.
 */
package com.zallarix.monitor.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallarix.monitor.core.collector.FpsSampler;
import com.zallarix.monitor.core.util.ResourceUtil;
import com.zallarix.uploaddata.localCache.FileLogCache;

/**
 * 图表菜单列表页面
 */
public class ApmMenuFragment extends DialogFragment implements View.OnClickListener {
    //复用所用的handler
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    //图表回调接口
    private GTRAnalysisCallback analysisCallback = null;

    /**
     * Tappable rows; the block row has no value text of its own.
     */
    private RelativeLayout cpuRelativeLayout, memoryRelativeLayout, flowRelativeLayout, smRelativeLayout, blockRelativeLayout;
    private TextView itemCpuValueTv, itemMemValueTv, itemFlowValueTv, itemSmValueTv;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and every view id are resolved by resource name at runtime through
        // ResourceUtil, so these strings must match the resource names.
        View view = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "apm_sdk_menu_fragment"), container, false);
        // The title bar is removed here because window features must be requested before the
        // dialog's content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return initView(view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cpuRelativeLayout.setOnClickListener(this);
        memoryRelativeLayout.setOnClickListener(this);
        flowRelativeLayout.setOnClickListener(this);
        smRelativeLayout.setOnClickListener(this);
        blockRelativeLayout.setOnClickListener(this);
        addDataChangeCallBack();
        // Fills CPU, memory and traffic right away; the frame-rate text stays as laid out until
        // the first refreshSMInfo arrives.
        resetData();
    }

    private View initView(View view) {
        cpuRelativeLayout = view.findViewById(ResourceUtil.getId(getActivity(), "item_cpu"));
        itemCpuValueTv = view.findViewById(ResourceUtil.getId(getActivity(), "item_cpu_value_tv"));
        memoryRelativeLayout = view.findViewById(ResourceUtil.getId(getActivity(), "item_memory"));
        itemMemValueTv = view.findViewById(ResourceUtil.getId(getActivity(), "item_mem_value_tv"));
        flowRelativeLayout = view.findViewById(ResourceUtil.getId(getActivity(), "item_flow"));
        itemFlowValueTv = view.findViewById(ResourceUtil.getId(getActivity(), "item_flow_value_tv"));
        smRelativeLayout = view.findViewById(ResourceUtil.getId(getActivity(), "item_sm"));
        itemSmValueTv = view.findViewById(ResourceUtil.getId(getActivity(), "item_sm_value_tv"));
        blockRelativeLayout = view.findViewById(ResourceUtil.getId(getActivity(), "item_block"));
        return view;
    }

    /**
     * 增加图表更新的接口
     */
    private void addDataChangeCallBack() {
        // Both handlers ignore their argument and read the latest shared values from
        // RealTimeClient or FpsSampler instead.
        analysisCallback = new GTRAnalysisCallback() {
            @Override
            public void refreshNormalInfo(GTRAnalysisResult gtrAnalysisResult) {
                // Text changes are posted to the main-looper handler, so view updates run on the
                // UI thread whichever thread delivers the refresh.
                super.refreshNormalInfo(gtrAnalysisResult);

                //更新cpu,mem，flow栏目的数据变化
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        itemCpuValueTv.setText(RealTimeClient.getGtrAnalysisResult().nowCPU + "%");
                        itemMemValueTv.setText(RealTimeClient.getGtrAnalysisResult().nowMemory + "MB");
                        // Traffic is a byte count shown as a human-readable size formatted for the
                        // activity's locale.
                        itemFlowValueTv.setText(Formatter.formatFileSize(ApmMenuFragment.this.getActivity(), RealTimeClient.getGtrAnalysisResult().nowFlow));
                    }
                });

            }

            @Override
            public void refreshSMInfo(GTRAnalysisResult gtrAnalysisResult) {
                super.refreshSMInfo(gtrAnalysisResult);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        itemSmValueTv.setText(FpsSampler.getInstance().getCurSm() + "fps");
                    }
                });
            }
        };
        // Paired with removeCallBack in onDestroy, which stops RealTimeClient from calling into a
        // destroyed fragment.
        RealTimeClient.addCallBack(analysisCallback);


    }

    /**
     * 恢复页面数据
     */
    private void resetData() {

        itemCpuValueTv.setText(RealTimeClient.getGtrAnalysisResult().nowCPU + "%");
        itemMemValueTv.setText(RealTimeClient.getGtrAnalysisResult().nowMemory + "MB");
        itemFlowValueTv.setText(Formatter.formatFileSize(getActivity(), RealTimeClient.getGtrAnalysisResult().nowFlow));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RealTimeClient.removeCallBack(analysisCallback);
        // mHandler is static and shared, so passing null clears every pending post on it,
        // including any queued by another instance of this fragment.
        mHandler.removeCallbacksAndMessages(null);
        Log.e("AUTFragment", "handler--onDestroy");
    }

    @Override
    public void onClick(View v) {
        // Ids are compared with runtime name lookups rather than constants; chart indices are 0
        // CPU, 1 memory, 2 traffic and 3 frame rate.
        int vid = v.getId();
        if (vid == ResourceUtil.getId(getActivity(), "item_cpu")) {
            RealTimeClient.turnToChart(0);
        } else if (vid == ResourceUtil.getId(getActivity(), "item_memory")) {
            RealTimeClient.turnToChart(1);
        } else if (vid == ResourceUtil.getId(getActivity(), "item_flow")) {
            RealTimeClient.turnToChart(2);
        } else if (vid == ResourceUtil.getId(getActivity(), "item_sm")) {
            RealTimeClient.turnToChart(3);
        } else if (vid == ResourceUtil.getId(getActivity(), "item_block")) {

            // The block list opens only when a cached log file exists; otherwise a short toast is
            // shown instead.
            if (FileLogCache.getInstance().hasLogFile()) {
                RealTimeClient.turnToBlockList();
            } else {
                Toast.makeText(getActivity(), "no block log ", Toast.LENGTH_SHORT).show();
            }

        }
    }
}
