/*
 * Settings screen that loads the sound-effect, music, pro/normal mode and theme preferences from
 * SoundManager and ThemeManager, shows them on switches, status texts and icons, and writes each
 * user change back. Every change goes through a render helper that refreshes the matching texts
 * and icons, and a theme change also recreates the activity. The pro/normal and theme listeners
 * only act on presses, so render code can set switches without re-entering them. Other rows open
 * info screens, and the cards slide in one after another on entry.
 */
package com.telrorix.king.activitiys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.telrorix.king.R;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.ThemeManager;
import com.telrorix.king.utils.UiUtils;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Switches are used without null checks, so the layout must contain all of them, while the
     * texts and icons are null-checked in the render helpers.
     */
    private SwitchCompat switchSound, switchBgm, switchPro, switchNormal;
    private TextView tvSoundStatusHero, tvSoundSubtitle;
    private TextView tvBgmSubtitle, tvProSubtitle, tvNormalSubtitle;
    private ImageView ivBgmIconRow, ivSoundIconHero, ivSoundIconRow;

    // Theme switches
    private SwitchCompat switchLight, switchDark, switchSystem;
    private TextView     tvThemeStatusHero;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        UiUtils.applyDarkSystemBars(this);

        // ── Sound & BGM bindings ──────────────────────────────────────────────
        switchSound         = findViewById(R.id.switchSound);
        switchBgm           = findViewById(R.id.switchBgm);
        switchPro           = findViewById(R.id.switchPro);
        switchNormal        = findViewById(R.id.switchNormal);
        tvSoundStatusHero   = findViewById(R.id.tvSoundStatusHero);
        tvSoundSubtitle     = findViewById(R.id.tvSoundSubtitle);
        tvBgmSubtitle       = findViewById(R.id.tvBgmSubtitle);
        tvProSubtitle       = findViewById(R.id.tvProSubtitle);
        tvNormalSubtitle    = findViewById(R.id.tvNormalSubtitle);
        ivSoundIconHero     = findViewById(R.id.ivSoundIconHero);
        ivSoundIconRow      = findViewById(R.id.ivSoundIconRow);
        ivBgmIconRow        = findViewById(R.id.ivBgmIconRow);

        // ── Theme bindings ────────────────────────────────────────────────────
        switchLight       = findViewById(R.id.switchLight);
        switchDark        = findViewById(R.id.switchDark);
        switchSystem      = findViewById(R.id.switchSystem);
        tvThemeStatusHero = findViewById(R.id.tvThemeStatusHero);

        // Initial states are applied before any listener is attached, so these setChecked calls
        // save nothing and play no sound.
        SoundManager sm      = SoundManager.get(this);
        boolean      sfxOn   = sm.isSfxEnabled();
        boolean      bgmOn   = sm.isBgmEnabled();
        boolean      proOn   = sm.isProMode();

        switchSound.setChecked(sfxOn);
        switchBgm.setChecked(bgmOn);
        switchPro.setChecked(proOn);
        // Normal is always the inverse of pro, so exactly one of the two starts checked.
        switchNormal.setChecked(!proOn);

        renderSoundState(sfxOn);
        renderBgmState(bgmOn);
        renderModeState(proOn);
        renderThemeState(ThemeManager.getSavedMode(this));

        // Back button
        findViewById(R.id.ivBack).setOnClickListener(v -> {
            // The cancel sound is requested before finish so it starts while the screen closes.
            SoundManager.get(this).play("cancel");
            finish();
        });

        // ── Sound & BGM listeners ─────────────────────────────────────────────
        switchSound.setOnCheckedChangeListener((btn, checked) -> {
            SoundManager.get(this).setSfxEnabled(checked);
            // The click is played only when turning effects on, after the new setting has been
            // saved; turning off stays silent.
            if (checked) SoundManager.get(this).play("click");
            renderSoundState(checked);
        });
        switchBgm.setOnCheckedChangeListener((btn, checked) -> {
            SoundManager.get(this).setBgmEnabled(checked);
            if (checked) SoundManager.get(this).play("click");
            renderBgmState(checked);
        });
        switchPro.setOnCheckedChangeListener((btn, checked) -> {
            if (!btn.isPressed()) return;
            SoundManager.get(this).setProEnabled(checked);
            switchNormal.setChecked(!checked);
            renderModeState(checked);
            SoundManager.get(this).play("click");
        });
        switchNormal.setOnCheckedChangeListener((btn, checked) -> {
            if (!btn.isPressed()) return;
            // Unchecking normal selects pro; for example, checked=false saves that, checks
            // switchPro and renders pro as active.
            SoundManager.get(this).setNormalEnabled(checked);
            switchPro.setChecked(!checked);
            renderModeState(!checked);
            SoundManager.get(this).play("click");
        });

        // ── Row tap → toggle ──────────────────────────────────────────────────
        findViewById(R.id.rowSoundToggle).setOnClickListener(v ->
                switchSound.setChecked(!switchSound.isChecked()));
        findViewById(R.id.rowBgmToggle).setOnClickListener(v ->
                switchBgm.setChecked(!switchBgm.isChecked()));
        // The switch is marked pressed around setChecked so its press-guarded listener treats the
        // row tap as a user action. It is then un-pressed so later code-driven changes are ignored
        // again.
        findViewById(R.id.rowProMode).setOnClickListener(v -> {
            boolean goPro = !switchPro.isChecked();
            switchPro.setPressed(true);
            switchPro.setChecked(goPro);
            switchPro.setPressed(false);
        });
        findViewById(R.id.rowNormalMode).setOnClickListener(v -> {
            boolean goNormal = !switchNormal.isChecked();
            switchNormal.setPressed(true);
            switchNormal.setChecked(goNormal);
            switchNormal.setPressed(false);
        });

        // ── Theme switch listeners (0 = system, 1 = light, 2 = dark) ──────────
        switchLight.setOnCheckedChangeListener((btn, checked) -> {
            if (!btn.isPressed()) return;
            if (checked) applyThemeMode(1);
            else         applyThemeMode(2);
        });
        switchDark.setOnCheckedChangeListener((btn, checked) -> {
            if (!btn.isPressed()) return;
            if (checked) applyThemeMode(2);
            else         applyThemeMode(1);
        });
        switchSystem.setOnCheckedChangeListener((btn, checked) -> {
            if (!btn.isPressed()) return;
            if (checked) applyThemeMode(0);
            else         applyThemeMode(2);
        });

        // ── Theme row tap → select mode ───────────────────────────────────────
        findViewById(R.id.rowLightMode).setOnClickListener(v ->
                applyThemeMode(1));
        findViewById(R.id.rowDarkMode).setOnClickListener(v ->
                applyThemeMode(2));
        findViewById(R.id.rowSystemMode).setOnClickListener(v ->
                applyThemeMode(0));

        // ── Other rows ────────────────────────────────────────────────────────
        View rowRP = findViewById(R.id.rowResponsiblePlay);
        if (rowRP != null) rowRP.setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            startActivity(new Intent(this, ResponsiblePlayActivity.class));
        });
        View rowAS = findViewById(R.id.rowAboutSkill);
        if (rowAS != null) rowAS.setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            startActivity(new Intent(this, AboutSkillActivity.class));
        });
        View rowT = findViewById(R.id.rowTerms);
        if (rowT != null) rowT.setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            startActivity(new Intent(this, TermsActivity.class));
        });
        View rowP = findViewById(R.id.rowPrivacy);
        if (rowP != null) rowP.setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            startActivity(new Intent(this, PrivacyActivity.class));
        });

        // Runs last, after all views are bound and their listeners set.
        animateEntrance();
    }

    // ── Theme apply + recreate ────────────────────────────────────────────────

    private void applyThemeMode(int mode) {
        // The saved mode is read before rendering so a repeated choice can be detected below.
        int current = ThemeManager.getSavedMode(this);
        SoundManager.get(this).play("click");
        // Rendering comes before the early return, so the switches match the choice even when
        // nothing new is saved; the switches changed in code here are ignored by their press
        // guards.
        renderThemeState(mode);
        if (mode == current) return;
        ThemeManager.setMode(this, mode);
        // recreate reruns onCreate, which reads the newly saved mode to restore the switches and
        // status.
        recreate(); // relaunch in the new theme
    }

    /**
     * Modes 0, 1 and 2 check exactly one switch. Any other value leaves all three unchecked and
     * falls into the system branch of the status text.
     */
    private void renderThemeState(int mode) {
        boolean isLight  = mode == 1;
        boolean isDark   = mode == 2;
        boolean isSystem = mode == 0;

        switchLight.setChecked(isLight);
        switchDark.setChecked(isDark);
        switchSystem.setChecked(isSystem);

        if (tvThemeStatusHero != null) {
            String msg;
            if (isLight)       msg = "Light mode is active";
            else if (isDark)   msg = "Dark mode is active";
            else {
                // System mode reports the night state in effect now, so the text may say Dark or
                // Light under the same saved mode.
                boolean sysDark = UiUtils.isDarkModeActive(this);
                msg = "Following system — currently " + (sysDark ? "Dark" : "Light");
            }
            tvThemeStatusHero.setText(msg);
        }
    }

    // ── Sound / BGM / Mode render helpers ────────────────────────────────────

    private void renderSoundState(boolean on) {
        if (tvSoundStatusHero != null)
            tvSoundStatusHero.setText(on ? "Game sounds are ON" : "Game sounds are MUTED");
        if (tvSoundSubtitle != null)
            tvSoundSubtitle.setText(on
                    ? "Master toggle for all SFX"
                    : "All in-game sound effects are muted");
        if (ivSoundIconHero != null)
            ivSoundIconHero.setImageResource(on ? R.drawable.ic_volume_on : R.drawable.ic_volume_off);
        if (ivSoundIconRow != null)
            ivSoundIconRow.setImageResource(on ? R.drawable.ic_volume_on : R.drawable.ic_volume_off);
    }

    private void renderBgmState(boolean on) {
        if (tvBgmSubtitle != null)
            tvBgmSubtitle.setText(on
                    ? "Looping music across all activities"
                    : "Background music is muted");
        if (ivBgmIconRow != null)
            ivBgmIconRow.setImageResource(on ? R.drawable.ic_volume_on : R.drawable.ic_volume_off);
    }

    /**
     * The two subtitles are opposites, so exactly one of them reads "Active".
     */
    private void renderModeState(boolean pro) {
        if (tvProSubtitle != null)
            tvProSubtitle.setText(pro
                    ? "Active — full random SFX library is playing"
                    : "Full random SFX library — multiple sounds for every action");
        if (tvNormalSubtitle != null)
            tvNormalSubtitle.setText(!pro
                    ? "Active — clean & minimal click sound"
                    : "Clean & minimal — single click sound for taps");
    }

    /**
     * Cards run top to bottom with a 60 ms stagger. The last row starts at 480 ms and, with the
     * 420 ms duration, finishes at 900 ms.
     */
    private void animateEntrance() {
        View hero     = findViewById(R.id.cardSettingsHero);
        View heroTheme = findViewById(R.id.cardThemeHero);
        View theme1   = findViewById(R.id.rowLightMode);
        View theme2   = findViewById(R.id.rowDarkMode);
        View theme3   = findViewById(R.id.rowSystemMode);
        View sfx1     = findViewById(R.id.rowNormalMode);
        View sfx2     = findViewById(R.id.rowProMode);
        View sound    = findViewById(R.id.rowSoundToggle);
        View bgm      = findViewById(R.id.rowBgmToggle);
        animateIn(hero,      0L);
        animateIn(heroTheme, 60L);
        animateIn(theme1,    120L);
        animateIn(theme2,    180L);
        animateIn(theme3,    240L);
        animateIn(sfx1,      300L);
        animateIn(sfx2,      360L);
        animateIn(sound,     420L);
        animateIn(bgm,       480L);
    }

    /**
     * A view that is not found is skipped. Each view starts transparent and 28 pixels below its
     * place, then fades in and slides up after its delay.
     */
    private void animateIn(View v, long delay) {
        if (v == null) return;
        v.setAlpha(0f);
        v.setTranslationY(28f);
        v.animate().alpha(1f).translationY(0f)
                .setStartDelay(delay)
                .setDuration(420)
                .start();
    }
}
