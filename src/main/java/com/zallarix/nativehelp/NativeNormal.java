/*
 * Builds one string that lists every installed non-system app with its first-install and
 * last-update time, formatted in the default locale and time zone. Entries are joined with "&" and
 * the fields within an entry with "_".
 */
package com.zallarix.nativehelp;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NativeNormal {
    /**
     * Output looks like "Name_yyyy-MM-dd HH:mm:ss_yyyy-MM-dd HH:mm:ss&Name2_..."; it is "" when no
     * non-system package is found, and "_" or "&" inside app names are not escaped.
     */
    public static String GetAppsTimeInfo(PackageManager pm){
        List<PackageInfo> pinfo = pm.getInstalledPackages(0);
        String result = "";
        for(PackageInfo pi : pinfo){
            // A clear FLAG_SYSTEM bit marks a package that is not a system app.
            if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0){
                String appName = pi.applicationInfo.loadLabel(pm).toString();

                long first = pi.firstInstallTime;
                long last = pi.lastUpdateTime;

                // The separator goes only between entries, so there is no leading or trailing "&".
                if (result.length() > 0) result = result + "&";

                result = result + appName + "_" + Ms2Date(first) + "_" + Ms2Date(last);

            }
        }
        return result;
    }

    /**
     * Takes milliseconds since the epoch and formats them in the device's default time zone; a new
     * formatter is made for each call.
     */
    public static String Ms2Date(long _ms){
        Date date = new Date(_ms);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return format.format(date);
    }
}
