/*
 * Checks that SimpleProgressDialogFragment, shown from an activity that implements its Callback,
 * reports both a click on its negative button and a plain cancel back to that activity with the
 * request code and params given to the Builder. Caller records each callback as two list entries,
 * so list sizes count the callbacks.
 */
package asia.eldeto.appmanager.core;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SimpleProgressDialogFragmentTest {

    /** A caller: an activity that implements the dialog's Callback. */
    public static class Caller extends AppCompatActivity implements SimpleProgressDialogFragment.Callback {
        /**
         * Two entries per callback, the request code then the "job" param, so a size of 2 means
         * one callback and 4 means two.
         */
        final List<Object> cancels = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so it is in place when the activity's window
            // is set up.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onSimpleProgressCancelled(int requestCode, Bundle params) {
            cancels.add(requestCode);
            cancels.add(params.getString("job"));
        }
    }

    private static ProgressDialog show(Caller caller) {
        SimpleProgressDialogFragment.Builder builder = new SimpleProgressDialogFragment.Builder(caller)
                .title("Working").message("Please wait").negative("Stop");
        // Request code 7 and the "job" = "copy" param are what the callback must hand back.
        builder.mRequestCode = 7;
        builder.mParams = new Bundle();
        builder.mParams.putString("job", "copy");
        builder.show();
        // Idling the main looper lets the fragment show its dialog before the latest dialog is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void negativeButtonAndCancelReachTheCallerWithCodeAndParams() {
        Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
        ProgressDialog dialog = show(caller);
        assertTrue(dialog.isShowing());
        assertEquals("Please wait", shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, caller.cancels.size());
        assertEquals(7, caller.cancels.get(0));
        assertEquals("copy", caller.cancels.get(1));

        // A second dialog is cancelled rather than dismissed by button; it must reach the same
        // callback with the same code.
        show(caller).cancel();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(4, caller.cancels.size());
        assertEquals(7, caller.cancels.get(2));
    }
}
