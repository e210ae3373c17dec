/*
 * Draws a horizontal progress indicator on a black background: a filled shape whose width follows
 * a 0 to 100 value, with a slanted leading edge, plus a black strip over the right padding.
 * setProgress clamps the requested value and animates from the value currently drawn to it over
 * 400 ms. Each animation step stores the new value, forwards it to mParent when one is set, and
 * invalidates so onDraw repaints with it. All three constructors run init, so the paints and the
 * path exist before the first draw.
 */
package com.fenriro.b55.ui.elements;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.fenriro.b55.R;
import com.fenriro.b55.ui.dialogs.ProgressDialogFragment;

public class ProgressBarView extends View {

    /**
     * Value currently drawn, as a percent from 0 to 100; after construction only the animator in
     * setProgress changes it.
     */
    private float mProgressValue = 0f;
    private Paint mProgressPaint;
    private Paint mBgPaint;
    private Paint mClipRightPaint;
    private Path mProgressPath;

    /**
     * Optional receiver of each animated value; while it is null the bar animates without
     * reporting anywhere.
     */
    public ProgressDialogFragment mParent;


    public ProgressBarView(Context context) {
        super(context);
        init();
    }

    public ProgressBarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressBarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init(){
        mProgressValue = 0f;
        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBgPaint = new Paint();
        mClipRightPaint = new Paint();
        mProgressPath = new Path();

        mProgressPaint.setColor(ContextCompat.getColor(getContext(), R.color.main_color_alternative));
        mProgressPaint.setStyle(Paint.Style.FILL);

        mBgPaint.setColor(Color.BLACK);
        mBgPaint.setStyle(Paint.Style.FILL);

        mClipRightPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.black));
        mBgPaint.setStyle(Paint.Style.FILL);

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawRect(0, 0, getWidth(), getHeight(), mBgPaint);

        // The fraction is kept through the scaling and dropped only at the end: 42.7 on a 500 px
        // view gives 213 px.
        int right = (int) (this.mProgressValue* getWidth()/100);

        mProgressPath.reset();
        // The outline runs top-left, end of the top edge, a bottom corner 80 px further right,
        // bottom-left, then back to the start, which slants the leading edge; at 0 progress an 80
        // px wedge still shows.
        mProgressPath.moveTo(getPaddingStart(), getPaddingTop());
        mProgressPath.lineTo(getPaddingStart()+right, getPaddingTop());//top right
        mProgressPath.lineTo(right+80, getHeight()-getPaddingBottom());// Corner
        mProgressPath.lineTo(getPaddingStart(), getHeight()-getPaddingBottom());//bottom left
        mProgressPath.lineTo(getPaddingStart(), getPaddingTop());
        canvas.drawPath(mProgressPath, mProgressPaint);


        // Paints the area from the right padding to the view edge black, so the filled shape is
        // covered wherever it reaches into that padding.
        canvas.drawRect(getWidth()-getPaddingEnd(), getPaddingTop(), getWidth(),
                getHeight()-getPaddingBottom(), mClipRightPaint);
    }


    public void setProgress(int progress){
        setProgress((float) progress);
    }

    public void setProgress(float progress){
        // Clamps to the percent scale that onDraw expects, so 130 becomes 100 and -5 becomes 0.
        if(progress > 100f){
            progress = 100f;
        }

        if(progress < 0f){
            progress = 0f;
        }

        // Starts from the value currently drawn, so a call made during a running animation
        // continues from where the bar is rather than jumping.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(mProgressValue, progress);
        valueAnimator.setDuration(400);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();
                // Repeated frame values are skipped, so mParent and invalidate only see actual
                // changes.
                if(value != mProgressValue) {
                    mProgressValue = value;
                    if(mParent != null){
                        mParent.setCount(value);
                    }
                    invalidate();
                }
            }
        });
        valueAnimator.start();

    }
}
