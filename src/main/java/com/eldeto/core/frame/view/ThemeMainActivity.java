/*
 * Keeps the light or dark theme choice in the default SharedPreferences under THEME_KEY, and
 * getMyTheme reads it back, falling back to THEME_LIGHT_ID when nothing is stored.
 */
package com.eldeto.core.frame.view;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

public abstract class ThemeMainActivity extends AppCompatActivity
{

     private final String THEME_KEY = "THEME_TYPE_KEY";

     protected final int THEME_LIGHT_ID = 0;
     protected final int THEME_DARK_ID = 1;

     protected int getMyTheme() {
         SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
         if(sp != null){
            return sp.getInt(THEME_KEY, THEME_LIGHT_ID);
         }
         return THEME_LIGHT_ID;
     }

     public boolean setMyTheme(boolean type) {
         SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
         if(sp != null){
             SharedPreferences.Editor editor = sp.edit();
             // true stores THEME_DARK_ID (1) and false stores THEME_LIGHT_ID (0); apply writes in
             // the background, so returning true only means the edit was queued.
             editor.putInt(THEME_KEY, type ? THEME_DARK_ID : THEME_LIGHT_ID);
             editor.apply();

             return true;
         }
         return false;
     }
}
