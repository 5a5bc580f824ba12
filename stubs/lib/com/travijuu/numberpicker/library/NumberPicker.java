// Stand-in for the number-picker library (not served by a registry here): a "-", value, "+" row
// that keeps the value between min and max and tells its listener of each step.
package com.travijuu.numberpicker.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.travijuu.numberpicker.library.Enums.ActionEnum;
import com.travijuu.numberpicker.library.Interface.ValueChangedListener;

public class NumberPicker extends LinearLayout {

    private int min = 0;
    private int max = Integer.MAX_VALUE;
    private int value = 0;
    private ValueChangedListener listener;
    private final TextView display;

    /**
     * The library's picker reads its bounds and start value from XML attributes, but this stub
     * ignores attrs, so it always starts at 0 with bounds 0 to Integer.MAX_VALUE.
     */
    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        display = new TextView(context);
        display.setGravity(Gravity.CENTER);
        addView(step("-", -1, ActionEnum.DECREMENT));
        addView(display, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(step("+", 1, ActionEnum.INCREMENT));
        setValue(0);
    }

    private Button step(String label, final int delta, final ActionEnum action) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(v -> {
            int next = value + delta;
            if (next >= min && next <= max) {
                setValue(next);
                if (listener != null) listener.valueChanged(value, action);
            }
        });
        return button;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = Math.max(min, Math.min(value, Math.max(min, max)));
        display.setText(String.valueOf(this.value));
    }

    public void setValueChangedListener(ValueChangedListener listener) {
        this.listener = listener;
    }
}
