/*
 * A header button built as a RelativeLayout that inflates an image-and-text layout, fills it from
 * the android:text, android:src and android:enabled attributes, and handles clicks itself. Touch
 * and key dispatch both call the listener stored by setOnClickListener, which is kept here rather
 * than in View. The disabled state dims both children and blocks touches.
 */
package com.fenriro.b55.ui.elements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenriro.b55.R;

public class HeaderButton extends RelativeLayout
{
	private ImageView          headerImageView;
	private TextView           headerTextView;
	private OnClickListener    listener;
	private Rect               targetRect;
	
	public HeaderButton(final Context context, final AttributeSet attrs, final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}
	
	public HeaderButton(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}
	
	public HeaderButton(final Context context)
	{
		super(context);
		init(context, null);
	}
	
	private void init(final Context context, final AttributeSet attrs)
	{
		// init must assign both child views before setEnabled runs, because the overridden
		// setEnabled sets their alpha.
		final View           v   = inflate(this.getContext(), R.layout.button_header, null);
		final TypedArray     a   = context.obtainStyledAttributes(attrs, R.styleable.HeaderButton, 0, 0);
		this.headerTextView  = (TextView) v.findViewById(R.id.button_header_textview);
		this.headerImageView = (ImageView) v.findViewById(R.id.button_header_imageview);
		
		this.headerTextView.setText(a.getString(R.styleable.HeaderButton_android_text));
		this.headerImageView.setImageDrawable(a.getDrawable(R.styleable.HeaderButton_android_src));
		setEnabled(a.getBoolean(R.styleable.HeaderButton_android_enabled, true));
		a.recycle();
		this.addView(v);
	}
	
	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev)
	{
		// A disabled button returns false here, so it takes no touch sequence and its children
		// receive none.
		if (!isEnabled())
			return false;
		
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			// The bounds are recorded in parent coordinates at press time, while event coordinates
			// are local, so the release point is shifted by left and top before the test. Example:
			// with bounds spanning 100 to 300 across, a release at local x 250 becomes 350, which
			// is outside, so no click fires.
			targetRect = new Rect(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
		}
		else if (ev.getAction() == MotionEvent.ACTION_UP)
		{
			if (this.listener != null && targetRect.contains(this.getLeft() + (int) ev.getX(),
			                                                 this.getTop() + (int) ev.getY()))
			{
				this.listener.onClick(this);
			}
		}
		
		// The event still reaches the children after any click.
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (event.getAction() == KeyEvent.ACTION_UP)
		{
			// d-pad center confirm and enter confirm
			if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ||
				event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
			{
				if (this.listener != null && this.isEnabled())
				{
					this.listener.onClick(this);
				}
			}
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void setOnClickListener(final OnClickListener l)
	{
		// The listener is not passed to super, so View's own click handling stays unset and clicks
		// arrive only through the two dispatch overrides.
		this.listener = l;
	}
	
	@Override
	public void setSelected(final boolean selected)
	{
		// Tints the current image: white when selected, gray_light otherwise. An image must be
		// set. The drawable is mutated so the tint stays on this button's image.
		final Drawable d = this.headerImageView.getDrawable();
		final Drawable wrapDrawable = DrawableCompat.wrap(d).mutate();
		final int color = ContextCompat.getColor(this.getContext(), selected ? android.R.color.white : R.color.gray_light);
		DrawableCompat.setTint(wrapDrawable, color);
		this.headerImageView.setImageDrawable(wrapDrawable);
		
		super.setSelected(selected);
	}
	
	@Override
	public void setEnabled(final boolean enabled)
	{
		final float alpha;
		
		// Disabled draws both children at 40 percent opacity.
		if (enabled)
			alpha = 1.0f;
		else
			alpha = 0.4f;
		
		this.headerTextView.setAlpha(alpha);
		this.headerImageView.setAlpha(alpha);
		
		super.setEnabled(enabled);
	}
}
