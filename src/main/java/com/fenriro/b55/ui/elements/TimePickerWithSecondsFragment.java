/*
 * A DialogFragment that builds a TimePickerWithSecondsDialog from its arguments and passes the
 * chosen time on to the host activity. onAttach requires the activity to implement
 * OnTimeDialogListener and throws a descriptive ClassCastException if it does not. Without
 * arguments the dialog opens at 00:00:00 in 24-hour format with seconds shown.
 */
package com.fenriro.b55.ui.elements;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fenriro.b55.utils.Constants;

public class TimePickerWithSecondsFragment extends DialogFragment implements TimePickerWithSecondsDialog.OnTimeSetListener {

    private OnTimeDialogListener onTimeDialogListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            onTimeDialogListener = (OnTimeDialogListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message that names the activity and the interface it is missing.
            throw new ClassCastException(activity.toString() + " must implement OnTimeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int hour = 0;
        int minute = 0;
        int seconds = 0;
        TimePickerWithSeconds.HourFormat hourFormat = TimePickerWithSeconds.HourFormat.HOUR_24;
        boolean hasSeconds = true;

        if (getArguments() != null) {
            hour = getArguments().getInt(Constants.EXTRA_TIME_HOUR);
            minute = getArguments().getInt(Constants.EXTRA_TIME_MINUTE);
            seconds = getArguments().getInt(Constants.EXTRA_TIME_SECOND);
            hourFormat = (TimePickerWithSeconds.HourFormat) getArguments().getSerializable(Constants.EXTRA_TIME_DISPLAYFORMAT);
            // Seconds are shown unless the arguments say otherwise.
            hasSeconds = getArguments().getBoolean(Constants.EXTRA_TIME_HASSECONDS, true);
        }

        TimePickerWithSecondsDialog timePicker = new TimePickerWithSecondsDialog(getActivity(), this, hour, minute, seconds, hourFormat, hasSeconds);
        timePicker.setOnShowListener(new CustomOnShowListener(getActivity()));

        return timePicker;
    }

    @Override
    public void onTimeSet(TimePickerWithSeconds view, int hourOfDay, int minute, int second) {
        // onAttach has already set this listener, so the dialog's result goes straight to the
        // activity.
        onTimeDialogListener.onTimeSet(view, hourOfDay, minute, second);
    }

    public interface OnTimeDialogListener {
        void onTimeSet(TimePickerWithSeconds view, int hourOfDay, int minute, int second);
    }
}
