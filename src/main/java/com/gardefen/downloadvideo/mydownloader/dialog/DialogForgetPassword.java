/*
 * Shows a confirmation dialog whose Submit button calls SettingActivity.synchronizePass when
 * AppController's synchronize status is true, and notSynchronizePass otherwise, passing the host
 * activity; Cancel only closes the dialog.
 */
package com.gardefen.downloadvideo.mydownloader.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.gardefen.downloadvideo.R;
import com.gardefen.downloadvideo.mydownloader.AppController;
import com.gardefen.downloadvideo.mydownloader.setting.SettingActivity;

public class DialogForgetPassword extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                .setTitle("Forget Password")
                .setMessage("Click submit to get password from your email")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Submit", new SubmitClickListener());
        return builder.create();
    }

    class SubmitClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The status is read at click time, so a change made after the dialog opened still
            // picks the branch; because this is a builder listener, the dialog is dismissed after
            // it returns.
            if (AppController.getInstance().getSynchronizeStatus()) {
                SettingActivity.synchronizePass(getActivity());
            } else {
                SettingActivity.notSynchronizePass(getActivity());
            }
        }
    }
}
