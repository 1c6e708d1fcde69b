package asia.eldeto.appmanager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches HomeActivity under Robolectric, which stands for the Android host, with two
 * example apps installed, and prints what its user page shows.
 */
public class HomeLauncher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The host's worker threads would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void start() throws Exception {
            Host.storage();
            Host.install("com.example.notes", "Notes", false, true, 150000);
            Host.install("com.example.camera", "Camera", false, true, 300000);
            HomeActivity activity = Host.start();
            System.out.println("HomeActivity: " + activity.getString(R.string.fragment_title_user));
            System.out.println(Host.header(activity, 0));
            for (String row : Host.rows(activity, 0)) {
                System.out.println("  " + row);
            }
        }
    }
}
