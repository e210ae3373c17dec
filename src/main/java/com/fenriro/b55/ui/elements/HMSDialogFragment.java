package com.fenriro.b55.ui.elements;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenriro.b55.R;
import com.shawnlin.numberpicker.NumberPicker;

/**
 * Picks a duration in seconds as hours, minutes and seconds wheels, kept within [min, max].
 */
public class HMSDialogFragment extends DialogFragment
{
	private static final String      ARG_INIT = "init";
	private static final String      ARG_MIN  = "min";
	private static final String      ARG_MAX  = "max";
	private static final String      ARG_INDEX = "index";
	private              long        mInit;
	private              long        mMin;
	private              long        mMax;
	private              int         mIndex;
	private              NumberPicker mNpH;
	private              NumberPicker mNpM;
	private              NumberPicker mNpS;
	private              OnFragmentInteractionListener mListener;
	private              int         mHours;
	private              int         mMinutes;
	private              int         mSeconds;
	
	/**
	 * Validation runs only when a wheel is idle. Changes during a fling are skipped and the final
	 * value is checked when scrolling stops; taps arrive while idle and are checked at once.
	 */
	private class NumberPickerListener implements NumberPicker.OnScrollListener, NumberPicker.OnValueChangeListener
	{
		private int scrollState = NumberPicker.OnScrollListener.SCROLL_STATE_IDLE;
		
		@Override
		public void onScrollStateChange(final NumberPicker numberPicker, final int scrollState)
		{
			this.scrollState = scrollState;
			if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE)
				validatePickers(numberPicker, numberPicker.getValue());
		}
		
		@Override
		public void onValueChange(final NumberPicker numberPicker, final int oldVal, final int newVal)
		{
			if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE)
				validatePickers(numberPicker, newVal);
		}
		
	}
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment
	 *
	 * @param index     An index that is passed through the dialog to the listener so you know to what it belongs
	 * @param init      initial value is displayed
	 * @param min       min value allowed
	 * @param max       max value allowed
	 * @return A new instance of fragment HMSDialogFragment.
	 */
	public static HMSDialogFragment newInstance(final int index, final long init, final long min, final long max)
	{
		final HMSDialogFragment fragment = new HMSDialogFragment();
		final Bundle            args     = new Bundle();
		
		args.putInt(ARG_INDEX, index);
		args.putLong(ARG_INIT, init);
		args.putLong(ARG_MIN, min);
		args.putLong(ARG_MAX, max);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment
	 *
	 * @param init      initial value is displayed
	 * @param min       min value allowed
	 * @param max       max value allowed
	 * @return A new instance of fragment HMSDialogFragment.
	 */
	public static HMSDialogFragment newInstance(final long init, final long min, final long max)
	{
		final HMSDialogFragment fragment = new HMSDialogFragment();
		final Bundle            args     = new Bundle();
		
		// -1 marks a dialog created without an index; the listener receives -1.
		args.putInt(ARG_INDEX, -1);
		args.putLong(ARG_INIT, init);
		args.putLong(ARG_MIN, min);
		args.putLong(ARG_MAX, max);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	public HMSDialogFragment()
	{
		// Required empty public constructor
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without arguments, init, min and max stay 0, so every selection clamps to 0:00:00.
		if (getArguments() != null)
		{
			this.mIndex = getArguments().getInt(ARG_INDEX);
			this.mInit = getArguments().getLong(ARG_INIT);
			this.mMin = getArguments().getLong(ARG_MIN);
			this.mMax = getArguments().getLong(ARG_MAX);
		}
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_hmsdialog, container, false);
		
		this.mNpH = (NumberPicker) view.findViewById(R.id.numberpicker_h);
		this.mNpM = (NumberPicker) view.findViewById(R.id.numberpicker_m);
		this.mNpS = (NumberPicker) view.findViewById(R.id.numberpicker_s);
		
		final NumberPickerListener listener  = new NumberPickerListener();
		final Typeface             typeface  = Typeface.createFromAsset(getContext().getAssets(), "fonts/Digital-7.ttf");
		final NumberPicker[]       pickers   = new NumberPicker[] {mNpH, mNpM, mNpS};
		
		for (final NumberPicker picker : pickers)
		{
			picker.setMinValue(0);
			picker.setWrapSelectorWheel(true);
			picker.setFormatter(R.string.formatter_two_digit);
			picker.setOnValueChangedListener(listener);
			picker.setOnScrollListener(listener);
			picker.setTypeface(typeface);
		}
		final int[] initHMS = splitToHMS(this.mInit);
		this.mNpH.setValue(initHMS[0]);
		this.mNpM.setValue(initHMS[1]);
		this.mNpS.setValue(initHMS[2]);
		// The hours wheel ends at the hour part of max; for example, 5400 s gives an hours maximum
		// of 1. Minutes and seconds always span 0-59, so the combined value still needs clamping
		// in validatePickers.
		final int[] maxHMS = splitToHMS(this.mMax);
		this.mNpH.setMaxValue(maxHMS[0]);
		this.mNpM.setMaxValue(59);
		this.mNpS.setMaxValue(59);
		// Clamps the initial value and fills mHours/mMinutes/mSeconds, so OK reports a value even
		// if no wheel is touched.
		validatePickers(this.mNpH, initHMS[0]);
		
		((Button) view.findViewById(R.id.button_ok)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// OK reports the cached fields, i.e. the last validated selection, not the raw
				// wheel values.
				dismiss();
				
				if (mListener != null)
					mListener.onFragmentInteraction(mIndex, combineToSeconds(mHours, mMinutes, mSeconds));
			}
		});
		
		return view;
	}
	
	/**
	 * The changed wheel's new value is passed in rather than read from it. A combined total
	 * outside [min, max] resets all three wheels to that bound. Example: max 3600 s with 1:30:00
	 * selected (5400) resets the wheels to 1:00:00.
	 */
	private void validatePickers(NumberPicker changedNumberPicker, int value)
	{
		long sum;
		
		if (changedNumberPicker.equals(this.mNpH))
			sum = combineToSeconds(value, mNpM.getValue(), mNpS.getValue());
		else
		{
			if (changedNumberPicker.equals(this.mNpM))
				sum = combineToSeconds(mNpH.getValue(), value, mNpS.getValue());
			else
				sum = combineToSeconds(mNpH.getValue(), mNpM.getValue(), value);
		}
		
		if (sum > this.mMax)
		{
			int[] maxHMS = splitToHMS(this.mMax);
			this.mNpH.setValue(maxHMS[0]);
			this.mNpM.setValue(maxHMS[1]);
			this.mNpS.setValue(maxHMS[2]);
		}
		else
		{
			if (sum < this.mMin)
			{
				int[] minHMS = splitToHMS(this.mMin);
				this.mNpH.setValue(minHMS[0]);
				this.mNpM.setValue(minHMS[1]);
				this.mNpS.setValue(minHMS[2]);
			}
		}
		
		this.mHours = this.mNpH.getValue();
		this.mMinutes = this.mNpM.getValue();
		this.mSeconds = this.mNpS.getValue();
	}
	
	private static int[] splitToHMS(long secondsTime)
	{
		int[] hms = new int[3];
		// Narrowed to int before splitting. Example: 3725 gives 1 h, 2 min, 5 s.
		int seconds = (int)secondsTime;
		
		hms[0] = seconds / 3600;
		hms[1] = (seconds % 3600) / 60;
		hms[2] = seconds % 60;
		
		return hms;
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		
		// The host activity must implement the listener, or attaching fails.
		if (context instanceof OnFragmentInteractionListener)
			this.mListener = (OnFragmentInteractionListener) context;
		else
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared so a later OK press does not call back into the detached activity.
		this.mListener = null;
	}
	
	/**
	 * A helper to combine hours, minutes and seconds after they have been split
	 *
	 * @param hours   hours to transform
	 * @param minutes minutes to transform
	 * @param seconds seconds to transform
	 * @return the total amount of seconds
	 */
	private static long combineToSeconds(final int hours, final int minutes, final int seconds)
	{
		// Computed in int and then widened. Example: 10:30:15 gives 37815.
		return hours * 3600 + minutes * 60 + seconds;
	}
	
	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 */
	public interface OnFragmentInteractionListener
	{
		void onFragmentInteraction(int index, long newTime);
	}
}
