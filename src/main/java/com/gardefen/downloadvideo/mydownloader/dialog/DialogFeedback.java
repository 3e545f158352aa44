/*
 * Shows a feedback form whose recipient field is filled from toEmail and locked, checks the entry
 * when Send is pressed, and passes an ACTION_SEND intent to a chooser limited to email apps. The
 * Send button gets its real handler only once the dialog is shown. A failed check therefore keeps
 * the dialog open with a hint, while a passing check sends, shows a toast and dismisses.
 * SynchronizeRequestListener turns request success or failure into AppController's synchronize
 * status, the flag that DialogForgetPassword reads.
 */
package com.gardefen.downloadvideo.mydownloader.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gardefen.downloadvideo.R;
import com.gardefen.downloadvideo.mydownloader.AppController;
import com.gardefen.downloadvideo.mydownloader.request.RequestAdapter;

public class DialogFeedback extends AppCompatDialogFragment implements View.OnClickListener {

    public static String toEmail = "feedback@support.example";

    private EditText feedback;
    private EditText email;
    private TextView hint;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);

        //inflate layout
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_feedback, null);
        hint = (TextView) view.findViewById(R.id.password_tut);
        feedback = (EditText) view.findViewById(R.id.feedback);
        email = (EditText) view.findViewById(R.id.email_recovery);
        // The field is disabled, so onClick checks toEmail as it stood when the dialog was built,
        // never anything the user typed.
        email.setText(toEmail);
        email.setEnabled(false);

        //set view to the builder
        builder.setTitle("Feedback");
        builder.setView(view);

        //create events
        builder.setPositiveButton("Send", null);
        builder.setNegativeButton("Cancel", null);

        //create dialog
        AlertDialog d = builder.create();
        d.setOnShowListener(new PositiveButtonShowListener(d));
        return d;
    }

    @Override
    public void onClick(View v) {
        String feedbacktext = feedback.getText().toString();
        String mailaddress = email.getText().toString();
        // The address is checked before the text, so when both fail only the address hint shows;
        // the same hint view carries either message.
        if (!AppController.isValidEmailAddress(mailaddress)) {
            hint.setText("Send email to");
            hint.setVisibility(View.VISIBLE);
        } else if (feedbacktext.equals("")) {
            hint.setText("Please input your feedback");
            hint.setVisibility(View.VISIBLE);
        } else {

            // Any exception from building or starting the chooser is dropped here, and the toast
            // and dismiss below run either way.
            try {
                sendEmail(mailaddress, toEmail, "Feed Back", feedbacktext);
            } catch (Exception e) {
            }
            Toast.makeText(getActivity(), "Send Feedback", Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

    /**
     * fromEmail serves only as the chooser's title; the intent itself carries just the recipient
     * array, the subject and the body.
     */
    public void sendEmail(String fromEmail, String toEmail, String subject, String message) {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{toEmail});
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, message);

        //need this to prompts email client only
        email.setType("message/rfc822");

        startActivity(Intent.createChooser(email, fromEmail));
    }


    class PositiveButtonShowListener implements DialogInterface.OnShowListener {

        final AlertDialog alertDialog;

        PositiveButtonShowListener(AlertDialog alertDialog) {
            this.alertDialog = alertDialog;
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            // The dialog's buttons can be reached only after it is shown. Making the fragment the
            // listener replaces the default dismiss-on-click, so only the success path of onClick
            // calls dismiss.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(DialogFeedback.this);
        }
    }

    /**
     * Success and failure each overwrite the shared flag; onRequestStart leaves it as it was.
     */
    class SynchronizeRequestListener implements RequestAdapter {

        public SynchronizeRequestListener() {
        }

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
}
