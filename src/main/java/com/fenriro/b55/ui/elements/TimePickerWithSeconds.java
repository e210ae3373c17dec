/*
 * A time picker built from hour, minute and second number wheels plus an AM/PM button, with the
 * time kept in three int fields. Wheel listeners write those fields and call onTimeChanged, which
 * reports to the single OnTimeChangedListener. The setters go the other way and push the fields
 * into the wheels. The hour format sets the hour wheel's range and whether the AM/PM button shows;
 * in AMPM mode the wheel shows 1–12 while the field holds 0–23. Every update calls the listener,
 * so the constructor installs a no-op listener before its first setter. Saved state holds only
 * hour and minute.
 */
package com.fenriro.b55.ui.elements;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.fenriro.b55.R;
import com.shawnlin.numberpicker.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class TimePickerWithSeconds extends FrameLayout {

    /**
     * Zero-pads each wheel value to two digits, so 7 shows as "07" and 42 stays "42".
     */
    private static final NumberPicker.Formatter TWO_DIGIT_FORMATTER = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            return String.format("%02d", value);
        }
    };

    private final NumberPicker mHourPicker;
    private final NumberPicker mMinutePicker;
    private final NumberPicker mSecondPicker;
    private final Button mAmPmButton;

    /**
     * Held in 24-hour form (0–23) in AMPM and HOUR_24 modes, and up to 99 in HOUR_99 mode,
     * whatever the hour wheel shows.
     */
    private int mCurrentHour = 0;
    private int mCurrentMinute = 0;
    private int mCurrentSeconds = 0;
    /**
     * True when mCurrentHour is below 12. updateHourDisplay recomputes it, and the AM/PM button
     * flips it.
     */
    private boolean mIsAm;

    private final String mAmText;
    private final String mPmText;

    public static enum HourFormat {
        AMPM,		// Just like the android default
        HOUR_24,	// Display 00 to 23
        HOUR_99;	// Allow value from 0 to 99
    };

    private HourFormat mHourFormat = HourFormat.AMPM;

    /**
     * The default listener, so the update methods can call mOnTimeChangedListener without a null
     * check.
     */
    private static final OnTimeChangedListener NO_OP_CHANGE_LISTENER = new OnTimeChangedListener() {

        @Override
        public void onTimeChanged(TimePickerWithSeconds view, int hourOfDay,
                                  int minute, int seconds) {
        }

    };

    private OnTimeChangedListener mOnTimeChangedListener;

    public TimePickerWithSeconds(Context context) {
        this(context, null);
    }

    public TimePickerWithSeconds(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("deprecation")
    public TimePickerWithSeconds(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.time_picker_widget, this, true);

        Typeface clock = Typeface.createFromAsset(getContext().getAssets(), "fonts/Digital-7.ttf");

        // Hour
        mHourPicker = (NumberPicker) findViewById(R.id.hour);
        // Stops the wheel's child views from taking focus.
        mHourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mHourPicker.setFormatter(TWO_DIGIT_FORMATTER);
        mHourPicker.setTypeface(clock);
        mHourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // In AMPM mode the 1–12 wheel value is turned back into 24-hour form: wheel 12
                // with AM gives 0, wheel 12 with PM gives 12, and wheel 3 with PM gives 15.
                mCurrentHour = newVal;
                if (mHourFormat == HourFormat.AMPM) {
                    if (mCurrentHour == 12)
                        mCurrentHour = 0;
                    if (!mIsAm)
                        mCurrentHour += 12;
                }
                onTimeChanged();
            }
        });

        // Minute
        mMinutePicker = (NumberPicker) findViewById(R.id.minute);
        mMinutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mMinutePicker.setMinValue(0);
        mMinutePicker.setMaxValue(59);
        mMinutePicker.setFormatter(TWO_DIGIT_FORMATTER);
        mMinutePicker.setTypeface(clock);
        mMinutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mCurrentMinute = newVal;
                onTimeChanged();
            }
        });
        mSecondPicker = (NumberPicker) findViewById(R.id.seconds);
        mSecondPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mSecondPicker.setMinValue(0);
        mSecondPicker.setMaxValue(59);
        mSecondPicker.setFormatter(TWO_DIGIT_FORMATTER);
        mSecondPicker.setTypeface(clock);
        mSecondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mCurrentSeconds = newVal;
                onTimeChanged();
            }
        });

        mAmPmButton = (Button) findViewById(R.id.amPm);

        // The ranges must be set before setCurrentHour below pushes a value into the hour wheel.
        configurePickerRanges();

        // Get current time
        Calendar calendar = Calendar.getInstance();

        // Must come before the setters, because each update method calls the listener.
        setOnTimeChangedListener(NO_OP_CHANGE_LISTENER);
        setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        setCurrentMinute(calendar.get(Calendar.MINUTE));
        setCurrentSecond(calendar.get(Calendar.SECOND));

        // Localized AM/PM labels
        mIsAm = (mCurrentHour < 12);
        // AM/PM labels come from the default locale's date format symbols: index 0 is AM and index
        // 1 is PM.
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] amPmStrings = dfs.getAmPmStrings();
        mAmText = amPmStrings[0];
        mPmText = amPmStrings[1];
        // Sets the label again now that both texts are loaded, since updateHourDisplay ran before
        // they existed.
        mAmPmButton.setText(mIsAm ? mAmText : mPmText);
        mAmPmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View button) {
                requestFocus();
                // Switching AM to PM adds 12 (9 becomes 21), and PM to AM subtracts 12 (21 becomes
                // 9). The hour wheel keeps its 1–12 value, so only the field and the label change.
                if (mIsAm) {
                    if (mCurrentHour < 12)
                        mCurrentHour += 12;
                }
                else {
                    if (mCurrentHour >= 12)
                        mCurrentHour -= 12;
                }
                mIsAm = !mIsAm;
                mAmPmButton.setText(mIsAm ? mAmText : mPmText);
                onTimeChanged();
            }

        });

        // Passes a disabled state, set during base construction, on to the child controls.
        if (!isEnabled())
            setEnabled(false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Cascades to the hour, minute, second and AM/PM controls.
        super.setEnabled(enabled);
        mMinutePicker.setEnabled(enabled);
        mHourPicker.setEnabled(enabled);
        mSecondPicker.setEnabled(enabled);
        mAmPmButton.setEnabled(enabled);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Only hour and minute are saved, so seconds and hour format are not part of this state.
        return new SavedState(superState, mCurrentHour, mCurrentMinute);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast expects the SavedState produced by onSaveInstanceState above.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Restored through the setters, so the wheels and the AM/PM label update and the listener
        // is told.
        setCurrentHour(ss.getHour());
        setCurrentMinute(ss.getMinute());
    }

    public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
        mOnTimeChangedListener = onTimeChangedListener;
    }

    public Integer getCurrentHour() {
        return mCurrentHour;
    }

    /**
     * The Integer argument is unboxed, so null throws; in AMPM mode the value is expected in
     * 24-hour form.
     */
    public void setCurrentHour(Integer currentHour) {
        this.mCurrentHour = currentHour;
        updateHourDisplay();
    }

    /**
     * Set in which hour format should hours be displayed
     * @param displayFormat - the display format
     */
    public void setHourFormat(TimePickerWithSeconds.HourFormat displayFormat) {
        // Setting the same format again does nothing. A change first resets the wheel range and
        // then shows the hour again within it.
        if (mHourFormat != displayFormat) {
            mHourFormat = displayFormat;
            configurePickerRanges();
            updateHourDisplay();
        }
    }

    /**
     * @return The display format for hours
     */
    public TimePickerWithSeconds.HourFormat getHourFormat() {
        return mHourFormat;
    }

    public Integer getCurrentMinute() {
        return mCurrentMinute;
    }

    public void setCurrentMinute(Integer currentMinute) {
        this.mCurrentMinute = currentMinute;
        updateMinuteDisplay();
    }

    public Integer getCurrentSeconds() {
        return mCurrentSeconds;
    }

    public void setCurrentSecond(Integer currentSeconds) {
        this.mCurrentSeconds = currentSeconds;
        updateSecondsDisplay();
    }

    /**
     * GONE takes the seconds wheel out of the layout entirely rather than just hiding it.
     */
    public void setHasSeconds(boolean hasSeconds) {
        if (hasSeconds)
            mSecondPicker.setVisibility(View.VISIBLE);
        else
            mSecondPicker.setVisibility(View.GONE);
    }

    /**
     * Aligns this widget's baseline with the hour wheel's text.
     */
    public int getBaseline() {
        return mHourPicker.getBaseline();
    }

    /**
     * Updates time display
     */
    private void updateHourDisplay() {
        // In AMPM mode 0 shows as 12, 13 to 23 show as 1 to 11, and 1 to 12 show as they are.
        // Other formats show the field as it is.
        int currentHour = mCurrentHour;
        if (mHourFormat == HourFormat.AMPM) {
            // Convert to AM/PM
            if (currentHour > 12)
                currentHour -= 12;
            else if (currentHour == 0) {
                currentHour = 12;
            }
        }
        mHourPicker.setValue(currentHour);

        // Set the AM or PM label if needed
        mIsAm = (mCurrentHour < 12);
        mAmPmButton.setText(mIsAm ? mAmText : mPmText);

        onTimeChanged();
    }

    /**
     * HOUR_24 uses 0–23 and HOUR_99 uses 0–99, both zero-padded and without the AM/PM button. AMPM
     * uses 1–12 and shows the button.
     */
    private void configurePickerRanges() {
        if (mHourFormat == HourFormat.HOUR_24) {
            mHourPicker.setMinValue(0);
            mHourPicker.setMaxValue(23);
            mHourPicker.setFormatter(TWO_DIGIT_FORMATTER);
            mAmPmButton.setVisibility(View.GONE);
        }
        else if (mHourFormat == HourFormat.AMPM) {
            mHourPicker.setMinValue(1);
            mHourPicker.setMaxValue(12);
            mHourPicker.setFormatter("");
            mAmPmButton.setVisibility(View.VISIBLE);
        }
        else {
            mHourPicker.setMinValue(0);
            mHourPicker.setMaxValue(99);
            mHourPicker.setFormatter(TWO_DIGIT_FORMATTER);
            mAmPmButton.setVisibility(View.GONE);
        }
    }

    private void onTimeChanged() {
        // Always reports the field values, not the wheel values, so AMPM listeners receive the
        // 0–23 hour.
        mOnTimeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute(), getCurrentSeconds());
    }

    private void updateMinuteDisplay() {
        // Shows the minute and notifies the listener in the same way as onTimeChanged.
        mMinutePicker.setValue(mCurrentMinute);
        mOnTimeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute(), getCurrentSeconds());
    }

    private void updateSecondsDisplay() {
        // Shows the seconds and notifies the listener in the same way as onTimeChanged.
        mSecondPicker.setValue(mCurrentSeconds);
        mOnTimeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute(), getCurrentSeconds());
    }

    /**
     * Class for managing state storing/restoring.
     */
    private static class SavedState extends BaseSavedState {

        private final int mHour;
        private final int mMinute;

        /**
         * Constructor called from {@link TimePickerWithSeconds#onSaveInstanceState()}
         */
        private SavedState(Parcelable superState, int hour, int minute) {
            super(superState);
            mHour = hour;
            mMinute = minute;
        }

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            super(in);
            // Must read in the same order writeToParcel writes: hour, then minute.
            mHour = in.readInt();
            mMinute = in.readInt();
        }

        public int getHour() {
            return mHour;
        }

        public int getMinute() {
            return mMinute;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The base state is written first so that the Parcel constructor's super(in) reads it
            // back before the two ints.
            super.writeToParcel(dest, flags);
            dest.writeInt(mHour);
            dest.writeInt(mMinute);
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }

        };
    }

    /**
     * Interface definition for a callback to be invoked when the time is
     * changed.
     */
    public interface OnTimeChangedListener {
        /**
         *
         * @param view The view associated with this listener.
         * @param hourOfDay The current hour.
         * @param minuteOfHour The current minute.
         * @param second The current second.
         */
        void onTimeChanged(TimePickerWithSeconds view, int hourOfDay, int minuteOfHour, int second);
    }
}
