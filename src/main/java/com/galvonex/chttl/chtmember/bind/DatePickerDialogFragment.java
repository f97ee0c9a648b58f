package com.galvonex.chttl.chtmember.bind;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.b.p;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Shows a date picker over its hosting activity, which must implement DatePickerCallback. A chosen
 * date goes to onDateChosen; cancel and Back go to onDialogCancelled.
 */
public class DatePickerDialogFragment extends android.support.v4.b.k
        implements DatePickerDialog.OnDateSetListener, DialogInterface.OnCancelListener {

    public interface DatePickerCallback {
        /** month counts from 0, as in Calendar. */
        void onDateChosen(int year, int month, int day);

        void onDialogCancelled();
    }

    public DatePickerDialogFragment() {
    }

    /** Shows the picker: adds this fragment, without a view, under the tag given. */
    public void a(p fragmentManager, String tag) {
        fragmentManager.a().a(0, this, tag).a();
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        Calendar today = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(h(), this,
                today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        dialog.setOnCancelListener(this);
        dialog.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        ((DatePickerCallback) h()).onDateChosen(year, month, day);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        ((DatePickerCallback) h()).onDialogCancelled();
    }
}
