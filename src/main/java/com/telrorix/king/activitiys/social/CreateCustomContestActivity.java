/*
 * Builds a screen where the signed-in user sets up a custom contest and invites friends. The user
 * picks free or paid entry, a format, a target score and a play mode, and picks friends from a
 * list. Each setter stores its choice in a field, updates which option looks selected, and
 * refreshes the prize line where it affects it. The friend list comes from a live database
 * listener on the user's friends node, plus one live profile listener per friend that fills in
 * names and photos. On create, the choices are checked and confirmed in a dialog, then sent to
 * CustomContestHelper, and on success the host is sent to the waiting room.
 */
package com.telrorix.king.activitiys.social;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.king.R;
import com.telrorix.king.adapters.social.FriendSelectAdapter;
import com.telrorix.king.models.social.Friend;
import com.telrorix.king.utils.AppDialogs;
import com.telrorix.king.utils.Constants;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.NetworkStateManager;
import com.telrorix.king.utils.SkillGameConfig;
import com.telrorix.king.utils.SoundHelper;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.UiUtils;
import com.telrorix.king.utils.social.CustomContestHelper;
import com.telrorix.king.utils.social.SocialHelper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateCustomContestActivity extends AppCompatActivity {

    /** Optional pre-selected friend UID */
    public static final String EXTRA_PRESELECT_UID = "preselect_uid";

    /**
     * Backing list shared with selectAdapter; it is cleared and refilled on every friends
     * snapshot, so adapter positions are only valid until the next update.
     */
    private final List<Friend> friends = new ArrayList<>();
    /**
     * Profile listeners keyed by friend uid, so each can be removed from FirebaseHelper.user(uid)
     * when the list is rebuilt or the screen is destroyed.
     */
    private final Map<String, ValueEventListener> profileListeners = new HashMap<>();

    // View refs
    private View optModeFree, optModePaid;
    private View sectionEntry;
    private EditText etEntryFee;
    private TextView quick10, quick25, quick50, quick100;
    private View optFmt1v1, optFmt1v2, optFmt1v3, optFmt1v4;
    private View optTarget50, optTarget100;
    private TextView tvPrizeAmount, tvSelectedHint, tvNoFriends;
    private RecyclerView rvSelect;
    private View btnCreate;

    /**
     * Current form state read by computePrize and doCreate; onCreate sets each of these through
     * its setter, which overrides these field defaults.
     */
    private boolean modePaid = false;
    private String matchType = "1v1";
    private int maxPlayers = 2;
    private int targetScore = 100;
    private String playMode = "classic";

    private FriendSelectAdapter selectAdapter;
    private ValueEventListener friendsListener;
    private View optModeClassicCC, optModeHoldRollCC;

    // Guards against double-tap creating duplicate contests.
    private boolean creatingInFlight = false;

    // Pre-selected friend UID if launched from invite flow
    private String preselectUid = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_custom_contest);
        UiUtils.applyDarkSystemBars(this);

        preselectUid = getIntent().getStringExtra(EXTRA_PRESELECT_UID);

        // bindViews must run first, because wireListeners and attachFriends use the bound views
        // and selectAdapter, and setFormat below calls selectAdapter.setMaxSelectable.
        bindViews();
        wireListeners();
        attachFriends();

        // Defaults — setFormat already configures selectAdapter.maxSelectable
        setModePaid(false);
        setFormat("1v1");
        setTarget(100);
        recalcPrize();
    }

    private void bindViews() {
        optModeFree = findViewById(R.id.optModeFree);
        optModePaid = findViewById(R.id.optModePaid);
        sectionEntry = findViewById(R.id.sectionEntry);
        etEntryFee = findViewById(R.id.etEntryFee);
        quick10 = findViewById(R.id.quick10);
        quick25 = findViewById(R.id.quick25);
        quick50 = findViewById(R.id.quick50);
        quick100 = findViewById(R.id.quick100);
        optFmt1v1 = findViewById(R.id.optFmt1v1);
        optFmt1v2 = findViewById(R.id.optFmt1v2);
        optFmt1v3 = findViewById(R.id.optFmt1v3);
        optFmt1v4 = findViewById(R.id.optFmt1v4);
        optTarget50 = findViewById(R.id.optTarget50);
        optTarget100 = findViewById(R.id.optTarget100);
        optModeClassicCC = findViewById(R.id.optModeClassicCC);
        optModeHoldRollCC = findViewById(R.id.optModeHoldRollCC);
        tvPrizeAmount = findViewById(R.id.tvPrizeAmount);
        tvSelectedHint = findViewById(R.id.tvSelectedHint);
        tvNoFriends = findViewById(R.id.tvNoFriends);
        rvSelect = findViewById(R.id.rvSelectFriends);
        btnCreate = findViewById(R.id.btnCreateContest);

        rvSelect.setLayoutManager(new LinearLayoutManager(this));
        rvSelect.setNestedScrollingEnabled(false);
        // The hint callback reads maxPlayers each time it runs, so after a format change it shows
        // the new cap, not the one in force when the adapter was built.
        selectAdapter = new FriendSelectAdapter(friends,
                count -> tvSelectedHint.setText(count + " / " + (maxPlayers - 1)));
        // Enforce the format's max-selectable so excess friends can't be picked
        selectAdapter.setMaxSelectable(maxPlayers - 1);
        rvSelect.setAdapter(selectAdapter);
    }

    private void wireListeners() {
        findViewById(R.id.btnBackCC).setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            finish();
        });

        // Mode toggle
        optModeFree.setOnClickListener(v -> { SoundManager.get(this).play("click"); tap(v); setModePaid(false); });
        optModePaid.setOnClickListener(v -> { SoundManager.get(this).play("click"); tap(v); setModePaid(true); });

        // Format toggle
        optFmt1v1.setOnClickListener(v -> { SoundManager.get(this).play("click"); tap(v); setFormat("1v1"); });
        optFmt1v2.setOnClickListener(v -> { SoundManager.get(this).play("click"); tap(v); setFormat("1v2"); });
        optFmt1v3.setOnClickListener(v -> { SoundManager.get(this).play("click"); tap(v); setFormat("1v3"); });
        optFmt1v4.setOnClickListener(v -> { SoundManager.get(this).play("click"); tap(v); setFormat("1v4"); });

        // Target score toggle, scoped to this contest.
        if (optTarget50  != null) optTarget50.setOnClickListener(v   -> { SoundManager.get(this).play("click"); tap(v); setTarget(50); });
        if (optTarget100 != null) optTarget100.setOnClickListener(v -> { SoundManager.get(this).play("click"); tap(v); setTarget(100); });

        // Play Mode toggle (Classic vs Hold & Roll).
        if (optModeClassicCC != null) optModeClassicCC.setOnClickListener(v -> { SoundManager.get(this).play("click"); tap(v); setPlayMode("classic"); });
        if (optModeHoldRollCC != null) optModeHoldRollCC.setOnClickListener(v -> { SoundManager.get(this).play("click"); tap(v); setPlayMode("holdroll"); });
        // Highlights the option for the default playMode so the UI matches the field before any
        // tap.
        setPlayMode(playMode);

        // Quick-chips
        quick10.setOnClickListener(v -> { SoundManager.get(this).play("click"); tap(v); etEntryFee.setText("10"); });
        quick25.setOnClickListener(v -> { SoundManager.get(this).play("click"); tap(v); etEntryFee.setText("25"); });
        quick50.setOnClickListener(v -> { SoundManager.get(this).play("click"); tap(v); etEntryFee.setText("50"); });
        quick100.setOnClickListener(v -> { SoundManager.get(this).play("click"); tap(v); etEntryFee.setText("100"); });

        etEntryFee.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence s, int i, int i1, int i2) {}
            // Recalculates after every edit, including partial or invalid input, which
            // currentEntryFee treats as 0.
            @Override public void afterTextChanged(Editable s) { recalcPrize(); }
        });

        btnCreate.setOnClickListener(v -> { tap(v); handleCreate(); });
    }

    /**
     * Shrinks the view to 96% over 80 ms, then springs it back to full size over 140 ms.
     */
    private void tap(View v) {
        v.animate().scaleX(0.96f).scaleY(0.96f).setDuration(80)
                .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f).setDuration(140).start())
                .start();
    }

    /**
     * Switching to free hides the fee field but leaves its text in place; currentEntryFee ignores
     * that text while modePaid is false.
     */
    private void setModePaid(boolean paid) {
        modePaid = paid;
        optModeFree.setSelected(!paid);
        optModePaid.setSelected(paid);
        sectionEntry.setVisibility(paid ? View.VISIBLE : View.GONE);
        recalcPrize();
    }

    private void setFormat(String type) {
        matchType = type;
        // maxPlayers includes the host, so the number of friends that can be picked is maxPlayers
        // - 1.
        maxPlayers = Constants.playersForType(type);
        optFmt1v1.setSelected("1v1".equals(type));
        optFmt1v2.setSelected("1v2".equals(type));
        optFmt1v3.setSelected("1v3".equals(type));
        optFmt1v4.setSelected("1v4".equals(type));
        selectAdapter.setMaxSelectable(maxPlayers - 1);
        // Shows the current selection count against the new cap right away, without waiting for
        // the adapter callback.
        tvSelectedHint.setText(selectAdapter.getSelectedCount() + " / " + (maxPlayers - 1));
        recalcPrize();
    }

    private void setPlayMode(String mode) {
        // The stored mode is the sanitized value, and the highlight is set from it, so an
        // unexpected input never leaves both options unselected without a matching playMode.
        playMode = Constants.sanitizePlayMode(mode);
        if (optModeClassicCC   != null) optModeClassicCC.setSelected("classic".equalsIgnoreCase(playMode));
        if (optModeHoldRollCC  != null) optModeHoldRollCC.setSelected("holdroll".equalsIgnoreCase(playMode));
    }

    private void setTarget(int target) {
        // The sanitized value decides both the stored target and the highlight, so a value other
        // than 50 or 100 leaves neither option highlighted.
        targetScore = Constants.sanitizeTarget(target);
        if (optTarget50  != null) optTarget50.setSelected(targetScore == 50);
        if (optTarget100 != null) optTarget100.setSelected(targetScore == 100);
    }

    /**
     * Returns 0 in free mode, for empty input, and for text that Integer.parseInt rejects
     * (non-digits or values beyond int range). A negative number such as "-5" parses as is and is
     * then rejected by the minimum check in handleCreate.
     */
    private int currentEntryFee() {
        if (!modePaid) return 0;
        try {
            String s = etEntryFee.getText().toString().trim();
            if (s.isEmpty()) return 0;
            return Integer.parseInt(s);
        } catch (NumberFormatException e) { return 0; }
    }

    /**
     * The pool is the fee times every seat, host included, and 90% of it is paid out, rounded. For
     * example, a fee of 15 with 3 seats gives 45, and 45 × 0.9 = 40.5 rounds to 41.
     */
    private int computePrize() {
        if (!modePaid) return 0;
        int total = currentEntryFee() * maxPlayers;
        return (int) Math.round(total * 0.9); // 10% house rake
    }

    private void recalcPrize() {
        if (!modePaid) {
            tvPrizeAmount.setText("Free play");
        } else {
            tvPrizeAmount.setText("₹ " + computePrize());
        }
    }

    /**
     * Without a signed-in uid no listener is attached, the friend list stays empty, and onDestroy
     * skips the removal.
     */
    private void attachFriends() {
        if (FirebaseHelper.uid() == null) return;
        friendsListener = new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snap) {
                // Detach old profile listeners
                for (Map.Entry<String, ValueEventListener> e : profileListeners.entrySet()) {
                    FirebaseHelper.user(e.getKey()).removeEventListener(e.getValue());
                }
                profileListeners.clear();
                friends.clear();
                for (DataSnapshot ds : snap.getChildren()) {
                    Friend f = new Friend();
                    f.uid = ds.getKey();
                    f.referralCode = ds.child("referralCode").getValue(String.class);
                    Long since = ds.child("since").getValue(Long.class);
                    // A missing "since" value becomes 0 instead of failing to unbox null.
                    f.since = since == null ? 0 : since;
                    friends.add(f);
                    attachProfile(f);
                }
                if (friends.isEmpty()) {
                    tvNoFriends.setVisibility(View.VISIBLE);
                    rvSelect.setVisibility(View.GONE);
                } else {
                    tvNoFriends.setVisibility(View.GONE);
                    rvSelect.setVisibility(View.VISIBLE);
                }
                selectAdapter.notifyDataSetChanged();
                // Pre-select the friend passed via EXTRA_PRESELECT_UID while
                // nothing is selected yet.
                if (preselectUid != null && selectAdapter.getSelected().isEmpty()) {
                    for (Friend f : friends) {
                        if (preselectUid.equals(f.uid)) {
                            selectAdapter.getSelected().add(f.uid);
                            tvSelectedHint.setText(selectAdapter.getSelectedCount() + " / " + (maxPlayers - 1));
                            selectAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
            @Override public void onCancelled(DatabaseError error) {}
        };
        SocialHelper.friendsOf(FirebaseHelper.uid()).addValueEventListener(friendsListener);
    }

    /**
     * Fills in display fields on the shared Friend object, then redraws only that row.
     */
    private void attachProfile(Friend f) {
        ValueEventListener l = new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) {
                f.name = s.child("name").getValue(String.class);
                f.photoUrl = s.child("photoUrl").getValue(String.class);
                String rc = s.child("referralCode").getValue(String.class);
                // Keep the existing referralCode when the profile has none
                if (rc != null) f.referralCode = rc;
                // indexOf uses Friend.equals. If the list was rebuilt since this listener was
                // attached, the object may not be found, and the notify is skipped.
                int idx = friends.indexOf(f);
                if (idx >= 0) selectAdapter.notifyItemChanged(idx);
            }
            @Override public void onCancelled(DatabaseError error) {}
        };
        FirebaseHelper.user(f.uid).addValueEventListener(l);
        profileListeners.put(f.uid, l);
    }

    private void handleCreate() {
        // Returns early while a create request is pending, so a second tap sends nothing.
        if (creatingInFlight) return;

        // Hard-offline gate: bail out before we hit Firebase and surface a
        // friendly message.
        if (NetworkStateManager.isOffline()) {
            SoundHelper.errorToast(this, "No internet — turn on Wi-Fi or mobile data");
            return;
        }
        // Soft warn on slow networks but let them proceed
        if (NetworkStateManager.isSlow()) {
            SoundHelper.infoToast(this, "Slow network — please wait");
        }

        // In free mode entry is 0 and the minimum-fee and self-exclusion checks are skipped.
        int entry = currentEntryFee();
        if (modePaid && entry < 10) {
            SoundHelper.errorToast(this, "Minimum entry fee is 10 coins");
            return;
        }
        if (modePaid && SkillGameConfig.isSelfExcluded(this)) {
            SoundHelper.errorToast(this, "Real-money play is paused while you are self-excluded");
            return;
        }
        int prize = computePrize();
        boolean free = !modePaid;
        // The count is only passed to the dialog for display; doCreate reads the selection again
        // when the user confirms.
        int friendsSelected = selectAdapter.getSelectedCount();

        // Confirmation dialog
        SoundManager.get(this).play("click");
        // Nothing is created unless the user confirms; the lambda keeps the fee and prize worked
        // out here, so edits made while the dialog is open do not change them.
        AppDialogs.showCreateContest(this,
                free,
                matchType.toUpperCase(),
                entry,
                prize,
                friendsSelected,
                () -> doCreate(entry, prize, free));
    }

    private void doCreate(int entry, int prize, boolean free) {
        // Checked again because the dialog callback can fire after another request has started;
        // the flag and the dimmed, disabled button stay set until the helper calls back.
        if (creatingInFlight) return; // double-tap guard
        creatingInFlight = true;
        if (btnCreate != null) { btnCreate.setEnabled(false); btnCreate.setAlpha(0.55f); }

        // Copies the selection so later adapter changes cannot alter the uids sent, or the list
        // the toast choice is based on.
        List<String> uids = new ArrayList<>(selectAdapter.getSelected());
        CustomContestHelper.createAndInvite(matchType, maxPlayers, entry, prize, free, targetScore, playMode, uids,
                (ok, contestId, message) -> {
                    // The guard and button are reset on both outcomes, so after a failure the user
                    // can retry.
                    creatingInFlight = false;
                    if (btnCreate != null) { btnCreate.setEnabled(true); btnCreate.setAlpha(1f); }
                    if (ok) {
                        SoundManager.get(this).play("match");
                        SoundHelper.infoToast(this,
                                uids.isEmpty()
                                        ? "Contest created! Waiting room me code share kar do"
                                        : "Contest created! Friends aur code dono se join ho sakta hai");
                        // The waiting screen gets the new contest id with is_host true, and
                        // finish() removes this form from the back stack.
                        Intent i = new Intent(this, CustomContestWaitingActivity.class);
                        i.putExtra("contest_id", contestId);
                        i.putExtra("is_host", true);
                        startActivity(i);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        finish();
                    } else {
                        SoundHelper.errorToast(this, message != null ? message : "Failed");
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Checks uid again because the friends listener was attached under that uid's path and can
        // only be removed from the same reference.
        if (friendsListener != null && FirebaseHelper.uid() != null) {
            SocialHelper.friendsOf(FirebaseHelper.uid()).removeEventListener(friendsListener);
        }
        // Removes every remaining profile listener so none fire on views of a destroyed activity.
        for (Map.Entry<String, ValueEventListener> e : profileListeners.entrySet()) {
            FirebaseHelper.user(e.getKey()).removeEventListener(e.getValue());
        }
        profileListeners.clear();
        super.onDestroy();
    }
}
