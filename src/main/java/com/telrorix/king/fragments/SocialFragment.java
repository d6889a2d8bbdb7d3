/*
 * Hosts a four-tab social screen whose body is a child fragment swapped in by switchTab, with a
 * search field and live request-count badges above it. onViewCreated binds the views, runs the
 * staggered entrance animation, shows the friends tab and then attaches the badge listeners. A
 * search trims the text, hides the keyboard and asks SocialHelper for up to 25 users, removes the
 * signed-in user from the results, and then opens a profile dialog or the discover screen. The
 * badge listeners and the uid they were added under stay in fields until onDestroyView removes
 * them from the same database paths.
 */
package com.telrorix.king.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telrorix.king.R;
import com.telrorix.king.activitiys.social.DiscoverUsersActivity;
import com.telrorix.king.fragments.social.FriendRequestsFragment;
import com.telrorix.king.fragments.social.FriendsListFragment;
import com.telrorix.king.fragments.social.GameRequestsFragment;
import com.telrorix.king.fragments.social.WatchGamesFragment;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.SoundHelper;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.social.SocialHelper;
import com.telrorix.king.utils.social.UserProfileDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * Social hub — 4 tabs (Friends / Requests / Game Requests / Watch Games) +
 * a search bar at the top. A search with a single result opens
 * UserProfileDialog directly; multiple results open DiscoverUsersActivity.
 * Request badges are kept up to date by live listeners.
 */
public class SocialFragment extends Fragment {

    private View tabFriends, tabRequests, tabGameReq, tabWatch;
    private TextView tvTabFriends, tvTabRequests, tvTabGameReq, tvTabWatch;
    private TextView badgeRequests, badgeGameReq;
    private EditText etSearch;
    private View btnSearchGo;
    private View btnDiscover;

    /**
     * Index of the tab last shown: 0 friends, 1 requests, 2 game requests, 3 watch. It starts at
     * -1 so the first switchTab call never matches it.
     */
    private int currentTab = -1;

    // Live badge listeners kept as references so we can detach them on destroy.
    private ValueEventListener reqBadgeListener, grBadgeListener;
    @Nullable private String badgeUid;
    /**
     * Root view kept so onDestroyView can find the animated header, search bar and tab row again.
     * It is cleared there.
     */
    @Nullable private View rootRef;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_social, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle s) {
        rootRef = v;

        tabFriends  = v.findViewById(R.id.tabFriends);
        tabRequests = v.findViewById(R.id.tabRequests);
        tabGameReq  = v.findViewById(R.id.tabGameReq);
        tabWatch    = v.findViewById(R.id.tabWatch);

        tvTabFriends  = v.findViewById(R.id.tvTabFriends);
        tvTabRequests = v.findViewById(R.id.tvTabRequests);
        tvTabGameReq  = v.findViewById(R.id.tvTabGameReq);
        tvTabWatch    = v.findViewById(R.id.tvTabWatch);

        badgeRequests = v.findViewById(R.id.badgeRequests);
        badgeGameReq  = v.findViewById(R.id.badgeGameReq);

        etSearch    = v.findViewById(R.id.etSearchRefer);
        btnSearchGo = v.findViewById(R.id.btnSearchGo);
        btnDiscover = v.findViewById(R.id.btnDiscoverPlayers);

        // Each tab plays the press animation and then swaps the child fragment. The watch tab is
        // optional in the layout, so it is wired only when present.
        tabFriends.setOnClickListener (x -> { tap(x); switchTab(0); });
        tabRequests.setOnClickListener(x -> { tap(x); switchTab(1); });
        tabGameReq.setOnClickListener (x -> { tap(x); switchTab(2); });
        if (tabWatch != null) tabWatch.setOnClickListener(x -> { tap(x); switchTab(3); });

        btnSearchGo.setOnClickListener(x -> { tap(x); doSearch(); });
        // The keyboard's search action runs the same search as the button. Returning true consumes
        // the action, while other actions fall through to the default handling.
        etSearch.setOnEditorActionListener((tv, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { doSearch(); return true; }
            return false;
        });
        // Single unified search field — consistent hint everywhere.
        etSearch.setHint("Search by Name, Refer Code or ID");
        // Plain text with suggestions turned off, so typed refer codes and IDs are not
        // autocorrected.
        etSearch.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        if (btnDiscover != null) btnDiscover.setOnClickListener(x -> {
            tap(x);
            SoundManager.get(requireContext()).play("click");
            startActivity(new Intent(requireContext(), DiscoverUsersActivity.class));
        });

        // Order matters: switchTab(0) needs the tab views bound above, and the badge listeners may
        // update badges as soon as they attach.
        animateEntrance(v);
        switchTab(0);
        attachBadges();
    }

    // ── SMALL POLISH HELPERS ────────────────────────────────────────────────

    private void animateEntrance(@NonNull View v) {
        View header = v.findViewById(R.id.socialHeader);
        View searchBar = v.findViewById(R.id.searchBar);
        View tabs = v.findViewById(R.id.tabContainer);
        // Delays stagger the rows: header at 0 ms, search bar at 80, discover button at 120, tabs
        // at 160.
        startEntranceAnim(header, 0);
        startEntranceAnim(searchBar, 80);
        startEntranceAnim(tabs, 160);
        startEntranceAnim(btnDiscover, 120);
    }

    /**
     * Views missing from the layout are skipped. Each present view starts hidden and 20 px low,
     * then fades and slides into place over 380 ms after its delay.
     */
    private void startEntranceAnim(@Nullable View view, long delay) {
        if (view == null) return;
        view.setAlpha(0f);
        view.setTranslationY(20f);
        view.animate().cancel();
        view.animate().alpha(1f).translationY(0f).setStartDelay(delay).setDuration(380).start();
    }

    /**
     * Press feedback: shrinks to 96% in 80 ms, then springs back over 140 ms. The spring-back is
     * skipped if the fragment has been detached meanwhile.
     */
    private void tap(@NonNull View v) {
        v.animate().cancel();
        v.animate().scaleX(0.96f).scaleY(0.96f).setStartDelay(0).setDuration(80)
                .withEndAction(() -> {
                    if (!isAdded()) return;
                    v.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
                }).start();
    }

    private void switchTab(int idx) {
        // Tapping the active tab does nothing, but only if a child fragment is actually in the
        // frame. After a lost transaction, the same index still rebuilds the tab.
        if (currentTab == idx && getChildFragmentManager().findFragmentById(R.id.socialTabFrame) != null) return;
        currentTab = idx;
        applyTabSkin(idx);

        Fragment f;
        // Any index other than 1–3 falls back to the friends list, so a fresh fragment instance is
        // created on every real switch.
        if      (idx == 1) f = new FriendRequestsFragment();
        else if (idx == 2) f = new GameRequestsFragment();
        else if (idx == 3) f = new WatchGamesFragment();
        else               f = new FriendsListFragment();

        // Replace the inner tab container with a fade.
        FragmentTransaction tx = getChildFragmentManager().beginTransaction();
        tx.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        tx.replace(R.id.socialTabFrame, f);
        // commitAllowingStateLoss avoids the IllegalStateException that commit() throws after the
        // state has been saved. The tab swap may then be lost, which the guard above tolerates.
        tx.commitAllowingStateLoss();
    }

    private void applyTabSkin(int idx) {
        // Fixed ARGB text and icon colour for the selected tab. Unselected tabs use the theme's
        // text_primary.
        int activeText   = 0xFF1B1300;
        int inactiveText = ContextCompat.getColor(requireContext(), R.color.text_primary);

        // Every tab is repainted on each call, so exactly one tab shows the active background,
        // text colour and icon tint.
        tabFriends. setBackgroundResource(idx == 0 ? R.drawable.bg_social_tab_active : R.drawable.bg_social_tab_inactive);
        tabRequests.setBackgroundResource(idx == 1 ? R.drawable.bg_social_tab_active : R.drawable.bg_social_tab_inactive);
        tabGameReq. setBackgroundResource(idx == 2 ? R.drawable.bg_social_tab_active : R.drawable.bg_social_tab_inactive);
        if (tabWatch != null) tabWatch.setBackgroundResource(idx == 3 ? R.drawable.bg_social_tab_active : R.drawable.bg_social_tab_inactive);

        tvTabFriends.setTextColor (idx == 0 ? activeText : inactiveText);
        tvTabRequests.setTextColor(idx == 1 ? activeText : inactiveText);
        tvTabGameReq.setTextColor (idx == 2 ? activeText : inactiveText);
        if (tvTabWatch != null) tvTabWatch.setTextColor(idx == 3 ? activeText : inactiveText);

        tintTabIcon(tabFriends, idx == 0 ? activeText : inactiveText);
        tintTabIcon(tabRequests,idx == 1 ? activeText : inactiveText);
        tintTabIcon(tabGameReq, idx == 2 ? activeText : inactiveText);
        if (tabWatch != null) tintTabIcon(tabWatch, idx == 3 ? activeText : inactiveText);
    }

    /**
     * Tints only the first ImageView among the tab's direct children. Nested icons or a second
     * image are left untouched, and non-group tabs are ignored.
     */
    private void tintTabIcon(View tab, int color) {
        if (!(tab instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) tab;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof ImageView) { ((ImageView) c).setColorFilter(color); return; }
        }
    }

    // ── SEARCH → profile or discover ────────────────────────────────────────

    private void doSearch() {
        if (!isAdded()) return;
        // An empty or whitespace-only query opens the discover screen instead of searching.
        String code = etSearch.getText() == null ? "" : etSearch.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            startActivity(new Intent(requireContext(), DiscoverUsersActivity.class));
            return;
        }
        try {
            // Keyboard hiding is best-effort; any failure here is swallowed so the search still
            // runs.
            InputMethodManager imm = (InputMethodManager)
                    requireContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        } catch (Exception ignore) {}

        SoundManager.get(requireContext()).play("match");

        // Asks for at most 25 matches. The callback re-checks isAdded because the fragment may be
        // gone by the time results return.
        SocialHelper.searchUsers(code, 25, results -> {
            if (!isAdded()) return;
            if (results.isEmpty()) {
                SoundHelper.errorToast(requireContext(), "No player found");
                return;
            }
            // Remove self from results if user typed own refer/ID.
            String myUid = FirebaseHelper.uid();
            // If no user is signed in, myUid is null and nothing is removed. A search that matched
            // only the user's own profile leaves an empty list and hits the branch below.
            results.removeIf(u -> myUid != null && myUid.equals(u.uid));
            if (results.isEmpty()) {
                SoundHelper.errorToast(requireContext(), "That looks like your own profile \uD83D\uDE04");
                return;
            }
            // Example: three matches with one being the user's own leaves two, so the discover
            // screen opens. A single remaining match opens that user's profile dialog instead.
            if (results.size() == 1) {
                // Single match — open profile directly.
                UserProfileDialog.show(requireContext(), results.get(0).uid);
            } else {
                // Multiple matches — launch discover screen so the user can pick.
                startActivity(new Intent(requireContext(), DiscoverUsersActivity.class));
            }
        });
    }

    // ── BADGES (requests + game-requests) via live listeners ────────────────

    private void attachBadges() {
        // When signed out, no badge listeners are attached. The uid used here is kept so
        // onDestroyView removes them from the same paths.
        if (FirebaseHelper.uid() == null) return;
        // Read once and stored so removal uses the same uid even if the signed-in user later
        // changes.
        badgeUid = FirebaseHelper.uid();

        // Counts the children under the user's friend-request node on every change. For example, 7
        // shows "7", 150 shows "99+", and 0 hides the badge. The badge pulses on each update with
        // a non-zero count.
        reqBadgeListener = new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot s) {
                if (!isAdded()) return;
                long n = s.getChildrenCount();
                if (badgeRequests == null) return;
                if (n > 0) {
                    badgeRequests.setText(n > 99 ? "99+" : String.valueOf(n));
                    badgeRequests.setVisibility(View.VISIBLE);
                    pulseBadge(badgeRequests);
                } else {
                    badgeRequests.setVisibility(View.GONE);
                }
            }
            @Override public void onCancelled(@NonNull DatabaseError e) { /* silent */ }
        };
        SocialHelper.friendRequestsOf(FirebaseHelper.uid()).addValueEventListener(reqBadgeListener);

        // Same counting, capping and pulse logic as the request badge, applied to the game-request
        // node.
        grBadgeListener = new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot s) {
                if (!isAdded()) return;
                long n = s.getChildrenCount();
                if (badgeGameReq == null) return;
                if (n > 0) {
                    badgeGameReq.setText(n > 99 ? "99+" : String.valueOf(n));
                    badgeGameReq.setVisibility(View.VISIBLE);
                    pulseBadge(badgeGameReq);
                } else {
                    badgeGameReq.setVisibility(View.GONE);
                }
            }
            @Override public void onCancelled(@NonNull DatabaseError e) { /* silent */ }
        };
        SocialHelper.gameRequestsOf(FirebaseHelper.uid()).addValueEventListener(grBadgeListener);
    }

    /** Tiny scale pop so the badge doesn't just teleport in. */
    private void pulseBadge(@Nullable View v) {
        // Scales from 60% up to 115% in 160 ms, then settles at 100% in another 160 ms. Any
        // running pulse is cancelled first, so rapid updates restart it.
        if (v == null) return;
        v.animate().cancel();
        v.setScaleX(0.6f); v.setScaleY(0.6f);
        v.animate().scaleX(1.15f).scaleY(1.15f).setDuration(160)
                .withEndAction(() -> {
                    if (!isAdded()) return;
                    v.animate().scaleX(1f).scaleY(1f).setDuration(160).start();
                }).start();
    }

    @Override
    public void onDestroyView() {
        // Cancel any in-flight animations so nothing animates a destroyed view.
        if (rootRef != null) {
            View header = rootRef.findViewById(R.id.socialHeader);
            View searchBar = rootRef.findViewById(R.id.searchBar);
            View tabs = rootRef.findViewById(R.id.tabContainer);
            // Each view is looked up and null-checked again because the layout may not contain all
            // of them.
            if (header != null) header.animate().cancel();
            if (searchBar != null) searchBar.animate().cancel();
            if (tabs != null) tabs.animate().cancel();
            if (btnDiscover != null) btnDiscover.animate().cancel();
        }
        if (badgeRequests != null) badgeRequests.animate().cancel();
        if (badgeGameReq  != null) badgeGameReq.animate().cancel();

        // Listeners are removed only if attachBadges got past its signed-out check. It uses the
        // stored uid, not the current one.
        if (badgeUid != null) {
            if (reqBadgeListener != null)
                SocialHelper.friendRequestsOf(badgeUid).removeEventListener(reqBadgeListener);
            if (grBadgeListener != null)
                SocialHelper.gameRequestsOf(badgeUid).removeEventListener(grBadgeListener);
        }
        rootRef = null;
        super.onDestroyView();
    }
}
