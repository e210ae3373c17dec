package com.fenriro.b55.ui.elements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.fenriro.b55.R;
import com.fenriro.b55.utils.Utils;

public class IconBackground extends View
{
	private ShapeDrawable shape;
	
    public IconBackground(final Context context)
    {
        super(context);
	    init(context, null);
    }
	
	public IconBackground(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}
    
    public IconBackground(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
	    init(context, attrs);
    }
	
	private void init(final Context context, final AttributeSet attrs)
	{
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.IconBackground, 0, 0);
		// The side length comes from the first styleable attribute, already in pixels, 50 dp by
		// default.
		final int length = typedArray.getDimensionPixelSize(R.styleable.IconBackground_ib_length, Utils.convertDpToPx(context, 50));
		typedArray.recycle();
		
		// The top-right corner is cut by a third of the side. Example: length 90 gives cut 30, so
		// the top edge ends at x 60 and a diagonal reaches (90, 30).
		final int cut = length / 3;
		final int width = length;
		final int height = length;
		
		Path path = new Path();
		
		path.moveTo(0, 0);
		path.lineTo(length - cut, 0);
		path.lineTo(length, cut);
		// Width equals length, so this is the bottom-right corner.
		path.lineTo(length, width);
		path.lineTo(0, height);
		path.close();
		
		// In the layout editor no shape is built, so the background is set to null.
		if (!this.isInEditMode())
		{
			shape = new ShapeDrawable(new PathShape(path, width, height));
			
			shape.setIntrinsicHeight(length);
			shape.setIntrinsicWidth(length);
			
			shape.getPaint().setColor(ContextCompat.getColor(getContext(), R.color.main_color));
			shape.getPaint().setStyle(Paint.Style.FILL);
		}
		this.setBackground(shape);
	}
}
