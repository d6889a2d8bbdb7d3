package com.telrorix.king.play;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.telrorix.king.MainActivity;
import com.telrorix.king.R;
import com.telrorix.king.activitiys.AddCoinsActivity;
import com.telrorix.king.activitiys.ContestsActivity;
import com.telrorix.king.models.Contest;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.SkillGameConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The contests list, seeded when empty, filtered, sorted; too few coins opens Add Coins; self-exclusion refuses paid entry. */
public class ContestsTest extends PlayTest {

    @Test
    public void contestsSeededFilteredSortedAndShortOfCoinsOpensAddCoins() {
        account("Asha", "asha@example.com");
        FirebaseHelper.currentUser().child("coins").setValue(15);
        MainActivity lobby = Robolectric.buildActivity(MainActivity.class).setup().get();
        Play.run(500);

        // Home's "Classic, first to 50" card: the 1v1 list, seeded with 12 contests, shows the 3 that fit.
        lobby.findViewById(R.id.cardTarget50).performClick();
        ContestsActivity contests = next(lobby, ContestsActivity.class);
        Play.run(1000);
        assertEquals(12, seeded("1v1").size());
        assertEquals(12, new HashSet<>(seeded("1v1")).size());
        assertEquals(List.of("10", "20", "40"), column(contests, R.id.tvEntryFee));
        assertEquals(List.of("First to 50", "First to 50", "First to 50"), column(contests, R.id.tvTargetScoreBadge));

        // Filter: Hold & Roll, any target, by prize.
        contests.findViewById(R.id.btnFilter).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.optModeHoldRoll).performClick();
        sheet.findViewById(R.id.optTargetAll).performClick();
        sheet.findViewById(R.id.optPrize).performClick();
        sheet.findViewById(R.id.btnFilterApply).performClick();
        Play.run(500);
        assertEquals(List.of("80", "80", "40", "40", "20", "20"), column(contests, R.id.tvPrizeAmount));

        // Another tab seeds its own 12 once.
        contests.findViewById(R.id.tab1v3).performClick();
        Play.run(1000);
        assertEquals(12, seeded("1v3").size());
        assertEquals("1 VS 3", ((TextView) contests.findViewById(R.id.tvMatchTypeBadge)).getText().toString());
        assertEquals(List.of("200", "200", "100", "100", "40", "40"), column(contests, R.id.tvPrizeAmount));

        // A list missing some kinds gets only those, once each: 1 + 9.
        FirebaseHelper.contests("1v2").push().setValue(new Contest("1v2", 10, 30, 3, 33, 100, "classic"));
        contests.findViewById(R.id.tab1v2).performClick();
        Play.run(1000);
        assertEquals(10, seeded("1v2").size());
        assertEquals(10, new HashSet<>(seeded("1v2")).size());
        contests.findViewById(R.id.tab1v3).performClick();
        Play.run(1000);

        // A contest dearer than the 15 coins held: a toast and Add Coins.
        RecyclerView rv = contests.findViewById(R.id.rvContests);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Play.run(500);
        assertEquals("Insufficient coins! Add money to play.", ShadowToast.getTextOfLatestToast());
        next(contests, AddCoinsActivity.class);

        // Self-excluded with coins enough: the paid entry is refused before its confirmation.
        FirebaseHelper.currentUser().child("coins").setValue(500);
        SkillGameConfig.selfExcludeHours(contests, 24);
        int dialogs = ShadowDialog.getShownDialogs().size();
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Play.run(500);
        assertEquals("Real-money play is paused while you are self-excluded", ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    /** The seeded contests of a match type, as "fee/prize/target/mode" strings. */
    private static List<String> seeded(String matchType) {
        List<String> out = new ArrayList<>();
        DataSnapshot snap = Play.read(FirebaseHelper.contests(matchType));
        for (DataSnapshot c : snap.getChildren()) {
            out.add(c.child("entryFee").getValue() + "/" + c.child("prize").getValue() + "/"
                    + c.child("targetScore").getValue() + "/" + c.child("playMode").getValue());
        }
        return out;
    }

    /** The text of one view in each card on screen, top to bottom. */
    private static List<String> column(ContestsActivity a, int id) {
        RecyclerView rv = a.findViewById(R.id.rvContests);
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 20000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            out.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString());
        }
        return out;
    }
}
