package com.gardefen.downloadvideo.mydownloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardefen.downloadvideo.R;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** What the screen tests share: running the main looper, waiting on it, and the latest dialog. */
public class Screens {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for up to ten seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    public static Dialog latestDialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    public static void clickLatestDialog(int button) {
        ((AlertDialog) latestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * Types each text into the field of the same index in the latest dialog and presses its
     * positive button; returns the hint line that the dialog then shows, or "" where it shows none.
     */
    public static String submit(int[] fields, String... texts) {
        Dialog dialog = latestDialog();
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(texts[i]);
        }
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        TextView hint = (TextView) dialog.findViewById(R.id.password_tut);
        return hint != null && hint.getVisibility() == View.VISIBLE ? hint.getText().toString() : "";
    }

    /** The view of a list's row, after a layout pass. */
    public static View row(ListView list, int position) {
        idle();
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String dialogText(int id) {
        return ((TextView) latestDialog().findViewById(id)).getText().toString();
    }
}
