/*
 * Lets the host react to the back key while the soft keyboard is open. A back release is caught
 * before the input method sees it and is handed to the HandleDismissingKeyboard callback.
 */
package com.fenriro.b55.ui.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class FenriroEditText extends EditText
{
	private HandleDismissingKeyboard	handleDismissingKeyboard;
	
	public void setHandleDismissingKeyboard(HandleDismissingKeyboard handleDismissingKeyboard)
	{
		this.handleDismissingKeyboard = handleDismissingKeyboard;
	}
	
	public FenriroEditText(Context context)
	{
		super(context);
	}
	
	public FenriroEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public FenriroEditText(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}
	
	public FenriroEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		// Only the release of back is consumed, and the callback must be set beforehand because it
		// is called without a null check. Every other event goes on through the normal key
		// dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
		{
			handleDismissingKeyboard.dismissKeyboard();
			
			return true;
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	// lets the owner hide the keyboard itself when back is pressed
	public interface HandleDismissingKeyboard
	{
		void dismissKeyboard();
	}
}
