/*
 * Collects APK files from external storage as Apk entries. It scans the public Downloads folder,
 * then the configured backup folder, and, when filter is set, every other top-level entry of
 * external storage. Each scan recurses into all subfolders. Later scans skip paths already listed,
 * and entries whose source path appears in checkd are marked as checked. The scan runs only when
 * getData() holds no list; otherwise that list is returned unchanged.
 */
package com.eldeto.core.frame.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import asia.eldeto.appmanager.core.GlobalState;

import com.eldeto.core.frame.app.AsyncLoaderCompati;
import com.eldeto.core.frame.model.Apk;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class LoaderApkTask extends AsyncLoaderCompati<List<Apk>> {
    /**
     * When true, the whole external storage root is scanned as well.
     */
    final boolean filter;
    /**
     * Source paths of APKs to pre-mark as checked; may be null.
     */
    final String [] checkd;

    public LoaderApkTask(Context context,boolean filter,String [] checkd) {
        super(context);
        this.filter = filter;
        this.checkd = checkd;
    }

    @Override
    public List<Apk> loadInBackground() {
        // Scans only when no data is held yet.
        List<Apk> datas = getData();
        if(datas == null){
        	File bkroot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            PackageManager pm = getContext().getPackageManager();
            // RegexFileFilter tests file names against the whole pattern, so any name of four or
            // more characters ending in "apk" matches.
            RegexFileFilter mRegexFileFilter = new RegexFileFilter(".*.apk");
            List<Apk> apks = new ArrayList<Apk>();
            // Stays empty when there is no Downloads directory, so the later path comparisons
            // against it match no real folder.
            String bkPath = "";
            if(bkroot!=null){
                try {
                	 // TrueFileFilter as the directory filter makes the listing recurse into every
                	 // subfolder.
                	 Collection<File> files = FileUtils.listFiles(
                			 bkroot,
                             mRegexFileFilter,
                             TrueFileFilter.TRUE);
                     for (File f : files) {
                         // No duplicate check is made here because this is the first pass and the
                         // list starts empty.
                         Apk p = new Apk(f,pm);
                         if(checkd!=null){
                             for (String souce : checkd) {
                                 if (p.souceDir.equals(souce)) {
                                     p.check = true;
                                     break;
                                 }
                             }
                         }
                         apks.add(p);
                     }
                     files.clear();
                }catch (Exception e) {
                    
                }
                // Recorded after the scan, even if the scan threw, so later passes can exclude
                // this folder.
                bkPath = bkroot.getAbsolutePath();
            }
            String myBk = GlobalState.getBackUpOutPath(getContext());
            String def = GlobalState.getDefaultBackUpOutPath();
            try {
            // The backup folder is scanned only when it is set and differs from both the default
            // backup path and Downloads.
            if(myBk!=null && !myBk.equals(def) && !myBk.equals(bkPath)){
                File root = new File(myBk);
                if (root != null && root.exists() && root.isDirectory()) {
                    Collection<File> files = FileUtils.listFiles(
                            root,
                            mRegexFileFilter,
                            TrueFileFilter.TRUE);
                    for (File f : files) {
                        // A failure on one file skips only that file, not the rest of the folder.
                        try {
                            if (checkList(apks, f.getAbsolutePath())) {
                                Apk p = new Apk(f, pm);
                                if (checkd != null) {
                                    for (String souce : checkd) {
                                        if (p.souceDir.equals(souce)) {
                                            p.check = true;
                                            break;
                                        }
                                    }
                                }
                                apks.add(p);
                            }
                        } catch (Exception e) {
                        	e.printStackTrace();
                        }
                    }
                }
            }
            }catch (Exception e) {
            	e.printStackTrace();
            }
            
            if(filter){
            try {  
                // With no backup path set, only Downloads is excluded from the root scan below.
                if(myBk == null){
                    myBk = bkPath;
                }
                File root = Environment.getExternalStorageDirectory();
                if(root!=null && root.listFiles() != null) {
                    for (File s : root.listFiles()) {
                        
                        // Only top-level entries whose full path equals Downloads or the backup
                        // path are skipped. A backup folder nested deeper is still walked, and its
                        // files are dropped by checkList.
                        if (!s.getAbsolutePath().equals(bkPath)
                                &&!s.getAbsolutePath().equals(myBk)) {
                            // Any exception for one top-level entry skips just that entry.
                            try {
                                Collection<File> files = FileUtils.listFiles(
                                        s,
                                        mRegexFileFilter,
                                        TrueFileFilter.TRUE);
                                for (File f : files) {
                                    if(checkList(apks,f.getAbsolutePath())){
                                        Apk p = new Apk(f, pm);
                                        if (checkd != null) {
                                            for (String souce : checkd) {
                                                if (p.souceDir.equals(souce)) {
                                                    p.check = true;
                                                    break;
                                                }
                                            }
                                        }
                                        apks.add(p);
                                    }
                                }
                                files.clear();
                            } catch (Exception e1) {
                            
                            }
                        }
                        
                    }
                }
            } catch (Exception e) {
            }
            }
            datas = apks;
        }
        return datas;
    }

    /**
     * Returns true when no entry in list has source path s, meaning s may be added. Null arguments
     * give false, and null entries are skipped. For example, with an entry whose souceDir is
     * "/a/x.apk", checking "/a/x.apk" returns false.
     */
    public boolean checkList(List<Apk> list,String s){
        if (list == null || s == null)
            return false;
        for (Apk f : list) {
            if (f!=null){
                if(f.souceDir.equals(s))
                    return false;
            }
        }
        return true;
    }

}
