package com.ellavia.models;

/**
 * One row of a leaderboard: rank (0 when unranked), name, score and whether it is this player.
 */
public class WBGCUser {
    /**
     * All fields keep the server's text as sent; nothing is parsed into numbers.
     */
    private final String rank;
    private final String name;
    private final String score;
    private final boolean localUser;

    public WBGCUser(String rank, String name, String score, boolean localUser) {
        this.rank = rank;
        this.name = name;
        this.score = score;
        this.localUser = localUser;
    }

    public String getRank() {
        return rank;
    }

    public String getName() {
        return name;
    }

    public String getScore() {
        return score;
    }

    public boolean isLocalUser() {
        return localUser;
    }
}
