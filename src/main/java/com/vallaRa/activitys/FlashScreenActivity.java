package com.vallaRa.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.renrelin.frame.activity.BaseActivity;
import com.renrelin.frame.utils.LogUtil;
import com.vallaRa.R;

public class FlashScreenActivity extends BaseActivity {

    /**
     * Created during construction on the main thread, so handleMessage runs on the UI thread. Any
     * message, whatever its code, opens the login screen and closes the splash, unless the splash
     * was already closed (e.g. by Back).
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (!isFinishing()) {
                Intent intent = new Intent(FlashScreenActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
            return false;
        }
    });
    private SharedPreferences sharedPreferences = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_flash_screen);
        sharedPreferences = getSharedPreferences("VallaRa", Context.MODE_PRIVATE);
        // The wait runs off the UI thread so the splash layout can draw meanwhile.
        Thread timer =new Thread(new SplashTimer());
        timer.start();
    }

    private class SplashTimer implements Runnable{

        @Override
        public void run() {
            try {
                // The splash shows for about one second. An interrupt is only logged, and the
                // switch then happens at once.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LogUtil.e("FlashScreenActivity", e.getMessage());
            }
            handler.sendEmptyMessage(1);
        }
    }
}
