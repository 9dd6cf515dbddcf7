/*
 * Stand-in for Android-PickerView's OptionsPickerView (com.bigkoo:pickerview, not served by any registry): a
 * dialog with one NumberPicker per option level (the second follows the first when linked) that hands the
 * chosen indexes to the listener on confirm.
 */
package com.bigkoo.pickerview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a plain AlertDialog holding up to two NumberPickers in place of the library's own wheel
 * views. It returns without showing anything when the first list is null or empty, and it never
 * offers a third level.
 */
public class OptionsPickerView<T> {
    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }

    private final Activity activity;
    private final float[] layoutWeight;
    private ArrayList<T> options1 = new ArrayList<>();
    private ArrayList<ArrayList<T>> options2;
    private boolean linkage;
    private int selected1, selected2;
    private boolean cyclic = true;
    private boolean cancelable = true;
    private String confirmText, cancelText;
    private OnOptionsSelectListener listener;

    /**
     * The showPanelIndex and textSize arguments are ignored here, so every picker shows the
     * platform's default text size.
     */
    public OptionsPickerView(Activity activity, int[] showPanelIndex, float[] layoutWeight, float textSize) {
        this.activity = activity;
        this.layoutWeight = layoutWeight;
        confirmText = activity.getString(android.R.string.ok);
        cancelText = activity.getString(android.R.string.cancel);
    }

    /**
     * The size argument is dropped here and in setCancelTextAndSize; only the button label
     * changes.
     */
    public void setConfirmTextAndSize(String text, float size) {
        confirmText = text;
    }

    public void setCancelTextAndSize(String text, float size) {
        cancelText = text;
    }

    public void setPicker(ArrayList<T> options1, ArrayList<ArrayList<T>> options2, boolean linkage) {
        this.options1 = options1;
        this.options2 = options2;
        this.linkage = linkage;
    }

    public void setSelectOptions(int option1, int option2) {
        selected1 = option1;
        selected2 = option2;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
        this.listener = listener;
    }

    public ArrayList<T> getOptions_1() {
        return options1;
    }

    public ArrayList<ArrayList<T>> getOptions_2() {
        return options2;
    }

    public void show() {
        if (options1 == null || options1.isEmpty()) return;
        LinearLayout layout = new LinearLayout(activity);
        final NumberPicker first = addPicker(layout, 0);
        final NumberPicker second = options2 == null || options2.isEmpty() ? null : addPicker(layout, 1);
        fill(first, options1, selected1);
        if (second != null) {
            fill(second, secondFor(first.getValue()), selected2);
            first.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    if (linkage) fill(second, secondFor(newVal), second.getValue());
                }
            });
        }
        new AlertDialog.Builder(activity)
                .setView(layout)
                .setCancelable(cancelable)
                .setNegativeButton(cancelText, null)
                .setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected1 = first.getValue();
                        selected2 = second == null ? 0 : second.getValue();
                        // The third index passed to the listener is always 0, because this stub
                        // has no third option list.
                        if (listener != null) listener.onOptionsSelect(selected1, selected2, 0);
                    }
                })
                .show();
    }

    private NumberPicker addPicker(LinearLayout layout, int index) {
        NumberPicker picker = new NumberPicker(activity);
        float weight = layoutWeight != null && index < layoutWeight.length ? layoutWeight[index] : 1f;
        layout.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight));
        return picker;
    }

    private List<T> secondFor(int index) {
        return options2.get(linkage ? Math.min(index, options2.size() - 1) : 0);
    }

    private void fill(NumberPicker picker, List<T> values, int selected) {
        String[] labels = new String[Math.max(1, values.size())];
        labels[0] = "";
        for (int i = 0; i < values.size(); i++) labels[i] = String.valueOf(values.get(i));
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(labels.length - 1);
        picker.setDisplayedValues(labels);
        picker.setValue(Math.max(0, Math.min(selected, labels.length - 1)));
        picker.setWrapSelectorWheel(cyclic);
    }
}
