// Stand-in for com.andrognito.pinlockview.PinLockView (PinLockView library, not served here):
// a plain keypad of Buttons "1".."9", "0" and "DEL" built in code, for a 4 digit PIN.
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The library's PinLockView is a RecyclerView keypad styled from its XML attributes; this one is
 * rows of plain Buttons in a LinearLayout and reads none of those attributes.
 */
public class PinLockView extends LinearLayout {

    /**
     * Fixed at 4 here, while the library takes the length from its pinLength attribute or
     * setPinLength, with 4 as its default.
     */
    private static final int PIN_LENGTH = 4;
    private static final String DELETE_KEY = "DEL";

    private String mPin = "";
    private IndicatorDots mIndicatorDots;
    private PinLockListener mPinLockListener;

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", DELETE_KEY};
        LinearLayout row = null;
        for (int i = 0; i < keys.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            Button button = new Button(context);
            button.setText(keys[i]);
            button.setOnClickListener(mKeyListener);
            // the empty cell left of "0" only keeps the grid in place
            if (keys[i].isEmpty()) button.setVisibility(INVISIBLE);
            row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void attachIndicatorDots(IndicatorDots indicatorDots) {
        mIndicatorDots = indicatorDots;
    }

    public void setPinLockListener(PinLockListener pinLockListener) {
        mPinLockListener = pinLockListener;
    }

    private final OnClickListener mKeyListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String key = ((Button) v).getText().toString();
            if (key.equals(DELETE_KEY)) {
                if (mPin.isEmpty()) return;
                mPin = mPin.substring(0, mPin.length() - 1);
                updateDots();
                if (mPinLockListener == null) return;
                if (mPin.isEmpty()) mPinLockListener.onEmpty();
                else mPinLockListener.onPinChange(mPin.length(), mPin);
            } else {
                mPin = mPin + key;
                updateDots();
                if (mPin.length() < PIN_LENGTH) {
                    if (mPinLockListener != null) mPinLockListener.onPinChange(mPin.length(), mPin);
                    return;
                }
                String pin = mPin;
                mPin = "";
                if (mPinLockListener != null) mPinLockListener.onComplete(pin);
                updateDots();
            }
        }
    };

    private void updateDots() {
        if (mIndicatorDots != null) mIndicatorDots.updateDot(mPin.length());
    }
}
