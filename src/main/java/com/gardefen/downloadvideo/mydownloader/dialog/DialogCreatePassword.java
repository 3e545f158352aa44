/*
 * Sets the first password together with a recovery email. Once the dialog is shown, this fragment
 * becomes the positive button's click handler, so onClick validates and dismisses only after both
 * values are stored. It then refreshes a SettingActivity host and sends the pair in a "register"
 * request. That request's result sets only the synchronize status.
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
import com.gardefen.downloadvideo.mydownloader.setting.SettingActivity;

public class DialogCreatePassword extends AppCompatDialogFragment implements View.OnClickListener {

    private TextView hint;
    private CheckBox showpass;
    private EditText password;
    private EditText email;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_create_password, null);

        hint = ((TextView)view.findViewById(R.id.password_tut));
        showpass = (CheckBox)view.findViewById(R.id.password_show);
        password = (EditText)view.findViewById(R.id.password);
        // The email text must pass AppController.isValidEmailAddress before the password is
        // checked at all.
        email = (EditText)view.findViewById(R.id.email_recovery);

        showpass.setChecked(false);
        showpass.setOnCheckedChangeListener(new CreatePasswordToggleListener());

        builder.setTitle("Create Password");
        builder.setView(view);

        // No listener is set here. onShow attaches this fragment so that a failed check doesn't
        // close the dialog.
        builder.setPositiveButton("Create", null);
        builder.setNegativeButton("Cancel", null);

        AlertDialog d = builder.create();
        d.setOnShowListener(new CreatePasswordShowListener(d));

        return d;
    }

    @Override
    public void onClick(View v) {
        String pwd = password.getText().toString();

        String mailaddress = email.getText().toString();

        // Email is checked before password, so with both fields empty only the email hint appears.
        // Every failed check keeps the dialog open.
        if(!AppController.isValidEmailAddress(mailaddress)){
            hint.setText("Please input your email");
            hint.setVisibility(View.VISIBLE);
        } else if(pwd.equals("")){
            hint.setText("Please input your password");
            hint.setVisibility(View.VISIBLE);
        } else {
            AppController app = AppController.getInstance();
            // Password and email are stored locally first, so they stand even if the request below
            // fails.
            app.setPassword(pwd);
            app.setEmail(mailaddress);

            // Only a SettingActivity host is asked to refresh its password display; any other host
            // gets no call.
            if(getActivity() instanceof SettingActivity){
                ((SettingActivity)getActivity()).updatePasswordStatus();
            }


            Request request = new Request("https://api.videoapp.example/download/services/app.htm?action=register", true);
            request.put("email", mailaddress);
            request.put("password", Request.parse(pwd));
            // The "register" tag is passed back to the callbacks. The toast and dismiss that
            // follow don't wait for the reply.
            RequestJson.newRequest(request, false, "register", new CreatePasswordRequestCallback()).request();


            Toast.makeText(getActivity(), "Create Password Success", Toast.LENGTH_SHORT).show();
            dismiss();
        }

    }

    /**
     * Maps the request outcome to the synchronize status: true on success, false on failure. The
     * start event is ignored.
     */
    class CreatePasswordRequestCallback implements RequestAdapter {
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

    class CreatePasswordShowListener implements DialogInterface.OnShowListener {
        final AlertDialog alertDialog;
        CreatePasswordShowListener(AlertDialog a){
            alertDialog = a;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            // own click handler keeps the dialog open on invalid input
            Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            b.setOnClickListener(DialogCreatePassword.this);
        }
    }

    /**
     * Only the password field is toggled: checked shows plain text and unchecked masks it. The
     * email field is never changed.
     */
    class CreatePasswordToggleListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked){
                password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else{
                password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
    }
}
