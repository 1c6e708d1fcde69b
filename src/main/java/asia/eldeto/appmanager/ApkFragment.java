/*
 * Gives the shared APK fragment its authority: a fixed string equal to this app's package name.
 */
package asia.eldeto.appmanager;

import asia.eldeto.appmanager.core.BaseApkFragment;

public class ApkFragment extends BaseApkFragment {
    @Override
    public String getAuthority() {
        return "asia.eldeto.appmanager";
    }
}
