/*
 * Shows the "more" tab, whose single button starts a version check.
 */
package com.vallaRa.more;

import android.os.Bundle;
import android.view.View;

import com.renrelin.frame.activity.BaseActivity;
import com.vallaRa.CheckVersion;
import com.vallaRa.R;

/**
 * 更多: 检查更新
 */
public class MoreActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        findViewById(R.id.btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each tap builds a new CheckVersion bound to this activity.
        new CheckVersion(this).checkVersion(true);
    }
}
