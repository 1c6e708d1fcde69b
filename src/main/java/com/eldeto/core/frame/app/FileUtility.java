/*
 * Creates directory paths and deletes files, reporting success as a boolean.
 */
package com.eldeto.core.frame.app;

import java.io.File;

public class FileUtility {

	public static boolean initFilePath(File f){
		return f.exists()||f.mkdirs();
	}
	
	public static boolean removeFile(String path){

		boolean result = false;
		try
		{
			File f = new File(path);
			// A missing or read-only file returns false without attempting deletion.
			if(f.exists() && f.canWrite()){
				result = f.delete();
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return result;
	}
}
