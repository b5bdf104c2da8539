/*
 * Stand-in for the Zendesk SDK's help center screen (com.zendesk:support), which no registry here
 * serves. There is no help center behind this build: showing it only writes to logcat.
 */
package zendesk.support.guide;

import android.content.Context;
import android.util.Log;

import zendesk.commonui.UiConfig;

public class HelpCenterActivity {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        public void show(Context context, UiConfig... configs) {
            Log.i("Zendesk", "Help center asked for by " + context.getClass().getSimpleName());
        }
    }
}
