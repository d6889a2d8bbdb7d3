/*
 * Shows the player's daily deposit limit, session time limit and self-exclusion status, all read
 * from SkillGameConfig. Each editable row opens a dialog that writes its setting back through
 * SkillGameConfig and then calls refresh to redraw all three labels. onCreate looks up the three
 * status TextViews once, and every listener captures them, so any save re-renders the whole panel.
 * The helpline row only opens a dialog of fixed text and changes no state.
 */
package com.telrorix.king.activitiys;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.telrorix.king.R;
import com.telrorix.king.utils.SkillGameConfig;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Responsible Gaming hub — daily deposit limit, session time limit, self-exclusion, helpline info. */
public class ResponsiblePlayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_responsible_play);
        UiUtils.applyDarkSystemBars(this);

        final TextView tvDeposit = findViewById(R.id.tvDepositLimit);
        final TextView tvSession = findViewById(R.id.tvSessionLimit);
        final TextView tvSelfEx = findViewById(R.id.tvSelfExStatus);

        // Fill the labels before any listener is attached, so the screen opens with the stored
        // values.
        refresh(tvDeposit, tvSession, tvSelfEx);

        findViewById(R.id.ivBack).setOnClickListener(v -> {
            SoundManager.get(this).play("click"); finish();
        });

        // The dialog is prefilled with the current limit. TYPE_CLASS_NUMBER only limits the
        // keyboard to digits and does no range check, so any value that parses is passed straight
        // to the setter.
        findViewById(R.id.rowDepositLimit).setOnClickListener(v -> {
            EditText et = new EditText(this);
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
            et.setText(String.valueOf(SkillGameConfig.getDailyDepositLimit(this)));
            new AlertDialog.Builder(this)
                    .setTitle("Daily deposit limit (₹)")
                    .setMessage("Maximum amount you may add to your wallet per day. Set 0 to disable real-money deposits entirely.")
                    .setView(et)
                    .setPositiveButton("Save", (d, w) -> {
                        // Empty or too-large input makes parseInt throw. The catch then saves
                        // nothing and shows an error toast instead.
                        try { SkillGameConfig.setDailyDepositLimit(this, Integer.parseInt(et.getText().toString().trim()));
                            // Redraw only after the setter returns, so the label shows what
                            // SkillGameConfig now holds rather than the raw input.
                            refresh(tvDeposit, tvSession, tvSelfEx);
                            Toast.makeText(this, "Saved ✓", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(this, "Please enter a valid number", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("Cancel", null).show();
        });

        // This follows the same dialog, prefill, parse and refresh pattern as the deposit row, but
        // it reads and writes the session limit in minutes.
        findViewById(R.id.rowSessionLimit).setOnClickListener(v -> {
            EditText et = new EditText(this);
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
            et.setText(String.valueOf(SkillGameConfig.getSessionLimitMin(this)));
            new AlertDialog.Builder(this)
                    .setTitle("Session time limit (minutes)")
                    .setMessage("We will gently remind you to take a break after this many minutes of continuous play.")
                    .setView(et)
                    .setPositiveButton("Save", (d, w) -> {
                        // The same parse rule as the deposit dialog applies: unparseable input is
                        // not saved and an error toast is shown.
                        try { SkillGameConfig.setSessionLimitMin(this, Integer.parseInt(et.getText().toString().trim()));
                            refresh(tvDeposit, tvSession, tvSelfEx);
                            Toast.makeText(this, "Saved ✓", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(this, "Please enter a valid number", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("Cancel", null).show();
        });

        findViewById(R.id.rowSelfExclude).setOnClickListener(v -> {
            String[] opts = { "24 hours", "7 days", "30 days" };
            // opts and hrs are parallel arrays indexed by the tapped item w. For example, choosing
            // "7 days" gives w = 1, so hrs[1] = 168 hours (24 × 7) is stored and opts[1] is echoed
            // in the toast.
            int[]   hrs   = { 24, 168, 24*30 };
            new AlertDialog.Builder(this)
                    .setTitle("Self-exclude (cooling-off)")
                    .setMessage("Real-money matches and deposits will be blocked for the chosen period. Free-Play remains available. This cannot be undone before the period ends.")
                    .setItems(opts, (d, w) -> {
                        // The period is passed in hours. refresh then reads isSelfExcluded and
                        // selfExcludeUntil back, so the label reflects whatever end time
                        // SkillGameConfig derived.
                        SkillGameConfig.selfExcludeHours(this, hrs[w]);
                        refresh(tvDeposit, tvSession, tvSelfEx);
                        Toast.makeText(this, "Cooling-off active for " + opts[w], Toast.LENGTH_LONG).show();
                    })
                    .setNegativeButton("Cancel", null).show();
        });

        // This dialog only shows text and has an OK button with a null listener, so nothing is
        // saved.
        findViewById(R.id.rowHelpline).setOnClickListener(v ->
                new AlertDialog.Builder(this)
                        .setTitle("Need help?")
                        .setMessage("If gaming is affecting your finances, relationships or well-being, please reach out:\n\n"
                                + "• iCall (TISS) — 9152987821\n"
                                + "• NIMHANS Helpline — 080-46110007\n"
                                + "• Vandrevala Foundation — 1860-2662-345\n\n"
                                + "Dice King supports responsible play. Use deposit limits and cooling-off whenever you need.")
                        .setPositiveButton("OK", null)
                        .show());
    }

    /**
     * Rebuilds all three labels from SkillGameConfig on every call, which keeps no state in the
     * activity. It runs after each save and once at startup.
     */
    private void refresh(TextView dep, TextView sess, TextView excl) {
        // The deposit line combines two stored values, for example a limit of 500 and 120 used
        // gives "₹500 / day  ·  used today ₹120".
        dep.setText("₹" + SkillGameConfig.getDailyDepositLimit(this) + " / day  ·  used today ₹" + SkillGameConfig.getDailyDepositUsed(this));
        sess.setText(SkillGameConfig.getSessionLimitMin(this) + " min");
        if (SkillGameConfig.isSelfExcluded(this)) {
            // The end time is passed to Date(long), so it is treated as epoch milliseconds and
            // formatted with a 12-hour clock and AM/PM in the device's default locale.
            long until = SkillGameConfig.selfExcludeUntil(this);
            SimpleDateFormat f = new SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault());
            excl.setText("Active · ends " + f.format(new Date(until)));
            // Red marks an active cooling-off, and the muted grey-blue below marks the inactive
            // state.
            excl.setTextColor(0xFFFF5252);
        } else {
            excl.setText("Not active");
            excl.setTextColor(0xFFA4B0C9);
        }
    }
}
