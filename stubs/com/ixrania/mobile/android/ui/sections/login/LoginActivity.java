/*
 * A plain stand-in for the login screen. Signing in is a sign-in service that this build does not
 * include: the screen only says so.
 */
package com.ixrania.mobile.android.ui.sections.login;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Login (stand-in: signing in is not part of this build)");
        setContentView(text);
    }
}
