/*
 * Binds the base home screen to this app's own classes. Help opens HelpActivity, while the info
 * text, contact text and app name come from string resources. The ad view in the info dialog is
 * hidden. Backup start, status, update and stop all go through BackUpService's static members.
 */
package asia.eldeto.appmanager;

import android.content.Intent;
import android.view.View;

import asia.eldeto.appmanager.core.BaseHomeActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

public class HomeActivity extends BaseHomeActivity {

    @Override
    public void onShowHelp() {
        Intent helpActivity = new Intent(getApplicationContext(), HelpActivity.class);
        startActivity(helpActivity);
    }

    @Override
    public int getInfoMessageRes() {
        return R.string.info_message;
    }

    @Override
    public int getInfoContactRes() {
        return R.string.info_contact;
    }

    @Override
    public void setInfoAd(View v, MaterialDialog dialog) {
        // A null view is skipped; otherwise GONE removes the ad view from the dialog's layout, not
        // just from sight.
        if(v != null) v.setVisibility(View.GONE);
    }

    @Override
    public int getAppNameRes() {
        return R.string.app_name;
    }

    @Override
    public boolean isBackUpServiceStarting() {
        return BackUpService.starting();
    }

    @Override
    public boolean onBackUpServiceUpdate(ArrayList<String> packageName, ArrayList<String> sources)
    {
        // The two lists are handed to BackUpService.update in the opposite order to this method's
        // parameters: sources first, package names second.
        return BackUpService.update(sources, packageName);
    }

    @Override
    public Intent createBackUpServiceIntent() {
        return new Intent(getApplicationContext(), BackUpService.class);
    }

    @Override
    public void onBackUpServiceStop() {
        BackUpService.stop();
    }
}
