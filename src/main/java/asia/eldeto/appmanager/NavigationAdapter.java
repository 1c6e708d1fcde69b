/*
 * Turns a navigation item's view id into a new home fragment for the base navigation adapter to
 * show.
 */
package asia.eldeto.appmanager;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import asia.eldeto.appmanager.core.SystemDisableFragment;
import asia.eldeto.appmanager.core.SystemEnableFragment;
import asia.eldeto.appmanager.core.UserFragment;

import com.eldeto.core.frame.view.AbsHomeFragment;
import com.eldeto.core.frame.view.BaseNavigationAdapter;

public class NavigationAdapter extends BaseNavigationAdapter {

    public NavigationAdapter(Context context, FragmentManager fm) {
        super(context, fm);
    }


    /**
     * The position argument is compared against R.id values, not list indexes. Each call builds a
     * fresh fragment. Any unmatched id falls back to a UserFragment, so the method never returns
     * null.
     */
    @Override
    public AbsHomeFragment<?> getFragment(int position) {
        if(position == R.id.fragment_user) {
            return new UserFragment();
        } else if(position == R.id.fragment_system_enable) {
            return new SystemEnableFragment();
        } else if(position == R.id.fragment_system_disable) {
            return new SystemDisableFragment();
        } else if(position == R.id.fragment_apk) {
            return new ApkFragment();
        } else {
            return new UserFragment();
        }
    }
}
