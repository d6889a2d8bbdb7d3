/*
 * Shows live multiplayer games that can be spectated, and lets the user join an open contest or
 * watch a live game by typing its code. A persistent Realtime Database listener on the
 * active-games node rebuilds allRooms on every snapshot. It keeps only games that pass
 * isActuallyLiveGame and map to a room with more than one player, sorts them, and then applyFilter
 * copies the rooms matching the search text into visibleRooms, which the adapter renders. The two
 * code actions are one-shot queries that take the first match. Join calls the contest join helper
 * and then opens the waiting room; watch opens the game screen in spectator mode. Every async
 * callback checks isAdded before using the context, and onDestroyView detaches the live listener
 * and the adapter.
 */
package com.telrorix.king.fragments.social;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.king.R;
import com.telrorix.king.activitiys.GameActivity;
import com.telrorix.king.activitiys.social.CustomContestWaitingActivity;
import com.telrorix.king.adapters.social.WatchGameAdapter;
import com.telrorix.king.models.social.WatchGameRoom;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.NetworkStateManager;
import com.telrorix.king.utils.SkillGameConfig;
import com.telrorix.king.utils.SoundHelper;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.social.CustomContestHelper;
import com.telrorix.king.utils.social.SocialHelper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class WatchGamesFragment extends Fragment {

    private EditText etCode;
    private EditText etSearch;
    private View btnJoinByCode;
    private View btnWatchByCode;
    private View empty;
    private RecyclerView rv;

    private WatchGameAdapter adapter;
    private ValueEventListener liveGamesListener;

    /**
     * Every qualifying live game, in sorted order. It is rebuilt from scratch on each snapshot and
     * is never handed to the adapter directly.
     */
    private final List<WatchGameRoom> allRooms = new ArrayList<>();
    /**
     * The adapter holds this same list object, so it is cleared and refilled in place. Assigning a
     * new list here would leave the adapter drawing the old one.
     */
    private final List<WatchGameRoom> visibleRooms = new ArrayList<>();

    /**
     * Contest ids with a join request still outstanding. An id is added just before joinContest
     * and removed at the start of its callback, whether the join succeeded or failed.
     */
    private final Set<String> joiningInFlight = new HashSet<>();

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the Fragment attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_social_watch_tab, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle s) {

        etCode = v.findViewById(R.id.etWatchCode);
        etSearch = v.findViewById(R.id.etWatchSearch);
        btnJoinByCode = v.findViewById(R.id.btnJoinByCode);
        btnWatchByCode = v.findViewById(R.id.btnWatchByCode);

        empty = v.findViewById(R.id.emptyWatchGames);
        rv = v.findViewById(R.id.rvWatchGames);

        // ===== RV TUNING =====
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setNestedScrollingEnabled(false);
        rv.setHasFixedSize(false);
        // Keeps up to 8 off-screen rows bound, so scrolling back over recent rows does not rebind
        // them.
        rv.setItemViewCacheSize(8);

        DefaultItemAnimator anim = new DefaultItemAnimator();
        // Each snapshot ends in notifyDataSetChanged, so change animations are off to stop every
        // row cross-fading on each update.
        anim.setSupportsChangeAnimations(false); // 🔥 no blink
        rv.setItemAnimator(anim);

        // The adapter receives the live visibleRooms reference and uses openWatchRoom as its row
        // tap handler.
        adapter = new WatchGameAdapter(
                visibleRooms,
                this::openWatchRoom
        );

        rv.setAdapter(adapter);

        // The views and adapter are assigned before the live listener is attached, so applyFilter
        // can refresh them when the first snapshot arrives.
        animateEntrance(v);
        wireListeners();
        attachLiveGames();
    }

    /**
     * Both cards are optional in the layout, hence the null checks. They fade in while sliding up
     * by 20 and 24 px, and the search card starts 100 ms later to stagger the entrance.
     */
    private void animateEntrance(View root) {
        View cardJoin = root.findViewById(R.id.cardJoinByCode);
        View cardSearch = root.findViewById(R.id.cardWatchSearch);

        if (cardJoin != null) {
            cardJoin.setAlpha(0f);
            cardJoin.setTranslationY(20f);
            cardJoin.animate().alpha(1f).translationY(0f).setDuration(320).start();
        }

        if (cardSearch != null) {
            cardSearch.setAlpha(0f);
            cardSearch.setTranslationY(24f);
            cardSearch.animate().alpha(1f).translationY(0f).setStartDelay(100).setDuration(320).start();
        }
    }

    /**
     * The Join button joins a contest. The Watch button and the keyboard Done or Search action
     * both spectate. Every edit to the search box re-filters the already loaded rooms locally
     * without a new query.
     */
    private void wireListeners() {
        if (btnJoinByCode != null) {
            btnJoinByCode.setOnClickListener(v -> {
                tap(v);
                handleJoinByCode();
            });
        }

        if (btnWatchByCode != null) {
            btnWatchByCode.setOnClickListener(v -> {
                tap(v);
                handleWatchByCode();
            });
        }

        if (etCode != null) {
            etCode.setOnEditorActionListener((tv, actionId, event) -> {
                // Returning true consumes the action; any other action id is passed back to the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    handleWatchByCode();
                    return true;
                }
                return false;
            });
        }

        if (etSearch != null) {
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    applyFilter();
                }
            });
        }
    }

    /**
     * Press feedback: the view shrinks to 96% over 80 ms, then springs back to full size over 140
     * ms in the end action.
     */
    private void tap(View v) {
        if (v == null) return;
        v.animate().scaleX(0.96f).scaleY(0.96f).setDuration(80).withEndAction(() ->
                v.animate().scaleX(1f).scaleY(1f).setDuration(140).start()
        ).start();
    }

    /**
     * Returns the trimmed text, or an empty string when the field or its text is missing, so
     * callers only need an emptiness check.
     */
    private String cleanCode() {
        return etCode != null && etCode.getText() != null
                ? etCode.getText().toString().trim()
                : "";
    }

    private void handleJoinByCode() {
        if (!isAdded()) return;

        String code = cleanCode();
        if (TextUtils.isEmpty(code)) {
            SoundHelper.errorToast(requireContext(), "Code dalo pehle");
            return;
        }

        // ===== NETWORK CHECK =====
        if (NetworkStateManager.isOffline()) {
            SoundHelper.errorToast(requireContext(), "No internet — turn on Wi-Fi or mobile data");
            return;
        }
        // A slow network only shows a warning; the join still goes ahead, unlike the offline case,
        // which stops.
        if (NetworkStateManager.isSlow()) {
            SoundHelper.infoToast(requireContext(), "Slow network — please wait");
        }

        SoundManager.get(requireContext()).play("click");

        // Looks the contest up by its gameCode child. limitToFirst(1) means that if several
        // contests share a code, only the first in query order is considered.
        SocialHelper.customContests()
                .orderByChild("gameCode")
                .equalTo(code)
                .limitToFirst(1)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snap) {

                        // The fragment may have been detached while the query was in flight, and
                        // requireContext would then throw.
                        if (!isAdded()) return;

                        if (!snap.exists() || !snap.getChildren().iterator().hasNext()) {
                            SoundHelper.errorToast(requireContext(), "Is code ka open contest nahi mila");
                            return;
                        }

                        DataSnapshot ds = snap.getChildren().iterator().next();
                        String contestId = ds.getKey();
                        String status = ds.child("status").getValue(String.class);

                        if (contestId == null) {
                            SoundHelper.errorToast(requireContext(), "Contest missing");
                            return;
                        }

                        // A missing status is treated like OPEN and passes. STARTED gets an info
                        // toast pointing the user to watch instead, and any other status is
                        // reported as closed.
                        if (status != null && !"OPEN".equals(status)) {
                            if ("STARTED".equals(status)) {
                                SoundHelper.infoToast(requireContext(), "Contest live hai — Watch Live use karo");
                            } else {
                                SoundHelper.errorToast(requireContext(), "Contest closed hai");
                            }
                            return;
                        }

                        // The self-exclusion check applies only to paid entries. A missing or zero
                        // fee, or freePlay set to true, skips it. For example, entryFee 50 with
                        // freePlay false is blocked for a self-excluded user.
                        Integer fee = ds.child("entryFee").getValue(Integer.class);
                        if (fee != null && fee > 0 && !Boolean.TRUE.equals(ds.child("freePlay").getValue(Boolean.class))
                                && SkillGameConfig.isSelfExcluded(requireContext())) {
                            SoundHelper.errorToast(requireContext(), "Real-money play is paused while you are self-excluded");
                            return;
                        }

                        // ===== DEDUPE: same contest pe double-tap ka guard =====
                        if (joiningInFlight.contains(contestId)) {
                            SoundHelper.infoToast(requireContext(), "Already joining…");
                            return;
                        }
                        joiningInFlight.add(contestId);

                        CustomContestHelper.joinContest(
                                contestId,
                                (ok, message) -> {
                                    // message may be null; the error path falls back to a default text.
                                    joiningInFlight.remove(contestId);
                                    if (!isAdded()) return;

                                    if (ok) {
                                        SoundManager.get(requireContext()).play("match");
                                        // The user joins as a regular participant: not host and
                                        // not spectator-only.
                                        openWaitingRoom(contestId, false, false);
                                    } else {
                                        SoundHelper.errorToast(requireContext(), message == null ? "Join failed" : message);
                                    }
                                }
                        );
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        if (isAdded()) SoundHelper.errorToast(requireContext(), "Network error");
                    }
                });
    }

    /**
     * Mirrors the join flow, but queries live games instead of contests and gives no slow-network
     * warning.
     */
    private void handleWatchByCode() {
        if (!isAdded()) return;

        String code = cleanCode();
        if (TextUtils.isEmpty(code)) {
            SoundHelper.errorToast(requireContext(), "Code dalo pehle");
            return;
        }

        if (NetworkStateManager.isOffline()) {
            SoundHelper.errorToast(requireContext(), "No internet — turn on Wi-Fi or mobile data");
            return;
        }

        SoundManager.get(requireContext()).play("click");

        FirebaseHelper.activeGames()
                .orderByChild("gameCode")
                .equalTo(code)
                .limitToFirst(1)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snap) {

                        if (!isAdded()) return;

                        if (!snap.exists() || !snap.getChildren().iterator().hasNext()) {
                            SoundHelper.errorToast(requireContext(), "Is code ka live game abhi nahi mila");
                            return;
                        }

                        DataSnapshot ds = snap.getChildren().iterator().next();

                        // Applies the same liveness rule as the list, so a code lookup cannot open
                        // a game that the list would hide for not being live.
                        if (!isActuallyLiveGame(ds)) {
                            SoundHelper.errorToast(requireContext(), "Ye game abhi live playing me nahi hai");
                            return;
                        }

                        WatchGameRoom room = mapLiveRoom(ds);
                        if (room == null || TextUtils.isEmpty(room.gameId)) {
                            SoundHelper.errorToast(requireContext(), "Game missing");
                            return;
                        }

                        openWatchRoom(room);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        if (isAdded()) SoundHelper.errorToast(requireContext(), "Network error");
                    }
                });
    }

    private void attachLiveGames() {

        // This listener stays attached until onDestroyView and receives the whole active-games
        // node on every change under it.
        liveGamesListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {

                if (!isAdded()) return;

                // A full rebuild, so games that ended or left the node drop out on the next
                // snapshot.
                allRooms.clear();

                for (DataSnapshot ds : snap.getChildren()) {

                    if (!isActuallyLiveGame(ds)) continue;

                    WatchGameRoom room = mapLiveRoom(ds);
                    if (room == null || TextUtils.isEmpty(room.gameId)) continue;
                    // Also skips rooms whose mapped player count is one or fewer, checked on the
                    // mapped room.
                    if (room.playersCount <= 1) continue;

                    allRooms.add(room);
                }

                // More players first; ties go to the newest createdAt. A 4-player game ranks above
                // a 2-player one, and two 2-player games with createdAt 200 and 100 show 200
                // first. A missing createdAt maps to 0 and so sorts last among its ties.
                Collections.sort(allRooms, (a, b) -> {
                    int byPlayers = Integer.compare(b.playersCount, a.playersCount);
                    if (byPlayers != 0) return byPlayers;
                    return Long.compare(b.createdAt, a.createdAt);
                });

                applyFilter();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                if (isAdded()) SoundHelper.errorToast(requireContext(), "Live games load nahi hue");
            }
        };

        FirebaseHelper.activeGames().addValueEventListener(liveGamesListener);
    }

    /**
     * A game is live only when its status is STARTED, currentTurn is present and non-negative, and
     * more than one player is listed and still active.
     */
    private boolean isActuallyLiveGame(DataSnapshot ds) {
        String status = ds.child("status").getValue(String.class);
        if (!"STARTED".equals(status)) return false;

        Long turnIndex = ds.child("currentTurn").getValue(Long.class);
        if (turnIndex == null || turnIndex < 0) return false;

        DataSnapshot players = ds.child("players");
        DataSnapshot chances = ds.child("chancesLeft");

        int totalPlayers = 0;
        int activePlayers = 0;

        for (DataSnapshot player : players.getChildren()) {
            totalPlayers++;

            String uid = player.getKey();
            Long left = uid == null
                    ? null
                    : chances.child(uid).getValue(Long.class);

            // A player with no chancesLeft entry counts as active; only an explicit 0 or a
            // negative value counts them out. With players a, b and c and chances {a:2, b:0}, two
            // players are active, so the game is live.
            if (left == null || left > 0) {
                activePlayers++;
            }
        }

        return totalPlayers > 1 && activePlayers > 1;
    }

    /**
     * Builds the display model from one game snapshot, filling defaults for every field that is
     * missing. It returns null only when the snapshot has no key.
     */
    private WatchGameRoom mapLiveRoom(DataSnapshot ds) {

        String gameId = ds.getKey();
        if (gameId == null) return null;

        WatchGameRoom room = new WatchGameRoom();
        room.gameId = gameId;
        room.gameCode = ds.child("gameCode").getValue(String.class);
        room.matchType = ds.child("matchType").getValue(String.class);

        // ===== NULL-SAFE READS =====
        Integer ef = ds.child("entryFee").getValue(Integer.class);
        Integer pz = ds.child("prize").getValue(Integer.class);
        Long createdAtBox = ds.child("createdAt").getValue(Long.class);
        Long turnIndexBox = ds.child("currentTurn").getValue(Long.class);

        // Missing numeric fields become 0, so sorting and the intent extras never unbox null.
        room.entryFee = ef == null ? 0 : ef;
        room.prize = pz == null ? 0 : pz;
        room.createdAt = createdAtBox == null ? 0L : createdAtBox;

        room.stateLabel = "Live now";
        room.actionLabel = "Spectate";
        room.pendingContest = false;

        StringBuilder names = new StringBuilder();
        int count = 0;

        for (DataSnapshot p : ds.child("players").getChildren()) {
            String name = p.child("name").getValue(String.class);

            // Blank or missing names are shown as Player, so the summary and turn label never hold
            // empty entries.
            if (name == null || name.trim().isEmpty()) {
                name = "Player";
            }

            // The host is the first named player in the snapshot's child order.
            if (room.hostName == null || room.hostName.trim().isEmpty()) {
                room.hostName = name;
            }

            room.playerNames.add(name);

            if (names.length() > 0) names.append(", ");
            names.append(name);
            count++;
        }

        room.playersCount = count;
        room.playersSummary = names.length() == 0
                ? "Live players syncing"
                : names.toString();

        // currentTurn is read as an index into playerNames, which follows the same child order.
        // For players [A, B, C], a turn value of 1 gives B, while 5 or a missing value gives
        // Syncing.
        int idx = turnIndexBox == null ? -1 : turnIndexBox.intValue();

        if (idx >= 0 && idx < room.playerNames.size()) {
            room.currentTurnName = room.playerNames.get(idx);
        } else {
            room.currentTurnName = "Syncing";
        }

        return room;
    }

    private void applyFilter() {

        String q = "";
        if (etSearch != null && etSearch.getText() != null) {
            // Lowercasing with Locale.ROOT keeps matching the same whatever the device language
            // is.
            q = etSearch.getText().toString().trim().toLowerCase(Locale.ROOT);
        }

        visibleRooms.clear();

        for (WatchGameRoom room : allRooms) {
            // An empty query shows every room in sorted order.
            if (q.isEmpty()) {
                visibleRooms.add(room);
                continue;
            }

            String code = room.gameCode == null ? "" : room.gameCode.toLowerCase(Locale.ROOT);
            String type = room.matchType == null ? "" : room.matchType.toLowerCase(Locale.ROOT);
            String names = room.playersSummary == null ? "" : room.playersSummary.toLowerCase(Locale.ROOT);
            String host = room.hostName == null ? "" : room.hostName.toLowerCase(Locale.ROOT);

            // Case-insensitive substring match against the code, match type, player names or host.
            // For example, q "ra" matches a host named Ravi.
            if (code.contains(q) || type.contains(q) || names.contains(q) || host.contains(q)) {
                visibleRooms.add(room);
            }
        }

        // The whole list was rebuilt, so a full dataset refresh is used instead of per-item
        // notifications.
        if (adapter != null) adapter.notifyDataSetChanged();

        // The empty view and the list are toggled in opposite directions, so exactly one of them
        // is visible.
        if (empty != null) empty.setVisibility(visibleRooms.isEmpty() ? View.VISIBLE : View.GONE);
        if (rv != null) rv.setVisibility(visibleRooms.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Opens the contest waiting screen with the id and the two role flags as extras.
     */
    private void openWaitingRoom(String contestId, boolean asHost, boolean spectatorOnly) {
        if (!isAdded()) return;

        Intent i = new Intent(requireContext(), CustomContestWaitingActivity.class);
        i.putExtra("contest_id", contestId);
        i.putExtra("is_host", asHost);
        i.putExtra("spectator_only", spectatorOnly);
        startActivity(i);
    }

    private void openWatchRoom(WatchGameRoom room) {
        if (!isAdded()) return;
        // Rooms without a game id are ignored, because GameActivity is keyed by it.
        if (room == null || TextUtils.isEmpty(room.gameId)) return;

        Intent i = new Intent(requireContext(), GameActivity.class);
        i.putExtra("game_id", room.gameId);
        i.putExtra("game_code", room.gameCode == null ? "" : room.gameCode);
        // A missing match type falls back to 1v1, and a missing code to an empty string, so no
        // extra is null.
        i.putExtra("match_type", room.matchType == null ? "1v1" : room.matchType);
        i.putExtra("entry_fee", room.entryFee);
        i.putExtra("prize", room.prize);
        // Marks the launch as watching rather than playing.
        i.putExtra("spectator_mode", true);
        startActivity(i);
    }

    @Override
    public void onDestroyView() {

        // isAdded stays true while the view is destroyed but the fragment is still added, so the
        // listener is removed explicitly. This stops snapshots refilling the lists and touching
        // old views. The same listener reference must be passed for the removal to match.
        if (liveGamesListener != null) {
            FirebaseHelper.activeGames().removeEventListener(liveGamesListener);
            liveGamesListener = null;
        }

        // ===== CLEANUP =====
        if (rv != null) {
            // Clearing the adapter and animator detaches the RecyclerView from them, so the
            // destroyed view hierarchy no longer references them.
            rv.setAdapter(null);
            rv.setItemAnimator(null);
        }
        adapter = null;

        super.onDestroyView();
    }
}
