/*
 * Shows a screen whose text comes from the constant SkillGameConfig.SKILL_MANIFESTO rather than
 * from the layout. Its back button plays a click sound and closes the activity.
 */
package com.telrorix.king.activitiys;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telrorix.king.R;
import com.telrorix.king.utils.SkillGameConfig;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.UiUtils;

/** Explains why the game is a game of skill. */
public class AboutSkillActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_skill);
        UiUtils.applyDarkSystemBars(this);

        TextView tvManifesto = findViewById(R.id.tvSkillManifesto);
        // The wording is set from code, so changing it means editing that constant, not the layout
        // file.
        tvManifesto.setText(SkillGameConfig.SKILL_MANIFESTO);

        findViewById(R.id.ivBack).setOnClickListener(v -> {
            SoundManager.get(this).play("click"); finish();
        });
    }
}
