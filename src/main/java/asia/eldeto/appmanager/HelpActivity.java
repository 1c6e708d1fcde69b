/*
 * Replaces one help section so it can show where backups are written, leaving every other section
 * to the base help screen.
 */
package asia.eldeto.appmanager;

import asia.eldeto.appmanager.core.BaseHelpActivity;
import asia.eldeto.appmanager.core.GlobalState;

public class HelpActivity extends BaseHelpActivity {
    @Override
    public String getHelpChildString(int flag) {
        String text;

        switch (flag){
            // Flag 4 formats the other-help string with the backup output path resolved from the
            // application context.
            case 4:
                text = getString(R.string.help_other_message
                        , GlobalState.getBackUpOutPath(
                        getApplicationContext()));
                break;

            default:
                text = super.getHelpChildString(flag);
        }
        return text;
    }
}
