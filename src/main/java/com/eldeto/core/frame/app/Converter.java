package com.eldeto.core.frame.app;

public class Converter {

	/**
	 * 
	 * @param size on bytes
	 * @param decimal rounding factor for MB/GB values (e.g. 10 keeps one decimal place)
	 * @return the formatted size, "0KB" when below one KB
	 */
	public static String convertFileSize(long size,int decimal)
    {
		String strSize = null;
		float fsize = size;
		if(fsize>=1024){	//KB
			fsize =(float)(fsize/1024.0);
			strSize = "" + Math.round(fsize);
			strSize += "KB";
			if(fsize>=1024){	//MB
				// Rounds from the KB value before fsize is rescaled, e.g. 1536 KB with decimal 10
				// gives round(15)/10 = 1.5MB.
				float rounded = Math.round((float)(fsize*decimal/1024.0));
				rounded /= (float)decimal;
				fsize =(float)(fsize/1024.0);
				strSize = "" + rounded;
				strSize += "MB";
				if(fsize>=1024){	//GB
					rounded = Math.round((float)(fsize*decimal/1024.0));
					rounded /= (float)decimal;
					strSize = "" + rounded;
					strSize += "GB";
				}
			}
		}

        // Sizes under 1024 bytes, including zero and negatives, never set strSize.
        if(strSize == null){
            strSize = "0KB";
        }

        return strSize;
    }
}
