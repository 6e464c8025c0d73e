package com.jalvaza.applib.control;

import android.content.Intent;

/**
 * Interface of the activity that hosts the library's dialogs. The dialogs hand their result back
 * through it, e.g. SelectPairedDeviceDialogFragment with request code 2.
 */
public interface JalvaZaAppControl {

    /**
     * Callback invoked when a dialog has a result.
     *
     * @param requestCode Which dialog answers: 2 for the paired device selection
     * @param resultCode For request code 2, the position of the selected device, or -1 for cancel
     * @param data Further data, may be empty
     */
    public void appControlOnActivityResult(int requestCode, int resultCode, Intent data);
}
