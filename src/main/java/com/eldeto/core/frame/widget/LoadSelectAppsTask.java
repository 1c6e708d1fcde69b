/*
 * Filters a given AppInfo list down to one category of apps chosen by a numeric flag. The loader
 * starts only when that list is present.
 */
package com.eldeto.core.frame.widget;

import android.content.Context;

import com.eldeto.core.frame.app.AsyncLoaderCompati;
import com.eldeto.core.frame.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class LoadSelectAppsTask extends AsyncLoaderCompati<List<AppInfo>> {
    private final List<AppInfo> original;
    private int flag = 0;
    private boolean nodisable;

    public LoadSelectAppsTask(Context context, List<AppInfo> original, int flag, boolean nodisable) {
        super(context);
        this.original = original;
        this.flag = flag;
        this.nodisable = nodisable;
    }

    @Override
    public List<AppInfo> loadInBackground() {
        List<AppInfo> datas = null;
        // With no original list the result stays null and nothing is filtered.
        if (original != null) {
            datas = getData();
            if (datas == null) {
                datas = new ArrayList<AppInfo>();
            } else {
                datas.clear();
            }
            for(AppInfo i : original){
                // Flag 100 keeps user apps. Flag 110 keeps enabled system apps, and 120 keeps
                // disabled system apps that can be disabled. Any other flag gives an empty list.
                switch (flag){
                    case 100: // user apps
                        if(i.user) datas.add(i);
                        break;
                    case 110: // enabled system apps
                        // With nodisable false, an enabled system app that cannot be disabled is
                        // left out; with nodisable true it is kept.
                        if(!i.user && i.enabled && (nodisable||i.disablable)) datas.add(i);
                        break;
                    case 120: // disabled system apps
                        if(!i.user && !i.enabled && i.disablable) datas.add(i);
                        break;
                }
            }
        }
        return datas;
    }

    @Override
    protected void onStartLoading() {
        // Skips starting the load when there is no list to filter, matching the null result in
        // loadInBackground.
        if (original != null)
            super.onStartLoading();
    }
}
