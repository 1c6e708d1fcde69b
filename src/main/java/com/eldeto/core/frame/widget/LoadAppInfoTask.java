/*
 * Builds an AppInfo for every package returned by Utilty.getAllApp, giving each one the shared
 * Disablable instance.
 */
package com.eldeto.core.frame.widget;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.setting.myutil.Disablable;

import com.eldeto.core.frame.app.AsyncLoader;
import com.eldeto.core.frame.app.Utilty;
import com.eldeto.core.frame.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class LoadAppInfoTask extends AsyncLoader<List<AppInfo>> {
    private final Disablable mDisablable;

	public LoadAppInfoTask(Context context) {
		super(context);
        mDisablable = Disablable.getInstance(getContext());
    }

	@Override
	public List<AppInfo> loadInBackground() {
		// When getData() already holds a list, that list is cleared and refilled in place; a null
		// result means a new list is created.
		List<AppInfo> datas = getData();
		if(datas == null){
			datas = new ArrayList<AppInfo>();
		}else{
			datas.clear();
		}
        for (PackageInfo pi : Utilty.getAllApp(getContext())) {
            datas.add(new AppInfo(pi, mDisablable));
        }
		return datas;
	}

}
