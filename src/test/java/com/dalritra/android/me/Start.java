package com.dalritra.android.me;

import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.ActivityChangeSet;
import com.dalritra.android.me.ui.ActivityInputEdit;
import com.dalritra.android.me.ui.ActivityLaunch;
import com.dalritra.android.me.ui.ActivityLogin;
import com.dalritra.android.me.ui.ActivityMain2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): brings up the stub server, runs the launcher in Robolectric through the manifest's
 * Application, sets the server address (the setting, then again through the login screen's gear), logs in with the data file's first
 * account and prints each screen it reaches. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        UserDriver.startServer();
        JSONObject user = UserDriver.user(0);
        UserDriver u = new UserDriver();
        u.launch(ActivityLaunch.class, null);
        u.next(ActivityLogin.class, 20000);
        u.click(R.id.rl_btn_setting);
        u.next(ActivityChangeSet.class, 5000);
        u.click(R.id.btn_serverIp);
        u.next(ActivityInputEdit.class, 5000);
        u.type(R.id.et_input, UserDriver.SERVER);
        u.click(R.id.btn_ok);
        u.back();
        u.type(R.id.login_account_auto, user.getString("account"));
        u.type(R.id.login_password_et, user.getString("password"));
        u.click(R.id.login_btn);
        u.next(ActivityMain2.class, 60000);
        u.idle(1500);
        u.show();
    }
}
