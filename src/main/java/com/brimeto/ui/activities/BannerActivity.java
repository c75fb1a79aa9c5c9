/*
 * Shows a full-screen banner with a short countdown before moving on to the navigation screen. A
 * Timer thread decrements the remaining seconds once per second and posts each value to a Handler,
 * which updates the label and, when the count reaches zero, starts NavigationActivity and
 * finishes. Tapping the banner or the skip button takes the same route at once and stops the
 * timer. The timer lives only between onResume and onPause, while secondsLeft persists, so a
 * paused countdown resumes from where it stopped.
 */
package com.brimeto.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeto.App;
import com.brimeto.R;

import java.util.Timer;
import java.util.TimerTask;

public class BannerActivity extends BaseActivity {

    private Timer timer;
    private TextView timerLabel;
    private RelativeLayout bannerView;
    private Button skipButton;
    private int secondsLeft = 3;
    /**
     * Created with the activity on the main thread, so its messages run on the UI thread where the
     * label may be touched.
     */
    private CountdownHandler handler = new CountdownHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_banner_activity);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        timerLabel = (TextView) findViewById(R.id.timer_label);
        bannerView = (RelativeLayout) findViewById(R.id.banner_view);
        skipButton = (Button) findViewById(R.id.skip_button);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(App.context, NavigationActivity.class);
                startActivity(intent);
                finish();
                timer.cancel();
            }
        });
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(App.context, NavigationActivity.class);
                startActivity(intent);
                finish();
                timer.cancel();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new Timer is needed on every resume because a cancelled Timer cannot schedule again.
        timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                secondsLeft--;
                // Only arg1, the remaining count, is read by the handler; the what code is not
                // checked.
                handler.obtainMessage(1, secondsLeft, 0).sendToTarget();

                // After three ticks secondsLeft reaches 0 and the task cancels itself.
                if (secondsLeft <= 0)
                    cancel();
            }
        }, 1000, 1000);

    }

    @Override
    public void onPause() {
        super.onPause();
        timer.cancel();
    }

    private class CountdownHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            timerLabel.setText("Осталось: " + msg.arg1 + " секунд");

            // Zero is the last value posted, e.g. 3 → 2 → 1 → 0 over three seconds, so navigation
            // happens when that final message arrives.
            if (msg.arg1 == 0) {
                Intent intent = new Intent();
                intent.setClass(App.context, NavigationActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }
}
