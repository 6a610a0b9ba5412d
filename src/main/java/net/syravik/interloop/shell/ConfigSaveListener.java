/*
 * Handles a dialog button by reading the server URL and token fields, trimming surrounding
 * whitespace from both, and handing them to the activity's onConfigSaved.
 */
package net.syravik.interloop.shell;

import android.content.DialogInterface;
import android.widget.EditText;

public class ConfigSaveListener implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    private final EditText editServerUrl;
    private final EditText editJwtToken;

    public ConfigSaveListener(MainActivity activity, EditText editServerUrl, EditText editJwtToken) {
        this.activity = activity;
        this.editServerUrl = editServerUrl;
        this.editJwtToken = editJwtToken;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // If the activity or either field was null at construction, the click is ignored and
        // nothing is passed on.
        if (activity != null && editServerUrl != null && editJwtToken != null) {
            String serverUrl = editServerUrl.getText().toString().trim();
            String token = editJwtToken.getText().toString().trim();
            activity.onConfigSaved(serverUrl, token);
        }
    }
}
