/*
 * Opens the main screen with its login view showing, leaves the username empty and types a
 * password, then presses login. The test expects a toast naming the empty field, with the login
 * button still enabled and keeping its usual label, so no sign-in was started.
 */
package com.cyvefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import com.cyvefen.android.activity.MainActivity;

import org.junit.Test;

public class LoginTest extends StandInTestBase {

    @Test
    public void emptyFieldsGiveTheCodesMessageWithoutARequest() {
        MainActivity main = start(MainActivity.class, null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainLoginView).getVisibility());
        type(main, R.id.mainUsernameEdit, "");
        type(main, R.id.mainPasswordEdit, "secret1");
        click(main, R.id.mainLoginButton);
        assertEquals("用户名或密码为空", lastToast());
        Button login = main.findViewById(R.id.mainLoginButton);
        assertTrue(login.isEnabled());
        assertEquals("登录", login.getText().toString());
    }
}
