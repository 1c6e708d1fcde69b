/*
 * Builds and checks Android intents for apps and packages, and reads package data through
 * PackageManager. Each create method that takes a PackageManager wraps the plain builder of the
 * same name and passes the result through hasIntentAvailable, returning null when no activity
 * resolves it. Package lookups for icon, label and install state turn a missing package into null,
 * an empty string or false instead of an exception.
 */
package com.eldeto.core.frame.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.util.List;

public class Utilty {
    /**
     * MATCH_DEFAULT_ONLY counts only activities that declare the default category, which are the
     * ones startActivity can resolve an implicit intent to. A null intent or any exception during
     * the query yields false.
     */
    public static boolean hasIntentAvailable(PackageManager packageManager,Intent intent){
    	boolean result = false;
    	if (intent!=null){
    		try{
    			List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    			if (list.size() > 0) {
	    			result = true;
	    		}    			
    		} catch (ActivityNotFoundException ex) {    	
    		} catch (Exception e) {
    		}		
    	}
    	return result;
    }
    
    public static boolean hasIntentPackageAvailable(Context context,String packageName){
    	return hasIntentPackageAvailable(context.getPackageManager(), packageName);
    }
    
    /**
     * Uses the package's launcher intent as the probe, so a package with no launcher activity is
     * reported as unavailable even when it is installed.
     */
    public static boolean hasIntentPackageAvailable(PackageManager packageManager,String packageName){
    	Intent intent = packageManager.getLaunchIntentForPackage(packageName);
    	return intent != null && hasIntentAvailable(packageManager, intent);
    }
    
	/**
	 * Flags 0 asks for no extra data; only whether getApplicationInfo throws matters, so the
	 * returned info is discarded.
	 */
	public static boolean hasInstallPackageAvailable(PackageManager packageManager ,String packageName) {
		boolean result = false;
		try {
			packageManager.getApplicationInfo(packageName, 0);
			result = true;
		} catch (NameNotFoundException e) {
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * From Gingerbread the public app-details settings action takes a package: URI; older releases
	 * open the Settings class directly, and the extra key differs on Froyo ("pkg") from earlier
	 * versions.
	 */
	public static Intent createIntentForAndroidSettingsDETAILS(String packageName){
		Intent in;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			in = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:" + packageName));
		} else {
			in = new Intent(Intent.ACTION_VIEW);
			in.setClassName("com.android.settings","com.android.settings.InstalledAppDetails");
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
				in.putExtra("pkg", packageName);
			} else {
				in.putExtra("com.android.settings.ApplicationPkgName",packageName);
			}
		}
		return in;
	}
	
	public static Intent createIntentForAndroidSettingsDETAILS(PackageManager packageManager ,String packageName){
		Intent intent;
		intent = createIntentForAndroidSettingsDETAILS(packageName);
		if (intent != null) {
			// The empty branch keeps the intent; only an intent that no activity resolves is
			// replaced with null.
			if (hasIntentAvailable(packageManager, intent)) {
			} else {
				intent = null;
			}
		}
		return intent;
	}
	
	public static Intent createIntentForPackageUninstall(String packageName){
		// fromParts builds a package:<name> URI, so ACTION_DELETE asks the system to uninstall
		// that package.
		Uri uri = Uri.fromParts("package", packageName, null);
		return new Intent(Intent.ACTION_DELETE, uri);
	}
	
	public static Intent createIntentForPackageUninstall(PackageManager packageManager,String packageName){
		Intent intent;
		intent = createIntentForPackageUninstall(packageName);
		if (intent != null) {
			if (hasIntentAvailable(packageManager, intent)) {
			} else {
				intent = null;
			}
		}
		
		return intent;
	}
	
	
	public static Intent createIntentForPackageGooglePlay(String packageName){
		// The market: scheme resolves only to apps that register it; the web form of the same page
		// is built by createGooglePlayUrlForPackage.
		String pu = "market://details?id=" +packageName;
		Uri uri =Uri.parse(pu);
		return new Intent(Intent.ACTION_VIEW, uri);
	}
	
	public static Intent createIntentForPackageGooglePlay(PackageManager packageManager,String packageName){
		Intent intent;
		intent = createIntentForPackageGooglePlay(packageName);
		if (intent != null) {
			if (hasIntentAvailable(packageManager, intent)) {
			} else {
				intent = null;
			}
		}
		
		return intent;
	}
	
	/**
	 * The Play web page of the package, null when no browser handles it.
	 */
	public static Intent createIntentForPackageGooglePlayBrowser(PackageManager packageManager,String packageName){
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(createGooglePlayUrlForPackage(packageName)));
		return hasIntentAvailable(packageManager, intent) ? intent : null;
	}
	
	public static String createGooglePlayUrlForPackage(String packageName){
		// A null package name yields null rather than a URL ending in "null".
		return packageName==null? null:"http://play.google.com/store/apps/details?id=" +packageName;
		
	}
	
	/**
	 * The to string is parsed as is, so it must carry its own scheme, for example mailto: or
	 * smsto:.
	 */
	public static Intent createIntentForSendToMessage(String to,String subject,String text){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse(to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}
	
	/**
	 * With no data URI set, the text/plain type is what lets share targets match ACTION_SEND.
	 */
	public static Intent createIntentForSendMessage(String subject,String text){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
		return intent;
	}
	
	public static Intent createIntentForSendMessage(String subject,String text,File sendFile){
		Intent intent = createIntentForSendMessage(subject, text);
		if(intent!=null){
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sendFile));
		}
		return intent;
	}

	public static Intent createIntentForOpenApp(PackageManager packageManager,String packageName){
		Intent intent = null;
		if (packageManager != null) {
			
			// getLaunchIntentForPackage returns null for a package without a launcher entry, and
			// that null is returned unchanged.
			intent = packageManager.getLaunchIntentForPackage(packageName);
			if (intent != null) {
				if (hasIntentAvailable(packageManager, intent)) {
				} else {
					intent = null;
				}	
			}
		}
		
		return intent;
	}
	
	/**
	 * Only an existing file gets an intent, typed as an Android package archive so it is offered
	 * to package installers; a missing or null file yields null.
	 */
	public static Intent createIntentForOpenFile(File f){
		Intent intent = null;
    	if(f!=null && f.exists()){
        	Intent viewIntent = new Intent("android.intent.action.VIEW");
    		intent = viewIntent.setDataAndType(Uri.fromFile(f),"application/vnd.android.package-archive");
    	}
    	return intent;
	}
	
	public static Intent createIntentForOpenFile(String souceDir){
		return souceDir==null?null:createIntentForOpenFile(new File(souceDir));
	}

    /**
     * Builds an intent for the launcher's install-shortcut action; this method does not send it.
     * Without a bitmap the app's own icon is used and cast to BitmapDrawable; a null or
     * differently typed icon throws inside the try, and the method then returns null.
     */
    public static Intent createIntentForHomeShortcut(Context context,String shortcutName, Bitmap icon_bitmap, Intent shortcutIntent) {
			Intent intent = null;
		try {
			intent = new Intent();
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
			
			if( icon_bitmap!=null )
			{
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON,icon_bitmap);
			}
			else
			{
				Drawable icon =  getPackageIcon(context, context.getPackageName());
				BitmapDrawable bd = (BitmapDrawable )icon;
				
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bd.getBitmap());
			}
			intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

		} catch (Exception e) {
			intent = null;
		}
		return intent;
    }
    
    /**
     * A BitmapDrawable's own bitmap is returned without drawing; any other drawable is rendered at
     * its intrinsic size, using ARGB_4444 when it has transparency and RGB_565 when fully opaque,
     * both 16 bits per pixel.
     */
    public static Bitmap drawableToBitmap (Drawable drawable) {
    	Bitmap bitmap;
    	if (drawable instanceof BitmapDrawable) {
    		bitmap = ((BitmapDrawable) drawable).getBitmap();
    	} else {
    		int width = drawable.getIntrinsicWidth();
    		int height = drawable.getIntrinsicHeight();
    		bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_4444 : Bitmap.Config.RGB_565);
    		Canvas canvas = new Canvas(bitmap);
    		// Bounds are set to the bitmap size before draw, because the drawable renders into its
    		// current bounds, which may be empty.
    		drawable.setBounds(0, 0, width, height);
    		drawable.draw(canvas);
    	}
    	return bitmap;
    }

    public static Drawable getPackageIcon(Context context,String packageName){
    	return getPackageIcon(context.getPackageManager(), packageName);
    }
    
    public static Drawable getPackageIcon(PackageManager packageManager,String packageName){
    	Drawable drawable = null;
    	if (packageManager != null) {
			try {
				// A missing package or any other failure leaves the result null.
				drawable = packageManager.getApplicationIcon(packageManager.getApplicationInfo(packageName,PackageManager.GET_META_DATA));
			} catch (NameNotFoundException e) {
			} catch (Exception e) {
			}
		}
		return drawable;
    }
    
	/**
	 * Returns an empty string for a null manager, a missing package or any other exception,
	 * including a label that is not a plain String.
	 */
	public static String getPackageLabel(PackageManager packageManager, String packageName) {
		String md = "";
		try {
			if (packageManager == null) {
				return md;
			}
			md =(String)packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA));
		} catch (NameNotFoundException e) {
			md = "";
		} catch (Exception e) {
			md = "";
		}
		return md;
    }
    
    /**
     * Unlike the icon and label lookups, this one catches only NameNotFoundException; other
     * exceptions propagate.
     */
    public static PackageInfo getPackageInfo(PackageManager packageManager,String packageName){
    	PackageInfo info = null;
    	if (packageManager != null) {
			try {
				info = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			} catch (NameNotFoundException e) {			
			}
		}
		return info;
    }
    
    public static PackageInfo getPackageInfo(Context context,String packageName){
    	return getPackageInfo(context.getPackageManager(), packageName);
    }
    
    /**
     * True when the FLAG_SYSTEM bit is clear: flags 0 gives true, and any flags containing
     * FLAG_SYSTEM give false.
     */
    public static boolean isPackageForUserInstall(int flags){
    	return ((ApplicationInfo.FLAG_SYSTEM & flags)!=ApplicationInfo.FLAG_SYSTEM);
    }
    
    public static List<PackageInfo> getAllApp(Context context){
    	return getAllApp(context.getPackageManager(),PackageManager.GET_META_DATA);
    }
    
    /**
     * A null manager gives null rather than an empty list.
     */
    public static List<PackageInfo> getAllApp(PackageManager packageManager,int flag){
        return packageManager==null?null:packageManager.getInstalledPackages(flag);
    }
    
    /**
     * Size in bytes of the package's public APK file; File.length gives 0 when that path does not
     * exist.
     */
    public static long getPackageSize(PackageInfo info){
		return new File(info.applicationInfo.publicSourceDir).length();
	}
}
