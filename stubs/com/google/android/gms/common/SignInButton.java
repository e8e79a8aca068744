/* Stand-in for Google Sign-In's button (play-services-base): called members only. */
package com.google.android.gms.common;

import android.content.Context;
import android.widget.Button;

import de.tortano.epaper.android.uni.R;

public class SignInButton extends Button {
    public SignInButton(Context context) {
        super(context);
        // A plain Button here; the library's SignInButton is a FrameLayout.
        setText(R.string.standin_google_sign_in);
    }
}
