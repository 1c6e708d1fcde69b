/*
 * Hides API-level differences for two UI calls: HTML parsing and fast-scroll toggling on list and
 * grid views.
 */
package com.eldeto.core.frame.app;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.Html;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

public class VersionSuportUtility {
	@SuppressWarnings("deprecation")
	public static CharSequence fromHtml(String source){
		// API 24 added the flags overload; FROM_HTML_MODE_LEGACY keeps the behaviour of the
		// single-argument form used below that level.
		return Build.VERSION.SDK_INT>=Build.VERSION_CODES.N?Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY):Html.fromHtml(source);
	}

	/**set listView or gridView FastScroller enable or disable */
	public static void setFastScrolledEnabled(AdapterView<?> adapterView, final boolean enable){
		// The view is split into two final references so the anonymous listener below can capture
		// the concrete type; any other AdapterView throws before anything is changed.
		final GridView gridViewRef;
		final ListView listViewRef;
		if (adapterView instanceof GridView){
			gridViewRef = (GridView)adapterView;
			listViewRef = null;
		}else if (adapterView instanceof ListView){
			gridViewRef = null;
			listViewRef = (ListView)adapterView;
		}else {
			throw new UnsupportedOperationException("setFastScrolledEnabled is only available for gridView/listView");
		}
		if (Build.VERSION.SDK_INT==Build.VERSION_CODES.KITKAT){
			// On KitKat the change is applied once, after the next layout pass
			adapterView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				// removeOnGlobalLayoutListener needs API 16, which this KitKat-only branch always
				// meets.
				@Override
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				public void onGlobalLayout() {
					if(gridViewRef!=null){
						gridViewRef.setFastScrollEnabled(enable);
					}else if(listViewRef!=null){
						listViewRef.setFastScrollEnabled(enable);
					}

					// Removing itself here keeps later layout passes from applying the value
					// again.
					adapterView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
		}else {
			if(gridViewRef!=null){
				gridViewRef.setFastScrollEnabled(enable);
			}else if(listViewRef!=null){
				listViewRef.setFastScrollEnabled(enable);
			}
		}
	}
}
