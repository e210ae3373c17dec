/*
 * A custom title bar that inflates its own layout and fills an icon, two title texts and an
 * optional info button from XML attributes. Every constructor calls init, which wires the child
 * views and keeps the two title TextViews as fields so setTitle can later replace their text. The
 * info button opens a dialog built from the info title and description attributes, and is hidden
 * when both are empty.
 */
package com.fenriro.b55.ui.elements;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.ui.dialogs.SimpleDialogFragment;

public class TitleBar extends RelativeLayout {

    private TextView titleDigitalTextView;
    private TextView titleTextView;

    public TitleBar(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        init(context, attrs);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TitleBar(Context context) {
        super(context);
        init(context, null);
    }

    private void init(final Context context, AttributeSet attr) {
        // Inflated with a null root so nothing is attached yet; the view becomes this layout's
        // child only at the end of init.
        View view = inflate(getContext(), R.layout.layout_titlebar, null);

        ImageView iconImageView = view.findViewById(R.id.titlebar_imageview_icon);
        titleDigitalTextView = view.findViewById(R.id.titlebar_textview_titledigital);
        titleTextView = view.findViewById(R.id.titlebar_textview_title);
        ImageView infoImageView = view.findViewById(R.id.titlebar_imageview_info);

        // When attr is null, as from the one-argument constructor, no attribute is set, so the
        // icon and titles get null and the info button is hidden.
        final TypedArray typedArray = context.obtainStyledAttributes(attr, R.styleable.TitleBar, 0 ,0);
        iconImageView.setImageDrawable(typedArray.getDrawable(R.styleable.TitleBar_tb_icon));
        titleDigitalTextView.setText(typedArray.getString(R.styleable.TitleBar_tb_title_digital));
        titleTextView.setText(typedArray.getString(R.styleable.TitleBar_tb_title));
        final String infoTitle = typedArray.getString(R.styleable.TitleBar_tb_info_title);
        final String infoMessage = typedArray.getString(R.styleable.TitleBar_tb_info_description);
        // The info strings are held in final locals because the click listener reads them after
        // the TypedArray is released.
        typedArray.recycle();
        
        // Hide the info button when there is nothing to show in the dialog
        if (TextUtils.isEmpty(infoTitle) && TextUtils.isEmpty(infoMessage))
            infoImageView.setVisibility(GONE);
        else
            infoImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(infoTitle, infoMessage);
                    // The cast requires the constructor's context to be an AppCompatActivity; the
                    // dialog is shown without a tag.
                    dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), null);
                }
            });

        this.addView(view);   
    }
    
    /**
     * Overwrites both titles set from XML; a null argument clears that text.
     */
    public void setTitle(String digitalTitle, String title)
    {
        titleDigitalTextView.setText(digitalTitle);
        titleTextView.setText(title);
    }
}
