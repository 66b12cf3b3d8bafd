package com.beltetro.calendarA.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.beltetro.calendarA.R;

/**
 * Shows the about text with an OK button; the context is not needed, as the dialog uses its
 * activity.
 */
public class AboutDialog extends DialogFragment {
    private final String m_text;

    public AboutDialog(String text, Context context) {
        m_text = text;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(m_text)
                .setPositiveButton(R.string.OkButton, null)
                .create();
    }
}
