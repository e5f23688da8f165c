/*
 * A labelled check box that forwards each checked-state change to two optional listeners. The
 * unnotified listener hears every change, while the check listener can be skipped for one change
 * made through setCheckedState with notifyOnChange false. The notifyOnChange flag is shared by
 * setCheckedState and notifyListeners and is reset after each dispatch, so the suppression lasts
 * for a single notification.
 */
package com.blogspot.dortetec.dancingshapesfree.customize;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.blogspot.dortetec.dancingshapesfree.R;

import unnamed.ValueListener;

public class Check extends ConstraintLayout {

    private Context context;

    private AppCompatTextView textView;
    private AppCompatCheckBox checkBox;

    private boolean notifyOnChange = true;

    private ValueListener<Boolean> unnotifiedCheckListener;
    private ValueListener<Boolean> checkListener;

    public Check(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public Check(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void notifyListeners(boolean checked) {
        if (unnotifiedCheckListener != null) {
            unnotifiedCheckListener.onValue(checked);
        }
        if (notifyOnChange && checkListener != null) {
            checkListener.onValue(checked);
        }
        // Reset so that only the change following setCheckedState(..., false) is silenced; later
        // user clicks notify again.
        notifyOnChange = true;
    }

    private void initViews(Context context) {
        this.context = context;
        inflate(context, R.layout.check, this);

        textView = findViewById(R.id.check_text);
        checkBox = findViewById(R.id.check_check_box);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckChanged(buttonView, isChecked));
    }

    private void onCheckChanged(CompoundButton buttonView, boolean isChecked) {
        notifyListeners(isChecked);
    }

    public void setCheckedState(boolean checkedState, boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
        // When the box already has this state, setChecked would fire no change callback, so
        // listeners are notified here directly. Otherwise setChecked triggers onCheckChanged,
        // which notifies them.
        if (checkBox.isChecked() == checkedState) {
            notifyListeners(checkedState);
        } else {
            checkBox.setChecked(checkedState);
        }
    }

    public void setOnCheckListener(ValueListener<Boolean> checkListener) {
        this.checkListener = checkListener;
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setUnnotifiedCheckListener(ValueListener<Boolean> unnotifiedCheckListener) {
        this.unnotifiedCheckListener = unnotifiedCheckListener;
    }
}
