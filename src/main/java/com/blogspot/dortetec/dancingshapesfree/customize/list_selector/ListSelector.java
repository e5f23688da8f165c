/*
 * Row widget that shows a question and the chosen row's name and keeps its rows in the order
 * addRow was called, so a row's position in the dialog is its index in that list. A click only
 * starts the scale animation; the dialog opens when the animation ends, and the dialogOpen flag
 * blocks further clicks until the dialog is dismissed. A tap in the dialog goes through choose,
 * which updates the label and tells the listener, while selectRow lets code pick a row by value
 * and decide whether the listener hears of it.
 */
package com.blogspot.dortetec.dancingshapesfree.customize.list_selector;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.blogspot.dortetec.dancingshapesfree.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.SelectRow;
import unnamed.ValueListener;

/**
 * Row showing a question and the chosen row's name; a click animates and then opens a dialog
 * listing the rows, where a tap chooses one.
 */
public class ListSelector extends ConstraintLayout {

    /**
     * Kept from the constructor because openDialog builds its AlertDialog with this context.
     */
    private Context context;

    private Animation clickAnimation;

    private AppCompatTextView askLabel;
    private AppCompatTextView resultLabel;

    private ValueListener<SelectRow> selectRowListener;

    private final List<SelectRow> rows = new ArrayList<>();
    /**
     * Index into rows, not a row value; -1 means no row is chosen yet, and the dialog then shows
     * no checked item.
     */
    private int selected = -1;

    /**
     * Set on click and cleared on dismiss, so repeated clicks cannot open a second dialog.
     */
    private boolean dialogOpen = false;

    public ListSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ListSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        inflate(context, R.layout.list_selector, this);

        askLabel = findViewById(R.id.list_selector_ask);
        resultLabel = findViewById(R.id.list_selector_result);

        clickAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.scale);
        // The dialog is opened from the end of the animation, so it only appears after the click
        // animation has played.
        clickAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                openDialog();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        setOnClickListener(v -> onViewClicked(v));
    }

    private void onViewClicked(View view) {
        // A second click during the animation or while the dialog is up is ignored, because the
        // flag is cleared only when the dialog is dismissed.
        if (!dialogOpen) {
            dialogOpen = true;
            startAnimation(clickAnimation);
        }
    }

    private void openDialog() {
        // Names are collected on each opening, so rows added after construction are listed.
        String[] names = new String[rows.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = rows.get(i).name;
        }
        new AlertDialog.Builder(context)
                .setTitle(askLabel.getText())
                .setSingleChoiceItems(names, selected, (dialog, which) -> {
                    choose(which, true);
                    dialog.dismiss();
                })
                .setOnDismissListener(dialog -> dialogOpen = false)
                .show();
    }

    /**
     * Index must be a valid position in rows; a dialog tap passes its item position, which matches
     * because the names were built in list order.
     */
    private void choose(int index, boolean notify) {
        selected = index;
        resultLabel.setText(rows.get(index).name);
        if (notify && selectRowListener != null) {
            selectRowListener.onValue(rows.get(index));
        }
    }

    public void setAsk(String ask) {
        askLabel.setText(ask);
    }

    /**
     * Example: rows added with values 6 then 4 make 4 appear at dialog position 1.
     */
    public void addRow(int value, int nameResId) {
        rows.add(new SelectRow(value, getResources().getString(nameResId)));
    }

    public void setOnSelectRowListener(ValueListener<SelectRow> selectRowListener) {
        this.selectRowListener = selectRowListener;
    }

    /**
     * Takes the first row whose value matches; with no match the selection, label and listener are
     * left untouched.
     */
    public void selectRow(int value, boolean notify) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).value == value) {
                choose(i, notify);
                return;
            }
        }
    }
}
