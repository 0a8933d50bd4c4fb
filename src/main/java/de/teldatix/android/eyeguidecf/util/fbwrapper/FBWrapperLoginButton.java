package de.teldatix.android.eyeguidecf.util.fbwrapper;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.f_2;

/**
 * Exposes f_2 through the two-argument constructor that layout inflation calls.
 */
public class FBWrapperLoginButton extends f_2 {

    public FBWrapperLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
