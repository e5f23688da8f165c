/*
 * A variant of ImageText that inflates a different layout and offers setters that size the icon
 * and label from dimension resources.
 */
package com.blogspot.dortetec.dancingshapesfree.customize;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.blogspot.dortetec.dancingshapesfree.R;

public class ImageTextRealSize extends ImageText {

    public ImageTextRealSize(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageTextRealSize(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void inflateLayout() {
        // Runs inside the base constructor, before this class's own fields exist. rootView is
        // already this at that point, so its context is available.
        rootView = (ConstraintLayout) inflate(rootView.getContext(), R.layout.image_text_real_size, this);
    }

    public void setIconSize() {
        iconButton.setMinimumHeight((int) iconButton.getContext().getResources().getDimension(R.dimen.big_image_size));
        iconButton.setMaxHeight((int) iconButton.getContext().getResources().getDimension(R.dimen.big_image_size));
    }

    public void setLabelSize() {
        // getDimension returns pixels, hence the COMPLEX_UNIT_PX unit.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getContext().getResources().getDimension(R.dimen.little_text_size));
    }

}
