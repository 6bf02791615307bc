/*
 * Lists the users the logged-in player has blocked and lets them be unblocked. Every onStart calls
 * loadBlockedUsers, which fetches a newline-separated list for the stored email. The result is
 * posted to a main-looper Handler that clears the list and adds one tappable row per parsed
 * RankingEntry. Tapping a row asks for confirmation, sends an unblock request with the stored
 * credentials and reloads the list once the server answers; a second button opens the find-player
 * screen.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.RankingEntry;
import com.ralnovio.battleshipsworld.RankingEntryParser;
import com.ralnovio.battleshipsworld.server.ServerException;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.utils.DrawableCache;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;
import com.ralnovio.battleshipsworld.widget.BackButton;

public class BlockedUsersActivity extends Activity {

    /**
     * findButton uses the BackButton widget type but gets its own click listener instead of
     * bindActivity.
     */
    private BackButton backButton, findButton;
    /**
     * Created in onCreate and nulled in onDestroy; server callbacks post through it and stop when
     * it is null.
     */
    private Handler handler;
    private LinearLayout userList;
    private RelativeLayout rootLayout;
    /**
     * One shared listener serves every row; it reads the row's RankingEntry from the view tag.
     */
    private final UnblockClickListener unblockListener = new UnblockClickListener();
    private TextView headerText;

    private void initViews() {
        setContentView(R.layout.blockedusers);

        rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        userList = (LinearLayout) findViewById(R.id.blockeduserList);

        backButton = (BackButton) findViewById(R.id.backButton);
        backButton.bindActivity(this);

        findButton = (BackButton) findViewById(R.id.findButton);
        findButton.setOnClickListener(new FindPlayerClickListener());

        headerText = (TextView) findViewById(R.id.blockHeader);
    }

    /**
     * Sends the unblock request for the given user id with the stored email and password. When a
     * result arrives, the list is reloaded on the main thread unless onDestroy has already nulled
     * the handler or the list.
     */
    private void unblockUser(int id) {
        ServerRequests.unblockUser(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""),
                PreferenceManager.getDefaultSharedPreferences(this).getString("password", ""), String.valueOf(id), new ServerRequests.ResultCallback() {
                    @Override
                    public void onError(ServerException error) {
                    }

                    @Override
                    public void onResult(String result) {
                        Handler h = handler;
                        if (h == null) return;
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                if (userList == null) return;
                                loadBlockedUsers();
                            }
                        });
                    }
                });
    }

    /**
     * Adds one row for a parsed entry and ignores null. The icon is 60 dp, which is 180 px at
     * density 3.0, and the entry is kept as the row's tag for UnblockClickListener.
     */
    private void addBlockedUserRow(RankingEntry e) {
        if (e != null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View newRow = inflater.inflate(R.layout.blockuserlayout, null);

            ImageView image = (ImageView) newRow.findViewById(R.id.userImage);
            android.view.ViewGroup.LayoutParams params = image.getLayoutParams();
            params.height = (int) (60 * ViewLayoutHelper.getDisplayMetrics(this).density);
            params.width = (int) (60 * ViewLayoutHelper.getDisplayMetrics(this).density);
            image.setLayoutParams(params);
            image.requestLayout();

            image.setImageDrawable(DrawableCache.getInstance().getDrawable2(getApplicationContext(), "blocked_user"));

            TextView nickname = (TextView) newRow.findViewById(R.id.nickname);
            nickname.setText(e.getName());
            newRow.setOnClickListener(unblockListener);
            newRow.setTag(e);
            userList.addView(newRow);
        }
    }

    /**
     * Finishes the activity when no email or password is stored.
     */
    private void checkLogin() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getString("email", "").equals("") || prefs.getString("password", "").equals("")) {
            finish();
        }
    }

    private void loadBlockedUsers() {
        // The header stays hidden while the request is in flight and reappears only if the answer
        // lists at least one user.
        headerText.setVisibility(View.INVISIBLE);
        ServerRequests.getBlockedUsers(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""), new ServerRequests.ResultCallback() {
            @Override
            public void onError(ServerException error) {
            }

            @Override
            public void onResult(final String result) {
                Handler h = handler;
                if (h == null) return;
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        if (userList == null) return;
                        // Old rows are removed first so each reload, including the one after an
                        // unblock, replaces the list rather than appending to it.
                        userList.removeAllViews();
                        String[] pattern = result.split("\\n");
                        // An empty response splits into a single empty string, so testing the
                        // first element tells whether any blocked users came back.
                        if (pattern.length > 0 && !pattern[0].isEmpty()) headerText.setVisibility(View.VISIBLE);
                        else headerText.setVisibility(View.INVISIBLE);

                        for (int t = 0; t < pattern.length; t++)
                            addBlockedUserRow(RankingEntryParser.parse(pattern[t]));
                    }
                });
            }
        });
    }

    private class UnblockClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The tag set in addBlockedUserRow supplies the entry; unblockUser runs only from the
            // positive button, and Cancel just closes the dialog.
            final RankingEntry e = (RankingEntry) v.getTag();
            AlertDialog.Builder builder = new AlertDialog.Builder(BlockedUsersActivity.this);
            builder.setTitle(R.string.unblock_user);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage(R.string.unblock_user_info);
            builder.setPositiveButton(R.string.unblock_user, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    unblockUser(e.getId());
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }
    }

    private class FindPlayerClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Opens the find-player screen through its intent action with FROM_ACTIVITY set;
            // because the list loads in onStart, coming back here refreshes it.
            Intent intent = new Intent("com.ralnovio.battleshipsworld.activity.FIND_PLAYER");
            intent.putExtra("FROM_ACTIVITY", "BlockedUser");
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler must exist before onStart triggers the first load.
        handler = new Handler(Looper.getMainLooper());
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Nulling userList and handler afterwards makes any server reply that arrives later return
        // without touching views.
        if (backButton != null) backButton.clear();
        DrawableCache.getInstance().clearCache();
        UiUtils.unbindDrawables(rootLayout);

        if (userList != null) userList.removeAllViews();

        userList = null;
        backButton = null;
        handler = null;
        rootLayout = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list loads on every start, so it is refreshed whenever the screen becomes visible
        // again.
        if (!isFinishing()) {
            checkLogin();
        }
        loadBlockedUsers();
    }
}
