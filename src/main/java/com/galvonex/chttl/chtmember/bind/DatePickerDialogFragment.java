package com.galvonex.chttl.chtmember.bind;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Shows a date picker over its hosting activity, which must implement DatePickerCallback. A chosen
 * date goes to onDateChosen; cancel and Back go to onDialogCancelled.
 */
public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface DatePickerCallback {
        /** month counts from 0, as in Calendar. */
        void onDateChosen(int year, int month, int day);

        void onDialogCancelled();
    }

    public DatePickerDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar today = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), this,
                today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        ((DatePickerCallback) getActivity()).onDateChosen(year, month, day);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ((DatePickerCallback) getActivity()).onDialogCancelled();
    }
}
