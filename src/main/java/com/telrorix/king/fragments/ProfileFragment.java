/*
 * Builds the signed-in player's profile screen. It inflates the layout, fills the menu rows with
 * icons and labels, and sends each tap to an activity after a short press animation and sound. A
 * realtime database listener on the current user's node supplies the name, email, match stats,
 * avatar and a referral code. When no code is stored, it makes one and saves it. Runtime flags
 * arrive through AppRuntimeFlags and are stored, and the wallet tap reads them. The listener and
 * the flag subscription start in onViewCreated and are both released in onDestroyView.
 */
package com.telrorix.king.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.telrorix.king.R;
import com.telrorix.king.activitiys.AboutSkillActivity;
import com.telrorix.king.activitiys.EditProfileActivity;
import com.telrorix.king.activitiys.LoginActivity;
import com.telrorix.king.activitiys.MyMatchesActivity;
import com.telrorix.king.activitiys.PrivacyActivity;
import com.telrorix.king.activitiys.ReferActivity;
import com.telrorix.king.activitiys.SettingsActivity;
import com.telrorix.king.activitiys.SupportActivity;
import com.telrorix.king.activitiys.TermsActivity;
import com.telrorix.king.activitiys.TransactionsActivity;
import com.telrorix.king.activitiys.WalletActivity;
import com.telrorix.king.utils.AppRuntimeFlags;
import com.telrorix.king.utils.AvatarUtils;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.SoundManager;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Implements FlagListener so AppRuntimeFlags can push wallet and advanced-app settings into this
 * fragment while it is subscribed.
 */
public class ProfileFragment extends Fragment implements AppRuntimeFlags.FlagListener {

    private TextView tvName, tvLevel, tvTotalMatches, tvMatchesWon, tvWinRate, tvEmail, tvUserId;
    private ImageView ivAvatar;

    /**
     * Any of these rows may be null if the layout lacks that id, so every helper that touches them
     * checks for null first.
     */
    private View menuEditProfile, menuWallet, menuAdvancedApp, menuMyMatches,
            menuTransaction, menuRefer, menuSettings, menuSupport,
            menuTerms, menuPrivacy, menuAboutSkill, menuLogout;

    /**
     * The listener and the reference it is attached to are kept as a pair, because
     * removeEventListener in onDestroyView needs both.
     */
    private com.google.firebase.database.ValueEventListener userListener;
    private com.google.firebase.database.DatabaseReference userRef;

    /**
     * Holds the referral code last shown, and stays empty until the first snapshot arrives.
     */
    private String currentReferralCode = "";

    /**
     * Defaults to true, so the wallet opens before any flag update has been received.
     */
    private boolean walletEnabled = true;
    private boolean advancedAppEnabled = false;
    private String advancedAppUrl = "";

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup c, Bundle b) {
        // Passes false for attachToRoot because the fragment manager adds the returned view to the
        // container itself.
        return inf.inflate(R.layout.fragment_profile, c, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        tvName = v.findViewById(R.id.tvName);
        tvLevel = v.findViewById(R.id.tvLevel);
        tvTotalMatches = v.findViewById(R.id.tvTotalMatches);
        tvMatchesWon = v.findViewById(R.id.tvMatchesWon);
        tvWinRate = v.findViewById(R.id.tvWinRate);
        tvEmail = v.findViewById(R.id.tvEmail);
        tvUserId = v.findViewById(R.id.tvUserId);
        ivAvatar = v.findViewById(R.id.ivAvatar);

        menuEditProfile = v.findViewById(R.id.menuEditProfile);
        menuWallet = v.findViewById(R.id.menuWallet);
        menuAdvancedApp = v.findViewById(R.id.menuAdvancedApp);
        menuMyMatches = v.findViewById(R.id.menuMyMatches);
        menuTransaction = v.findViewById(R.id.menuTransaction);
        menuRefer = v.findViewById(R.id.menuRefer);
        menuSettings = v.findViewById(R.id.menuSettings);
        menuSupport = v.findViewById(R.id.menuSupport);
        menuTerms = v.findViewById(R.id.menuTerms);
        menuPrivacy = v.findViewById(R.id.menuPrivacy);
        menuAboutSkill = v.findViewById(R.id.menuAboutSkill);
        menuLogout = v.findViewById(R.id.menuLogout);

        // The header settings button is optional in the layout; when present it opens Settings
        // directly, with the same sound and tap animation as the menu rows.
        View headerSettings = v.findViewById(R.id.btnProfileHeaderSettings);
        if (headerSettings != null) {
            headerSettings.setOnClickListener(x -> {
                click();
                animateTap(headerSettings);
                startActivity(new Intent(requireContext(), SettingsActivity.class));
            });
        }

        // Every view field is assigned above before these calls, because the entrance animation
        // reads the menu fields and the database callback writes to the text views.
        bindMenuItems();
        wireMenuClicks();
        wireIdentityCopy(v);
        animateEntrance(v);
        attachListener();

        // Subscribed here and unsubscribed in onDestroyView, so flag updates only reach a fragment
        // whose views exist.
        AppRuntimeFlags.get().subscribe(this);
    }

    private void animateEntrance(@NonNull View root) {
        View heroCard = root.findViewById(R.id.cardProfileHero);
        View statsRow = root.findViewById(R.id.rowStats);

        if (heroCard != null) {
            heroCard.setAlpha(0f);
            heroCard.setTranslationY(30f);
            heroCard.animate().alpha(1f).translationY(0f).setDuration(420).start();
        }
        if (statsRow != null) {
            statsRow.setAlpha(0f);
            statsRow.setTranslationY(30f);
            statsRow.animate().alpha(1f).translationY(0f).setStartDelay(120).setDuration(420).start();
        }

        View[] menus = {
                menuEditProfile, menuWallet, menuAdvancedApp, menuMyMatches, menuTransaction,
                menuRefer, menuSettings, menuSupport, menuTerms, menuPrivacy, menuAboutSkill, menuLogout
        };
        // Each row's delay grows by 40 ms from its index in the array. For example, row 0 starts
        // at 180 ms and the logout row (index 11) at 620 ms. Null rows are skipped but still use
        // up their index, so the timing of later rows does not shift.
        for (int i = 0; i < menus.length; i++) {
            View menu = menus[i];
            if (menu == null) continue;
            menu.setAlpha(0f);
            menu.setTranslationY(18f);
            menu.animate().alpha(1f).translationY(0f).setStartDelay(180 + i * 40L).setDuration(300).start();
        }
    }

    private void wireIdentityCopy(@NonNull View root) {
        View emailCard = root.findViewById(R.id.cardEmail);
        View uidCard = root.findViewById(R.id.cardUserId);
        if (emailCard != null) {
            emailCard.setOnClickListener(x -> copyToClipboard("Email", tvEmail.getText().toString()));
        }
        if (uidCard != null) {
            // This card shows the referral code, so that is what gets copied
            uidCard.setOnClickListener(x -> copyToClipboard("Refer Code", tvUserId.getText().toString()));
        }
    }

    private void copyToClipboard(@NonNull String label, @Nullable String value) {
        // Blank or null text is ignored outright, with no sound, clipboard write or toast.
        if (value == null || value.trim().isEmpty()) return;
        SoundManager.get(requireContext()).play("click");
        android.content.ClipboardManager clipboard =
                (android.content.ClipboardManager) requireContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(android.content.ClipData.newPlainText(label, value));
            Toast.makeText(requireContext(), label + " copied", Toast.LENGTH_SHORT).show();
        }
    }

    private void bindMenuItems() {
        setMenuItem(menuEditProfile, R.drawable.ic_edit_profile, "Edit Profile");
        setMenuItem(menuWallet, R.drawable.ic_wallet_round, "Wallet");
        setMenuItem(menuAdvancedApp, R.drawable.ic_download_app, "Advance App Download");
        setMenuItem(menuMyMatches, R.drawable.ic_my_matches, "My Matches");
        setMenuItem(menuTransaction, R.drawable.ic_transaction, "Transaction History");
        setMenuItem(menuRefer, R.drawable.ic_refer_earn, "Refer & Earn");
        setMenuItem(menuSettings, R.drawable.ic_settings, "Settings");
        setMenuItem(menuSupport, R.drawable.ic_support, "Support");
        setMenuItem(menuTerms, R.drawable.ic_terms, "Terms & Conditions");
        setMenuItem(menuPrivacy, R.drawable.ic_privacy, "Privacy Policy");
    }

    /**
     * Looks up the icon and label inside the row, so each menu row must contain ivMenuIcon and
     * tvMenuLabel to be filled in.
     */
    private void setMenuItem(@Nullable View row, int iconRes, @NonNull String label) {
        if (row == null) return;
        ImageView iv = row.findViewById(R.id.ivMenuIcon);
        TextView tv = row.findViewById(R.id.tvMenuLabel);
        if (iv != null) iv.setImageResource(iconRes);
        if (tv != null) tv.setText(label);
    }

    private void wireMenuClicks() {
        setMenuClick(menuEditProfile, () -> {
            if (!isAdded()) return;
            startActivity(new Intent(requireContext(), EditProfileActivity.class));
        });
        setMenuClick(menuWallet, () -> {
            if (!isAdded()) return;
            // Reads the flag value stored by onFlagsChanged at tap time, so a flag change takes
            // effect on the next tap without rewiring.
            if (!walletEnabled) {
                toast("Wallet currently unavailable");
                return;
            }
            startActivity(new Intent(requireContext(), WalletActivity.class));
        });

        setMenuClick(menuAdvancedApp, () -> {
        });
        setMenuClick(menuMyMatches, () -> {
            if (!isAdded()) return;
            startActivity(new Intent(requireContext(), MyMatchesActivity.class));
        });
        setMenuClick(menuTransaction, () -> {
            if (!isAdded()) return;
            startActivity(new Intent(requireContext(), TransactionsActivity.class));
        });
        setMenuClick(menuRefer, () -> {
            if (!isAdded()) return;
            startActivity(new Intent(requireContext(), ReferActivity.class));
        });
        setMenuClick(menuSettings, () -> {
            if (!isAdded()) return;
            startActivity(new Intent(requireContext(), SettingsActivity.class));
        });
        setMenuClick(menuSupport, () -> {
            if (!isAdded()) return;
            startActivity(new Intent(requireContext(), SupportActivity.class));
        });
        setMenuClick(menuTerms, () -> {
            if (!isAdded()) return;
            startActivity(new Intent(requireContext(), TermsActivity.class));
        });
        setMenuClick(menuPrivacy, () -> {
            if (!isAdded()) return;
            startActivity(new Intent(requireContext(), PrivacyActivity.class));
        });
        setMenuClick(menuAboutSkill, () -> {
            if (!isAdded()) return;
            startActivity(new Intent(requireContext(), AboutSkillActivity.class));
        });

        // Logout uses its own listener rather than setMenuClick, so it plays the cancel sound and
        // runs at once with no 90 ms delay.
        if (menuLogout != null) {
            menuLogout.setOnClickListener(x -> {
                if (!isAdded()) return;
                SoundManager.get(requireContext()).play("cancel");
                animateTap(menuLogout);
                FirebaseAuth.getInstance().signOut();
                Intent i = new Intent(requireContext(), LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK drops the current task's activities, so
                // pressing back from the login screen cannot return to this profile.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            });
        }
    }

    /**
     * Marks the row clickable and focusable, so a row that was a plain container still receives
     * taps and keyboard focus.
     */
    private void setMenuClick(@Nullable View row, @Nullable OnTap action) {
        if (row == null) return;
        row.setClickable(true);
        row.setFocusable(true);
        row.setOnClickListener(x -> {
            click();
            animateTap(row);
            // The action is posted 90 ms later, matching the press-down half of animateTap. It
            // checks isAdded again because the fragment may detach during that delay.
            if (action != null) row.postDelayed(() -> {
                if (isAdded()) action.run();
            }, 90);
        });
    }

    /**
     * A small callback type for the delayed menu actions.
     */
    private interface OnTap {
        void run();
    }

    /**
     * Shrinks the view to 97% over 90 ms, then the end action scales it back to full size over 140
     * ms.
     */
    private void animateTap(@NonNull View v) {
        v.animate().scaleX(0.97f).scaleY(0.97f).setStartDelay(0).setDuration(90)
                .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f).setDuration(140).start())
                .start();
    }

    private void toast(String msg) {
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
    }

    private void click() {
        SoundManager.get(requireContext()).play("click");
    }

    @Override
    public void onFlagsChanged(boolean walletEnabled, boolean advancedAppEnabled, String advancedAppUrl) {
        this.walletEnabled = walletEnabled;
        this.advancedAppEnabled = advancedAppEnabled;
        this.advancedAppUrl = advancedAppUrl;
        renderDynamicMenus();
    }

    /**
     * Makes the wallet row visible and hides the advanced-app row; the stored fields are not read
     * here.
     */
    private void renderDynamicMenus() {
        if (menuWallet != null) menuWallet.setVisibility(View.VISIBLE);
        if (menuAdvancedApp != null) menuAdvancedApp.setVisibility(View.GONE);
    }

    private void attachListener() {
        // Without a signed-in uid no listener is attached, which leaves userListener null;
        // onDestroyView allows for that.
        if (FirebaseHelper.uid() == null) return;
        userListener = new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(@NonNull com.google.firebase.database.DataSnapshot snapshot) {
                // Firebase can deliver a snapshot after the fragment has detached, and the view
                // fields must not be touched then.
                if (!isAdded()) return;
                com.google.firebase.auth.FirebaseUser current = FirebaseAuth.getInstance().getCurrentUser();
                String name = snapshot.child("name").getValue(String.class);
                String email = snapshot.child("email").getValue(String.class);
                String uid = snapshot.child("uid").getValue(String.class);
                Long total = snapshot.child("totalMatches").getValue(Long.class);
                Long won = snapshot.child("matchesWon").getValue(Long.class);
                Double rate = snapshot.child("winRate").getValue(Double.class);
                String photo = snapshot.child("photoUrl").getValue(String.class);

                long matchesWon = won == null ? 0 : won;
                // The level rises by one for every five wins. For example, 12 wins gives 1 + 12/5
                // = 1 + 2 = level 3, and 0 wins gives level 1.
                long level = 1 + (matchesWon / 5);

                // The database name wins unless it is blank. After that comes the auth display
                // name, and "Player" is the last resort.
                if (name != null && !name.trim().isEmpty()) tvName.setText(name);
                else if (current != null && current.getDisplayName() != null) tvName.setText(current.getDisplayName());
                else tvName.setText("Player");

                tvLevel.setText("Level " + level);
                tvTotalMatches.setText(String.valueOf(total == null ? 0 : total));
                tvMatchesWon.setText(String.valueOf(matchesWon));
                // A null rate shows "0%"; otherwise Double's string form is used, so a stored 50
                // shows "50.0%".
                tvWinRate.setText((rate == null ? "0" : String.valueOf(rate)) + "%");
                // The email uses the same fallback order as the name, but without trimming, so a
                // whitespace-only email is shown as it is.
                tvEmail.setText(email != null && !email.isEmpty() ? email : current != null && current.getEmail() != null ? current.getEmail() : "Not available");

                // Prefer the referralCode saved in Firebase
                String refCode = snapshot.child("referralCode").getValue(String.class);

                // A null or empty stored code falls through to generation from the snapshot uid,
                // or the auth uid when the snapshot has none.
                if (refCode == null || refCode.isEmpty()) {
                    // Fallback: generate one from the uid and save it when the uid is long enough
                    String src = (uid != null && !uid.isEmpty()) ? uid : FirebaseHelper.uid();
                    // Takes the first eight characters. For example, uid "abcdefghij" becomes
                    // "DICEABCDEFGH", which is saved; the write fires this listener again, this
                    // time with the code present.
                    if (src != null && src.length() >= 8) {
                        refCode = ("DICE" + src.substring(0, 8)).toUpperCase();
                        FirebaseHelper.currentUser().child("referralCode").setValue(refCode);
                    } else if (src != null && src.length() >= 4) {
                        // For a source of 4 to 7 characters, min(8, length) takes the whole uid.
                        // For example, "ab12c" becomes "DICEAB12C".
                        refCode = ("DICE" + src.substring(0, Math.min(8, src.length()))).toUpperCase();
                        FirebaseHelper.currentUser().child("referralCode").setValue(refCode);
                    } else {
                        // Sources shorter than four characters, or none at all, get this constant,
                        // which is shown but never saved.
                        refCode = "DICE00000000";
                    }
                }

                // Assigned on every snapshot, so the field always matches the text shown in
                // tvUserId.
                currentReferralCode = refCode;
                tvUserId.setText(refCode);
                // Called after tvName has been set, so loadAvatar passes the name just chosen
                // above.
                loadAvatar(photo);
            }

            @Override
            public void onCancelled(@NonNull com.google.firebase.database.DatabaseError error) {
            }
        };
        userRef = FirebaseHelper.currentUser();
        // A value listener fires once with the current data and again on each later change, which
        // keeps the stats live.
        userRef.addValueEventListener(userListener);
    }

    private void loadAvatar(@Nullable String photo) {
        // Skips loading when detached or when the layout has no avatar view.
        if (!isAdded() || ivAvatar == null) return;
        AvatarUtils.loadAvatar(ivAvatar, photo, tvName == null ? null : tvName.getText().toString(), FirebaseHelper.uid(), false);
    }

    @Override
    public void onDestroyView() {
        // Removing the listener stops callbacks after the views are gone, and clearing both fields
        // keeps a second call from removing it twice.
        if (userListener != null && userRef != null) {
            userRef.removeEventListener(userListener);
            userListener = null;
            userRef = null;
        }
        AppRuntimeFlags.get().unsubscribe(this);
        super.onDestroyView();
    }
}
