package com.rensavio;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see README): launches the app as Android would, against the panel stand-in, with the
 * credentials given as -Dusername and -Dpassword stored as a login would store them (none: none
 * stored), and prints each screen that opens and the texts that it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        try (AndroidHost host = new AndroidHost()) {
            String username = System.getProperty("username", "");
            if (!username.isEmpty())
                SharedPreferenceHelper.setLoggedIn(host.app, username, System.getProperty("password", ""));
            show(host.launch());
            host.waitFor("the next screen or a dialog", () -> AndroidHost.dialogMessage() != null
                    || host.anyActivityStarted());
            if (AndroidHost.dialogMessage() != null)
                System.out.println("Dialog: " + AndroidHost.dialogMessage());
            else
                show(host.follow());
        }
    }

    private static void show(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getName());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0 || hint != null)
                System.out.println("  " + (text.length() > 0 ? text : "[" + hint + "]"));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
