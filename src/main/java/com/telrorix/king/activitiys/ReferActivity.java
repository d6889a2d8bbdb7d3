/*
 * Keeps the referral screen in step with the signed-in user's record in Firebase Realtime Database
 * through three persistent listeners, each attached only when a uid exists and removed in
 * onDestroy. The profile listener supplies the user's own code, counters and whether a code was
 * already applied. The history listener merges history rows per referred user and fetches each
 * name. A child listener turns unshown referral notifications into system notifications and then
 * marks them shown. applyCode finds the user who owns the entered code, and linkReferral writes
 * the link fields and records the join; copy and share use referralCode, so they carry the stored
 * code once the profile has loaded.
 */
package com.telrorix.king.activitiys;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.king.R;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.PushNotificationHelper;
import com.telrorix.king.utils.SoundHelper;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.UiUtils;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Refer &amp; Earn screen.
 *
 * <p>Loads the signed-in user's own <code>referralCode</code>
 * + bonus stats and referral history, renders the share buttons (whatsapp /
 * telegram / general intent), and lets a user enter a friend's code via the
 * apply field.</p>
 */
public class ReferActivity extends AppCompatActivity {

    /**
     * Summary views; tvTotalEarned is written by both the profile and the history listeners.
     */
    private TextView tvCode, tvBonus, tvCount, tvTotalEarned;
    private EditText etApplyCode;
    private RecyclerView rvHistory;
    private View emptyHistory, btnApply;

    private final List<HistoryEntry> history = new ArrayList<>();
    private HistoryAdapter adapter;
    /**
     * Used by copy and share until the profile listener supplies the stored code. applyCode also
     * compares input against it to reject the user's own code.
     */
    private String referralCode = "DICE00000000";
    /**
     * Set from a non-empty referredBy in the profile, or by linkReferral; while true, applyCode
     * refuses to run.
     */
    private boolean alreadyApplied = false;
    /**
     * Kept so that onDestroy can detach the notification listener.
     */
    private DatabaseReference notifRef;
    private ChildEventListener notifListener;
    private DatabaseReference profileRef;
    private ValueEventListener profileListener;
    private Query historyQuery;
    private ValueEventListener historyListener;
    // True until shortly after the notification listener is attached.
    private boolean firstNotifSnapshot = true;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refer);
        UiUtils.applyDarkSystemBars(this);

        tvCode         = findViewById(R.id.tvReferralCode);
        tvBonus        = findViewById(R.id.tvBonusCoins);
        tvCount        = findViewById(R.id.tvReferCount);
        tvTotalEarned  = findViewById(R.id.tvTotalEarned);
        etApplyCode    = findViewById(R.id.etApplyCode);
        btnApply       = findViewById(R.id.btnApplyCode);
        emptyHistory   = findViewById(R.id.tvEmptyHistory);
        rvHistory      = findViewById(R.id.rvReferHistory);
        // adapter stays null when the list view is missing, so every later refresh checks it
        // first.
        if (rvHistory != null) {
            rvHistory.setLayoutManager(new LinearLayoutManager(this));
            adapter        = new HistoryAdapter();
            rvHistory.setAdapter(adapter);
        }

        findViewById(R.id.ivBack).setOnClickListener(v -> {
            SoundManager.get(this).play("cancel");
            finish();
        });
        // Copy, share and apply all act on the latest referralCode and alreadyApplied values,
        // which the profile listener may still be updating.
        findViewById(R.id.ivCopyCode).setOnClickListener(v -> {
            copyCode();
        });
        findViewById(R.id.btnShareWhatsapp).setOnClickListener(v ->
                share("whatsapp"));
        findViewById(R.id.btnShareTelegram).setOnClickListener(v ->
                share("telegram"));
        findViewById(R.id.btnShareGeneral).setOnClickListener(v ->
                share(null));
        findViewById(R.id.btnShareMore).setOnClickListener(v ->
                share(null));
        if (btnApply != null) btnApply.setOnClickListener(v -> applyCode());

        // The three loaders run in parallel, and each returns early when no user is signed in.
        loadProfile();
        loadHistory();
        attachReferralNotifications();
    }

    private void click() { SoundManager.get(this).play("click"); }

    /**
     * Fires on every change to the user record. A missing code keeps the previous value, and
     * missing counters show as 0.
     */
    private void loadProfile() {
        if (FirebaseHelper.uid() == null) return;
        profileRef = FirebaseHelper.currentUser();
        profileListener = profileRef.addValueEventListener(new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot s) {
                String c = s.child("referralCode").getValue(String.class);
                if (c != null) {
                    referralCode = c;
                    tvCode.setText(c);
                }
                Long earned = s.child("referralEarnedTotal").getValue(Long.class);
                if (earned == null) earned = 0L;
                if (tvBonus != null)       tvBonus.setText(String.valueOf(earned));
                // The history listener later overwrites this with its own sum of history bonuses,
                // so whichever callback fires last decides the text.
                if (tvTotalEarned != null) tvTotalEarned.setText("+" + earned + " coins");
                Long count = s.child("referralCount").getValue(Long.class);
                if (tvCount != null)       tvCount.setText(String.valueOf(count != null ? count : 0L));

                String referredBy = s.child("referredBy").getValue(String.class);
                // Any non-empty referredBy locks the apply field and button. This branch only
                // disables them and never re-enables them.
                alreadyApplied = referredBy != null && !referredBy.isEmpty();
                if (alreadyApplied && etApplyCode != null) {
                    etApplyCode.setEnabled(false);
                    etApplyCode.setHint("Code already applied");
                    if (btnApply != null) btnApply.setEnabled(false);
                }
            }
            @Override public void onCancelled(@NonNull DatabaseError e) { }
        });
    }

    /**
     * Reads <code>referralHistory</code> and collapses all rows that share the
     * same <code>referredUid</code> into a single entry.
     */
    private void loadHistory() {
        if (FirebaseHelper.uid() == null) return;
        // Ordering by date only sets snapshot order, because the merged list is sorted again after
        // grouping.
        historyQuery = FirebaseHelper.currentUser().child("referralHistory")
                .orderByChild("date");
        historyListener = historyQuery
                .addValueEventListener(new ValueEventListener() {
                    @Override public void onDataChange(@NonNull DataSnapshot snap) {
                        // Group by referredUid — keep the latest date, sum bonus and
                        // recharge amounts, and prefer an EARNED status.
                        Map<String, HistoryEntry> byUid = new HashMap<>();
                        long grandTotal = 0L, count = 0L;
                        // Example: rows for one uid with (date 100, bonus 0, JOINED) and (date
                        // 200, bonus 50, EARNED) merge into one entry with date 200, bonus 50 and
                        // status EARNED, and grandTotal grows by 50. Rows without referredUid are
                        // skipped entirely.
                        for (DataSnapshot ds : snap.getChildren()) {
                            String uid = ds.child("referredUid").getValue(String.class);
                            if (uid == null) continue;
                            HistoryEntry e = byUid.get(uid);
                            if (e == null) {
                                e = new HistoryEntry();
                                e.referredUid = uid;
                                e.date = 0L;
                                byUid.put(uid, e);
                                count++;
                            }
                            Long d = ds.child("date").getValue(Long.class);
                            if (d != null && d > e.date) e.date = d;
                            Long b = ds.child("bonus").getValue(Long.class);
                            if (b != null) e.bonus += b;
                            Long r = ds.child("rechargeAmount").getValue(Long.class);
                            if (r != null) e.rechargeAmount += r;
                            String st = ds.child("status").getValue(String.class);
                            // EARNED wins whatever the row order; otherwise the first non-null
                            // status seen is kept.
                            if ("EARNED".equalsIgnoreCase(st)) e.status = "EARNED";
                            else if (e.status == null) e.status = st;
                            grandTotal += (b == null ? 0L : b);
                        }
                        // The list is rebuilt from fresh entry objects on every snapshot, so names
                        // fetched earlier are lost and fetched again below.
                        history.clear();
                        history.addAll(byUid.values());
                        // Newest first.
                        Collections.sort(history, (a, b) -> Long.compare(b.date, a.date));
                        // Fetch each referee's name from their user record.
                        for (HistoryEntry e : history) {
                            if (e.referredUid == null) continue;
                            // One single-value read per entry. Each reply sets the name on that
                            // entry object and refreshes the whole list, so names fill in as they
                            // arrive and show as "Player" until then.
                            FirebaseHelper.user(e.referredUid).child("name")
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override public void onDataChange(@NonNull DataSnapshot s) {
                                            e.referredName = s.getValue(String.class);
                                            if (adapter != null) adapter.notifyDataSetChanged();
                                        }
                                        @Override public void onCancelled(@NonNull DatabaseError e2) { }
                                    });
                        }
                        // This first refresh shows the merged rows without names, and the empty
                        // view appears only when no row had a referredUid.
                        if (adapter != null) adapter.notifyDataSetChanged();
                        if (emptyHistory != null) {
                            emptyHistory.setVisibility(history.isEmpty() ? View.VISIBLE : View.GONE);
                        }
                        if (tvTotalEarned != null) tvTotalEarned.setText("+" + grandTotal + " coins");
                    }
                    @Override public void onCancelled(@NonNull DatabaseError e) { }
                });
    }

    /**
     * Listens to the user's referral notifications.
     * Each event carries <code>type</code> (joined / earned) +
     * <code>refereeUid</code> + <code>bonus</code>; we fetch the referee's
     * profile (for name / photo) and fire a system notification, then mark
     * the row <code>shown = true</code> so it isn't replayed.
     */
    private void attachReferralNotifications() {
        String me = FirebaseHelper.uid();
        if (me == null) return;
        notifRef = FirebaseHelper.referralNotifications(me);
        notifListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snap, String prev) {
                // Children already stored when the listener attaches are delivered straight away,
                // while the flag is still true, so they are passed as not fresh.
                handle(snap, /*fresh=*/ !firstNotifSnapshot);
            }
            @Override public void onChildChanged(@NonNull DataSnapshot s, String p) { }
            @Override public void onChildRemoved(@NonNull DataSnapshot s) { }
            @Override public void onChildMoved(@NonNull DataSnapshot s, String p) { }
            @Override public void onCancelled(@NonNull DatabaseError e) { }
        };
        notifRef.addChildEventListener(notifListener);
        // Children arriving after 1.5 s count as fresh.
        rvHistory.postDelayed(() -> firstNotifSnapshot = false, 1500);
    }

    /**
     * Rows already shown are skipped. Rows with no referee uid are marked shown at once so they
     * are not handled again. Other rows are marked shown only after the referee's profile read
     * succeeds and the notification is posted, so a cancelled read leaves them pending for the
     * next attach.
     */
    private void handle(DataSnapshot snap, boolean fresh) {
        if (snap == null) return;
        // Skip rows already shown so we don't re-fire pushes for items
        // already marked as displayed.
        Boolean shown = snap.child("shown").getValue(Boolean.class);
        if (shown != null && shown) return;
        String type     = snap.child("type").getValue(String.class);
        String fromUid  = snap.child("refereeUid").getValue(String.class);
        Long bonus      = snap.child("bonus").getValue(Long.class);
        if (fromUid == null || fromUid.isEmpty()) {
            snap.getRef().child("shown").setValue(true);
            return;
        }
        // Fetch the referee's name + photo for the notification copy.
        FirebaseHelper.user(fromUid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot s) {
                String name = s.child("name").getValue(String.class);
                String photo = s.child("photoUrl").getValue(String.class);
                // Any type other than EARNED, including a missing one, produces a join
                // notification; a missing bonus is reported as 0.
                if ("EARNED".equalsIgnoreCase(type)) {
                    PushNotificationHelper.showReferralEarning(
                            ReferActivity.this,
                            bonus == null ? 0L : bonus,
                            name);
                } else {
                    PushNotificationHelper.showReferralJoined(
                            ReferActivity.this, name, photo, fromUid);
                }
                // Mark as shown so it doesn't re-fire.
                snap.getRef().child("shown").setValue(true);
            }
            @Override public void onCancelled(@NonNull DatabaseError e) { }
        });
    }

    /**
     * Detaching the three persistent listeners stops callbacks into a destroyed activity. The
     * one-shot name and profile reads are not tracked and can still complete afterwards.
     */
    @Override protected void onDestroy() {
        if (notifRef != null && notifListener != null) {
            try { notifRef.removeEventListener(notifListener); }
            catch (Exception ignored) { }
        }
        if (profileRef != null && profileListener != null) {
            profileRef.removeEventListener(profileListener);
        }
        if (historyQuery != null && historyListener != null) {
            historyQuery.removeEventListener(historyListener);
        }
        super.onDestroy();
    }

    /**
     * Checks run in order: already applied, empty input, then the user's own code, each ending
     * with an error toast before any database query.
     */
    private void applyCode() {
        if (alreadyApplied) {
            SoundHelper.errorToast(this, "Code already applied");
            return;
        }
        // Trimming and upper-casing with the root locale turns " abc12 " into "ABC12" before it is
        // compared and queried, so stored codes must be upper-case to match.
        String code = etApplyCode.getText() == null ? ""
                : etApplyCode.getText().toString().trim().toUpperCase(Locale.ROOT);
        if (TextUtils.isEmpty(code)) {
            SoundHelper.errorToast(this, "Enter a code first");
            return;
        }
        if (code.equals(referralCode)) {
            SoundHelper.errorToast(this, "Cannot use your own code");
            return;
        }
        click();

        // Find the user whose referralCode == code.
        String myUid = FirebaseHelper.uid();
        // Queries all users whose referralCode equals the input; when several match, only the
        // first child is considered.
        FirebaseHelper.users().orderByChild("referralCode").equalTo(code)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override public void onDataChange(@NonNull DataSnapshot snap) {
                        if (!snap.exists()) {
                            SoundHelper.errorToast(ReferActivity.this, "Invalid code");
                            return;
                        }
                        for (DataSnapshot child : snap.getChildren()) {
                            String referrerUid = child.getKey();
                            // A match on the user's own uid is rejected here too, which also
                            // covers the case where referralCode still held its default when the
                            // local check ran.
                            if (referrerUid == null || referrerUid.equals(myUid)) {
                                SoundHelper.errorToast(ReferActivity.this, "Cannot use your own code");
                                return;
                            }
                            linkReferral(referrerUid, code);
                            return;
                        }
                    }
                    @Override public void onCancelled(@NonNull DatabaseError e) { }
                });
    }

    /**
     * Four separate writes to the user's record are issued without waiting for them, with
     * referralRewardClaimed starting false. The join is then recorded for the referrer, and the UI
     * locks at once.
     */
    private void linkReferral(String referrerUid, String code) {
        FirebaseHelper.currentUser().child("referredBy").setValue(referrerUid);
        FirebaseHelper.currentUser().child("referralUsed").setValue(code);
        FirebaseHelper.currentUser().child("referralLinkedAt").setValue(System.currentTimeMillis());
        FirebaseHelper.currentUser().child("referralRewardClaimed").setValue(false);
        // Record the join for the referrer.
        FirebaseHelper.recordReferralJoin(referrerUid, FirebaseHelper.uid());
        SoundHelper.cancelToast(this, "Code applied! Recharge ₹49 or more to unlock referral bonus 🎁");
        if (etApplyCode != null) {
            etApplyCode.setEnabled(false);
            etApplyCode.setHint("Code already applied");
        }
        if (btnApply != null) btnApply.setEnabled(false);
        alreadyApplied = true;
    }

    /**
     * Copies whatever referralCode holds at the moment of the tap, under the clip label "ref".
     */
    private void copyCode() {
        click();
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("ref", referralCode));
        SoundHelper.cancelToast(this, "Copied: " + referralCode);
    }

    /**
     * With a package name, the intent targets that messaging app. If starting it fails, for
     * example because the app is not installed, the exception is caught and the system chooser
     * opens instead; a null pkg goes straight to the chooser.
     */
    private void share(String pkg) {
        click();
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT,
                "Play Dice King — the skill-based dice strategy game — and earn coins! "
                        + "Use my code: " + referralCode + " — Recharge ₹49 and we both win bonus coins 🎁");
        if (pkg != null) {
            try {
                if ("whatsapp".equals(pkg)) i.setPackage("com.whatsapp");
                else if ("telegram".equals(pkg)) i.setPackage("org.telegram.messenger");
                startActivity(i);
                return;
            } catch (Exception ignored) { }
        }
        startActivity(Intent.createChooser(i, "Share via"));
    }

    /**
     * One merged row per referred user, where date is the latest row's date and bonus and
     * rechargeAmount are sums over all of that user's rows.
     */
    private static class HistoryEntry {
        String referredUid, referredName, status;
        long   date, bonus, rechargeAmount;
    }

    private class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.VH> {
        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup p, int t) {
            View v = LayoutInflater.from(p.getContext())
                    .inflate(R.layout.item_referral_history, p, false);
            return new VH(v);
        }
        /**
         * Example sub-line: an entry with rechargeAmount 0 dated an hour ago reads "1 hour ago •
         * not recharged yet", at minute resolution.
         */
        @Override public void onBindViewHolder(@NonNull VH h, int position) {
            HistoryEntry e = history.get(position);
            h.tvName.setText(e.referredName == null ? "Player" : e.referredName);
            // Build the sub-line — relative timestamp plus the recharged
            // amount, or a note that the referee hasn't recharged yet.
            String dateLine = DateUtils.getRelativeTimeSpanString(
                    e.date, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
            if (e.rechargeAmount > 0) {
                dateLine += " • ₹" + e.rechargeAmount + " recharged";
            } else {
                dateLine += " • not recharged yet";
            }
            h.tvDate.setText(dateLine);
            // Amount column — show the bonus + colour-code by status.
            if (e.bonus > 0) {
                h.tvAmount.setText("+" + e.bonus);
                h.tvAmount.setTextColor(0xFF00E676);
            } else {
                h.tvAmount.setText("+0");
                h.tvAmount.setTextColor(0xFFAAAAAA);
            }
            // Status pill — EARNED once a bonus was paid, otherwise JOINED.
            String statusText;
            int statusColor;
            int statusBg;
            // A positive bonus shows EARNED even when no row carried that status.
            if ("EARNED".equalsIgnoreCase(e.status) || e.bonus > 0) {
                statusText = "EARNED";
                statusColor = 0xFF00E676;
                statusBg = R.drawable.bg_chip_win;
            } else {
                statusText = "JOINED";
                statusColor = 0xFF1A1200;
                statusBg = R.drawable.bg_badge_popular;
            }
            h.tvStatus.setText(statusText);
            h.tvStatus.setTextColor(statusColor);
            h.tvStatus.setBackgroundResource(statusBg);
        }
        @Override public int getItemCount() { return history.size(); }
        class VH extends RecyclerView.ViewHolder {
            TextView tvName, tvDate, tvAmount, tvStatus;
            /**
             * Looks up the four text views once per holder, so binding only sets text and colours.
             */
            VH(@NonNull View itemView) {
                super(itemView);
                tvName   = itemView.findViewById(R.id.tvName);
                tvDate   = itemView.findViewById(R.id.tvDate);
                tvAmount = itemView.findViewById(R.id.tvAmount);
                tvStatus = itemView.findViewById(R.id.tvStatus);
            }
        }
    }
}
