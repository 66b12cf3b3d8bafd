/*
 * Shows a list dialog over its activity. Position 0 reports the value 1 back, so the hosting
 * activity must implement OnValueSelectedListener or the cast fails. Positions 1 to 3 start the
 * custom text, sun and calendar screens. Any other position does nothing.
 */
package com.beltetro.calendarA;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The menu: notes go back to the host through OnValueSelectedListener, the other items start their
 * screens.
 */
public class MenuActivity extends DialogFragment {

    public interface OnValueSelectedListener {
        void onValueSelected(int data);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(R.array.menu_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Positions follow the order of R.array.menu_items, so reordering that array
                // changes what each item does.
                if (which == 0) {
                    ((OnValueSelectedListener) getActivity()).onValueSelected(1);
                } else if (which == 1) {
                    startActivity(new Intent(getActivity(), SetCustomText.class));
                } else if (which == 2) {
                    startActivity(new Intent(getActivity(), SunActitvity.class));
                } else if (which == 3) {
                    startActivity(new Intent(getActivity(), CalendarsSettingsActivity.class));
                }
            }
        });
        return builder.create();
    }
}
