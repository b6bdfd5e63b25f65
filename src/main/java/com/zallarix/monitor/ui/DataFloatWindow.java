/*
 * Shows a draggable monitoring overlay over the current activity with live CPU, network, memory
 * and frame-rate figures, and lets the tester start or stop QA data recording. onCreate(Activity)
 * builds the two popups and posts onCreate(Context) to the main looper. That posted call inflates
 * the layout, adds it to the window manager, binds the child views and registers a RealTimeClient
 * callback, whose updates are also posted to the main handler. Dragging the body moves the window,
 * and a tap without movement opens the detail view. The flags isShowAllViewState and
 * isStartQADataCollect are handed to the choice popup so its labels match, and onDestroy
 * unregisters the callback and removes the view.
 */
package com.zallarix.monitor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zallarix.buglysdk.R;
import com.zallarix.monitor.core.APMController;
import com.zallarix.monitor.core.collector.FpsSampler;
import com.zallarix.monitor.core.util.DeviceUtils;
import com.zallarix.monitor.core.util.ResourceUtil;
import com.zallarix.monitor.uploadlog.QAUploaderProxy;

public class DataFloatWindow {
    public View mFloatDataView;
    private Activity mAct;
    private TextView tv_float_cpu, tv_float_mem, tv_sm, tv_float_sm, tv_float_net;
    private SMLightView mExpandBtn;
    private View mLlAllView;
    private float mStartX, mStartY;

    /**
     * Return codes of checkScreenOrientation; only SCREEN_VERTICAL makes the touch handler
     * subtract the status bar height from the raw y.
     */
    private final int SCREEN_HORIZONTALLY = 0;
    private final int SCREEN_VERTICAL = 1;
    /**
     * Latest touch position in raw screen coordinates, with the status bar height taken off y in
     * portrait; updateViewPosition compares it with mStartX/mStartY.
     */
    private float x;
    private float y;
    /**
     * Finger offset inside the view at ACTION_DOWN; subtracting it in updateViewPosition keeps the
     * grabbed point under the finger instead of snapping the window's corner to it.
     */
    private float mTouchStartX;
    private float mTouchStartY;
    /**
     * Becomes true once a gesture passes the 10 px drag threshold; an ACTION_UP with it still
     * false counts as a tap.
     */
    private boolean isMoved;

    private WindowManager mWm = null;
    private WindowManager.LayoutParams mWmParams = null;
    private Context mContext = null;
    /**
     * Every UI change from callbacks, the Toast and the deferred view creation goes through this
     * main-looper handler.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts true because the overlay body is visible when first inflated; the choice popup
     * toggles it.
     */
    private boolean isShowAllViewState = true;
    private boolean isStartQADataCollect = false;
    private QAMonitorChoicePopupWindow qaPop = null;
    private QAUploadPopupWindow qaUploadPop = null;
    public boolean isShowingFloatView = false;
    private GTRAnalysisCallback mDataCallBack = null;

    /**
     * The window is created in a posted runnable, so mFloatDataView, mLlAllView and mExpandBtn
     * stay null until the main looper runs it. The listeners set up here only touch them later, on
     * user clicks.
     */
    public void onCreate(final Activity activity) {
        mHandler.post(new Runnable() {
            public void run() {
                onCreate(activity.getApplicationContext());
            }
        });
        mAct = activity;
        qaUploadPop = new QAUploadPopupWindow(activity);
        qaPop = new QAMonitorChoicePopupWindow(activity);
        qaPop.setButtonClickListener(new QAMonitorChoicePopupWindow.ButtonClickListener() {
            @Override
            public void onShowMonitorViewClick() {
                if(isShowAllViewState){
                    mLlAllView.setVisibility(View.GONE);
                    isShowAllViewState = false;
                }else{
                    mLlAllView.setVisibility(View.VISIBLE);
                    isShowAllViewState = true;
                }
            }

            @Override
            public void onCancelButtonClickListener() {

            }

            @Override
            public void onStartQAMonitorClick() {
                startQAMonitor();
            }
        });
    }

    /**
     * Must run on the main thread. The view is added to the window before its children are bound,
     * and the data callback is registered last so its first update finds the TextViews already
     * set.
     */
    public void onCreate(Context context) {
        mContext = context;
        int layoutId = ResourceUtil.getLayoutId(context, "apm_sdk_float_basedata");
        mFloatDataView = LayoutInflater.from(context).inflate(layoutId, null);
        createView();
        initView();
        addDataChangeCallBack();
    }

    /**
     * 初始化悬浮窗View
     */
    private void initView() {
        tv_float_cpu = mFloatDataView.findViewById(ResourceUtil.getId(mContext, "tv_lost_10"));
        tv_float_mem = mFloatDataView.findViewById(ResourceUtil.getId(mContext, "tv_lost_20"));
        tv_sm = mFloatDataView.findViewById(ResourceUtil.getId(mContext, "tv_basedata_sm"));
        tv_float_sm = mFloatDataView.findViewById(ResourceUtil.getId(mContext, "tv_float_sm"));
        tv_float_net = mFloatDataView.findViewById(ResourceUtil.getId(mContext, "tv_floatview_net"));
        mExpandBtn = mFloatDataView.findViewById(ResourceUtil.getId(mContext, "expand_btn"));
        mLlAllView = mFloatDataView.findViewById(ResourceUtil.getId(mContext, "ll_all"));
        // Returns true for every event so this view keeps receiving MOVE and UP after DOWN.
        mLlAllView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                x = event.getRawX();
                if (SCREEN_VERTICAL == checkScreenOrientation()) {//竖屏的时候，需要减去状态栏高度
                    y = event.getRawY() - DeviceUtils.getStatusBarHeight(mContext);
                } else {
                    y = event.getRawY();
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mStartX = x;
                        mStartY = y;
                        mTouchStartX = event.getX();
                        mTouchStartY = event.getY();
                        isMoved = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        updateViewPosition();
                        break;
                    case MotionEvent.ACTION_UP:
                        updateViewPosition();
                        // Clears the grab offset after the gesture ends; the next ACTION_DOWN sets
                        // it again.
                        mTouchStartX = mTouchStartY = 0;
                        // Treated as a tap: it opens the detail view and closes both popups so
                        // none is left over the detail screen.
                        if (!isMoved)  {
                            RealTimeClient.turnToDetail();
                            if(qaPop != null){
                                qaPop.dismiss();
                            }
                            if(qaUploadPop != null){
                                qaUploadPop.dismiss();
                            }
                        }
                        break;
                }
                return true;
            }
        });

        //显示QA数据上传弹窗
        mExpandBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the upload popup and closes the choice popup, so only one of the two is
                // shown at a time.
                qaUploadPop.showAtLocation(R.layout.apm_sdk_menu_fragment,
                        Gravity.NO_GRAVITY, 0, 0);
                if(qaPop != null){
                    qaPop.dismiss();
                }
            }
        });

        // A long press refreshes the choice popup's labels from the current flags before showing
        // it. Returning true consumes the long press so the click listener does not also fire.
        mExpandBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(qaPop == null){
                    return true;
                }
                qaPop.setState(isShowAllViewState,isStartQADataCollect);
                qaPop.showAtLocation(R.layout.apm_sdk_menu_fragment,
                        Gravity.BOTTOM, 0, 0);
                if(qaUploadPop != null){
                    qaUploadPop.dismiss();
                }
                return true;
            }
        });
        // The button starts red, matching the not-recording state.
        mExpandBtn.drawRed();
    }

    /**
     * Toggles QA recording. Stopping turns the button red. Starting needs
     * APMController.isSupportQA(). If uploadDataTest already holds more than two entries, the user
     * must confirm before it is cleared: with 3 entries a dialog appears, with 2 the list is
     * cleared at once. Recording then starts and the button turns green.
     */
    private void startQAMonitor() {
        if(isStartQADataCollect){
            RealTimeClient.getInstance().setCollectQAData(false);
            mExpandBtn.drawRed();
            isStartQADataCollect = false;
        } else {
            if (!APMController.isSupportQA()) {
                // Posted so the Toast is created on the main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mAct, "当前不支持上传数据到QA，请先进行相关初始化工作", Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }

            if (QAUploaderProxy.uploadDataTest != null && QAUploaderProxy.uploadDataTest.size() > 2) {
                if(qaPop != null){
                    qaPop.dismiss();
                }
                // The choice popup is dismissed first so the confirmation dialog is not stacked
                // under it.
                new AlertDialog.Builder(mAct).setMessage("开始记录会删除上一次记录，建议先进行上传，是否继续开始记录？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                QAUploaderProxy.uploadDataTest.clear();
                                RealTimeClient.getInstance().setCollectQAData(true);
                                mExpandBtn.drawGreen();
                                isStartQADataCollect = true;
                            }
                        })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    // Cancel changes nothing, so the old records and the red
                                    // button stay as they are.
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
            } else {
                QAUploaderProxy.uploadDataTest.clear();
                RealTimeClient.getInstance().setCollectQAData(true);
                mExpandBtn.drawGreen();
                isStartQADataCollect = true;
            }
        }
    }

    /**
     * Uses the window manager of APMController.getActivity(), not mAct. LEFT|TOP gravity makes
     * mWmParams.x/y offsets from the top-left corner, which updateViewPosition writes.
     * FLAG_NOT_FOCUSABLE keeps key focus with the activity underneath. A failed addView is only
     * logged.
     */
    private void createView() {
        mWm = APMController.getActivity().getWindowManager();
        mWmParams = new WindowManager.LayoutParams();
        mWmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;//调整悬浮窗类型
        mWmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mWmParams.gravity = Gravity.LEFT | Gravity.TOP;//调整悬浮窗
        mWmParams.x = 0;
        mWmParams.y = 0;
        //设置悬浮窗口长宽数据
        mWmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mWmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWmParams.format = PixelFormat.RGBA_8888;

        try {
            mWm.addView(mFloatDataView, mWmParams);
        } catch (Exception e) {
            Log.d("DataFloatWindow","window add view fail ="+e.getMessage());
        }
    }

    /**
     * Clears the showing flag before teardown. Any exception, such as removing a view that was
     * never added, is printed rather than rethrown.
     */
    public void onDestroy() {
        try {
            isShowingFloatView = false;
            RealTimeClient.removeCallBack(mDataCallBack);
            mWm.removeView(mFloatDataView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册数据刷新回调
     */
    private void addDataChangeCallBack() {
        // The callback instance is kept in mDataCallBack so onDestroy can remove the same object.
        RealTimeClient.addCallBack(mDataCallBack = new GTRAnalysisCallback() {
            @Override
            public void refreshNormalInfo(GTRAnalysisResult result) {
                super.refreshNormalInfo(result);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The figures are read from RealTimeClient.getGtrAnalysisResult() when the
                        // runnable runs, not from the result argument.
                        tv_float_cpu.setText("cpu:" + RealTimeClient.getGtrAnalysisResult().nowCPU + "%");
                        tv_float_net.setText("Net:" + Formatter.formatFileSize(mContext, RealTimeClient.getGtrAnalysisResult().nowFlow));
                        tv_float_mem.setText("内存:" + RealTimeClient.getGtrAnalysisResult().nowMemory + "MB");
                    }
                });
            }

            @Override
            public void refreshSMInfo(GTRAnalysisResult result) {
                super.refreshSMInfo(result);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Colour bands: curSm >= WARNING_SM is green, ERROR_SM <= curSm <
                        // WARNING_SM is yellow, and below ERROR_SM is red. These apply only when
                        // QA is unsupported; otherwise the button colour is left to show the
                        // recording state set in startQAMonitor.
                        final int curSm = FpsSampler.getInstance().getCurSm();
                        tv_sm.setText("nowSM（实时fps)" + curSm);
                        if (curSm >= RealTimeClient.WARNING_SM) {
                            if(!APMController.isSupportQA()){
                                mExpandBtn.drawGreen();
                            }
                        } else if (RealTimeClient.ERROR_SM <= curSm && curSm < RealTimeClient.WARNING_SM) {
                            if(!APMController.isSupportQA()){
                                mExpandBtn.drawYellow();
                            }
                        } else if (curSm < RealTimeClient.ERROR_SM) {
                            if(!APMController.isSupportQA()) {
                                mExpandBtn.drawRed();
                            }
                        }
                    }
                });
            }

            @Override
            public void refreshBlockInfo(GTRAnalysisResult result) {
                super.refreshBlockInfo(result);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        tv_float_sm.setText("低流畅值次数:" + RealTimeClient.getGtrAnalysisResult().lowSMNum);
                    }
                });
            }
        });
    }

    /**
     * mExpandBtn is bound only after the posted onCreate(Context) runs, so a call before then does
     * nothing.
     */
    public void drawRed() {
        if(mExpandBtn != null) {
            mExpandBtn.drawRed();
        }
    }

    /**
     * 更新view的位置
     */
    private void updateViewPosition() {
        // Moves only once the finger has travelled more than 10 px on either axis. For example,
        // start (100,200), now (105,215) and grab offset (20,30) give dy 15 > 10, so params become
        // x=85, y=185.
        if (Math.abs(x - mStartX) > 10 || Math.abs(y - mStartY) > 10) {
            // 更新浮动窗口位置参数
            mWmParams.x = (int) (x - mTouchStartX);  //相对于屏幕左上角的x坐标值
            mWmParams.y = (int) (y - mTouchStartY);  //相对于屏幕左上角的y坐标值
            isMoved = true;
            // 手动按照last和current的偏移量更改悬浮球的位置
            mWm.updateViewLayout(mFloatDataView, mWmParams);  //刷新显示
        }
    }

    private void turnToDetail() {
    }

    /**
     * 检测屏幕的方向：纵向或者横向
     * @return 横屏/竖屏
     */
    private int checkScreenOrientation() {
        // Width greater than height counts as landscape; a square or taller screen counts as
        // portrait.
        int orientation = SCREEN_HORIZONTALLY;
        int widthPixels = DeviceUtils.getDevWidth();
        int heightPixels = DeviceUtils.getDevHeight();
        if (widthPixels > heightPixels) {
            orientation = SCREEN_HORIZONTALLY;
        } else {
            orientation = SCREEN_VERTICAL;
        }
        return orientation;
    }
}
