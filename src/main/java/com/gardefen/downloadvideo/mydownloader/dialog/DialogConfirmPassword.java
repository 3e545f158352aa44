/*
 * Asks for the stored password and reports the outcome through OnPassword. The listener is handed
 * in by newInstance and kept in a field, so it is null-checked before each call. Done checks the
 * entry and reports success before dismissing, while Cancel reports a cancel.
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

import com.gardefen.downloadvideo.R;
import com.gardefen.downloadvideo.mydownloader.AppController;

public class DialogConfirmPassword extends AppCompatDialogFragment implements View.OnClickListener {

    private TextView hint;
    private CheckBox showpass;
    private EditText password;

    /**
     * Set through newInstance or the setter. It may be null, in which case the password is still
     * checked but nobody is told the result.
     */
    private OnPassword onPasswordListener;

    public void setOnPasswordListener(OnPassword onPass){
        onPasswordListener = onPass;
    }

    public static DialogConfirmPassword newInstance(OnPassword onPass){
        DialogConfirmPassword d = new DialogConfirmPassword();
        d.setOnPasswordListener(onPass);
        return d;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        // Back presses and outside taps don't close this dialog. It is left only through a correct
        // Done or through Cancel, and Cancel reports onPasswordCancel.
        setCancelable(false);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_confirm_password, null);

        hint = ((TextView)view.findViewById(R.id.password_tut));
        showpass = (CheckBox)view.findViewById(R.id.password_show);
        password = (EditText)view.findViewById(R.id.password);

        showpass.setChecked(false);
        showpass.setOnCheckedChangeListener(new ConfirmPasswordToggleListener());

        builder.setTitle("Password");
        builder.setView(view);

        builder.setPositiveButton("Done", null);
        // Unlike Done, Cancel keeps the dialog's default dismissal and only adds the cancel
        // report.
        builder.setNegativeButton("Cancel", new ConfirmPasswordCancelListener());

        AlertDialog d = builder.create();
        d.setOnShowListener(new ConfirmPasswordShowListener(d));

        return d;
    }

    @Override
    public void onClick(View v) {
        String pwd = password.getText().toString();

        // Empty input shows a hint and a wrong password shows "Invalid password!". In both cases
        // the dialog stays open for another try.
        if(pwd.equals("")){
            hint.setText("Please type your Password");
            hint.setVisibility(View.VISIBLE);
        } else if(pwd.equals(AppController.getInstance().getPassword())){
            // Success is reported before the dialog is dismissed.
            if(onPasswordListener != null)
                onPasswordListener.onPasswordSuccess();

            dismiss();
        } else{
            hint.setText("Invalid password!");
            hint.setVisibility(View.VISIBLE);
        }

    }

    class ConfirmPasswordShowListener implements DialogInterface.OnShowListener {
        final AlertDialog alertDialog;
        ConfirmPasswordShowListener(AlertDialog a){
            alertDialog = a;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            // own click handler keeps the dialog open on invalid input
            Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            b.setOnClickListener(DialogConfirmPassword.this);
        }
    }

    class ConfirmPasswordToggleListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked){
                password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else{
                password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
    }

    class ConfirmPasswordCancelListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(onPasswordListener != null)
                onPasswordListener.onPasswordCancel();
        }
    }

    /**
     * onPasswordSuccess follows a Done with the matching password, and onPasswordCancel follows
     * the Cancel button. Neither is called when the listener is null.
     */
    public interface OnPassword{
        void onPasswordSuccess();
        void onPasswordCancel();
    }
}
