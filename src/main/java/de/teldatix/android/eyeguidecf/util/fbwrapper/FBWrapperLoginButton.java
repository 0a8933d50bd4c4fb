package de.teldatix.android.eyeguidecf.util.fbwrapper;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Exposes AppCompatButton through the two-argument constructor that layout inflation calls.
 */
public class FBWrapperLoginButton extends AppCompatButton {

    public FBWrapperLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
