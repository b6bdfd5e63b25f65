/*
 * Checks Android runtime permissions for an activity and reports the outcome through an
 * IPermissionCallback as allow or denied. checkPermissions first finds the denied permissions. If
 * there are none, it answers allow at once. Otherwise it either asks the system, storing a random
 * request code and marking itself as the pending controller, or, when the system will no longer
 * ask, shows a dialog pointing to the app settings. The activity must forward its permission
 * result to onRequestPermissionsResult of any controller, which routes it to the pending one. Each
 * permission group's first request is recorded in shared preferences, so later checks can tell a
 * never-asked group from a permanently refused one.
 */
package com.renletra.misc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.widget.Toast;

import com.zallarix.monitor.core.util.SharedPreferenceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Runtime permission handling.
 */
public class PermissionController {

    private static final String TAG = "Permission";
    private static final boolean DEBUG = false;

    /**
     * Code of the outstanding system request, 0 to 254; a result carrying another code is ignored.
     */
    private int             mRequestCode = 0;
    /**
     * Set only while a system request is outstanding; null means this controller has no result to
     * wait for.
     */
    private Activity        mAct = null;
    /**
     * Callback of the current check, overwritten by each new check and cleared once allow or
     * denied is reported, so each check answers at most once.
     */
    private IPermissionCallback mCallback = null;
    // The controller whose system request is outstanding: a result forwarded to any controller
    // reaches it, so a request made through a short-lived controller is answered too.
    private static PermissionController sPending = null;

    /**
     * check permission
     * @param activity    content
     * @param permission  Manifest.permission.xx
     * @param callback    callback
     */
    public void checkPermission(final Activity activity, final String permission, IPermissionCallback callback , String tips) {
        checkPermissions(activity, new String[]{permission}, callback , tips);
    }

    /**
     * check permission is allow or denied
     *
     * @param context           context
     * @param permissions       permission
     * @return  true for all allow, false for any denied
     */
    public static boolean hasPermissions(@NonNull Context context, @NonNull final String[] permissions) {
        // Below API 23 getDeniedPermissions returns null, which counts as all granted here.
        String[] deniedPermissions = getDeniedPermissions(context, permissions);
        return deniedPermissions == null || deniedPermissions.length == 0;
    }

    /**
     * get denied permissions
     *
     * @param context     context
     * @param permissions permission
     * @return  denied permissions
     */
    private static String[] getDeniedPermissions(@NonNull Context context, @NonNull final String[] permissions) {
        // below 6.0 permissions are granted at install time
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Null rather than an empty array; callers treat both as nothing denied.
            return null;
        }
        // check denied permission
        List<String> denied = new ArrayList<>();
        // A null array or null entries are skipped, giving an empty result rather than an error.
        if(null != permissions) {
            for (String p : permissions) {
                if (p != null && PermissionChecker.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(p);
                }
            }
        }
        return denied.toArray(new String[0]);
    }

    /**
     * check permissions
     *
     * @param activity      context
     * @param permissions   permissions
     * @param callback      callback
     */
    public void checkPermissions(final Activity activity, final String[] permissions, IPermissionCallback callback) {
        checkPermissions(activity, permissions, callback , null);
    }

    /**
     * check permissions
     *
     * @param activity      context
     * @param permissions   permissions
     * @param callback      callback
     * @param tips          message shown when the permissions must be granted in settings
     */
    public void checkPermissions(final Activity activity, final String[] permissions, IPermissionCallback callback , String tips) {
        // Stored first so that every path below, including the immediate allow, reports through
        // it.
        mCallback = callback;

        CCLog.i(TAG, "PermissionController, request permissions "+ Arrays.toString(permissions));
        String[] deniedPermissions = getDeniedPermissions(activity, permissions);

        CCLog.i(TAG, "PermissionController, deniedPermissions "+ Arrays.toString(deniedPermissions));
        // nothing denied
        if(deniedPermissions == null || deniedPermissions.length == 0) {
            CCLog.i("qrCode","deniedPermissions is null");
            // Answered synchronously, before checkPermissions returns.
            responseAsAllow();
            return;
        }
        // This call also records each permission's group as requested in shared preferences, so it
        // has side effects and must run before the decision.
        boolean shouldRequest = shouldShowRequestPermissionRationale(activity, deniedPermissions);
        if(shouldRequest) {
            mAct = activity;
            final int maxVal = 0x000000FF;
            // nextInt is exclusive of its bound, so with a bound of 255 the code falls in 0 to
            // 254.
            mRequestCode = new Random(System.currentTimeMillis()).nextInt(maxVal);
            // The second rationale call here runs after the groups were already marked, so it
            // reflects only the system rationale and may log false even when shouldRequest is
            // true.
            CCLog.i(TAG, "PermissionController, requestPermission, code="+ mRequestCode +": "+ Arrays.toString(deniedPermissions) +", "+ shouldShowRequestPermissionRationale(activity, deniedPermissions));
            // Registered before the request so that a result forwarded to a different controller
            // instance is routed back here.
            sPending = this;
            ActivityCompat.requestPermissions(activity, deniedPermissions, mRequestCode);
        } else {
            // the system will not ask again, send the user to the app settings
            String tipToShow = TextUtils.isEmpty(tips)?generateTips(deniedPermissions):tips;
            // No callback is reported until the user presses one of the dialog buttons.
            showDialogToSetting(activity, tipToShow);
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarding happens before any check of this instance's own state; the pending controller
        // then applies its own request-code match.
        if (sPending != null && sPending != this) {
            sPending.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // No request is outstanding on this controller.
        if(null == mAct) return;

        // A result for another request leaves mAct and sPending set, so the matching result can
        // still arrive later.
        if(requestCode != mRequestCode){
            return;
        }

        CCLog.w(TAG, "PermissionController, onRequestPermissionsResult, code: "+ requestCode +", "+ Arrays.toString(permissions) +", ret:"+ Arrays.toString(grantResults));

        // Empty arrays mean the request was interrupted or cancelled: nothing was granted.
        boolean allow = grantResults.length > 0;
        // Example: grantResults {0, -1} sets allow to false at the second entry and stops.
        for(int i : grantResults){
            if(i != PackageManager.PERMISSION_GRANTED){
                allow = false;
                break;
            }
        }
        // Rechecks the live grant state of the permissions the system returned, so allow needs
        // both the result array and the checker to agree.
        boolean hasPermissions = hasPermissions(mAct, permissions);
        // State is cleared before the callback runs, so the callback may start a new check without
        // the old request interfering.
        mAct = null;
        sPending = null;
        if(allow && hasPermissions) {
            responseAsAllow();
        } else {
            responseAsDenied();
        }
    }

    // asks the user to grant the permissions manually in the app settings
    private void showDialogToSetting(final Context context , final String text){

        // Posted to the main looper so the dialog can be requested from any thread; it appears on
        // a later pass of the main loop.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(text);
                builder.setPositiveButton("\u53bb\u624b\u52a8\u6388\u6743",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Opens the app details screen of this package, where the user can grant
                        // the permissions.
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        // If no activity handles the settings intent, a short toast is shown
                        // instead.
                        try {
                            context.startActivity(intent);
                        }catch (ActivityNotFoundException e){
                            Toast.makeText(context,"\u65e0\u6cd5\u8df3\u8f6c\u5230\u8bbe\u7f6e, \u8bf7\u624b\u52a8\u6388\u6743" , Toast.LENGTH_SHORT).show();
                        }
                        // Reported as denied even when settings opens, since a grant made there is
                        // not observed here; callers must check again later.
                        responseAsDenied();
                    }
                });
                builder.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button also reports denied.
                        responseAsDenied();
                    }
                });
                Dialog dialog = builder.create();
                // Back and outside touches cannot close the dialog, so pressing a button, and thus
                // a denied callback, is the only way out.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });

    }

    private String generateTips(String[] deniedPermissions) {

        if(deniedPermissions==null&&deniedPermissions.length<0){
            return null;
        }

        // The set merges permissions of one group into a single label; its iteration order is
        // unspecified, so the label order can vary.
        HashSet<String> set = new HashSet<>();
        for(String denied:deniedPermissions) {
            set.add(getPermissionGroup(denied));
        }

        StringBuilder result=new StringBuilder();
        Iterator<String> it = set.iterator();
        while(it.hasNext()) {

            // A group without a case, such as a permission name returned unchanged by
            // getPermissionGroup, adds no label.
            switch (it.next()){
                case Manifest.permission_group.CALENDAR:
                    result.append("\u65e5\u5386 ");
                    break;
                case Manifest.permission_group.CAMERA:
                    result.append("\u76f8\u673a ");
                    break;
                case Manifest.permission_group.CONTACTS:
                    result.append("\u901a\u8baf\u5f55 ");
                    break;
                case Manifest.permission_group.LOCATION:

                    result.append("\u4f4d\u7f6e ");
                    break;
                case Manifest.permission_group.MICROPHONE:
                    result.append("\u5f55\u97f3 ");
                    break;
                case Manifest.permission_group.PHONE:
                    result.append("\u7535\u8bdd ");
                    break;
                case Manifest.permission_group.SENSORS:
                    result.append("\u4f20\u611f\u5668 ");
                    break;
                case Manifest.permission_group.SMS:
                    result.append("\u77ed\u4fe1");
                    break;
                case Manifest.permission_group.STORAGE:
                    result.append("\u5b58\u50a8 ");
                    break;
            }
        }
        // The fixed sentence is always appended, so the text is never empty even when no label
        // matched.
        result.append("\u6743\u9650\u7533\u8bf7\u88ab\u62d2\u7edd\uff0c\u8bf7\u5230 \u201c\u5e94\u7528\u4fe1\u606f -> \u6743\u9650\u201d \u4e2d\u6388\u4e88\uff01");
        return result.toString();
    }

    /**
     * if the sdk is lower than 23
     *  show tip to get permissions in android setting
     *
     * @param context   context
     */
    public static void showDialogToSettingInLowSDK(final Context context) {
        // Static variant with no callback: it only offers the settings screen, and neither button
        // reports any result.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("\u6743\u9650\u7533\u8bf7\u88ab\u62d2\u7edd\uff0c\u8bf7\u5230 \u201c\u5e94\u7528\u4fe1\u606f -> \u6743\u9650\u201d \u4e2d\u6388\u4e88\uff01");
                builder.setPositiveButton("\u53bb\u624b\u52a8\u6388\u6743",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        try {
                            context.startActivity(intent);
                        }catch (ActivityNotFoundException e){
                            Toast.makeText(context,"\u65e0\u6cd5\u8df3\u8f6c\u5230\u8bbe\u7f6e, \u8bf7\u624b\u52a8\u6388\u6743" , Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // The negative button just closes the dialog.
                builder.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                Dialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    /**
     * get permissions last tips
     *
     * @param activity      context
     * @param permissions   permissions
     * @return  true:pls show ui to collect more info
     */
    private boolean shouldShowRequestPermissionRationale(Activity activity, String[] permissions) {
        // A null array means no system request is made.
        if(null == permissions) return false; // default no

        boolean should = false;
        // The loop does not stop at the first true, so every permission's group is marked as
        // requested in one pass.
        for(String permission : permissions) {
            CCLog.i(TAG, "PermissionController, shouldShowRequest " + permission + ": "+ ActivityCompat.shouldShowRequestPermissionRationale(activity, permission));
            // True when the system would show a rationale, meaning the user refused before without
            // choosing not to be asked again.
            if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                should = true;
            }

            String group = getPermissionGroup(permission);
            // The preference key is the group name, so permissions sharing a group share one
            // first-request flag.
            boolean isReq = SharedPreferenceHelper.getInstance(activity).getBoolean(group);
            if(!isReq) {
                // first request for this group: remember it and let the system ask
                CCLog.i(TAG, permission +" is has not request before, in group "+ group);
                // Marking happens before the system is asked, so a later check that finds no
                // rationale treats the group as refused for good and goes to settings.
                SharedPreferenceHelper.getInstance(activity).putBoolean(group, true); // is req permission
                should = true;
            }

        }
        // False only when every permission has no system rationale and belongs to a group already
        // requested.
        return should;
    }

    /**
     * Maps a permission name to a group name, first by matching name suffixes, then through an
     * explicit table, and otherwise returns the permission itself.
     */
    private String getPermissionGroup(String pem) {
        int lastUnderscore = pem.lastIndexOf('_');
        // Example: android.permission.ACCESS_FINE_LOCATION gives the suffix LOCATION, which
        // matches android.permission-group.LOCATION. A name with no underscore, such as
        // android.permission.CAMERA, keeps its whole text, matches nothing and falls to the switch
        // below.
        String substring = pem.substring(lastUnderscore+1);
        for(String group : sPermissionGroup) {
            if(substring.equals(group.substring(group.lastIndexOf('.')+1))) {
                return group;
            }
        }

        int type = -1;

            // Permissions whose suffix names no group, such as READ_PHONE_STATE with suffix STATE,
            // are looked up here.
            switch (pem) {
                case Manifest.permission.CAMERA:
                    type = 0;
                    break;

                case Manifest.permission.GET_ACCOUNTS:
                    type = 1;
                    break;

                case Manifest.permission.RECORD_AUDIO:
                    type = 2;
                    break;

                case Manifest.permission.READ_PHONE_STATE:
                    type = 3;
                    break;
                case Manifest.permission.CALL_PHONE:
                    type = 4;
                    break;
                case Manifest.permission.READ_CALL_LOG:
                    type = 5;
                    break;
                case Manifest.permission.WRITE_CALL_LOG:
                    type = 6;
                    break;
                case Manifest.permission.ADD_VOICEMAIL:
                    type = 7;
                    break;
                case Manifest.permission.USE_SIP:
                    type = 8;
                    break;
                case Manifest.permission.PROCESS_OUTGOING_CALLS:
                    type = 9;
                    break;

                case Manifest.permission.RECEIVE_WAP_PUSH:
                    type = 10;
                    break;
                case Manifest.permission.RECEIVE_MMS:
                    type = 11;
                    break;
                case "android.permission.READ_CELL_BROADCASTS":
                    type = 12;
                    break;
            }

        // Codes 3 to 9 all map to the phone group, and 10 to 12 to the SMS group.
        switch (type) {
            case 0:
                return Manifest.permission_group.CAMERA;
            case 1:
                return Manifest.permission_group.CONTACTS;
            case 2:
                return Manifest.permission_group.MICROPHONE;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                return Manifest.permission_group.PHONE;
            case 10:
            case 11:
            case 12:
                return Manifest.permission_group.SMS;
        }
        // An unknown permission becomes its own group, so its preference flag and tip lookup use
        // the permission name.
        return pem;
    }

    /**
     * Unlike allow and denied, this keeps the callback, so a final answer can still follow.
     */
    private void responseAsWait() {
        if(null != mCallback) {
            mCallback.onWait();
        }
    }
    /**
     * Clearing after the call makes a second allow or denied for the same check a no-op.
     */
    private void responseAsAllow() {
        if(null != mCallback) {
            mCallback.onAllow();
            mCallback = null;
        }
    }
    private void responseAsDenied() {
        if(null != mCallback) {
            mCallback.onDenied();
            mCallback = null;
        }
    }

    /**
     * Receives the result of one check; onAllow and onDenied each end that check.
     */
    public interface IPermissionCallback {
        void onWait();
        void onAllow();
        void onDenied();
    }


    /**
     * Groups whose last name segment matches the tail of their permissions' names;
     * getPermissionGroup tries these before its explicit table. Being static final, the array is
     * set when the class initializes, before any instance method runs.
     */
    private static final String [] sPermissionGroup = {
            Manifest.permission_group.CALENDAR,
            Manifest.permission_group.CONTACTS,
            Manifest.permission_group.LOCATION,
            Manifest.permission_group.SENSORS,
            Manifest.permission_group.SMS,
            Manifest.permission_group.STORAGE
    };
}
