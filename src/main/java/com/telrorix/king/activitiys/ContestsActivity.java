package com.telrorix.king.activitiys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.king.R;
import com.telrorix.king.adapters.ContestAdapter;
import com.telrorix.king.models.Contest;
import com.telrorix.king.utils.AppRuntimeFlags;
import com.telrorix.king.utils.Constants;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.SkillGameConfig;
import com.telrorix.king.utils.SoundHelper;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.UiUtils;
import com.telrorix.king.views.LoadingView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContestsActivity extends AppCompatActivity implements AppRuntimeFlags.FlagListener {

    // Interval between playing-count shuffles.
    private static final long PLAYING_SHUFFLE_INTERVAL_MS = 9000L;

    private String matchType;
    private RecyclerView rv;
    private ContestAdapter adapter;
    private final List<Contest> data = new ArrayList<>();
    private final List<Contest> rawData = new ArrayList<>();
    private ValueEventListener contestsListener;
    private boolean walletEnabled = true;

    // ============ MODE TABS (1v1 / 1v2 / 1v3 / 1v4) ============
    // The 4 tabs at top of the activity. Tapping any tab swaps the contest
    // list to that mode and re-subscribes the Firebase listener for it.
    private TextView tab1v1, tab1v2, tab1v3, tab1v4;
    private TextView tvBadge; // synced with selected tab — shows "1 VS 1" etc.

    private int currentSort = 0;    // UI-only; dialog maps index -> sort
    private int targetFilter = 0;   // 0=All, 50=50-point, 100=100-point (user choice from dialog)
    // Mode filter: 0=All, 1=Classic-only, 2=HoldRoll-only
    private int playModeFilter = 0;

    private Handler playingShuffleHandler;
    private Runnable playingShuffleRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contests);
        UiUtils.applyDarkSystemBars(this);

        // Read match type — default 1v1 when none is passed
        matchType = getIntent().getStringExtra("match_type");
        if (matchType == null) matchType = "1v1";

        // 🎯 Target filter passed in the intent (50 or 100). Default = 0 → show all.
        int initialTarget = getIntent().getIntExtra("target_score", 0);
        if (initialTarget == 50 || initialTarget == 100) {
            targetFilter = initialTarget;
        }

        // 🎮 Play mode filter passed in the intent
        String initialMode = getIntent().getStringExtra("play_mode");
        if ("classic".equalsIgnoreCase(initialMode)) playModeFilter = 1;
        else if ("holdroll".equalsIgnoreCase(initialMode)) playModeFilter = 2;

        tvBadge = findViewById(R.id.tvMatchTypeBadge);
        tvBadge.setText(prettyType(matchType));

        findViewById(R.id.btnBack).setOnClickListener(v -> { SoundManager.get(this).play("click"); finish(); });
        findViewById(R.id.btnFilter).setOnClickListener(v -> showFilterDialog());

        // 🔥 Wire the 4 mode tabs (1v1 / 1v2 / 1v3 / 1v4).
        // Tapping a tab swaps the contests list to that mode and updates the badge.
        tab1v1 = findViewById(R.id.tab1v1);
        tab1v2 = findViewById(R.id.tab1v2);
        tab1v3 = findViewById(R.id.tab1v3);
        tab1v4 = findViewById(R.id.tab1v4);
        if (tab1v1 != null) tab1v1.setOnClickListener(v -> onModeTabClicked("1v1"));
        if (tab1v2 != null) tab1v2.setOnClickListener(v -> onModeTabClicked("1v2"));
        if (tab1v3 != null) tab1v3.setOnClickListener(v -> onModeTabClicked("1v3"));
        if (tab1v4 != null) tab1v4.setOnClickListener(v -> onModeTabClicked("1v4"));
        refreshTabSelection();

        rv = findViewById(R.id.rvContests);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ContestAdapter(data, this::onContestJoinClick, matchType);
        rv.setAdapter(adapter);

        // Apply the initial score filter to the adapter
        adapter.setTargetOverride(targetFilter);

        LoadingView.show(getWindow().getDecorView(), "Contests", "Fetching live contests…");
        AppRuntimeFlags.get().subscribe(this);
        loadContests();
        // 🎲 Start the periodic playing-count shuffle that keeps the
        // "X playing" / "X joined" badges feeling alive.
        startPlayingShuffle();
    }

    /**
     * 🎲 Worker that ticks every {@link #PLAYING_SHUFFLE_INTERVAL_MS} ms.
     * Asks the adapter to shuffle its playing counts so they never look frozen.
     * Stops once the activity is finishing or destroyed.
     */
    private void startPlayingShuffle() {
        stopPlayingShuffle();
        playingShuffleHandler = new Handler(Looper.getMainLooper());
        playingShuffleRunnable = new Runnable() {
            @Override public void run() {
                if (isFinishing() || isDestroyed()) return;
                if (adapter != null) {
                    try { adapter.shufflePlayingCounts(); }
                    catch (Throwable ignored) { /* keep loop alive even if one tick throws */ }
                }
                if (playingShuffleHandler != null) {
                    playingShuffleHandler.postDelayed(this, PLAYING_SHUFFLE_INTERVAL_MS);
                }
            }
        };
        playingShuffleHandler.postDelayed(playingShuffleRunnable, PLAYING_SHUFFLE_INTERVAL_MS);
    }

    private void stopPlayingShuffle() {
        if (playingShuffleHandler != null && playingShuffleRunnable != null) {
            playingShuffleHandler.removeCallbacks(playingShuffleRunnable);
        }
        playingShuffleHandler = null;
        playingShuffleRunnable = null;
    }

    private String prettyType(String t) {
        switch (t) {
            case "1v2": return "1 VS 2";
            case "1v3": return "1 VS 3";
            case "1v4": return "1 VS 4";
            default:    return "1 VS 1";
        }
    }

    /**
     * Highlights the tab matching {@link #matchType} and clears all others.
     * Called on activity create + whenever the user switches mode.
     */
    private void refreshTabSelection() {
        if (tab1v1 != null) tab1v1.setSelected("1v1".equals(matchType));
        if (tab1v2 != null) tab1v2.setSelected("1v2".equals(matchType));
        if (tab1v3 != null) tab1v3.setSelected("1v3".equals(matchType));
        if (tab1v4 != null) tab1v4.setSelected("1v4".equals(matchType));
    }

    /**
     * Called when the user taps one of the 4 mode tabs (1v1 / 1v2 / 1v3 / 1v4).
     * Switches the active matchType, tears down the previous Firebase listener,
     * re-attaches the listener for the new mode, and updates the badge +
     * tab highlight. New joins then launch matches in the selected mode.
     */
    private void onModeTabClicked(String newType) {
        if (newType == null || newType.equals(matchType)) return;
        SoundManager.get(this).play("click");
        // Tear down the previous listener so we don't get mixed contests
        if (contestsListener != null) {
            FirebaseHelper.contests(matchType).removeEventListener(contestsListener);
            contestsListener = null;
        }
        matchType = newType;
        if (tvBadge != null) tvBadge.setText(prettyType(matchType));
        if (adapter != null) {
            try { adapter.setMatchType(matchType); } catch (Throwable ignored) {}
        }
        refreshTabSelection();
        // Clear stale data immediately so the list doesn't flash old contests
        rawData.clear();
        data.clear();
        if (adapter != null) adapter.notifyDataSetChanged();
        LoadingView.show(getWindow().getDecorView(), "Contests", "Fetching live contests…");
        loadContests();
    }

    // =============================================================
    // FILTER BOTTOM-SHEET
    // =============================================================
    private void showFilterDialog() {
        SoundManager.get(this).play("click");
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View sheet = LayoutInflater.from(this).inflate(R.layout.dialog_filter_modern, null);
        dialog.setContentView(sheet);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Sort rows
        View optEntryAsc  = sheet.findViewById(R.id.optEntryAsc);
        View optEntryDesc = sheet.findViewById(R.id.optEntryDesc);
        View optPrize     = sheet.findViewById(R.id.optPrize);
        ImageView checkEntryAsc  = sheet.findViewById(R.id.checkEntryAsc);
        ImageView checkEntryDesc = sheet.findViewById(R.id.checkEntryDesc);
        ImageView checkPrize     = sheet.findViewById(R.id.checkPrize);

        // Score-target rows
        View optTargetAll  = sheet.findViewById(R.id.optTargetAll);
        View optTarget50   = sheet.findViewById(R.id.optTarget50);
        View optTarget100  = sheet.findViewById(R.id.optTarget100);

        // 🎮 Play-mode rows
        View optModeAll     = sheet.findViewById(R.id.optModeAll);
        View optModeClassic = sheet.findViewById(R.id.optModeClassic);
        View optModeHoldRoll = sheet.findViewById(R.id.optModeHoldRoll);

        // Working copies of selected state
        final int[] picked       = { currentSort };
        final int[] pickedTarget = { targetFilter };
        final int[] pickedMode   = { playModeFilter };

        // Initial UI state
        applySelectionUI(picked[0], optEntryAsc, optEntryDesc, optPrize,
                checkEntryAsc, checkEntryDesc, checkPrize);
        applyTargetSelectionUI(pickedTarget[0], optTargetAll, optTarget50, optTarget100);
        applyModeSelectionUI(pickedMode[0], optModeAll, optModeClassic, optModeHoldRoll);

        // Sort listeners
        optEntryAsc.setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            picked[0] = 0;
            applySelectionUI(0, optEntryAsc, optEntryDesc, optPrize, checkEntryAsc, checkEntryDesc, checkPrize);
        });
        optEntryDesc.setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            picked[0] = 1;
            applySelectionUI(1, optEntryAsc, optEntryDesc, optPrize, checkEntryAsc, checkEntryDesc, checkPrize);
        });
        optPrize.setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            picked[0] = 2;
            applySelectionUI(2, optEntryAsc, optEntryDesc, optPrize, checkEntryAsc, checkEntryDesc, checkPrize);
        });

        // Score-target listeners
        if (optTargetAll != null)   optTargetAll.setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            pickedTarget[0] = 0;
            applyTargetSelectionUI(0, optTargetAll, optTarget50, optTarget100);
        });
        if (optTarget50 != null)    optTarget50.setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            pickedTarget[0] = 50;
            applyTargetSelectionUI(50, optTargetAll, optTarget50, optTarget100);
        });
        if (optTarget100 != null)   optTarget100.setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            pickedTarget[0] = 100;
            applyTargetSelectionUI(100, optTargetAll, optTarget50, optTarget100);
        });

        // Play-mode listeners
        if (optModeAll != null) optModeAll.setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            pickedMode[0] = 0;
            applyModeSelectionUI(0, optModeAll, optModeClassic, optModeHoldRoll);
        });
        if (optModeClassic != null) optModeClassic.setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            pickedMode[0] = 1;
            applyModeSelectionUI(1, optModeAll, optModeClassic, optModeHoldRoll);
        });
        if (optModeHoldRoll != null) optModeHoldRoll.setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            pickedMode[0] = 2;
            applyModeSelectionUI(2, optModeAll, optModeClassic, optModeHoldRoll);
        });

        // Close X
        sheet.findViewById(R.id.ivCloseFilter).setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            dialog.dismiss();
        });

        // Reset to defaults
        sheet.findViewById(R.id.btnFilterReset).setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            picked[0] = 0;
            pickedTarget[0] = 0;
            pickedMode[0] = 0;
            applySelectionUI(0, optEntryAsc, optEntryDesc, optPrize, checkEntryAsc, checkEntryDesc, checkPrize);
            applyTargetSelectionUI(0, optTargetAll, optTarget50, optTarget100);
            applyModeSelectionUI(0, optModeAll, optModeClassic, optModeHoldRoll);
        });

        // Apply -> commit changes, re-render from cache
        sheet.findViewById(R.id.btnFilterApply).setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            currentSort  = picked[0];
            targetFilter = pickedTarget[0];
            playModeFilter = pickedMode[0];
            reloadFromCache();
            dialog.dismiss();
        });

        dialog.show();
    }

    /** Updates which target-score option row is highlighted. */
    private void applyTargetSelectionUI(int target, View all, View t50, View t100) {
        if (all != null)  all.setSelected(target == 0);
        if (t50 != null)  t50.setSelected(target == 50);
        if (t100 != null) t100.setSelected(target == 100);
    }

    /** Updates which play-mode option row is highlighted. */
    private void applyModeSelectionUI(int mode, View all, View classic, View holdRoll) {
        if (all != null)      all.setSelected(mode == 0);
        if (classic != null)  classic.setSelected(mode == 1);
        if (holdRoll != null) holdRoll.setSelected(mode == 2);
    }

    /** Update which sort option is highlighted + checkmark visibility. */
    private void applySelectionUI(int idx, View entryAscView, View entryDescView, View prizeView,
                                  ImageView entryAscCheck, ImageView entryDescCheck, ImageView prizeCheck) {
        entryAscView.setSelected(idx == 0);
        entryDescView.setSelected(idx == 1);
        prizeView.setSelected(idx == 2);

        entryAscCheck.setVisibility(idx == 0 ? View.VISIBLE : View.INVISIBLE);
        entryDescCheck.setVisibility(idx == 1 ? View.VISIBLE : View.INVISIBLE);
        prizeCheck.setVisibility(idx == 2 ? View.VISIBLE : View.INVISIBLE);
    }

    // Sorts the visible list in place: 0 = entry fee ascending,
    // 1 = entry fee descending, otherwise prize descending.
    private void applySort(int which) {
        Comparator<Contest> cmp;
        switch (which) {
            case 0: cmp = (a, b) -> Integer.compare(a.entryFee,  b.entryFee);  break;
            case 1: cmp = (a, b) -> Integer.compare(b.entryFee,  a.entryFee);  break;
            default:cmp = (a, b) -> Integer.compare(b.prize,     a.prize);     break;
        }
        Collections.sort(data, cmp);
        adapter.notifyDataSetChanged();
    }

    // =============================================================
    // FIREBASE DATA
    // =============================================================
    private void loadContests() {
        contestsListener = new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snap) {
                rawData.clear();
                if (!snap.exists()) {
                    seedDefaultContests();
                    LoadingView.hide(getWindow().getDecorView());
                    return;
                }
                boolean hasClassic50 = false,    hasClassic100 = false;
                boolean hasHoldRoll50 = false,   hasHoldRoll100 = false;
                for (DataSnapshot ds : snap.getChildren()) {
                    Contest c = ds.getValue(Contest.class);
                    if (c != null) {
                        c.contestId = ds.getKey();
                        // Normalise values read from the DB
                        if (c.targetScore != 50 && c.targetScore != 100) {
                            c.targetScore = 100;
                        }
                        if (c.playMode == null || c.playMode.trim().isEmpty()) {
                            c.playMode = "classic";
                        }
                        boolean holdRoll = "holdroll".equalsIgnoreCase(c.playMode);
                        if (holdRoll) {
                            if (c.targetScore == 50) hasHoldRoll50 = true;
                            else hasHoldRoll100 = true;
                        } else {
                            if (c.targetScore == 50) hasClassic50 = true;
                            else hasClassic100 = true;
                        }
                        rawData.add(c);
                    }
                }
                // Seed any missing (playMode × targetScore) tuple
                seedMissingTuples(hasClassic50, hasClassic100, hasHoldRoll50, hasHoldRoll100);

                // Apply current filter + sort over whatever is in cache
                reloadFromCache();
                LoadingView.hide(getWindow().getDecorView());
            }
            @Override public void onCancelled(DatabaseError error) {
                SoundHelper.errorToast(ContestsActivity.this, "Failed: " + error.getMessage());
                LoadingView.hide(getWindow().getDecorView());
            }
        };
        FirebaseHelper.contests(matchType).addValueEventListener(contestsListener);
    }

    /**
     * If any of the 4 (playMode × targetScore) combos is missing in the DB,
     * pushes seed contests for it so every bucket renders.
     */
    private void seedMissingTuples(boolean hasClassic50, boolean hasClassic100,
                                   boolean hasHoldRoll50, boolean hasHoldRoll100) {
        if (hasClassic50 && hasClassic100 && hasHoldRoll50 && hasHoldRoll100) return;
        List<Contest> seeds = buildSeedListTuples(matchType,
                !hasClassic50, !hasClassic100,
                !hasHoldRoll50, !hasHoldRoll100);
        // Write seeds to Firebase so they get stable contestIds, in one write so that its event
        // already holds every seed and none is seeded twice.
        Map<String, Object> batch = new HashMap<>();
        for (Contest c : seeds) {
            String key = FirebaseHelper.contests(matchType).push().getKey();
            if (key != null) {
                batch.put(key, c);
            }
        }
        FirebaseHelper.contests(matchType).updateChildren(batch);
    }

    /**
     * Filters {@link #rawData} by the active filters (mode / target),
     * copies matches into {@link #data}, then re-applies the current sort.
     */
    private void reloadFromCache() {
        data.clear();
        for (Contest c : rawData) {
            // Play-mode filter
            if (playModeFilter == 1 && !"classic".equalsIgnoreCase(c.playMode)) continue;
            if (playModeFilter == 2 && !"holdroll".equalsIgnoreCase(c.playMode)) continue;
            // Target-score filter
            if ((targetFilter == 50 || targetFilter == 100) && c.targetScore != targetFilter) continue;
            data.add(c);
        }
        applySort(currentSort);
        // Also push the active target-filter to the adapter for correct label rendering
        if (adapter != null) adapter.setTargetOverride(targetFilter);
        adapter.notifyDataSetChanged();
    }

    // =============================================================
    // APP FLAGS LISTENER — wallet always stays enabled
    // =============================================================
    @Override public void onFlagsChanged(boolean walletEnabled, boolean advancedAppEnabled, String advancedAppUrl) {
        this.walletEnabled = true;
    }

    // =============================================================
    // SEED — all 4 tuples for the current match type (12 contests)
    // =============================================================
    private void seedDefaultContests() {
        List<Contest> seeds = buildSeedListTuples(matchType, true, true, true, true);
        Map<String, Object> batch = new HashMap<>();
        for (Contest c : seeds) {
            String key = FirebaseHelper.contests(matchType).push().getKey();
            if (key != null) batch.put(key, c);
        }
        FirebaseHelper.contests(matchType).updateChildren(batch);
    }

    /**
     * Builds a tuple seed list: 3 tiers × up to 4 tuples = up to 12 seeds per match type.
     *
     * @param matchType  e.g. "1v1" — picks the tier table + maxPlayers / winChance.
     * @param addClassic50  include Classic contests with target 50.
     * @param addClassic100 include Classic contests with target 100.
     * @param addHoldRoll50 include Hold & Roll contests with target 50.
     * @param addHoldRoll100 include Hold & Roll contests with target 100.
     */
    private List<Contest> buildSeedListTuples(String matchType,
                                              boolean addClassic50, boolean addClassic100,
                                              boolean addHoldRoll50, boolean addHoldRoll100) {
        List<Contest> all = new ArrayList<>();
        int maxPlayers;
        int winChance;
        // Per-mode tiers (low / mid / high).
        int[][] tiers;
        switch (matchType) {
            case "1v1":
                maxPlayers = 2; winChance = 50;
                // 10→20, 20→40, 40→80
                tiers = new int[][]{{10, 20}, {20, 40}, {40, 80}};
                for (int[] t : tiers) {
                    if (addClassic100) all.add(new Contest(matchType, t[0], t[1], maxPlayers, winChance, 100, "classic"));
                    if (addClassic50)  all.add(new Contest(matchType, t[0], t[1], maxPlayers, winChance,  50, "classic"));
                    if (addHoldRoll100) all.add(new Contest(matchType, t[0], t[1], maxPlayers, winChance, 100, "holdroll"));
                    if (addHoldRoll50)  all.add(new Contest(matchType, t[0], t[1], maxPlayers, winChance,  50, "holdroll"));
                }
                break;

            case "1v2":
                maxPlayers = 3; winChance = 33;
                // 10→30, 20→60, 50→150
                tiers = new int[][]{{10, 30}, {20, 60}, {50, 150}};
                for (int[] t : tiers) {
                    if (addClassic100) all.add(new Contest(matchType, t[0], t[1], maxPlayers, winChance, 100, "classic"));
                    if (addClassic50)  all.add(new Contest(matchType, t[0], t[1], maxPlayers, winChance,  50, "classic"));
                    if (addHoldRoll100) all.add(new Contest(matchType, t[0], t[1], maxPlayers, winChance, 100, "holdroll"));
                    if (addHoldRoll50)  all.add(new Contest(matchType, t[0], t[1], maxPlayers, winChance,  50, "holdroll"));
                }
                break;

            case "1v3":
                maxPlayers = 4; winChance = 25;
                // 10→40, 25→100, 50→200
                tiers = new int[][]{{10, 40}, {25, 100}, {50, 200}};
                for (int[] t : tiers) {
                    if (addClassic100) all.add(new Contest(matchType, t[0], t[1], maxPlayers, winChance, 100, "classic"));
                    if (addClassic50)  all.add(new Contest(matchType, t[0], t[1], maxPlayers, winChance,  50, "classic"));
                    if (addHoldRoll100) all.add(new Contest(matchType, t[0], t[1], maxPlayers, winChance, 100, "holdroll"));
                    if (addHoldRoll50)  all.add(new Contest(matchType, t[0], t[1], maxPlayers, winChance,  50, "holdroll"));
                }
                break;

            case "1v4":
                maxPlayers = 5; winChance = 20;
                // 10→50, 25→125, 100→500
                tiers = new int[][]{{10, 50}, {25, 125}, {100, 500}};
                for (int[] t : tiers) {
                    if (addClassic100) all.add(new Contest(matchType, t[0], t[1], maxPlayers, winChance, 100, "classic"));
                    if (addClassic50)  all.add(new Contest(matchType, t[0], t[1], maxPlayers, winChance,  50, "classic"));
                    if (addHoldRoll100) all.add(new Contest(matchType, t[0], t[1], maxPlayers, winChance, 100, "holdroll"));
                    if (addHoldRoll50)  all.add(new Contest(matchType, t[0], t[1], maxPlayers, winChance,  50, "holdroll"));
                }
                break;
            default: break;
        }
        return all;
    }

    // =============================================================
    // JOIN
    // =============================================================
    private void onContestJoinClick(Contest c) {
        SoundManager.get(this).play("click");
        if (FirebaseHelper.uid() == null) {
            SoundHelper.errorToast(this, "Please login again");
            return;
        }
        // Practice/free entry — skip coin wallet + balance check entirely.
        if (c.entryFee <= 0) {
            startMatching(c, true);
            return;
        }
        if (SkillGameConfig.isSelfExcluded(this)) {
            SoundHelper.errorToast(this, "Real-money play is paused while you are self-excluded");
            return;
        }
        FirebaseHelper.currentUser().child("coins").get().addOnCompleteListener(t -> {
            if (!t.isSuccessful()) { SoundHelper.errorToast(this, "Network error"); return; }
            Long coins = t.getResult().getValue(Long.class);
            long current = coins == null ? 0 : coins;
            if (current < c.entryFee) {
                SoundHelper.errorToast(this, "Insufficient coins! Add money to play.");
                startActivity(new Intent(this, AddCoinsActivity.class));
                return;
            }
            showConfirmDialog(c);
        });
    }

    private void showConfirmDialog(Contest c) {
        View dlg = getLayoutInflater().inflate(R.layout.confirm_dialog, null);
        AlertDialog ad = new AlertDialog.Builder(this).setView(dlg).create();
        if (ad.getWindow() != null) ad.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ((TextView) dlg.findViewById(R.id.tvDialogEntryFee)).setText("₹" + c.entryFee);
        ((TextView) dlg.findViewById(R.id.tvDialogPrize)).setText("₹" + c.prize);
        ((TextView) dlg.findViewById(R.id.tvDialogPlayers)).setText(c.maxPlayers + " players");
        ((TextView) dlg.findViewById(R.id.tvDialogWinPercent)).setText(c.winChance + "%");

        // Reflect the user's chosen target score (filter override or contest's own value)
        int effectiveTarget = (targetFilter == 50 || targetFilter == 100)
                ? targetFilter
                : Constants.sanitizeTarget(c.targetScore);
        TextView tvDialogTarget = dlg.findViewById(R.id.tvDialogTargetScore);
        if (tvDialogTarget != null) {
            String modeLabel = "holdroll".equalsIgnoreCase(c.playMode)
                    ? " • 🎲 Hold & Roll" : "";
            tvDialogTarget.setText("First to " + effectiveTarget + modeLabel);
        }

        dlg.findViewById(R.id.btnConfirmEntry).setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            ad.dismiss();
            startMatching(c, false);
        });
        dlg.findViewById(R.id.btnCancelEntry).setOnClickListener(v -> ad.dismiss());
        dlg.findViewById(R.id.ivCloseDialog).setOnClickListener(v -> ad.dismiss());
        ad.show();
    }

    private void startMatching(Contest c, boolean forceFree) {
        // Effective target = filter if user picked a specific one, otherwise contest's own
        int effectiveTarget = (targetFilter == 50 || targetFilter == 100)
                ? targetFilter
                : Constants.sanitizeTarget(c.targetScore);
        Intent i = new Intent(this, MatchingActivity.class);
        i.putExtra("match_type",   matchType);
        i.putExtra("contest_id",   forceFree ? ("FREE_" + matchType) : c.contestId);
        i.putExtra("entry_fee",    forceFree ? 0 : c.entryFee);
        i.putExtra("prize",        forceFree ? 0 : c.prize);
        i.putExtra("target_score", effectiveTarget);
        i.putExtra("play_mode",    Constants.sanitizePlayMode(c.playMode));
        if (forceFree) i.putExtra("free_play", true);
        startActivity(i);
    }

    @Override protected void onDestroy() {
        stopPlayingShuffle();
        if (contestsListener != null)
            FirebaseHelper.contests(matchType).removeEventListener(contestsListener);
        AppRuntimeFlags.get().unsubscribe(this);
        super.onDestroy();
    }
}
