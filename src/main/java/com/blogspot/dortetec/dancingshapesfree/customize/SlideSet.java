/*
 * A tappable row showing a question and an integer result. A tap plays a scale animation, then
 * opens a dialog with a seek bar for picking a value between minValue and maxValue. Seek bar
 * progress is treated as a 0-100 scale, mapped onto the range by progressToValue and back by
 * getProgress. Confirming stores the value through setResult and passes it to the result listener.
 * The dialogOpen flag, set on tap and cleared when the dialog is dismissed, stops a second dialog
 * from opening.
 */
package com.blogspot.dortetec.dancingshapesfree.customize;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.blogspot.dortetec.dancingshapesfree.R;

import unnamed.ValueListener;

public class SlideSet extends ConstraintLayout {

    private Context context;

    private Animation clickAnimation;

    private AppCompatTextView askLabel;
    private AppCompatTextView resultLabel;

    private ValueListener<Integer> resultListener;

    /**
     * Set when a tap starts the animation and cleared by the dialog's dismiss listener. Taps are
     * ignored while the animation plays or the dialog is open.
     */
    private boolean dialogOpen = false;

    private int result = 0;
    private int minValue = 0;
    private int maxValue = 100;

    public SlideSet(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SlideSet(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private class SlideDialog extends Dialog {

        public SlideDialog(Context context) {
            super(context);
            initDialog();
        }

        private void initDialog() {
            setContentView(R.layout.slide_set_dialog);

            int screenWidth = SlideSet.this.getResources().getDisplayMetrics().widthPixels;
            // The dialog is 95% of the screen width (for example, 1026 px on a 1080 px screen) and
            // as tall as its content.
            getWindow().setLayout((int) (screenWidth * 0.95), WindowManager.LayoutParams.WRAP_CONTENT);
            setCanceledOnTouchOutside(false);

            AppCompatTextView titleLabel = findViewById(R.id.slide_set_dialog_title);
            titleLabel.setText(SlideSet.this.askLabel.getText());

            TextView minLabel = findViewById(R.id.slide_set_dialog_min);
            TextView maxLabel = findViewById(R.id.slide_set_dialog_max);

            AppCompatTextView valueView = findViewById(R.id.slide_set_dialog_value);
            AppCompatSeekBar slideBar = findViewById(R.id.slide_set_dialog_seekbar);

            minLabel.setText(String.valueOf(minValue));
            maxLabel.setText(String.valueOf(maxValue));
            valueView.setText(String.valueOf(result));
            // The slider opens at the position of the current result, so reopening shows the last
            // accepted value.
            slideBar.setProgress(getProgress());

            setOnDismissListener(dialog -> onDismissed(dialog));

            slideBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only the preview text changes while sliding; result stays unchanged until OK
                    // is pressed.
                    valueView.setText(String.valueOf(progressToValue(progress)));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            AnimatedButton okButton = findViewById(R.id.slide_set_ok_button);
            // These are AnimatedButtons, so each handler runs after that button's scale animation
            // ends.
            okButton.setOnClickListener(v -> onOkClicked(slideBar, v));

            AnimatedButton cancelButton = findViewById(R.id.slide_set_cancel_button);
            cancelButton.setOnClickListener(v -> onCancelClicked(v));
        }

        private void dismissSuper() {
            super.dismiss();
        }

        // Dismissal is posted to the main thread.
        @Override
        public void dismiss() {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> dismissSuper());
        }

        private void onDismissed(DialogInterface dialog) {
            dialogOpen = false;
        }

        private void onOkClicked(AppCompatSeekBar slideBar, View view) {
            // Progress is read before dismiss. Because dismissal is only posted, the result is
            // stored and the listener is called while the dialog is still showing.
            int currentProgress = slideBar.getProgress();
            dismiss();
            setResult(progressToValue(currentProgress));
            if (resultListener != null) {
                resultListener.onValue(result);
            }
        }

        private void onCancelClicked(View view) {
            dismiss();
        }
    }

    private void initAnimation() {
        clickAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.scale);
        clickAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A new dialog is built for each open, so it reads the current range, result and
                // question text.
                new SlideDialog(context).show();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private int progressToValue(int progress) {
        // Integer arithmetic truncates. With range 10..60, progress 50 gives 10 + 50*50/100 = 35,
        // and progress 33 gives 10 + 1650/100 = 26.
        return minValue + (progress * (maxValue - minValue) / 100);
    }

    private void initViews(Context context) {
        this.context = context;
        inflate(context, R.layout.slide_set, this);

        askLabel = findViewById(R.id.slide_set_ask);
        resultLabel = findViewById(R.id.slide_set_result);

        initAnimation();

        setOnClickListener(v -> onViewClicked(v));
    }

    private void onViewClicked(View view) {
        if (!dialogOpen) {
            dialogOpen = true;
            startAnimation(clickAnimation);
        }
    }

    private int getProgress() {
        // Inverse of progressToValue: result 35 in range 10..60 gives (35-10)*100/50 = 50.
        return (result - minValue) * 100 / (maxValue - minValue);
    }

    public void setRange(int min, int max) {
        minValue = min;
        maxValue = max;
    }

    public void setAsk(String ask) {
        askLabel.setText(ask);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        askLabel.setAlpha(enabled ? 1F : 0.5F);
        resultLabel.setAlpha(enabled ? 1F : 0.5F);
    }

    public void setOnResultListener(ValueListener<Integer> resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Updates only the stored value and its label. The result listener is not called here, only
     * from the dialog's OK path.
     */
    public void setResult(int result) {
        this.result = result;
        resultLabel.setText(String.valueOf(result));
    }
}
