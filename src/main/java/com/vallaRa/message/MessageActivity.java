/*
 * Shows the message tab's layout. MainActivityGroup hosts it and places its window in the content
 * area.
 */
package com.vallaRa.message;

import android.os.Bundle;

import com.renrelin.frame.activity.BaseActivity;
import com.vallaRa.R;

/**
 * 主界面的Tab页
 */
public class MessageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
    }
}
