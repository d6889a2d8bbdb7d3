/*
 * Robolectric tests for the settings screen, the responsible-play limits, the terms and privacy
 * pages, support contact and the about and how-to-play pages. Most tests build one activity, click
 * rows or buttons, and check either the toast, the next started intent, or the text on the screen.
 * Persistence is checked by reading the stored choice through a fresh instance: a released and
 * re-fetched SoundManager, or a newly built ResponsiblePlayActivity.
 */
package com.telrorix.king.lobby;

import static com.telrorix.king.lobby.LobbyTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import com.telrorix.king.R;
import com.telrorix.king.TestSupport;
import com.telrorix.king.activitiys.AboutSkillActivity;
import com.telrorix.king.activitiys.HowToPlayActivity;
import com.telrorix.king.activitiys.PrivacyActivity;
import com.telrorix.king.activitiys.ResponsiblePlayActivity;
import com.telrorix.king.activitiys.SettingsActivity;
import com.telrorix.king.activitiys.SupportActivity;
import com.telrorix.king.activitiys.TermsActivity;
import com.telrorix.king.utils.SkillGameConfig;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.ThemeManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, responsible play and the static pages. */
public class SettingsTest extends TestSupport {

    /**
     * Takes the next started activity's class name, which also removes it from the queue. It
     * throws NullPointerException if nothing was started.
     */
    static String opened(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsToggleSoundsThemeAndOpenRows() {
        SoundManager.get(RuntimeEnvironment.getApplication()).release();  // as a fresh process
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity s = c.get();
        // Defaults for a fresh start: sounds on and dark theme.
        assertEquals("Game sounds are ON", text(s, R.id.tvSoundStatusHero));
        assertEquals("Dark mode is active", text(s, R.id.tvThemeStatusHero));

        // Three toggles in turn: effects off, background music off, and pro mode on, which
        // unchecks the normal-mode switch.
        s.findViewById(R.id.rowSoundToggle).performClick();
        s.findViewById(R.id.rowBgmToggle).performClick();
        s.findViewById(R.id.rowProMode).performClick();
        assertEquals("Game sounds are MUTED", text(s, R.id.tvSoundStatusHero));
        assertEquals("Background music is muted", text(s, R.id.tvBgmSubtitle));
        assertFalse(((SwitchCompat) s.findViewById(R.id.switchNormal)).isChecked());
        SoundManager.get(s).release();  // the choices are kept for the next start
        // A new instance after release must load the three choices that were just stored.
        SoundManager sm = SoundManager.get(s);
        assertFalse(sm.isSfxEnabled());
        assertFalse(sm.isBgmEnabled());
        assertTrue(sm.isProMode());

        s.findViewById(R.id.rowLightMode).performClick();
        // Choosing light mode both saves MODE_LIGHT and sets the app-wide night mode to NO.
        assertEquals(ThemeManager.MODE_LIGHT, ThemeManager.getSavedMode(s));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // Fetched again from the controller, so the checks read the screen as it stands after the
        // theme change.
        s = c.get();
        assertEquals("Light mode is active", text(s, R.id.tvThemeStatusHero));
        assertTrue(((SwitchCompat) s.findViewById(R.id.switchLight)).isChecked());

        int[] rows = {R.id.rowResponsiblePlay, R.id.rowAboutSkill, R.id.rowTerms, R.id.rowPrivacy};
        Class<?>[] opens = {ResponsiblePlayActivity.class, AboutSkillActivity.class, TermsActivity.class, PrivacyActivity.class};
        shadowOf(s).clearNextStartedActivities();
        // These rows open their pages at once, so no idle is needed before reading the started
        // activity.
        for (int i = 0; i < rows.length; i++) {
            s.findViewById(rows[i]).performClick();
            assertEquals(opens[i].getName(), opened(s));
        }
        // The SoundManager instance is released again so its state does not carry into other
        // tests.
        SoundManager.get(s).release();
    }

    @Test
    public void responsiblePlayStoresAndShowsLimits() {
        ResponsiblePlayActivity r = Robolectric.buildActivity(ResponsiblePlayActivity.class).setup().get();
        // Defaults: 5000 deposit limit per day with nothing used, a 120-minute session limit, and
        // no self-exclusion.
        assertEquals("₹5000 / day  ·  used today ₹0", text(r, R.id.tvDepositLimit));
        assertEquals("120 min", text(r, R.id.tvSessionLimit));
        assertEquals("Not active", text(r, R.id.tvSelfExStatus));

        r.findViewById(R.id.rowDepositLimit).performClick();
        // The deposit and session rows each open an input dialog that save() fills in.
        save("1500");
        r.findViewById(R.id.rowSessionLimit).performClick();
        save("45");
        assertEquals("Saved ✓", ShadowToast.getTextOfLatestToast());
        r.findViewById(R.id.rowSelfExclude).performClick();
        // The second choice in the self-exclusion list starts a 7-day cooling-off period.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Cooling-off active for 7 days", ShadowToast.getTextOfLatestToast());

        // A newly built screen must show 1500, 45 and an active exclusion, which proves the values
        // were stored and not only shown.
        ResponsiblePlayActivity again = Robolectric.buildActivity(ResponsiblePlayActivity.class).setup().get();
        assertEquals("₹1500 / day  ·  used today ₹0", text(again, R.id.tvDepositLimit));
        assertEquals("45 min", text(again, R.id.tvSessionLimit));
        assertTrue(text(again, R.id.tvSelfExStatus).startsWith("Active · ends "));
        assertTrue(SkillGameConfig.isSelfExcluded(again));
    }

    /**
     * The latest alert dialog's own view must itself be the EditText; the value is typed there and
     * the positive button is pressed.
     */
    private static void save(String value) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(value);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
    }

    @Test
    public void termsAndPrivacyNeedTheBoxTicked() {
        // Each row lists the page class, checkbox id, button id, toast when unticked and toast
        // when ticked.
        Object[][] pages = {
                {TermsActivity.class, R.id.cbAgree, R.id.btnAgree, "Please accept terms", "Accepted"},
                {PrivacyActivity.class, R.id.cbAgreePrivacy, R.id.btnGotItPrivacy,
                        "Please confirm you have read the policy", "Thank you"},
        };
        for (Object[] p : pages) {
            @SuppressWarnings("unchecked")
            Activity a = Robolectric.buildActivity((Class<? extends Activity>) p[0]).setup().get();
            // With the box unticked, the button only toasts and the page stays open; once ticked,
            // it toasts and finishes.
            a.findViewById((int) p[2]).performClick();
            assertEquals(p[3], ShadowToast.getTextOfLatestToast());
            assertFalse(a.isFinishing());
            ((CheckBox) a.findViewById((int) p[1])).setChecked(true);
            a.findViewById((int) p[2]).performClick();
            assertEquals(p[4], ShadowToast.getTextOfLatestToast());
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void supportOpensMailAndChatLinks() {
        SupportActivity s = Robolectric.buildActivity(SupportActivity.class).setup().get();
        s.findViewById(R.id.rowEmail).performClick();
        // The email row starts a chooser, so the mail intent is read from its EXTRA_INTENT along
        // with its address and subject.
        Intent mail = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@help-desk.example", mail.getDataString());
        assertEquals("Support request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The two chat rows open their links directly, not through a chooser.
        s.findViewById(R.id.rowWhatsapp).performClick();
        assertEquals("https://wa.me/000000000000", shadowOf(s).getNextStartedActivity().getDataString());
        s.findViewById(R.id.rowTelegram).performClick();
        assertEquals("https://t.me/example_support", shadowOf(s).getNextStartedActivity().getDataString());

        // Send checks the subject first, then the message, and only with both filled sends a
        // chooser whose inner intent carries them.
        s.findViewById(R.id.btnSendMessage).performClick();
        assertEquals("Enter a subject", ShadowToast.getTextOfLatestToast());
        ((EditText) s.findViewById(R.id.etSubject)).setText("Coins missing");
        s.findViewById(R.id.btnSendMessage).performClick();
        assertEquals("Enter a message", ShadowToast.getTextOfLatestToast());
        ((EditText) s.findViewById(R.id.etMessage)).setText("My win was not credited.");
        s.findViewById(R.id.btnSendMessage).performClick();
        Intent form = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Coins missing", form.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("My win was not credited.", form.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutSkillAndHowToPlayShowTheirPages() {
        AboutSkillActivity about = Robolectric.buildActivity(AboutSkillActivity.class).setup().get();
        // The about page shows the SKILL_MANIFESTO constant unchanged, and its back icon finishes
        // the screen, as it does on the how-to-play page.
        assertEquals(SkillGameConfig.SKILL_MANIFESTO, text(about, R.id.tvSkillManifesto));
        about.findViewById(R.id.ivBack).performClick();
        assertTrue(about.isFinishing());
        HowToPlayActivity how = Robolectric.buildActivity(HowToPlayActivity.class).setup().get();
        how.findViewById(R.id.ivBack).performClick();
        assertTrue(how.isFinishing());
    }
}
