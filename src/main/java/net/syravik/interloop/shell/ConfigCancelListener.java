/*
 * Closes the dialog when its button is pressed, and does nothing if no dialog is passed.
 */
package net.syravik.interloop.shell;

import android.content.DialogInterface;

public class ConfigCancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
