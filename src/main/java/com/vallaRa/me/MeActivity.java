/*
 * Shows the "me" tab's layout. MainActivityGroup hosts it inside its content area.
 */
package com.vallaRa.me;

import android.os.Bundle;

import com.renrelin.frame.activity.BaseActivity;
import com.vallaRa.R;

/**
 * 主界面的Tab页
 */
public class MeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);
    }
}
