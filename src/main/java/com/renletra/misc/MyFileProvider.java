package com.renletra.misc;

import android.support.v4.content.FileProvider;

/** The kit's FileProvider (authority: package name + ".fileprovider"). */
public class MyFileProvider extends FileProvider {
}
