// Stand-in for Google Play services' SignInButton: a plain button labelled for Google sign-in,
// styled dark or light.
package com.google.android.gms.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {
    public static final int SIZE_WIDE = 1;
    public static final int COLOR_DARK = 0;

    private static final int SIZE_STANDARD = 0;
    private static final int COLOR_LIGHT = 1;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAllCaps(false);
        setStyle(SIZE_STANDARD, COLOR_LIGHT);
    }

    /** SIZE_WIDE shows the full label, other sizes a short one; COLOR_DARK is dark, others light. */
    public void setStyle(int size, int color) {
        setText(size == SIZE_WIDE ? "Sign in with Google" : "Sign in");
        if (color == COLOR_DARK) {
            setBackgroundColor(Color.rgb(0x42, 0x85, 0xF4));
            setTextColor(Color.WHITE);
        } else {
            setBackgroundColor(Color.WHITE);
            setTextColor(Color.DKGRAY);
        }
    }
}
