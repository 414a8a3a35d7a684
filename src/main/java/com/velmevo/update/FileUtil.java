/*
 * Static helpers for update files on external storage: measuring a file's length (creating it
 * first if missing), renaming a file, and testing whether a path or the external storage root
 * exists.
 */
package com.velmevo.update;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

public class FileUtil {

    /**
     * Returns -1 for a null or empty path or when any step throws. Otherwise it creates any
     * missing parent directories and an empty file, then takes the byte count from available() on
     * a fresh stream, so a file created here yields 0.
     */
    public static long getFileLength(String filePath){
        long length = -1;
        if(filePath != null && filePath.length() > 0){
            File tmpFile = new File(filePath);
            try {
                if(!tmpFile.exists()){
                    Log.e("error==","getFileLength: "+tmpFile.getParentFile().getAbsoluteFile() +filePath );
                    tmpFile.getParentFile().mkdirs();
                    tmpFile.createNewFile();
                }
                FileInputStream fileInputStream = new FileInputStream(tmpFile);
                length = fileInputStream.available();
                fileInputStream.close();
            } catch (Exception e) {
                Log.e("error==","getFileLength: "+e.toString());
            }
        }
        return length;
    }
    
    /**
     * Returns the destination File only when renameTo reports success, and null otherwise.
     */
    public static File moveFile(String oldFile, String newFile) {
		File from = new File(oldFile);
		File to = new File(newFile);
		boolean res = from.renameTo(to);
		if(res == true) {
			return to;
		}else {
			return null;
		}
    }

	public static boolean isExternalStorageAvailable(){
		File file = Environment.getExternalStorageDirectory();    	
	    return file.exists();
	}
	
    /**
     * A null path returns false without touching the filesystem, and any exception is logged and
     * also returns false.
     */
    public static boolean fileExists(String filePathAndName) {
    	if(filePathAndName == null ) {
    		return false;
    	}
    	boolean flag = false;
        try {
        	File file = new File(filePathAndName);
            
            flag = file.exists();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("FileUtil", e.getMessage());          
        }
        
        return flag;
    }
}
