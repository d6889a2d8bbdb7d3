/*
 * Shows a static rules layout under dark system bars, with a back button that plays a click and
 * finishes the activity.
 */
package com.telrorix.king.activitiys;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.telrorix.king.R;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.UiUtils;

/** Static rules page; the text lives in the layout. */
public class HowToPlayActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_play);
        UiUtils.applyDarkSystemBars(this);

        findViewById(R.id.ivBack).setOnClickListener(v -> {
            SoundManager.get(this).play("click"); finish();
        });
    }
}
