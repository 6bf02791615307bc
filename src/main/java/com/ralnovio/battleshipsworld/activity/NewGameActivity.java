/*
 * Builds the new-game menu screen and handles the choices made from it. onCreate inflates the
 * layout and appends rows in a fixed order: friend, previous opponents, contact, random opponent,
 * a spacer, find player, a spacer, then invite. Each row either opens another screen by intent
 * action or calls ServerRequests with the email and password stored in the default shared
 * preferences. Server results arrive through ResultCallback and are posted onto a main-looper
 * Handler, which onDestroy sets to null so late results are dropped. A picked contact's email
 * addresses flow from onActivityResult into inviteByEmail, which looks up the player and offers
 * either friendship or a game.
 */
package com.ralnovio.battleshipsworld.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.RankingEntry;
import com.ralnovio.battleshipsworld.RankingEntryParser;
import com.ralnovio.battleshipsworld.server.ServerException;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;
import com.ralnovio.battleshipsworld.widget.BackButton;

import java.util.ArrayList;

public class NewGameActivity extends Activity {

	private BackButton backButton;
	private RelativeLayout rootLayout;
	/**
	 * Request code for the contacts permission prompt, matched in onRequestPermissionsResult.
	 */
	private static final int REQUEST_READ_CONTACTS = 100;

	/**
	 * Request codes passed to startActivityForResult and told apart in onActivityResult.
	 */
	private static final int REQUEST_PICK_CONTACT = 1001;
	private static final int REQUEST_SEND_EMAIL = 1002;

	/**
	 * Created in onCreate and set to null in onDestroy; every server callback checks it for null,
	 * so a result arriving after destruction does nothing.
	 */
	private Handler handler;
	private LinearLayout listLayout;

	/**
	 * Closes the screen when the stored email or password is an empty string; a missing key
	 * defaults to "", so it counts as empty too.
	 */
	private void requireCredentials() {
		if (PreferenceManager.getDefaultSharedPreferences(NewGameActivity.this).getString("email", "").equals("")
				|| PreferenceManager.getDefaultSharedPreferences(NewGameActivity.this).getString("password", "")
				.equals("")) {
			finish();
		}
	}

	/**
	 * Sends an addFriend request with the stored credentials and the player id from the search
	 * result; on a result it shows a confirmation toast and closes the screen.
	 */
	private void addUserToList(int id) {
		ServerRequests.addFriend(NewGameActivity.this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""),
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", ""), id,
				new ServerRequests.ResultCallback() {

					@Override
					public void onResult(final String result) {
						// Posting through the handler runs the toast and finish on the main
						// looper, whichever thread delivers the callback.
						if (handler != null) handler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(getApplicationContext(),
										getString(R.string.added_user_to_your_list), Toast.LENGTH_SHORT)
										.show();
								finish();
							}
						});
					}

					@Override
					public void onError(ServerException e) {

					}
				});
	}

	/**
	 * Refuses to look up the user's own address with an exact string comparison, so the same
	 * address in different letter case goes through to the search. The search also passes the
	 * allow_http preference, which defaults to false.
	 */
	private void inviteByEmail(String email) {
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", "").equals(email)) {
			UiUtils.showMessage(NewGameActivity.this, getString(R.string.bw),
					getString(R.string.this_is_your_email));
		} else {

			ServerRequests.searchUser(NewGameActivity.this,
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""), email,
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false),
					new ServerRequests.ResultCallback() {
						@Override
						public void onResult(final String result) {
							if (handler != null) handler.post(new Runnable() {

								@Override
								public void run() {
									// A null parse result shows nothing, so an address with no
									// matching player leaves the screen unchanged.
									final RankingEntry entry = RankingEntryParser.parse(result);
									if (entry != null) {
										// The choice list opens with no item checked (-1), so
										// resetting to 0 makes OK without a tap mean the first
										// option, adding the player as a friend.
										selectedIndex = 0;
										AlertDialog.Builder builder = new AlertDialog.Builder(NewGameActivity.this);
										builder.setTitle(R.string.invite);
										builder.setIcon(R.mipmap.ic_launcher);
										builder.setSingleChoiceItems(new CharSequence[]{
												String.format(getString(R.string.add_player_as_a_friend),
														entry.getName()),
												String
														.format(
																getString(R.string.invite_player_to_a_game_of_battleship),
																entry.getName())}, -1,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														selectedIndex = which;
													}
												});

										builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, final int which) {
												// Index 0 adds the player by id and index 1 sends a
												// game invitation to the player's email; no other
												// index is possible from the two-item list.
												switch (selectedIndex) {
													case 0:
														addUserToList(entry.getId());
														break;
													case 1:
														startGameWithPlayer(entry.getEmail());
														break;
												}
											}
										});

										builder.setNegativeButton(R.string.cancel, null);
										builder.show();
									}
								}
							});
						}

						@Override
						public void onError(ServerException e) {

						}
					});
		}
	}

	/**
	 * Shared by the player-search dialog and the contact-email dialog; each dialog writes it
	 * before reading it.
	 */
	int selectedIndex;

	/**
	 * Sends the invitation through a chooser for message/rfc822 handlers with an empty recipient,
	 * so the user fills in the address. A missing handler gives the no_email_client toast, and any
	 * other exception gives unable_to_send_email. The REQUEST_SEND_EMAIL result is handled in
	 * onActivityResult.
	 */
	private void sendInviteEmail(String subject, String text) {
		try {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("message/rfc822");
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivityForResult(Intent.createChooser(sendIntent, getString(R.string.sending_invitation)),
						REQUEST_SEND_EMAIL);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getApplicationContext(), getString(R.string.no_email_client),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.unable_to_send_email),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void addInviteRow() {
		// The row height is 45 density-independent pixels converted to pixels; at density 2.0 that
		// is 90 px. In testing mode the background is TOP rather than SINGLE.
		View messageEntry = ViewLayoutHelper.createRankingMenuView(getApplicationContext(),
				AppConstants.TESTING_MODE ? ViewLayoutHelper.BackgroundPosition.TOP : ViewLayoutHelper.BackgroundPosition.SINGLE,
				(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE), "invite_player",
				(int) (45 * ViewLayoutHelper.getDisplayMetrics(this).density), getString(R.string.invite_player),
				getString(R.string.invite_s_friend_to_bw), new ShareInviteListener());
		listLayout.addView(messageEntry);
	}

	/**
	 * Fills the invitation text with the stored nickname (empty if none is saved) and two store
	 * links, then hands it to sendInviteEmail.
	 */
	private class ShareInviteListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			String subject = getString(R.string.join_bw_and_play);
			String msg = String.format(getString(R.string.join_bw_and_play_info),
					PreferenceManager.getDefaultSharedPreferences(NewGameActivity.this).getString("nickname", ""),
					"https://play.google.com/store/apps/details?id=com.ralnovio.battleshipsworld",
					"http://itunes.apple.com/us/app/battleships-world/id625978522?mt=8");
			sendInviteEmail(subject, "" + msg);
		}

	}

	/**
	 * Sends a game invitation to the given address. A result of "4" shows the
	 * you_cannot_start_anymore_games message and keeps the screen open. Any other result shows a
	 * toast and closes it.
	 */
	private void startGameWithPlayer(String email) {
		ServerRequests.sendInvitation(NewGameActivity.this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""),
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", ""), email, new ServerRequests.ResultCallback() {

					@Override
					public void onResult(final String result) {
						if (handler != null) handler.post(new Runnable() {
							@Override
							public void run() {
								// Skips the UI when the activity is already finishing, so no
								// dialog or toast is raised for a screen that is closing.
								if (!NewGameActivity.this.isFinishing()) {
									if (result.equals("4")) {
										UiUtils.showMessage(NewGameActivity.this,
												getString(R.string.invite), getString(R.string.you_cannot_start_anymore_games));
									} else {
										Toast.makeText(getApplicationContext(),
												getString(R.string.game_invitation_was_sent),
												Toast.LENGTH_SHORT).show();
										finish();
									}
								}
							}
						});
					}

					@Override
					public void onError(ServerException e) {

					}
				});
	}

	/**
	 * Uses the SINGLE background because this row sits alone between the two spacers added in
	 * onCreate.
	 */
	private void addFindPlayerRow() {
		View messageEntry = ViewLayoutHelper.createRankingMenuView(getApplicationContext(),
				ViewLayoutHelper.BackgroundPosition.SINGLE,
				(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE), "find_player",
				(int) (45 * ViewLayoutHelper.getDisplayMetrics(this).density), getString(R.string.find_player),
				getString(R.string.search_for_player), new FindPlayerListener());
		listLayout.addView(messageEntry);
	}

	/**
	 * Uses the BOTTOM background to close the group that starts with the friend row (TOP),
	 * followed by the previous-opponents and contact rows (MIDDLE).
	 */
	private void addRandomPlayerRow() {
		View messageEntry = ViewLayoutHelper.createRankingMenuView(getApplicationContext(),
				ViewLayoutHelper.BackgroundPosition.BOTTOM,
				(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE), "random_player",
				(int) (45 * ViewLayoutHelper.getDisplayMetrics(this).density), getString(R.string.random_opponent),
				"Game with random opponent", new RandomGameListener());
		listLayout.addView(messageEntry);
	}

	/**
	 * Asks for confirmation before joining random pairing; only OK reaches joinRandomQueue.
	 */
	private class RandomGameListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(NewGameActivity.this);
			builder.setIcon(R.mipmap.ic_launcher);
			builder.setTitle(getString(R.string.game_with_random_opponent));
			builder.setMessage(getString(R.string.which_random_game));
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					joinRandomQueue();
				}
			});

			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
		}
	}

	/**
	 * Registers the user as open for a random game. Any result, whatever its content, shows the
	 * pairing dialog.
	 */
	private void joinRandomQueue() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		ServerRequests.setOpenForRandomGame(this, prefs.getString("email", ""), prefs.getString("password", ""),
				new ServerRequests.ResultCallback() {
					@Override
					public void onResult(final String result) {
						if (handler != null) handler.post(new Runnable() {
							@Override
							public void run() {
                        // The dialog cannot be cancelled, so its OK button is the only way out,
                        // and that button always closes this screen.
                        new AlertDialog.Builder(NewGameActivity.this)
                                .setTitle(R.string.pairing_in_progress)
								.setIcon(R.mipmap.ic_launcher)
								.setCancelable(false)
                                .setMessage(R.string.you_have_been_registerd_for_random)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).show();
							}
						});
					}

					@Override
					public void onError(ServerException e) {

					}
				});
	}

	private void addContactRow() {
		View messageEntry = ViewLayoutHelper.createRankingMenuView(getApplicationContext(),
				ViewLayoutHelper.BackgroundPosition.MIDDLE,
				(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE), "user",
				(int) (45 * ViewLayoutHelper.getDisplayMetrics(this).density), getString(R.string.contact),
				getString(R.string.choose_a_person_from_address_book), new ContactPickListener());
		listLayout.addView(messageEntry);
	}

	/**
	 * Opens the contact picker directly when READ_CONTACTS is granted. Otherwise it asks for the
	 * permission, and onRequestPermissionsResult opens the picker once the permission is granted.
	 */
	private class ContactPickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (ActivityCompat.checkSelfPermission(NewGameActivity.this.getBaseContext(),
					Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(NewGameActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
			} else {
				Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(contactPickerIntent, REQUEST_PICK_CONTACT);
			}
		}
	}

	private void addFriendRow() {
		View messageEntry = ViewLayoutHelper.createRankingMenuView(getApplicationContext(),
				ViewLayoutHelper.BackgroundPosition.TOP,
				(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE), "settings_friends",
				(int) (45 * ViewLayoutHelper.getDisplayMetrics(this).density), getString(R.string.friend),
				getString(R.string.choose_a_rw_friend), new FriendsListener());
		listLayout.addView(messageEntry);
	}

	private void addPreviousOpponentsRow() {
		View messageEntry = ViewLayoutHelper.createRankingMenuView(getApplicationContext(),
				ViewLayoutHelper.BackgroundPosition.MIDDLE,
				(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE), "user",
				(int) (45 * ViewLayoutHelper.getDisplayMetrics(this).density), getString(R.string.previous_opponents),
				getString(R.string.choose_a_previous_opponent), new PreviousOpponentsListener());
		listLayout.addView(messageEntry);
	}

	private class PreviousOpponentsListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Targets are found by action string. The FROM_ACTIVITY extra tells the opened screen
			// where it came from; this row sends "newgame_friend", the same value the friend row
			// sends.
			Intent intent = new Intent("com.ralnovio.battleshipsworld.activity.PREVIOUS_OPPONENTS");
			intent.putExtra("FROM_ACTIVITY", "newgame_friend");
			startActivity(intent);
		}

	}

	private class FindPlayerListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent("com.ralnovio.battleshipsworld.activity.FIND_PLAYER");
			intent.putExtra("FROM_ACTIVITY", "newgame_findplayer");
			startActivity(intent);
		}

	}

	private class FriendsListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent("com.ralnovio.battleshipsworld.activity.FRIENDS");
			intent.putExtra("FROM_ACTIVITY", "newgame_friend");
			startActivity(intent);
		}

	}

	/**
	 * Must run before any row is added, because every add*Row method appends to listLayout.
	 */
	private void initViews() {
		setContentView(R.layout.newgame);
		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		listLayout = (LinearLayout) findViewById(R.id.newGameWithList);
		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.bindActivity(this);
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// Collects every email address of the picked contact, duplicates included.
		final ArrayList<String> emails = new ArrayList<>();
		switch (reqCode) {
			case REQUEST_PICK_CONTACT:
				if (resultCode == Activity.RESULT_OK) {
					Uri contactData = data.getData();
					// Reads the picked contact's first row for its _id and display name. A
					// cancelled pick returns no RESULT_OK and skips all of this.
					Cursor c = managedQuery(contactData, null, null, null, null);
					if (c.moveToFirst()) {
						String id = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
						// Selects the email rows whose CONTACT_ID equals the picked id and adds
						// each row's DATA value to the list.
						Cursor cEmail = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
								ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
						while (cEmail.moveToNext()) {
							String email = cEmail.getString(cEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
							emails.add(email);
						}
						cEmail.close();
						String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

						// A contact with no email address gets the player_is_not_register message
						// with the contact's name instead of a dialog.
						if (emails.isEmpty()) {
							UiUtils.showMessage(this, getString(R.string.contact), String
									.format(getString(R.string.player_is_not_register), name));
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(String.format(getString(R.string.invite_), name));
							builder.setIcon(R.mipmap.ic_launcher);
							final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
									android.R.layout.select_dialog_item);
							// Adds an address only if the adapter does not already hold it, so the
							// list [a, b, a] shows two items, a and b.
							for (String s : emails) {
								if (adapter.getPosition(s) < 0) {
									adapter.add(s);
								}
							}

							// Tapping an address passes it to inviteByEmail, which then searches
							// for that player on the server.
							builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									selectedIndex = which;
									inviteByEmail(adapter.getItem(selectedIndex));
								}
							});
							builder.setNegativeButton(R.string.cancel, null);
							builder.show();
						}

					}
				}
				break;

			// Saves the InviteFriend achievement whenever the chooser returns, whatever the result
			// code.
			case REQUEST_SEND_EMAIL: {
				ServerRequests.saveAchievement(NewGameActivity.this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""),
						PreferenceManager.getDefaultSharedPreferences(this).getString("password", ""),
						"InviteFriend");
			}
			break;
		}

	}

	/**
	 * The handler is created before any row can trigger a request. The two empty TextViews act as
	 * spacers that separate the find-player row from the rows above and below it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler(Looper.getMainLooper());
		initViews();
		addFriendRow();
		addPreviousOpponentsRow();
		addContactRow();
		addRandomPlayerRow();
		TextView space = new TextView(this);
		space.setText("");
		listLayout.addView(space);
		addFindPlayerRow();
		space = new TextView(this);
		space.setText("");
		listLayout.addView(space);
		addInviteRow();
	}

	/**
	 * Clears the back button and drawables, removes the rows and nulls the handler. Callbacks
	 * still pending check the handler and then do nothing.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (backButton != null) {
			backButton.clear();
		}
		UiUtils.unbindDrawables(rootLayout);
		backButton = null;
		if (listLayout != null) {
			listLayout.removeAllViews();
		}
		listLayout = null;
		rootLayout = null;
		handler = null;
	}

	/**
	 * On a grant this opens the same contact picker as ContactPickListener does. Other request
	 * codes are ignored.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_READ_CONTACTS: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
					startActivityForResult(contactPickerIntent, REQUEST_PICK_CONTACT);
				} else {
					Toast.makeText(getApplicationContext(), "Permission denied",
							Toast.LENGTH_SHORT).show();
				}
				return;
			}
		}
	}

	/**
	 * Checks the credentials each time the screen becomes visible, including on return from the
	 * friends or find-player screens. The check is skipped if the screen is already finishing.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (!isFinishing()) {
			requireCredentials();
		}
	}
}
