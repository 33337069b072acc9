/*
 * Splash screen that runs entrance animations on the logo, app name and slogan. After 1200 ms it
 * opens the PIN screen Main2Activity when the isPinGenerated preference is "1", and otherwise
 * opens MainActivity directly.
 */
package com.brivotec.checklist;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class HomeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        ImageView imageView = findViewById(R.id.imageView_logo);
        TextView tv_slogan = findViewById(R.id.textView_slogan);
        TextView tv_appName = findViewById(R.id.tv_logoText);

        Animation slide_anim = AnimationUtils.loadAnimation(this, R.anim.slide_anim);
        Animation slide_anim_side = AnimationUtils.loadAnimation(this, R.anim.bottom_animation);

        imageView.setAnimation(slide_anim);
        tv_appName.setAnimation(slide_anim_side);
        tv_slogan.setAnimation(slide_anim_side);

        // The Handler is created in onCreate, so the Runnable runs on the main thread where it can
        // start activities.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Main6Activity.getDefaults("isPinGenerated", "0", HomeActivity.this).equals("1")) {
                    Intent intent = new Intent(HomeActivity.this, Main2Activity.class);
                    startActivity(intent);
                    // A fade replaces the default transition, and finish() after each start keeps
                    // the splash out of the back stack.
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                } else {
                    Intent intent = new Intent(HomeActivity.this, MainActivity.class);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                }
            }
        }, 1200);
    }
}
