/*
 * Recolors an AlertDialog's positive and negative buttons when the dialog is shown, taking both
 * colors from the app's color resources through the context given at construction.
 */
package com.fenriro.b55.ui.elements;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.widget.Button;

import com.fenriro.b55.R;

public class CustomOnShowListener implements DialogInterface.OnShowListener
{
	private final Context context;
	
	public CustomOnShowListener(final Context context)
	{
		this.context = context;
	}
	
	@Override
	public void onShow(final DialogInterface dialogInterface)
	{
		// The cast requires an android.app.AlertDialog with both a positive and a negative button,
		// since getButton returns null for a button the dialog lacks.
		final AlertDialog dialog = (AlertDialog) dialogInterface;
		
		final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		final Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		
		positiveButton.setTextColor(ContextCompat.getColor(context, R.color.dialog_negative_color));
		negativeButton.setTextColor(ContextCompat.getColor(context, R.color.dialog_positive_color));
		positiveButton.invalidate();
		negativeButton.invalidate();
	}
}
