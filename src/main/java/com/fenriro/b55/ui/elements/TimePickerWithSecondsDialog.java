/*
 * An AlertDialog that hosts a TimePickerWithSeconds inflated from a layout. The constructor fills
 * in the starting hour, minute, seconds, hour format and seconds visibility, then registers the
 * dialog as the picker's change listener. The 'set time' button goes to onClick, which reads the
 * picker's current values and passes them to the OnTimeSetListener. Saving and restoring state
 * stores the three time values and the format's ordinal in the dialog bundle. updateTitle is
 * empty, so change notifications have no visible effect.
 */
package com.fenriro.b55.ui.elements;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.fenriro.b55.R;

public class TimePickerWithSecondsDialog extends AlertDialog implements DialogInterface.OnClickListener, TimePickerWithSeconds.OnTimeChangedListener {

    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState.
     */
    private static final String HOUR = "hour";
    private static final String MINUTE = "minute";
    private static final String SECONDS = "seconds";
    private static final String HOUR_FORMAT = "hour_format";

    private final TimePickerWithSeconds mTimePickerWithSeconds;
    private final OnTimeSetListener mCallback;

    /**
     * The callback interface used to indicate the user is done filling in the time (they clicked on the 'Set' button).
     */
    public interface OnTimeSetListener {

        /**
         * @param view The view associated with this listener.
         * @param hourOfDay The hour of the day.
         * @param minute The minute of the hour.
         * @param second The second of the minute.
         */
        void onTimeSet(TimePickerWithSeconds view, int hourOfDay, int minute, int second);
    }

    public TimePickerWithSecondsDialog(Context context, OnTimeSetListener callBack, int hour, int minute, int seconds, TimePickerWithSeconds.HourFormat displayFormat, boolean hasSeconds) {
        this(context, 0, callBack, hour, minute, seconds, displayFormat, hasSeconds);
    }

    private TimePickerWithSecondsDialog(Context context, int theme, OnTimeSetListener callBack, int hour, int minute, int seconds, TimePickerWithSeconds.HourFormat displayFormat, boolean hasSeconds) {
        super(context, theme);
        // Requested before setView and before the dialog is created, while window features can
        // still be set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mCallback = callBack;
        updateTitle(hour, minute, seconds);

        // The negative slot carries the 'set time' label and this listener. The positive slot
        // shows cancel with no listener, so pressing it only dismisses the dialog.
        setButton(BUTTON_NEGATIVE, context.getText(R.string.general_timepicker_settime), this);
        setButton(BUTTON_POSITIVE, context.getText(R.string.general_cancel), (DialogInterface.OnClickListener) null);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.time_picker_with_seconds_dialog, null);

        // Add view to the actual dialog
        setView(view);

        // Get the timepicker itself
        mTimePickerWithSeconds = (TimePickerWithSeconds) view.findViewById(R.id.timePicker);
        // Each setter notifies the picker's no-op listener. setHourFormat then shows the hour
        // again under the requested format, so the wheel matches it.
        mTimePickerWithSeconds.setCurrentHour(hour);
        mTimePickerWithSeconds.setCurrentMinute(minute);
        mTimePickerWithSeconds.setCurrentSecond(seconds);
        mTimePickerWithSeconds.setHourFormat(displayFormat);
        // Attached after the picker has its starting values.
        mTimePickerWithSeconds.setOnTimeChangedListener(this);
        mTimePickerWithSeconds.setHasSeconds(hasSeconds);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With no callback, pressing 'set time' only closes the dialog.
        if (mCallback != null) {
            // Takes focus off the picker before its values are read.
            mTimePickerWithSeconds.clearFocus();
            mCallback.onTimeSet(mTimePickerWithSeconds, mTimePickerWithSeconds.getCurrentHour(), mTimePickerWithSeconds.getCurrentMinute(), mTimePickerWithSeconds.getCurrentSeconds());
        }
    }

    @Override
    public void onTimeChanged(TimePickerWithSeconds view, int hourOfDay, int minute, int second) {
        updateTitle(hourOfDay, minute, second);
    }

    public void updateTime(int hourOfDay, int minuteOfHour, int second) {
        // Each setter fires onTimeChanged, which leads here to updateTitle.
        mTimePickerWithSeconds.setCurrentHour(hourOfDay);
        mTimePickerWithSeconds.setCurrentMinute(minuteOfHour);
        mTimePickerWithSeconds.setCurrentSecond(second);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt(HOUR, mTimePickerWithSeconds.getCurrentHour());
        state.putInt(MINUTE, mTimePickerWithSeconds.getCurrentMinute());
        state.putInt(SECONDS, mTimePickerWithSeconds.getCurrentSeconds());
        // Stored as an ordinal and read back with values()[ordinal], so reordering HourFormat
        // would restore the wrong format from saved bundles.
        state.putInt(HOUR_FORMAT, mTimePickerWithSeconds.getHourFormat().ordinal());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key reads as 0.
        int hour = savedInstanceState.getInt(HOUR);
        int minute = savedInstanceState.getInt(MINUTE);
        int seconds = savedInstanceState.getInt(SECONDS);

        mTimePickerWithSeconds.setCurrentHour(hour);
        mTimePickerWithSeconds.setCurrentMinute(minute);
        mTimePickerWithSeconds.setCurrentSecond(seconds);
        mTimePickerWithSeconds.setHourFormat(TimePickerWithSeconds.HourFormat.values()[savedInstanceState.getInt(HOUR_FORMAT)]);
        // Registered again after restoring, so later picker changes keep reaching this dialog.
        mTimePickerWithSeconds.setOnTimeChangedListener(this);
        updateTitle(hour, minute, seconds);
    }

    private void updateTitle(int hour, int minute, int seconds) {
        // The dialog is shown without a title
    }
}
