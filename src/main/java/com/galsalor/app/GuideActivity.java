/*
 * Shows the first-run guide and keeps its status line current. onCreate wires the buttons once,
 * and onResume reads the accessibility state again every time the screen comes back, so returning
 * from system settings updates the texts without reopening the guide. Both exit buttons share one
 * listener that records the guide as seen and then closes the screen.
 */
package com.galsalor.app;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galsalor.app.data.AccessibilityStatus;
import com.galsalor.app.data.PrefStore;

/**
 * 首次使用的权限引导页：说明应用做什么、不做什么，展示无障碍服务状态。
 * 「稍后再说」或「返回主页」记下已看过并回到主页，之后的启动不再弹出。
 */
public class GuideActivity extends AppCompatActivity {

    private TextView tvStatus;
    private TextView tvRestrictedHint;
    private Button btnBackToMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        tvStatus = findViewById(R.id.tv_status);
        tvRestrictedHint = findViewById(R.id.tv_restricted_hint);
        // The restricted hint is two strings joined by a newline; only onResume decides whether it
        // is visible.
        tvRestrictedHint.setText(getString(R.string.guide_restricted_hint) + "\n"
                + getString(R.string.guide_hint_restricted_action));
        btnBackToMain = findViewById(R.id.btn_back_to_main);

        // 引导页保持打开，用户从设置回来时看到新的状态
        findViewById(R.id.btn_go_enable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
        // One listener serves both btn_later and btn_back_to_main, so the two exits behave the
        // same; the seen flag is written before finish().
        View.OnClickListener leave = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PrefStore(GuideActivity.this).setGuideShown();
                finish();
            }
        };
        findViewById(R.id.btn_later).setOnClickListener(leave);
        btnBackToMain.setOnClickListener(leave);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The three-way state picks every text. Running gives the enabled status and the
        // enter-main label. Restricted gives the restricted status and shows the hint. Any other
        // value falls through to not-enabled with the hint hidden and the back label.
        int status = AccessibilityStatus.query(this);
        boolean running = status == AccessibilityStatus.STATE_RUNNING;
        boolean restricted = status == AccessibilityStatus.STATE_RESTRICTED;
        tvStatus.setText(running ? R.string.guide_status_enabled
                : restricted ? R.string.guide_status_restricted : R.string.guide_status_not_enabled);
        tvRestrictedHint.setVisibility(restricted ? View.VISIBLE : View.GONE);
        btnBackToMain.setText(running ? R.string.guide_enter_main : R.string.guide_back_to_main);
    }
}
