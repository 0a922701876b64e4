/*
 * Sends leaderboard requests (register, submit, scores, name) as HTTP GETs built from key/value
 * pairs. They run one at a time on a background thread, and the parsed tab-separated lines come
 * back on the main thread. Each public method gives call an action, its parameters and a Result,
 * which turns the rows into one EllaViaInterface callback. The server-given user ID lives in the
 * "ellavia" SharedPreferences and is sent as "user" with every request. userName is kept only in
 * memory and stays null until a register or a rename succeeds.
 */
package com.ellavia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.ellavia.models.WBGCUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Leaderboard client. It talks HTTP to the server at R.string.wbgcLink off the main thread and
 * answers through EllaViaInterface on the main thread. The server answers in lines of
 * tab-separated fields: register gives "userID name", scores gives "rank name score local" rows
 * with this player's row first.
 */
public class EllaVia {
    /**
     * Static, so requests from every EllaVia instance share one thread and run in the order they
     * were queued.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Callbacks are posted here so listeners run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SharedPreferences prefs;
    private final String serverUrl;
    /**
     * Read when an answer arrives, not when the request starts, so a call in flight reports to
     * whatever listener is set by then, or to none.
     */
    private EllaViaInterface listener;
    private String userName;

    public EllaVia(Activity activity) {
        prefs = activity.getSharedPreferences("ellavia", Context.MODE_PRIVATE);
        serverUrl = activity.getString(R.string.wbgcLink);
    }

    public void setListener(EllaViaInterface listener) {
        this.listener = listener;
    }

    public String getUserName() {
        return userName;
    }

    public void registerGuest(final String identity) {
        // When no ID is stored yet, "user" is sent empty.
        call("register", new String[]{"identity", identity, "user", prefs.getString("userID", "")}, new Result() {
            @Override
            public void done(ArrayList<String[]> rows) {
                // Only an answer of exactly one row with two fields counts, ID then name; e.g.
                // "42\tAnn" stores userID 42 and name Ann.
                boolean ok = rows != null && rows.size() == 1 && rows.get(0).length == 2;
                if (ok) {
                    prefs.edit().putString("userID", rows.get(0)[0]).apply();
                    userName = rows.get(0)[1];
                }
                listener.onRegisterFinish(ok);
            }
        });
    }

    public void submitScore(String discipline, String score, boolean allowLower, String identity) {
        call("submit", new String[]{"identity", identity, "discipline", discipline, "user", prefs.getString("userID", ""),
                "score", score, "allowLower", String.valueOf(allowLower)}, new Result() {
            @Override
            public void done(ArrayList<String[]> rows) {
                // Any 200 answer counts as success, even an empty one; the result passed on is the
                // first field of the first row, or null when there are no rows.
                listener.onSubmitScoreFinish(rows != null, rows != null && rows.size() > 0 ? rows.get(0)[0] : null);
            }
        });
    }

    public void getScore(String discipline, String period, String identity) {
        call("scores", new String[]{"identity", identity, "discipline", discipline, "period", period,
                "user", prefs.getString("userID", "")}, new Result() {
            @Override
            public void done(ArrayList<String[]> rows) {
                ArrayList<WBGCUser> users = null;
                if (rows != null) {
                    users = new ArrayList<>();
                    for (String[] row : rows) {
                        // A missing score becomes "", and only a fourth field of exactly "1" marks
                        // this player's row.
                        users.add(new WBGCUser(row[0], row[1], row.length > 2 ? row[2] : "", row.length > 3 && row[3].equals("1")));
                    }
                }
                listener.onGetScoreFinish(users != null, users);
            }
        });
    }

    public void changeUserName(final String name) {
        call("name", new String[]{"user", prefs.getString("userID", ""), "name", name}, new Result() {
            @Override
            public void done(ArrayList<String[]> rows) {
                if (rows != null) {
                    // The local name changes only after the server accepted it.
                    userName = name;
                }
                listener.onChangeUsernameFinish(rows != null);
            }
        });
    }

    /** Calls the server off the main thread; rows is null when the call failed. */
    private void call(final String action, final String[] params, final Result result) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<String[]> rows = null;
                try {
                    // Keys go in as they are and values are URL-encoded; e.g. action "name" with
                    // user "7" and name "Ann Lee" gives serverUrl + "name?user=7&name=Ann+Lee&".
                    StringBuilder query = new StringBuilder(serverUrl).append(action).append('?');
                    for (int i = 0; i < params.length; i += 2) {
                        query.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(query.toString()).openConnection();
                    // Five seconds each for connecting and for reading; a timeout throws and ends
                    // as a failure.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    // Any status other than 200 leaves rows null, which callers treat as failure.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        rows = new ArrayList<>();
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                            for (String line; (line = reader.readLine()) != null; ) {
                                if (line.length() > 0) {
                                    // The -1 limit keeps trailing empty fields, so "3\tAnn\t\t"
                                    // splits into four fields rather than two.
                                    rows.add(line.split("\t", -1));
                                }
                            }
                        }
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    // A failure midway through reading also discards the rows already read.
                    rows = null;
                }
                final ArrayList<String[]> answer = rows;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An answer is dropped when no listener is set, so Result code can call
                        // the listener without checking.
                        if (listener != null) {
                            result.done(answer);
                        }
                    }
                });
            }
        });
    }

    private interface Result {
        void done(ArrayList<String[]> rows);
    }

    public interface EllaViaInterface {
        void onRegisterFinish(boolean wasSuccessfully);

        void onGetScoreFinish(boolean wasSuccessfully, ArrayList<WBGCUser> arrayListScoreResult);

        void onSubmitScoreFinish(boolean wasSuccessfully, String result);

        void onChangeUsernameFinish(boolean wasSuccessfully);
    }
}
