/*
 * Lets the user view and change the stored server address. Tapping the button opens
 * ActivityInputEdit with the current text. Returned text that is not blank is written to the
 * config and to MeContants.serverIp and shown again.
 */
package com.dalritra.android.me.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.util.StringUtils;

public class ActivityChangeSet extends BaseActivity implements View.OnClickListener
{
    private View            btn_serverIp;
    private TextView serverIp;

    /**
     * Static guard against opening the editor twice; cleared on tap, set back in onActivityResult,
     * and shared by every instance of this screen.
     */
    private static boolean boo   = true;

    @Override
    protected void proformCreate(Bundle savedInstanceState)
    {
        super.proformCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_changeset);
        btn_serverIp = findViewById(R.id.btn_serverIp);
        btn_serverIp.setOnClickListener(this);
        serverIp = (TextView)findViewById(R.id.serverIp);
        showData();

    }

    private void showData()
    {
        serverIp.setText(getUltraApp().getConfig().getMeServerIp());
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_serverIp:
                // While an edit is pending, further taps do nothing.
                if (boo)
                {
                    boo = false;
                    // The button's own id doubles as the flag the editor returns, which
                    // onInputEdit switches on.
                    openEditActivity(R.string.btn_serverIp, R.id.serverIp, 1,
                            R.id.btn_serverIp, null);
                }
        }
    }

    private void onInputEdit(int flag, String text)
    {
        // Blank or null text leaves the stored address untouched.
        if (StringUtils.isBlank(text)) return;
        switch (flag)
        {
            case R.id.btn_serverIp:
                getUltraApp().getConfig().setMeServerIp(text);
                MeContants.serverIp = text;
                showData();
                break;
        }
    }

    @SuppressWarnings("deprecation")
    private void openEditActivity(int titleResId, int textResId, int row, int flag, String inputType)
    {
        Intent intent = new Intent(this, ActivityInputEdit.class);
        String title = this.getResources().getString(titleResId);
        intent.putExtra("title", title);
        intent.putExtra("flag", flag);
        intent.putExtra("row", row);
        if (!StringUtils.isBlank(inputType)) intent.putExtra("inputType", inputType);

        TextView et = (TextView) findViewById(textResId);
        if (et != null)
        {
            String text = ((TextView) et).getText().toString();
            intent.putExtra("text", text);
        }
        // 10000 is the request code onActivityResult matches.
        startActivityForResult(intent, 10000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Reset before the switch, so any returned result, even a cancel with null data, enables
        // the button again.
        boo = true;
        switch (requestCode)
        {
            case 10000:
                if (data != null)
                {
                    int flag = data.getIntExtra("flag", -1);
                    String text = data.getStringExtra("text");
                    // A missing flag extra reads as -1 and is skipped.
                    if (flag != -1) onInputEdit(flag, text);
                }
                break;
        }
    }
    public void onCaBootTokenAfterTime(){
        // Shows a one-button dialog that names ActivityLogin as its target.
        this.createOneButtonDialog(this, ActivityLogin.class);
    }
}
