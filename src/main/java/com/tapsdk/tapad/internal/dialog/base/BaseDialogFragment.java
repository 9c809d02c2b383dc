package com.tapsdk.tapad.internal.dialog.base;

import android.app.DialogFragment;
import android.os.Bundle;

/** The SDK's dialogs' base: a dialog may dismiss itself while its view is being made. */
public class BaseDialogFragment extends DialogFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // dismissed already, so there is no dialog left to take the view
        if (getDialog() == null) {
            setShowsDialog(false);
        }
        // The check must come first, because super sets the view into the dialog while showsDialog
        // is still true.
        super.onActivityCreated(savedInstanceState);
    }
}
