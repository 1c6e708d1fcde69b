package asia.eldeto.appmanager;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.eldeto.core.frame.view.AbsHomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void startShowsTheInstalledUserApps() throws Exception {
        Host.storage();
        Host.install("com.example.one", "One", false, true, 2048);
        Host.install("com.example.two", "Two", false, true, 4096);
        Host.install("com.example.system", "System", true, true, 1024);
        HomeActivity activity = Host.start();
        Host.waitRows(activity, 0, 3);

        // The two installed apps and this app itself are the user apps; the system app is not.
        assertTrue(Host.rows(activity, 0).containsAll(Arrays.asList("One : 1.0", "Two : 1.0")));
        assertTrue(Host.header(activity, 0), Host.header(activity, 0).startsWith("3 apps"));

        // Each row shows its app's icon, whatever kind of drawable the host gives (here its
        // default, adaptive one).
        AbsHomeFragment<?> page = Host.page(activity, 0);
        View row = page.getAdapter().getView(Host.rows(activity, 0).indexOf("One : 1.0"), null, page.getListView());
        final ImageView icon = (ImageView) row.findViewById(android.R.id.icon1);
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((BitmapDrawable) icon.getDrawable()).getBitmap() != null;
            }
        });
    }
}
