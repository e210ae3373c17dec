package com.fenriro.b55.ui.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * Group of segmented choice buttons: a RadioGroup whose RadioButtons are its direct children.
 */
public class SegmentedGroup extends RadioGroup {

    public SegmentedGroup(Context context) {
        super(context);
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
