/*
 * A button whose left compound drawable is rescaled to a fixed share of the button size, and whose
 * clicks first play a scale animation before reaching the caller's listener. Construction runs
 * setupIcon, which also loads the animation. setOnClickListener then wraps the listener:
 * onAnimatedClick starts the animation, and the animation-end callback calls the stored listener.
 * setGray swaps the icon between the original and a gray copy made on first use, and tints the
 * background to match.
 */
package com.blogspot.dortetec.dancingshapesfree.customize;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.blogspot.dortetec.dancingshapesfree.R;

import unnamed.DrawableTools;

public class AnimatedButton extends AppCompatButton {

    private Animation clickAnimation;
    private View.OnClickListener clickListener;

    /**
     * True from the start of a click animation until its end callback. onAnimatedClick ignores
     * clicks while it is set, so quick taps produce one listener call.
     */
    private boolean animating = false;

    private Drawable icon;
    /**
     * Gray copy of icon, built on the first setGray(true) and reused after that.
     */
    private Drawable grayIcon;

    public AnimatedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupIcon();
    }

    public AnimatedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupIcon();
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
                    clickListener.onClick(AnimatedButton.this);
                }
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void setupIcon() {
        // Index 0 of getCompoundDrawables is the left drawable. Its width-to-height ratio is kept
        // while its height becomes 70% of R.dimen.button_size. For example, bounds of 100x50
        // (ratio 2) with a 60 px size give a height of 42 and a width of 84.
        Drawable drawable = getCompoundDrawables()[0];
        this.icon = drawable;

        float currentIconRatio = (float) drawable.getBounds().width() / drawable.getBounds().height();
        float newIconHeight = getResources().getDimension(R.dimen.button_size) * 0.7F;

        drawable.setBounds(new Rect(0, 0, (int) (currentIconRatio * newIconHeight), (int) (newIconHeight)));
        // setCompoundDrawables, unlike the intrinsic-bounds variant, keeps the bounds just set on
        // the drawable.
        setCompoundDrawables(drawable, null, null, null);

        initAnimation();
    }

    private void onAnimatedClick(View v) {
        if (isEnabled() && !animating) {
            animating = true;
            startAnimation(clickAnimation);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1F : 0.5F);
    }

    public void setGray(boolean gray) {
        int grayColor = ContextCompat.getColor(getContext(), android.R.color.darker_gray);
        int blueColor = ContextCompat.getColor(getContext(), R.color.dark_blue_1);
        if (gray) {
            getBackground().setColorFilter(grayColor, PorterDuff.Mode.MULTIPLY);
            if (grayIcon == null) {
                grayIcon = DrawableTools.toGray(icon);
            }
            setCompoundDrawables(grayIcon, null, null,null);
        } else {
            getBackground().setColorFilter(blueColor, PorterDuff.Mode.MULTIPLY);
            setCompoundDrawables(icon, null, null, null);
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
}
