/*
 * Reads the size of the data partition through StatFs and expresses a free byte count as a
 * percentage of it.
 */
package com.eldeto.core.frame.app;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.Locale;

public class StorageUtility {

	public static long getInternalMemoryTotalSize(){
		long totalByteSize = -1L;
		File file = Environment.getDataDirectory();
		if(file!=null){
			android.os.StatFs fs = new StatFs(file.getPath());
			long bkSize = fs.getBlockSize();
			long bkCount = fs.getBlockCount();
			totalByteSize = bkSize*bkCount;
		}
		return totalByteSize;
	}
	
	public static String getInternalMemoryFreeUsage(long freeSize){
		// Example: 25 GB free of 100 GB gives "25.0"; the default locale may use a comma as the
		// decimal separator.
		return String.format(Locale.getDefault(), "%.1f", (float)freeSize / getInternalMemoryTotalSize()*100);
	}
}
