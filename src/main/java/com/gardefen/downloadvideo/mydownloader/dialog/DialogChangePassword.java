/*
 * Replaces the stored password after checking the current one. Once the dialog is shown, this
 * fragment becomes the positive button's click handler, so onClick validates both fields and
 * dismisses only on success. On success the new password is stored locally at once, then sent with
 * the stored email in a "register" request. The request's outcome only sets the synchronize
 * status, and the checkbox masks or unmasks both fields together.
 */
package com.gardefen.downloadvideo.mydownloader.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gardefen.downloadvideo.R;
import com.gardefen.downloadvideo.mydownloader.AppController;
import com.gardefen.downloadvideo.mydownloader.request.Request;
import com.gardefen.downloadvideo.mydownloader.request.RequestAdapter;
import com.gardefen.downloadvideo.mydownloader.request.RequestJson;

public class DialogChangePassword extends AppCompatDialogFragment implements View.OnClickListener {

    private TextView hint;
    private CheckBox showpass;
    private EditText password;
    private EditText newpassword;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The positive button is built with no listener, so the one attached in onShow decides
        // when the dialog closes.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_password, null);

        hint = ((TextView)view.findViewById(R.id.password_tut));
        showpass = (CheckBox)view.findViewById(R.id.password_show);
        password = (EditText)view.findViewById(R.id.password_old);
        newpassword = (EditText)view.findViewById(R.id.password_new);

        showpass.setChecked(false);
        showpass.setOnCheckedChangeListener(new ChangePasswordToggleListener());

        builder.setTitle("Change Password");
        builder.setView(view);

        builder.setPositiveButton("Change", null);
        builder.setNegativeButton("Cancel", null);

        AlertDialog d = builder.create();
        d.setOnShowListener(new ChangePasswordShowListener(d));

        return d;
    }

    @Override
    public void onClick(View v) {
        String pwd = password.getText().toString();
        String npwd = newpassword.getText().toString();

        // Both fields must be non-empty. An empty entry shows a hint and leaves the dialog open.
        if(pwd.equals("") || npwd.equals("")){
            hint.setText("Please input your password");
            hint.setVisibility(View.VISIBLE);

        } else {

            // The old password must exactly equal the stored one. A mismatch shows "Invalid
            // password" and keeps the dialog open.
            if (pwd.equals(AppController.getInstance().getPassword())) {
                AppController app = AppController.getInstance();
                // The new password is saved before the request is made, so the local change stands
                // whatever the request returns.
                app.setPassword(npwd);

                Request request = new Request("https://api.videoapp.example/download/services/app.htm?action=register", true);
                request.put("email", app.getEmail());
                request.put("password", Request.parse(npwd));
                // The "register" tag is passed back to each callback, and the result only changes
                // the synchronize flag.
                RequestJson.newRequest(request, false, "register", new ChangePasswordRequestCallback()).request();

                // The toast and dismiss run right after the request starts, without waiting for a
                // reply.
                Toast.makeText(getActivity(), "Change Password Success", Toast.LENGTH_SHORT).show();
                dismiss();

            } else{
                hint.setText("Invalid password");
                hint.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Turns the request outcome into the app's synchronize status: true on success, false on
     * failure. The start event is ignored.
     */
    class ChangePasswordRequestCallback implements RequestAdapter {
        @Override
        public void onRequestStart(String tag, String url) {

        }

        @Override
        public void onRequestSuccess(String tag, String url, String response) {
            AppController.getInstance().setSynchronizeStatus(true);
        }

        @Override
        public void onRequestFail(String tag, String url, String error) {
            AppController.getInstance().setSynchronizeStatus(false);
        }
    }

    class ChangePasswordShowListener implements DialogInterface.OnShowListener {
        final AlertDialog alertDialog;
        ChangePasswordShowListener(AlertDialog a){
            alertDialog = a;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            // own click handler keeps the dialog open on invalid input
            Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            b.setOnClickListener(DialogChangePassword.this);
        }
    }

    /**
     * Checked shows both fields as plain text; unchecked masks both again.
     */
    class ChangePasswordToggleListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked){
                password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                newpassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else{
                password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                newpassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
    }
}
