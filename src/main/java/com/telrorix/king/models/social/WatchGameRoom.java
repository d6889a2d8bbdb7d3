/*
 * In-memory summary of one active game for the watch list: ids, host, fee, prize, player count and
 * names, display labels and a pending-contest flag, with no Firebase annotations.
 */
package com.telrorix.king.models.social;

import java.util.ArrayList;
import java.util.List;

/** Simple active game summary used by Watch list. */
public class WatchGameRoom {
    public String gameId;
    public String gameCode;
    public String contestId;
    public String hostName;
    public String matchType;
    public int entryFee;
    public int prize;
    public int maxPlayers;
    public int playersCount;
    public String playersSummary;
    public final List<String> playerNames = new ArrayList<>();
    public String actionLabel;
    public String stateLabel;
    public String currentTurnName;
    public boolean pendingContest;
    public long createdAt;
}
