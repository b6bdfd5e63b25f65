package com.zallarix.lib.utils;

import android.widget.Toast;

import com.zallarix.lib.base.BaseApplication;

/** Short toasts on the application context (call on the main thread). */
public class ZallarixToast {

    public static void show(String text) {
        Toast.makeText(BaseApplication.getInstance().getApplication(), text, Toast.LENGTH_SHORT).show();
    }
}
