/*
 * Shows a full-screen popup form that collects test-run metadata, pre-fills device and version
 * fields, and on confirmation packs every field value into a QAUploadDataInfo handed to
 * QAUploaderProxy.upload. The constructor inflates the layout, binds views through initViews,
 * fills defaults and wires the click listeners, so every field is ready before the popup is first
 * shown. showAtLocation dims the host window to alpha 0.6 before displaying, and the dismiss
 * listener restores alpha 1, so the two steps must stay paired. Both steps cast the context to
 * Activity, so the popup must be built with an Activity.
 */
package com.zallarix.monitor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.zallarix.buglysdk.R;
import com.zallarix.monitor.core.object.QAUploadDataInfo;
import com.zallarix.monitor.core.util.DeviceUtils;
import com.zallarix.monitor.core.util.Rom;
import com.zallarix.monitor.uploadlog.QAUploaderProxy;
import com.zallarix.uploaddata.upload.uploader.BuglyConfig;

public class QAUploadPopupWindow {
    /**
     * Built once per instance and reused across show and dismiss cycles, so text the user typed
     * stays in the fields between showings.
     */
    private PopupWindow mPopWindow;
    private Context mContext;
    private View contentView;

    private ImageView backIv;
    private EditText sceneEt;
    private EditText appNameEt;
    private EditText serialEt;
    private EditText deviceInfoEt;
    private EditText appVersionEt;
    private EditText scriptVersionEt;
    private EditText packageVersionEt;
    private EditText engineVersionEt;
    private EditText groupKeyEt;
    private EditText testTagEt;
    private Switch isCompetingSw;
    private RelativeLayout uploadToQARl;
    private RelativeLayout blockOneSecRl;

    public QAUploadPopupWindow(Context context) {
        mContext = context;
        // Inflated without a parent; the popup's size comes from the PopupWindow constructor below
        // rather than from a container.
        contentView = LayoutInflater.from(mContext).inflate(R.layout.apm_sdk_qa_upload_args_pop, null);
        // MATCH_PARENT in both directions makes the form cover the screen, and the last argument
        // makes it focusable so the EditText fields can take keyboard input.
        mPopWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        mPopWindow.setContentView(contentView);
        mPopWindow.setFocusable(true);
        // A non-null background drawable is what lets a PopupWindow close on outside touches and
        // the back key on older Android releases.
        mPopWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Undoes the dimming from setShowBackground; this runs on every dismissal path,
                // including the back icon and the upload confirmation.
                WindowManager.LayoutParams lp = ((Activity) mContext).getWindow()
                        .getAttributes();
                lp.alpha = 1f;
                ((Activity) mContext).getWindow().setAttributes(lp);
            }
        });
        initViews(contentView);

        // Values filled here are only defaults; the user may edit any field, and whatever text is
        // present at confirm time is what gets uploaded.
        serialEt.setText(DeviceUtils.getSerialNum(mContext));

        //获取手机品牌orDevice信息，例如：huawei-7.1
        String brand = "";
        // Matching is exact on the string from Rom.getName(); any other name falls to the default,
        // so an unknown ROM on release "12" shows "others-12".
        switch (Rom.getName()) {
            case "MIUI":
                brand = "xiaomi";
            break;
            case "EMUI":
                brand = "huawei";
            break;
            case "FLYME":
                brand = "meizu";
            break;
            case "OPPO":
                brand = "oppo";
            break;
            case "VIVO":
                brand = "vivo";
            break;
            default:
                brand = "others";
            break;
        }
        deviceInfoEt.setText(brand + "-" + Build.VERSION.RELEASE);

        engineVersionEt.setText(BuglyConfig.sEngineVer);
        scriptVersionEt.setText(BuglyConfig.sScriptVer);
        appVersionEt.setText(getAppVersionName(mContext));
        appNameEt.setText(getApplicationName());

        uploadToQARl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog guards the upload; choosing the negative button does
                // nothing and leaves the form open for editing.
                new AlertDialog.Builder(mContext)
                        .setMessage("开始上传数据到QA？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //创建TestItem，并且发送至QA
                                dismiss();
                                // The popup was dismissed just above, which restores the window
                                // alpha; the views keep their text after dismissal, so reading
                                // them afterwards still sees the user's input. Empty fields give
                                // empty strings after trim, never null.
                                String scene = sceneEt.getText().toString().trim();
                                String groupKey = groupKeyEt.getText().toString().trim();
                                String tag = testTagEt.getText().toString().trim();
                                String appName = appNameEt.getText().toString().trim();
                                String serial = serialEt.getText().toString().trim();
                                String deviceInfo = deviceInfoEt.getText().toString().trim();
                                String version = appVersionEt.getText().toString().trim();
                                String engineVersion = engineVersionEt.getText().toString().trim();
                                boolean isCompeting = isCompetingSw.isChecked();
                                String packageVersion = packageVersionEt.getText().toString().trim();
                                String scriptVersion = scriptVersionEt.getText().toString().trim();
                                // Most parameters are Strings, so the argument order must match
                                // the QAUploadDataInfo constructor exactly; a swapped pair would
                                // still compile.
                                QAUploadDataInfo uploadDataInfo = new QAUploadDataInfo(scene, groupKey, tag, appName,
                                        serial, deviceInfo, version, engineVersion, isCompeting, packageVersion,
                                        scriptVersion);
                                QAUploaderProxy.upload(uploadDataInfo);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
            }
        });

        blockOneSecRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The back icon only closes the form; nothing is uploaded.
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Reads versionName from this app's own PackageInfo; a null or empty name, or any exception
     * during lookup, yields "", so the caller's setText gets a string either way.
     */
    private String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
        }
        return versionName;
    }

    /**
     * Looks up this app's own package through the application context's PackageManager and returns
     * its label as shown to the user.
     */
    public String getApplicationName() {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = mContext.getApplicationContext()
                    .getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(
                    mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

    /**
     * Binds every field by resource id; it must run before the constructor touches any field, and
     * each id must exist in the inflated layout.
     */
    private void initViews(View contentView) {
        backIv = contentView.findViewById(R.id.backIv);
        sceneEt = contentView.findViewById(R.id.sceneEt);
        groupKeyEt = contentView.findViewById(R.id.groupKeyEt);
        testTagEt = contentView.findViewById(R.id.testTagEt);
        appNameEt = contentView.findViewById(R.id.appNameEt);
        serialEt = contentView.findViewById(R.id.serialEt);
        deviceInfoEt = contentView.findViewById(R.id.deviceInfoEt);
        appVersionEt = contentView.findViewById(R.id.appVersionEt);
        engineVersionEt = contentView.findViewById(R.id.engineVersionEt);
        packageVersionEt = contentView.findViewById(R.id.packageVersionEt);
        scriptVersionEt = contentView.findViewById(R.id.scriptVersion);
        isCompetingSw = contentView.findViewById(R.id.isCompetingSwitch);
        uploadToQARl = contentView.findViewById(R.id.uploadToQARl);
        blockOneSecRl = contentView.findViewById(R.id.blockOneSecRl);
    }

    private ButtonClickListener buttonClickListener;

    /**
     * Callback contract stored through setButtonClickListener; the three methods describe start,
     * show-view and cancel actions for a caller to handle.
     */
    public interface ButtonClickListener {
        public void onStartQAMonitorClick();
        public void onShowMonitorViewClick();
        public void onCancelButtonClickListener();
    }

    /**
     * Dims the host Activity window to 60% opacity behind the popup; the dismiss listener sets it
     * back to 1.
     */
    private void setShowBackground() {
        WindowManager.LayoutParams lp = ((Activity) mContext).getWindow()
                .getAttributes();
        lp.alpha = 0.6f;
        ((Activity) mContext).getWindow().setAttributes(lp);
    }

    /**
     * The given layout is inflated only to serve as the parent view for showAtLocation; the popup
     * still shows the form built in the constructor, placed by gravity with x and y offsets.
     */
    public void showAtLocation(int layout, int gravity, int x , int y) {
        setShowBackground();
        View contentView = LayoutInflater.from(mContext).inflate(layout, null);
        mPopWindow.showAtLocation(contentView, gravity, x, y);
    }

    public void setButtonClickListener(ButtonClickListener buttonClickListener) {
        this.buttonClickListener = buttonClickListener;
    }

    /**
     * Does nothing when the popup is already hidden, so a second dismiss does not fire the dismiss
     * listener again.
     */
    public void dismiss() {
        if(mPopWindow.isShowing()) {
            mPopWindow.dismiss();
        }
    }
}
