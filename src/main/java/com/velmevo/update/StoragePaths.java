/*
 * Holds the external storage root with a trailing slash, used as the base for update file paths;
 * both fields start with the same value.
 */
package com.velmevo.update;

import android.annotation.SuppressLint;
import android.os.Environment;

public class StoragePaths {
	
    public static String rootDir = Environment.getExternalStorageDirectory().toString() + "/";
    
    @SuppressLint("NewApi")
	public static String downloadDir = Environment.getExternalStorageDirectory().toString() + "/";
}
