/*
 * A card with an icon button and a text label that acts as one clickable view. Taps on the icon
 * are forwarded to the whole view, which plays a scale animation and only then calls the listener
 * given to setOnClickListener. initViews inflates the layout through the overridable
 * inflateLayout, looks up the child views, loads the animation and hooks up the icon button.
 * setEnabled keeps the card, icon and label in step and dims them when disabled.
 */
package com.blogspot.dortetec.dancingshapesfree.customize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.blogspot.dortetec.dancingshapesfree.R;

public class ImageText extends ConstraintLayout {

    private Context context;
    /**
     * Starts as this so it can be used before inflateLayout runs, including from a subclass
     * override called during construction. View.inflate with a parent returns that parent, so it
     * stays this.
     */
    protected ConstraintLayout rootView = this;

    protected AppCompatImageButton iconButton;
    protected AppCompatTextView label;

    private CardView cardView;

    private Animation clickAnimation;
    private View.OnClickListener clickListener;

    private boolean animating = false;

    public ImageText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ImageText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initAnimation() {
        clickAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.scale);
        clickAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (clickListener != null) {
                    // The listener receives rootView rather than the tapped child, so callers see
                    // this view as the click source.
                    clickListener.onClick(rootView);
                }
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void initViews(Context context) {
        this.context = context;
        inflateLayout();

        cardView = findViewById(R.id.image_text_cardview);
        iconButton = findViewById(R.id.image_text_icon);
        label = findViewById(R.id.image_text_text);

        initAnimation();

        // The icon button consumes its own touches. Without this forwarding, taps on the icon
        // would never reach the whole view's click listener.
        iconButton.setOnClickListener(v -> forwardClick(v));
    }

    private void forwardClick(View view) {
        rootView.performClick();
    }

    private void onAnimatedClick(View v) {
        if (isEnabled() && !animating) {
            animating = true;
            startAnimation(clickAnimation);
        }
    }

    /**
     * Called from the constructor, before any subclass fields are initialised. An override may use
     * only state the base class has already set, such as rootView and context.
     */
    protected void inflateLayout() {
        rootView = (ConstraintLayout)inflate(context, R.layout.image_text, this);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        cardView.setEnabled(enabled);
        iconButton.setEnabled(enabled);
        // ImageView's integer alpha uses a 0-255 scale, so 128 is roughly half, matching the 0.5
        // used for the label.
        iconButton.setAlpha(enabled ? 255 : 128);
        label.setAlpha(enabled ? 1F : 0.5F);
    }

    public void setIcon(int id) {
        iconButton.setImageDrawable(ContextCompat.getDrawable(context, id));
    }

    public void setIcon(Bitmap icon) {
        if (icon == null) {
            // A null icon is shown as the empty drawable rather than leaving the previous image in
            // place.
            iconButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.empty));
        } else {
            iconButton.setImageBitmap(icon);
        }
    }

    public void setIcon(Drawable icon) {
        if (icon == null) {
            iconButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.empty));
        } else {
            iconButton.setImageDrawable(icon);
        }
    }

    // The click animation plays first; the listener is called when it ends.
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        clickListener = l;
        if (clickAnimation != null) {
            l = v -> onAnimatedClick(v);
        }
        super.setOnClickListener(l);
    }

    public void setText(String text) {
        label.setText(text);
    }
}
