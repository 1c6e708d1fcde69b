/*
 * Supplies the app-specific hooks the base backup service needs: the intent and back stack that
 * lead to HomeActivity, whether HomeActivity is starting, and a fixed kill delay of 300 * 50 =
 * 15000.
 */
package asia.eldeto.appmanager;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;

import asia.eldeto.appmanager.core.BaseBackUpService;

public class BackUpService extends BaseBackUpService {

    @Override
    public Intent getResultIntent(Context context) {
        return (context == null) ? null : new Intent(context, HomeActivity.class);
    }

    @Override
    public boolean isHomeActivityStarting() {
        return HomeActivity.starting;
    }

    @Override
    public TaskStackBuilder createTaskStackBuilder(Context context, Intent resultIntent) {
        TaskStackBuilder stackBuilder = null;

        // Adds HomeActivity's parent activities before the result intent, so the built stack opens
        // the result with those parents beneath it.
        if (resultIntent != null || context != null) {
            stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(HomeActivity.class);
            stackBuilder.addNextIntent(resultIntent);
        }

        return  stackBuilder;
    }

    @Override
    public int isFinishedKillDelay() {
        return 300 * 50;
    }
}
