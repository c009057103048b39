// Stand-in for com.rarepebble.colorpicker.ColorPickerView (colour picker library, not served
// here). A small working picker: a swatch showing the colour above four 0..255 sliders for
// alpha, red, green and blue. Moving a slider changes the colour.
package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Unlike the library's picker, this stub has no hue and saturation area, no hex field and no
 * showAlpha or showHex options, so a colour can be chosen only with the four sliders.
 */
public class ColorPickerView extends LinearLayout {
    private final View swatch;
    private final SeekBar[] bars = new SeekBar[4]; // alpha, red, green, blue
    private int color = Color.BLACK;
    private boolean settingBars;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int pad = dp(16);
        setPadding(pad, pad, pad, pad);

        swatch = new View(context);
        addView(swatch, new LayoutParams(LayoutParams.MATCH_PARENT, dp(64)));

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (settingBars) return;
                color = Color.argb(bars[0].getProgress(), bars[1].getProgress(),
                        bars[2].getProgress(), bars[3].getProgress());
                swatch.setBackgroundColor(color);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        for (int i = 0; i < bars.length; i++) {
            bars[i] = new SeekBar(context);
            bars[i].setMax(255);
            bars[i].setOnSeekBarChangeListener(listener);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(8);
            addView(bars[i], lp);
        }
        setColor(color);
    }

    public void setColor(int argb) {
        color = argb;
        settingBars = true;
        bars[0].setProgress(Color.alpha(argb));
        bars[1].setProgress(Color.red(argb));
        bars[2].setProgress(Color.green(argb));
        bars[3].setProgress(Color.blue(argb));
        settingBars = false;
        swatch.setBackgroundColor(argb);
    }

    public int getColor() {
        return color;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
