/*
 * Creates a button with the sign-in string, styled in code rather than from a layout.
 */
package com.prirovan.connector.sdk.view;

import android.content.Context;
import android.widget.Button;

import com.prirovan.connector.sdk.R;

/**
 * The "Sign in with Apple" button: white on black.
 */
public class AppleSignInButton extends Button {
    public AppleSignInButton(Context context) {
        super(context);
        setText(R.string.sdk_apple_sign_in);
        // Keeps the string's own letter case instead of an all-caps button style.
        setAllCaps(false);
        setTextColor(0xFFFFFFFF);
        setBackgroundColor(0xFF000000);
    }
}
