/*
 * Helps build and apply view backgrounds: one method picks the background setter by API level, and
 * the other builds an anti-aliased, colored ShapeDrawable.
 */
package com.eldeto.core.frame.app;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.view.View;

public class DrawableHelper {
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void setBackgroundDrawbleCompat(View view,Drawable drawable){
		// setBackground exists from API 16; older releases only have setBackgroundDrawable.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
			view.setBackground(drawable);
		else
			view.setBackgroundDrawable(drawable);
	}
	
	public static Drawable createShapeDrawable(Shape type,int bodycolor,int strokesize,int padding){
		ShapeDrawable shapeDrawable = new ShapeDrawable(type);
		shapeDrawable.getPaint().setAntiAlias(true);
		shapeDrawable.getPaint().setColor(bodycolor);
		// Zero or negative padding and stroke size leave those settings at their defaults.
		if(padding>0)
			shapeDrawable.setPadding(padding, padding, padding, padding);
		if(strokesize>0){
			shapeDrawable.getPaint().setStrokeWidth(strokesize);
		}
		return shapeDrawable;
	}
}
