/*
 * Shows the login layout and, when its one button is tapped, opens the main tab group and finishes
 * itself, so the login screen leaves the back stack. No input is read before moving on.
 */
package com.vallaRa.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.renrelin.frame.activity.BaseActivity;
import com.vallaRa.R;
import com.vallaRa.components.CustomApplication;

/**
 * 登录页
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";
    private Button btn = null;
    private SharedPreferences sp = null;
    private CustomApplication application = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        sp = getSharedPreferences("VallaRa", Context.MODE_PRIVATE);
        application = (CustomApplication) getApplication();
        // initViews must run first, because initEvents dereferences btn, which is null until
        // findViewById assigns it.
        initViews();
        initEvents();

    }

    private void initViews() {
        btn = (Button) findViewById(R.id.btn);
    }

    private void initEvents() {
        btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only btn has this listener, so any tap here leads straight to MainActivityGroup.
        Intent intent = new Intent(this, MainActivityGroup.class);
        startActivity(intent);
        finish();
    }
}
