package com.telrorix.king.activitiys;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.telrorix.king.R;
import com.telrorix.king.models.Player;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.LiveSyncEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat and gift handling: rendering chat bubbles, quick replies and gift pickers,
 * sending chat messages and gifts, and recording gift events.
 */
public class GameActivity extends AppCompatActivity implements LiveSyncEngine.Listener {

    // ══════════════════════════════════════════════════════════════════════
    //  SOCIAL UI — gifting & chat fields
    // ══════════════════════════════════════════════════════════════════════
    private android.widget.TextView btnQuickChat;
    private int unreadChatCount = 0;

    // ── Bottom sheet (0 = none, 1 = chat, 2 = gift) ──────────────────────
    private int currentSocialSheet = 0;

    // ── Chat sheet widgets ───────────────────────────────────────────────
    private android.widget.LinearLayout llQuickReplies;
    private android.widget.LinearLayout llChatMessages;
    private android.widget.EditText etChatMessage;

    // ── Gift sheet widgets ───────────────────────────────────────────────
    private android.widget.TextView tvCoinsHeader, tvGiftHint, tvGiftSelectedMeta;
    private android.widget.LinearLayout llGiftAmounts, llGiftTargets;
    private android.view.View btnSendGift;

    // ── Gift state ────────────────────────────────────────────────────────
    private int selectedGiftPlayerIdx = -1;
    /**
     * null means no gift picked yet.
     */
    private GiftPreset selectedGiftPreset = null;

    /**
     * One selectable gift: display label, emoji, and the coins deducted from the sender.
     */
    private static class GiftPreset {
        final String label;
        final String emoji;
        final int coins;

        GiftPreset(String label, String emoji, int coins) {
            this.label = label;
            this.emoji = emoji;
            this.coins = coins;
        }
    }

    /**
     * Public fields and a public no-arg constructor let Firebase Realtime Database map this to and
     * from a node.
     */
    public static class GiftEvent {
        public String id;
        public String senderUid, senderName, senderPhoto;
        public String receiverUid, receiverName, receiverPhoto;
        public String giftLabel, giftEmoji;
        public int coinValue;
        /**
         * -1 means no seat index recorded.
         */
        public int senderIdx = -1;
        public int receiverIdx = -1;
        public long createdAt;
        public GiftEvent() {}
    }

    // ══════════════════════════════════════════════════════════════════════
    //  FIREBASE CHAT + GIFTS
    // ══════════════════════════════════════════════════════════════════════
    private com.google.firebase.database.DatabaseReference chatRef;
    private com.google.firebase.database.DatabaseReference giftRef;
    private boolean spectatorMode = false;

    /**
     * Written under chatRef; public fields and a no-arg constructor are needed for Firebase
     * mapping. type is "chat" or "gift".
     */
    public static class GameChatMessage {
        public String id;
        public String senderUid, senderName, senderPhoto;
        public String text;
        public String type; // chat | gift
        public String targetUid, targetName;
        public String giftLabel;
        public int coinValue;
        public long createdAt;
        public int senderIdx = -1;
        public int receiverIdx = -1;
        public GameChatMessage() {}
    }

    /**
     * Adds one bubble to the chat list and clears the empty-state view first; does nothing before
     * the list view exists.
     */
    private void appendChatMessage(GameChatMessage msg) {
        if (llChatMessages == null) return;
        clearChatEmptyState();
        // A message counts as "mine" only when signed in and the sender uid matches the current
        // uid.
        boolean mine = FirebaseHelper.uid()!=null && FirebaseHelper.uid().equals(msg.senderUid);
        boolean isGift = "gift".equals(msg.type);

        android.widget.LinearLayout wrap = new android.widget.LinearLayout(this);
        wrap.setOrientation(android.widget.LinearLayout.VERTICAL);
        wrap.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        wrap.setPadding(0, dp(4), 0, dp(4));
        // Gifts are centred, own messages aligned to the end, everyone else's to the start.
        wrap.setGravity(isGift ? android.view.Gravity.CENTER_HORIZONTAL : (mine ? android.view.Gravity.END : android.view.Gravity.START));

        android.widget.TextView meta = new android.widget.TextView(this);
        meta.setText(isGift ? "Gift" : safeName(msg.senderName));
        meta.setTextSize(11);
        meta.setTextColor(ContextCompat.getColor(this, R.color.chat_meta_text));
        meta.setPadding(dp(4), 0, dp(4), dp(2));

        android.widget.TextView body = new android.widget.TextView(this);
        body.setText(buildChatText(msg));
        body.setTextSize(13);
        body.setMaxWidth(dp(240));
        body.setPadding(dp(12), dp(8), dp(12), dp(8));

        if (isGift) {
            body.setBackgroundResource(R.drawable.bg_chat_bubble_giftpill);
            body.setTextColor(0xFF1A1200);
        } else if (mine) {
            body.setBackgroundResource(R.drawable.bg_chat_bubble_mine);
            body.setTextColor(0xFFFFFFFF);
        } else {
            body.setBackgroundResource(R.drawable.bg_chat_bubble_theirs);
            body.setTextColor(ContextCompat.getColor(this, R.color.chat_bubble_other_text));
        }

        wrap.addView(meta);
        wrap.addView(body);
        // Starts transparent and 10dp low, then fades and slides into place over 180 ms.
        wrap.setAlpha(0f);
        wrap.setTranslationY(dp(10));
        llChatMessages.addView(wrap);
        wrap.animate().alpha(1f).translationY(0f).setDuration(180).start();
        // Scrolls after addView so the new bubble is included in the scroll range.
        scrollChatToBottom();
    }

    private String buildChatText(GameChatMessage msg) {
        if ("gift".equals(msg.type)) {
            // A gift with empty text falls back to "🎁 <sender> sent a gift".
            return TextUtils.isEmpty(msg.text) ? ("🎁 " + safeName(msg.senderName) + " sent a gift") : ("🎁 " + msg.text);
        }
        // Null chat text renders as an empty bubble rather than "null".
        return msg.text == null ? "" : msg.text;
    }

    private void renderQuickReplies() {
        if (llQuickReplies == null) return;
        llQuickReplies.removeAllViews();
        String[] qs = new String[]{"Nice roll 🎲", "My turn 😎", "Well played 👏", "Let's go 🔥"};
        for (int i=0;i<qs.length;i++) {
            String label = qs[i];
            android.widget.TextView chip = new android.widget.TextView(this);
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, dp(36));
            lp.setMarginEnd(dp(8));
            chip.setLayoutParams(lp);
            chip.setGravity(android.view.Gravity.CENTER);
            chip.setPadding(dp(12), 0, dp(12), 0);
            chip.setText(label);
            chip.setTextSize(12);
            // Alternates by index parity: chips 0 and 2 are blue, chips 1 and 3 are gold.
            chip.setTextColor(i % 2 == 0 ? 0xFFD7E8FF : 0xFF1A1200);
            chip.setBackgroundResource(i % 2 == 0 ? R.drawable.bg_modern_chip_blue : R.drawable.bg_modern_chip_gold);
            chip.setOnClickListener(v -> {
                com.telrorix.king.utils.SoundManager.get(this).play("click");
                pressFeedback(v);
                // Quick replies are sent as chat from the local seat with receiver index -1,
                // meaning no receiver.
                pushChatMessage(label, "chat", null, null, 0, null, myPlayerIdx, -1);
            });
            llQuickReplies.addView(chip);
        }
    }

    private void renderGiftPresets() {
        if (llGiftAmounts == null) return;
        llGiftAmounts.removeAllViews();
        for (GiftPreset gp : GIFT_PRESETS) {
            android.widget.LinearLayout item = new android.widget.LinearLayout(this);
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(dp(78), android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(dp(10));
            item.setLayoutParams(lp);
            item.setOrientation(android.widget.LinearLayout.VERTICAL);
            item.setGravity(android.view.Gravity.CENTER);
            item.setPadding(dp(8), dp(10), dp(8), dp(10));

            // This is an identity comparison, which works because the selection always holds one
            // of the GIFT_PRESETS instances.
            boolean active = selectedGiftPreset == gp;
            item.setBackgroundResource(active ? R.drawable.bg_modern_amount_selected : R.drawable.bg_modern_outline);

            android.widget.TextView emoji = new android.widget.TextView(this);
            emoji.setText(gp.emoji);
            emoji.setTextSize(22);
            emoji.setGravity(android.view.Gravity.CENTER);

            android.widget.TextView name = new android.widget.TextView(this);
            name.setText(gp.label);
            name.setTextSize(11);
            name.setMaxLines(1);
            name.setGravity(android.view.Gravity.CENTER);
            name.setTextColor(active ? ContextCompat.getColor(this, R.color.text_primary) : ContextCompat.getColor(this, R.color.text_primary));

            android.widget.TextView coins = new android.widget.TextView(this);
            coins.setText(String.valueOf(gp.coins));
            coins.setTextSize(10);
            coins.setMaxLines(1);
            coins.setGravity(android.view.Gravity.CENTER);
            coins.setTextColor(0xFFFFD166);
            coins.setTypeface(coins.getTypeface(), android.graphics.Typeface.BOLD);

            item.addView(emoji);
            item.addView(name);
            item.addView(coins);
            item.setOnClickListener(v -> {
                com.telrorix.king.utils.SoundManager.get(this).play("click");
                pressFeedback(v);
                selectedGiftPreset = gp;
                // Rebuilds the whole row so the highlight moves to the tapped item, which also
                // replays the fade-in on every item.
                renderGiftPresets();
                updateGiftSelectionText();
            });
            llGiftAmounts.addView(item);
            item.setAlpha(0f);
            item.animate().alpha(1f).setDuration(200).start();
        }
    }

    /**
     * Rebuilds the gift target cards from players, marking the selected seat, then refreshes the
     * summary text.
     */
    private void refreshGiftTargets() {
        if (llGiftTargets == null) return;
        llGiftTargets.removeAllViews();
        int count = 0;
        for (int i=0;i<players.size();i++) {
            // Skips the local seat and null entries; count tracks only the cards actually shown.
            if (i==myPlayerIdx) continue;
            Player p = players.get(i);
            if (p==null) continue;
            count++;

            android.widget.LinearLayout card = new android.widget.LinearLayout(this);
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(dp(86), android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(dp(10));
            card.setLayoutParams(lp);
            card.setOrientation(android.widget.LinearLayout.VERTICAL);
            card.setGravity(android.view.Gravity.CENTER);
            card.setPadding(dp(10), dp(10), dp(10), dp(10));
            boolean sel = i==selectedGiftPlayerIdx;
            card.setBackgroundResource(sel ? R.drawable.bg_modern_amount_selected : R.drawable.bg_modern_outline);

            android.widget.ImageView avatar = new android.widget.ImageView(this);
            android.widget.LinearLayout.LayoutParams alp = new android.widget.LinearLayout.LayoutParams(dp(46), dp(46));
            avatar.setLayoutParams(alp);
            avatar.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            loadAvatarInto(p.photoUrl, avatar);

            android.widget.TextView name = new android.widget.TextView(this);
            name.setText(truncateName(p.name));
            name.setTextSize(11);
            name.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
            name.setGravity(android.view.Gravity.CENTER);
            name.setMaxLines(1);

            android.widget.TextView role = new android.widget.TextView(this);
            role.setText("Player");
            role.setTextSize(9);
            role.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));

            card.addView(avatar); card.addView(name); card.addView(role);
            final int idx = i;
            card.setOnClickListener(v -> {
                com.telrorix.king.utils.SoundManager.get(this).play("click");
                pressFeedback(v);
                selectedGiftPlayerIdx = idx;
                refreshGiftTargets();
                updateGiftSelectionText();
            });
            llGiftTargets.addView(card);
        }
        if (count == 0) {
            android.widget.TextView empty = new android.widget.TextView(this);
            empty.setText("No other players available for gifts");
            empty.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            empty.setTextSize(12);
            llGiftTargets.addView(empty);
            // With no cards to pick, the selection is cleared so the send button stays disabled.
            selectedGiftPlayerIdx = -1;
        }
        updateGiftSelectionText();
    }

    private void openGiftSheet(int preferredPlayerIdx) {
        // Spectators cannot open the gift sheet at all.
        if (spectatorMode) return;
        if (preferredPlayerIdx >= 0 && preferredPlayerIdx < players.size()) {
            Player p = players.get(preferredPlayerIdx);
            // The preferred seat is kept only if it is a human with a uid and not the local
            // player; otherwise the previous selection stays.
            if (!p.isBot && !TextUtils.isEmpty(p.uid) && preferredPlayerIdx != myPlayerIdx) {
                selectedGiftPlayerIdx = preferredPlayerIdx;
            }
        }
        refreshGiftTargets();
        showSocialSheet(2);
    }

    /**
     * Keeps the summary line, hint and send button in step with the current target and preset.
     */
    private void updateGiftSelectionText() {
        if (tvGiftSelectedMeta == null) return;
        String target="—";
        // The target shows "—" when the index is out of range, for example -1 before any pick.
        if (selectedGiftPlayerIdx >=0 && selectedGiftPlayerIdx < players.size()) target=safeName(players.get(selectedGiftPlayerIdx).name);
        if (selectedGiftPlayerIdx>=0 && selectedGiftPreset!=null) {
            tvGiftSelectedMeta.setText(selectedGiftPreset.emoji + " " + selectedGiftPreset.label + " → " + target + "  •  " + selectedGiftPreset.coins + " coins");
        } else if (selectedGiftPlayerIdx>=0) {
            tvGiftSelectedMeta.setText("To: " + target + "  •  Pick a gift");
        } else if (selectedGiftPreset!=null) {
            tvGiftSelectedMeta.setText(selectedGiftPreset.emoji + " " + selectedGiftPreset.label + "  •  Pick a player");
        } else {
            tvGiftSelectedMeta.setText("Pick a player & gift to continue");
        }
        if (tvGiftHint != null) {
            tvGiftHint.setText(selectedGiftPlayerIdx>=0 ? ("Selected: " + target) : "Select a player and a gift");
        }
        // Sending needs both a target and a preset; when not ready the button is dimmed to 55%
        // opacity.
        boolean ready = selectedGiftPlayerIdx>=0 && selectedGiftPreset!=null;
        if (btnSendGift!=null) { btnSendGift.setEnabled(ready); btnSendGift.setAlpha(ready?1f:.55f); }
    }

    private void updateChatActionLabel() {
        if (btnQuickChat == null) return;
        // The unread count is shown only when above zero.
        btnQuickChat.setText(unreadChatCount>0 ? ("💬 " + unreadChatCount) : "💬");
    }

    private void sendLiveChatFromInput() {
        if (etChatMessage == null) return;
        // Trimmed, so a whitespace-only message is rejected with a toast.
        String text=etChatMessage.getText()==null?"":etChatMessage.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(this, "Type a message first", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean ok=pushChatMessage(text, "chat", null, null, 0, null, myPlayerIdx, -1);
        if (ok) {
            etChatMessage.setText("");
            hideKeyboard(etChatMessage);
            // Close the chat sheet shortly after sending.
            handler.postDelayed(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (currentSocialSheet == 1) showSocialSheet(0);
            }, 120);
        } else {
            Toast.makeText(this, "Couldn't send message — please try again", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds and writes one chat or gift message as the signed-in user. Returns false without
     * writing when the game is over, chatRef is unset, text is empty, no user is signed in, or no
     * key was generated.
     */
    private boolean pushChatMessage(String text, String type, String targetUid, String targetName, int coinValue, String giftLabel, int senderIdx, int receiverIdx) {
        // Returning false here makes sendLiveChatFromInput show the retry toast and keep the typed
        // text.
        if (gameOver || chatRef == null || TextUtils.isEmpty(text)) return false;
        if (FirebaseHelper.uid()==null) return false;
        GameChatMessage msg = new GameChatMessage();
        msg.senderUid = FirebaseHelper.uid();
        msg.senderName = currentPlayerName();
        msg.senderPhoto = currentPlayerPhoto();
        // Caps the stored text at 90 UTF-16 chars, so a 120-char message keeps only its first 90;
        // an emoji counts as two chars.
        msg.text = text.length() > 90 ? text.substring(0, 90) : text;
        msg.type = TextUtils.isEmpty(type) ? "chat" : type;
        msg.targetUid = targetUid;
        msg.targetName = targetName;
        msg.coinValue = coinValue;
        msg.giftLabel = giftLabel;
        msg.createdAt = System.currentTimeMillis();
        msg.senderIdx = senderIdx;
        msg.receiverIdx = receiverIdx;
        // The key is generated on the client by push(), then the message is written under it. No
        // completion listener is attached, so returning true means the write was issued, not
        // confirmed.
        String key = chatRef.push().getKey();
        if (TextUtils.isEmpty(key)) return false;
        chatRef.child(key).setValue(msg);
        return true;
    }

    /**
     * Checks preset, target and sign-in before any coins move; each failure shows its own toast.
     */
    private void sendSelectedGift() {
        if (gameOver) return;
        if (selectedGiftPreset==null) { Toast.makeText(this, "Select a gift first", Toast.LENGTH_SHORT).show(); return; }
        if (selectedGiftPlayerIdx<0 || selectedGiftPlayerIdx>=players.size()) { Toast.makeText(this, "Select a player first", Toast.LENGTH_SHORT).show(); return; }
        Player target = players.get(selectedGiftPlayerIdx);
        String fromUid=FirebaseHelper.uid();
        if (TextUtils.isEmpty(fromUid)) { Toast.makeText(this, "Sign in required to send gifts", Toast.LENGTH_SHORT).show(); return; }
        // Disabled before the async coin change so a second tap cannot start another deduction.
        // The callback's first call, updateGiftSelectionText, re-enables it from the current
        // selection on both success and failure.
        if (btnSendGift!=null) { btnSendGift.setEnabled(false); btnSendGift.setAlpha(.55f); }
        GiftPreset gp=selectedGiftPreset;
        if (target.isBot || TextUtils.isEmpty(target.uid)) {
            // Bot or uid-less receiver
            FirebaseHelper.changeCoins(-gp.coins, (ok,newBal) -> {
                updateGiftSelectionText();
                if (!ok) { Toast.makeText(this, "Not enough coins", Toast.LENGTH_SHORT).show(); return; }
                String fromName = currentPlayerName();
                FirebaseHelper.addTransactionForUid(fromUid, new com.telrorix.king.models.Transaction("GIFT_SENT", gp.coins, "SUCCESS", "Sent " + gp.label + " to " + safeName(target.name)));
                pushGiftEvent(target, gp);
                // The receiver index is read from selectedGiftPlayerIdx when the callback runs,
                // not when the button was tapped; pushGiftEvent reads it the same way.
                pushChatMessage(fromName + " sent " + gp.emoji + " " + gp.label + " to " + safeName(target.name) + " • " + gp.coins + " coins", "gift", target.uid, target.name, gp.coins, gp.label, myPlayerIdx, selectedGiftPlayerIdx);
                if (tvCoinsHeader!=null) tvCoinsHeader.setText(String.valueOf(newBal));
                com.telrorix.king.utils.SoundManager.get(this).play("coin");
                showLiveEventBanner("You sent " + gp.emoji + " " + gp.label + " to " + safeName(target.name), true);
                showSocialSheet(0);
            });
            return;
        }
        // Same order as above: deduct, then record, broadcast and update the header with newBal.
        FirebaseHelper.changeCoins(-gp.coins, (ok,newBal) -> {
            updateGiftSelectionText();
            if (!ok) { Toast.makeText(this, "Not enough coins", Toast.LENGTH_SHORT).show(); return; }
            String fromName = currentPlayerName();
            FirebaseHelper.addTransactionForUid(fromUid, new com.telrorix.king.models.Transaction("GIFT_SENT", gp.coins, "SUCCESS", "Sent " + gp.label + " to " + safeName(target.name)));
            pushGiftEvent(target, gp);
            pushChatMessage(fromName + " sent " + gp.emoji + " " + gp.label + " to " + safeName(target.name) + " • " + gp.coins + " coins", "gift", target.uid, target.name, gp.coins, gp.label, myPlayerIdx, selectedGiftPlayerIdx);
            if (tvCoinsHeader!=null) tvCoinsHeader.setText(String.valueOf(newBal));
            com.telrorix.king.utils.SoundManager.get(this).play("coin");
            showLiveEventBanner("You sent " + gp.emoji + " " + gp.label + " to " + safeName(target.name), true);
            showSocialSheet(0);
        });
    }

    /**
     * Records the gift under giftRef with sender and receiver details and seat indexes.
     */
    private void pushGiftEvent(Player target, GiftPreset gp) {
        // Returns without writing when giftRef is null; the caller still posts the gift chat line
        // afterwards.
        if (giftRef == null) return;
        GiftEvent ev = new GiftEvent();
        ev.senderUid = FirebaseHelper.uid();
        ev.senderName = currentPlayerName();
        ev.senderPhoto = currentPlayerPhoto();
        ev.receiverUid = target.uid;
        ev.receiverName = safeName(target.name);
        ev.receiverPhoto = target.photoUrl;
        ev.giftLabel = gp.label;
        ev.giftEmoji = gp.emoji;
        ev.coinValue = gp.coins;
        ev.createdAt = System.currentTimeMillis();
        ev.senderIdx = myPlayerIdx;
        ev.receiverIdx = selectedGiftPlayerIdx;
        String key = giftRef.push().getKey();
        // An empty key means nothing is written.
        if (!TextUtils.isEmpty(key)) giftRef.child(key).setValue(ev);
    }

    // ══════════════════════════════════════════════════════════════════════
    //  GAME STATE
    // ══════════════════════════════════════════════════════════════════════
    private final List<Player> players = new ArrayList<>();

    /**
     * -1 until the local player has a seat.
     */
    private int myPlayerIdx   = -1;
    private boolean gameOver  = false;

    /**
     * Bound to the main looper so delayed callbacks can touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

}
