/*
 * Dialog for picking a distance on five single-digit wheels plus a unit wheel. The decimal
 * separator is shown after the second digit, so the reported long is the shown number times 1000.
 * The initial value, unit and limits travel in the arguments bundle, and onCreateView sets up the
 * wheels. Every settled wheel change runs validatePickers, which clamps the combined number to the
 * limits and copies the digits into fields. The OK button reports those copied digits and the unit
 * to the host activity, which onAttach requires to implement the listener.
 */
package com.fenriro.b55.ui.elements;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.fenriro.b55.R;
import com.shawnlin.numberpicker.NumberPicker;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.text.DecimalFormatSymbols;

public class KMDialogFragment extends DialogFragment
{
	/**
	 * The unit constants double as the unit wheel's values, whose range is 0 to 1.
	 */
	public static final int UNIT_KM = 0;
	public static final int UNIT_MI = 1;
	
	@Retention(RetentionPolicy.SOURCE)
	@IntDef(value = {UNIT_KM, UNIT_MI})
	public @interface DistanceUnit
	{
	}
	
	private static final String      ARG_INIT = "init";
	private static final String      ARG_UNIT = "init_unit";
	private static final String      ARG_MIN  = "min";
	private static final String      ARG_MAX  = "max";
	private              long        mInit;
	private              int         mUnit;
	private              long        mMin;
	private              long        mMax;
	private              NumberPicker mNpKm1;
	private              NumberPicker mNpKm2;
	private              NumberPicker mNpM1;
	private              NumberPicker mNpM2;
	private              NumberPicker mNpM3;
	private              NumberPicker mNpU;
	private              OnFragmentInteractionListener mListener;
	/**
	 * Digits copied by validatePickers and read by the OK button, so they hold the last clamped
	 * state rather than the live wheels.
	 */
	private              int         mKm1;
	private              int         mKm2;
	private              int         mM1;
	private              int         mM2;
	private              int         mM3;
	
	/**
	 * One instance serves all wheels and keeps a single scroll state, so while any wheel scrolls
	 * no change is validated; the final value is checked once scrolling goes idle.
	 */
	private class NumberPickerListener implements NumberPicker.OnScrollListener, NumberPicker.OnValueChangeListener
	{
		private int scrollState = NumberPicker.OnScrollListener.SCROLL_STATE_IDLE;
		
		@Override
		public void onScrollStateChange(final NumberPicker numberPicker, final int scrollState)
		{
			this.scrollState = scrollState;
			if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE)
				KMDialogFragment.this.validatePickers(numberPicker, numberPicker.getValue());
		}
		
		@Override
		public void onValueChange(final NumberPicker numberPicker, final int oldVal, final int newVal)
		{
			if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE)
				KMDialogFragment.this.validatePickers(numberPicker, newVal);
		}
		
	}
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment
	 *
	 * @param init  initial value is displayed
	 * @param unit  initial unit is displayed
	 * @param min   min value allowed
	 * @param max   max value allowed
	 * @return A new instance of fragment KMDialogFragment.
	 */
	public static KMDialogFragment newInstance(final long init, final int unit, final long min, final long max)
	{
		final KMDialogFragment fragment = new KMDialogFragment();
		final Bundle            args     = new Bundle();
		
		args.putLong(ARG_INIT, init);
		args.putInt(ARG_UNIT, unit);
		args.putLong(ARG_MIN, min);
		args.putLong(ARG_MAX, max);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	public KMDialogFragment()
	{
		// Required empty public constructor
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without arguments, the initial value, unit and both limits stay 0.
		if (getArguments() != null)
		{
			this.mInit = getArguments().getLong(ARG_INIT);
			this.mUnit = getArguments().getInt(ARG_UNIT);
			this.mMin = getArguments().getLong(ARG_MIN);
			this.mMax = getArguments().getLong(ARG_MAX);
		}
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_kmdialog, container, false);
		
		this.mNpKm1 = (NumberPicker) view.findViewById(R.id.numberpicker_km1);
		this.mNpKm2 = (NumberPicker) view.findViewById(R.id.numberpicker_km2);
		this.mNpM1 = (NumberPicker) view.findViewById(R.id.numberpicker_m1);
		this.mNpM2 = (NumberPicker) view.findViewById(R.id.numberpicker_m2);
		this.mNpM3 = (NumberPicker) view.findViewById(R.id.numberpicker_m3);
		this.mNpU = (NumberPicker) view.findViewById(R.id.numberpicker_unit);
		
		final NumberPickerListener listener  = new NumberPickerListener();
		final Typeface             typeface  = Typeface.createFromAsset(getContext().getAssets(), "fonts/Digital-7.ttf");
		final NumberPicker[]       pickers   = new NumberPicker[] {this.mNpKm1, this.mNpKm2, this.mNpM1, this.mNpM2, this.mNpM3};
		
		for (final NumberPicker picker : pickers)
		{
			picker.setMinValue(0);
			picker.setMaxValue(9);
			picker.setWrapSelectorWheel(true);
			picker.setFormatter(R.string.formatter_one_digit);
			picker.setOnValueChangedListener(listener);
			picker.setOnScrollListener(listener);
			picker.setTypeface(typeface);
			picker.invalidate();
		}
		
		// Adds the locale's decimal separator after the second digit, which splits the whole part
		// from the three fractional digits.
		this.mNpKm2.setFormatter(new NumberPicker.Formatter()
		{
			
			@Override
			public String format(int value)
			{
				return String.format(getString(R.string.formatter_one_digit), value) + new DecimalFormatSymbols().getDecimalSeparator();
			}
		});
		
		// Example: init 5000 splits to 0,0,0,5 and shows as 05.000.
		setPickersValue(splitToUnits(this.mInit));
		this.mNpKm2.invalidate();
		
		this.mNpU.setOnValueChangedListener(listener);
		this.mNpU.setMinValue(0);
		this.mNpU.setMaxValue(1);
		this.mNpU.setTypeface(typeface);
		// mUnit is used directly as the wheel position, UNIT_KM or UNIT_MI.
		this.mNpU.setValue(this.mUnit);
		this.mNpU.setFormatter(new NumberPicker.Formatter()
		{
			@Override
			public String format(final int value)
			{
				return (value == UNIT_KM ? getString(R.string.race_length_unit_km) : getString(R.string.race_length_unit_mi));
			}
		});
		this.mNpU.invalidate();
		
		// Runs the clamp once with the shown values so the copied digit fields match the wheels;
		// without it, pressing OK straight away would report 0.
		validatePickers(this.mNpM1, this.mNpM1.getValue());
		
		((Button) view.findViewById(R.id.button_ok)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
				
				// Dismisses first; the result is dropped if the host has already detached.
				if (mListener != null)
					mListener.onFragmentInteraction(combineToDistance(mKm1, mKm2, mM1, mM2, mM3), mUnit);
			}
		});
		
		// HACK allow keypad input
		try
		{
			// Reads the library's private input text field by reflection and clears the input
			// filters of the second-digit and unit wheels so typed text passes unfiltered. If the
			// field is missing or inaccessible, the stack trace is printed and the default filters
			// stay.
			Field inputTextField = NumberPicker.class.getDeclaredField("mInputText");
			inputTextField.setAccessible(true);
			EditText km2InputText = (EditText) inputTextField.get(mNpKm2);
			EditText unitInputText = (EditText) inputTextField.get(mNpU);
			km2InputText.setFilters(new InputFilter[0]);
			unitInputText.setFilters(new InputFilter[0]);
		}
		catch (NoSuchFieldException | IllegalAccessException e)
		{
			e.printStackTrace();
		}
		
		return view;
	}
	
	private void validatePickers(NumberPicker changedNumberPicker, int value)
	{
		// A unit change only records the unit and is never clamped.
		if (changedNumberPicker.equals(this.mNpU))
		{
			this.mUnit = value;
			return;
		}
		long sum;
		
		// The changed wheel contributes the passed value rather than its getValue, since that is
		// the value being checked.
		if (changedNumberPicker.equals(this.mNpKm1))
			sum = combineToDistance(value, mNpKm2.getValue(), mNpM1.getValue(), mNpM2.getValue(), mNpM3.getValue());
		else if (changedNumberPicker.equals(this.mNpKm2))
			sum = combineToDistance(mNpKm1.getValue(), value, mNpM1.getValue(), mNpM2.getValue(), mNpM3.getValue());
		else if (changedNumberPicker.equals(this.mNpM1))
			sum = combineToDistance(mNpKm1.getValue(), mNpKm2.getValue(), value, mNpM2.getValue(), mNpM3.getValue());
		else if (changedNumberPicker.equals(this.mNpM2))
			sum = combineToDistance(mNpKm1.getValue(), mNpKm2.getValue(), mNpM1.getValue(), value, mNpM3.getValue());
		else
			sum = combineToDistance(mNpKm1.getValue(), mNpKm2.getValue(), mNpM1.getValue(), mNpM2.getValue(), value);
		
		// Example: with max 42195 and the wheels at 50000, the wheels are set to 4,2,1,9,5.
		if (sum > this.mMax)
		{
			setPickersValue(splitToUnits(this.mMax));
		}
		else
		{
			if (sum < this.mMin)
				setPickersValue(splitToUnits(this.mMin));
		}
		
		this.mKm1 = this.mNpKm1.getValue();
		this.mKm2 = this.mNpKm2.getValue();
		this.mM1 = this.mNpM1.getValue();
		this.mM2 = this.mNpM2.getValue();
		this.mM3 = this.mNpM3.getValue();
		this.mUnit = this.mNpU.getValue();
	}
	
	/**
	 * The array is least significant first; missing high digits become 0, and digits past the
	 * fifth are ignored.
	 */
	private void setPickersValue(int[] newArrValue)
	{
		this.mNpKm1.setValue(newArrValue.length > 4 ? newArrValue[4] : 0);
		this.mNpKm2.setValue(newArrValue.length > 3 ? newArrValue[3] : 0);
		this.mNpM1.setValue(newArrValue.length > 2 ? newArrValue[2] : 0);
		this.mNpM2.setValue(newArrValue.length > 1 ? newArrValue[1] : 0);
		this.mNpM3.setValue(newArrValue[0]);
	}
	
	/**
	 * Concatenating single digits and parsing the result equals km1*10000 + km2*1000 + m1*100 +
	 * m2*10 + m3; example: 0,5,0,0,0 gives 5000.
	 */
	private static int combineToDistance(int km1, int km2, int m1, int m2, int m3)
	{
		StringBuilder b = new StringBuilder();
		
		b.append(km1).append(km2).append(m1).append(m2).append(m3);
		
		return Integer.parseInt(b.toString());
	}
	
	/**
	 * The array has one slot per character of the decimal string, so 0 still yields one digit;
	 * example: 42195 gives 5,9,1,2,4.
	 */
	private static int[] splitToUnits(long distance)
	{
		int[] units = new int[Long.toString(distance).length()];
		
		for (int c = 0; c < units.length; c++)
		{
			units[c] = (int) (distance % 10);
			distance /= 10;
		}
		
		return units;
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		
		// The host context must implement the listener, or attaching throws.
		if (context instanceof OnFragmentInteractionListener)
			this.mListener = (OnFragmentInteractionListener) context;
		else
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared so a later OK press sends nothing.
		this.mListener = null;
	}
	
	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 */
	public interface OnFragmentInteractionListener
	{
		/**
		 * distance is the five-digit number described above, and unit is UNIT_KM or UNIT_MI.
		 */
		void onFragmentInteraction(long distance, @DistanceUnit int unit);
	}
}
