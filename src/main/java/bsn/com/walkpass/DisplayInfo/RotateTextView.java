/*
 * Shows a string as a sequence of one-character TextViews, each rotated by the degree attribute.
 * Colour, size and angle are read once from XML attributes, and setText clears the children and
 * rebuilds them.
 */
package bsn.com.walkpass.DisplayInfo;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import bsn.com.walkpass.R;

public class RotateTextView extends LinearLayout {

    private Context mContext;
    private int degree;
    private String text;
    private int textColor;
    private int textSize;

    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Defaults are degree 0, opaque white and 80 px.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RotateTextView);
        degree = ta.getInteger(R.styleable.RotateTextView_degree, 0);
        text = ta.getString(R.styleable.RotateTextView_text);
        textColor = ta.getColor(R.styleable.RotateTextView_textColor, 0xffffffff);
        textSize = ta.getDimensionPixelSize(R.styleable.RotateTextView_textSize, 80);
        ta.recycle();
        set(text);
    }

    public void setText(String text) {
        clear();
        set(text);
    }

    private void clear() {
        while (getChildCount() > 0) {
            removeViewAt(0);
        }
    }

    private void set(String text) {
        for (int mm = 0; mm < text.length(); mm++) {
            TextView textView = new TextView(mContext);
            // Each character gets a fixed box textSize wide and 1.15 times as tall; at the default
            // 80 px that is 80 by 92.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(textSize, (int) (1.15 * textSize));
            textView.setLayoutParams(lp);
            // The negative 5 px top and bottom margins pull neighbouring characters closer; lp is
            // the object already set on the view, so changing it here still applies.
            lp.setMargins(0, -5, 0, -5);
            textView.setText(text.substring(mm, mm + 1));
            textView.setTextColor(textColor);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // Each character turns about its own centre, so the order of the characters along the
            // layout is unchanged.
            textView.setRotation(degree);
            addView(textView);
        }
    }
}
