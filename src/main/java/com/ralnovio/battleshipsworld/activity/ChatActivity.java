/*
 * Runs a two-person chat between the signed-in player and one opponent, using ids, emails and
 * nicknames from the intent extras and default shared preferences. onCreate checks those values,
 * builds the views and fills the list from the local message store. onResume starts a timer whose
 * ticks ask the server whether chat is enabled; a non-"0" answer unlocks input and fetches new
 * messages. Server results are posted to the main-looper handler, stored under the opponent's
 * email, appended to the shared messages list, and the list is re-sorted by date and redrawn.
 * onPause stops the timer, and onDestroy also nulls fields; posted runnables check handler before
 * touching them.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.CounterRegistry;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.database.ChatMessageStore;
import com.ralnovio.battleshipsworld.message.ChatMessage;
import com.ralnovio.battleshipsworld.message.MessageCodec;
import com.ralnovio.battleshipsworld.message.MessageDateComparator;
import com.ralnovio.battleshipsworld.server.ServerException;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.utils.BitmapCache;
import com.ralnovio.battleshipsworld.utils.DateHandler;
import com.ralnovio.battleshipsworld.utils.DrawableCache;
import com.ralnovio.battleshipsworld.utils.ImageLoader;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;
import com.ralnovio.battleshipsworld.widget.BackButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class ChatActivity extends Activity {

	private TextView nicknameView;
	private Button sendButton;
	private Button clearButton;
	private EditText messageInput;
	private String myEmail;
	private String myNickname;
	private String otherEmail;
	private String otherNickname;
	private String otherPlayerId;
	private String myPlayerId;
	private ScrollView scrollView;
	private RelativeLayout rootLayout;
	private LinearLayout chatList;
	private Handler handler;
	private ChatMessageStore chatStore;
	private Timer pollTimer;
	private TimerTask pollTask;
	private int gameId;
	private BackButton backButton;
	/**
	 * In-memory conversation that every redraw works from. refreshMessageList sorts it in place,
	 * the clear dialog empties it, and onDestroy sets it to null.
	 */
	private ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
	private DisplayMetrics displayMetrics;
	private static final String LOG_TAG = "ChatActivity"; 
	private LayoutInflater inflater;
	/**
	 * Passed to the ImageLoader in onCreate, so finished avatar loads can redraw rows that already
	 * exist.
	 */
	private AvatarUpdateListener avatarListener = new AvatarUpdateListener();
    private ImageLoader avatarLoader = null;
    /**
     * Set in onPause and cleared in onResume. A timer tick posted just before cancellation still
     * runs on the main thread, so this flag makes that tick skip checkChatEnabled.
     */
    private boolean paused = false;
    /**
     * submitInput rejects text longer than this. For example, 160 characters are sent, but 161
     * show a toast that gives the limit.
     */
    private static final int MAX_MESSAGE_LENGTH = 160;

	/**
	 * Appends stored rows without clearing messages first, dropping null entries. onCreate calls
	 * it once, before any server fetch adds to the list.
	 */
	private void loadStoredMessages() {
		ArrayList<ChatMessage> storedMessages = chatStore.findMessages(otherEmail);
		
		if (!storedMessages.isEmpty()) {
			for (ChatMessage or : storedMessages) {
				if (or != null) messages.add(or);
			}	
		}
	}

	private void saveMessage(ChatMessage message) {
		chatStore.insertMessage(otherEmail, message);
	}

	/**
	 * ImageLoader callback keyed by email. onResult refreshes the avatar in every row tagged with
	 * that email, while onImageFailed leaves rows showing the placeholder.
	 */
	private class AvatarUpdateListener implements ImageLoader.Callback {

		@Override
		public void onResult(final String email) {
			if (!isFinishing()) {
				// View work is posted to the main-looper handler, so it runs on the UI thread
				// whatever thread the loader calls back on.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Checked again because the activity may have begun finishing between the
						// post and this run.
						if (!isFinishing()) {
                            DisplayMetrics displayMetrics = ViewLayoutHelper.getDisplayMetrics(ChatActivity.this);
                            if (chatList != null) {
								for (int i = 0; i < chatList.getChildCount(); i++) {
									View v = chatList.getChildAt(i);
									// Row tags are set by the two row builders to myEmail or
									// otherEmail, so one loaded avatar matches every row from that
									// sender.
									String tag = (String) v.getTag();
									if (tag != null) {
										if (tag.equals(email)) {
											final ImageView imageView = (ImageView) v.findViewById(R.id.playerimage);
                                            if (imageView != null) {
                                                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                                                // Size is 45 dp times density times this multiplier.
                                                // At density 2.0 that gives 108 px on extra-large
                                                // screens, 99 px on large screens and 90 px
                                                // otherwise. The row builders use 45 dp with no
                                                // multiplier, so refreshed avatars can come out
                                                // larger than fresh rows.
                                                double multiplier = 1.0;
                                                if (UiUtils.isExtraLargeScreen((Context) ChatActivity.this)) {
                                                    multiplier = 1.2;
                                                } else if (UiUtils.isLargeScreen(getApplicationContext())) {
                                                    multiplier = 1.1;
                                                }
                                                params.height = (int) (45 * displayMetrics.density * multiplier);
                                                params.width = (int) (45 * displayMetrics.density * multiplier);
                                                imageView.setLayoutParams(params);

                                                // The bitmap is read from the BitmapCache singleton
                                                // under the URL-derived file name, not from
                                                // avatarLoader; a miss falls back to the "user"
                                                // drawable.
                                                Bitmap bitmap = BitmapCache.getInstance().getBitmap(UiUtils.fileNameFromUrl(email));
                                                if (bitmap != null) {
                                                    imageView.setImageBitmap(bitmap);
                                                } else {
                                                    imageView.setImageDrawable(DrawableCache.getInstance().getDrawable2(ChatActivity.this, "user"));
                                                }
                                                imageView.requestFocus();
                                            }
                                            // Every row with a matching tag is updated.
                                            continue;
                                        }
									}
								}
							}
						}
					}});
			}
		}

		@Override
		public void onImageFailed(String key) {
			
		}
	}

	/**
	 * The inflater saved here is used by both row builders. Send and input start disabled and are
	 * enabled only when checkChatEnabled gets a non-"0" reply.
	 */
	private void initViews() {
        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(R.layout.chatlayout);
		rootLayout = ((RelativeLayout) findViewById(R.id.relativeLayout));
		chatList = ((LinearLayout) findViewById(R.id.chatList));
		messageInput = ((EditText) findViewById(R.id.chatInputText));
		nicknameView = ((TextView) findViewById(R.id.chatNickname));
		sendButton = (Button) findViewById(R.id.send);
		sendButton.setOnClickListener(new SendClickListener());
		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.bindActivity(this);
		clearButton = (Button) findViewById(R.id.clearButton);
		clearButton.setOnClickListener(new ClearClickListener());
		scrollView = (ScrollView) findViewById(R.id.scrollBoard);
		sendButton.setEnabled(false);
		messageInput.setEnabled(false);
	}
	
	/**
	 * Builds a right-aligned row for a message the local player sent, with the timestamp converted
	 * from UTC to local time. Needs inflater, displayMetrics and avatarLoader to be set. Uses the
	 * loaded avatar or the "user" placeholder, and tags the row with myEmail so
	 * AvatarUpdateListener can find it later.
	 */
	private View createOwnMessageView(ChatMessage message) {
		View genericSentView = null;

		genericSentView = inflater.inflate(R.layout.chat_message_right, null);
		
		TextView timeStampView = (TextView) genericSentView.findViewById(R.id.timestamp);
		timeStampView.setText(String.format(getString(R.string.your_nick_and_date), DateHandler.convertUtcToLocal(message.getDateMessage())));

		ImageView playerImageView = ((ImageView) genericSentView.findViewById(R.id.playerimage));
		Bitmap bitmap = avatarLoader.getBitmap(UiUtils.fileNameFromUrl(myEmail));
		if (bitmap != null) {
			playerImageView.setImageBitmap(bitmap);
		} else {
			playerImageView.setImageDrawable(DrawableCache.getInstance().getDrawable2(this, "user"));
		}
        ViewGroup.LayoutParams params = playerImageView.getLayoutParams();
        params.height = (int)(45 * displayMetrics.density);
        params.width = (int)(45 * displayMetrics.density);
        playerImageView.setLayoutParams(params);
		playerImageView.requestFocus();
		
		TextView textMessage = ((TextView) genericSentView.findViewById(R.id.message));
		textMessage.setSingleLine(false);
		textMessage.setText(message.getTextMessage());
		textMessage.requestFocus();
		genericSentView.setTag(myEmail);
		return genericSentView;
	}
	
	/**
	 * Empty input does nothing. Text with a rejected character shows a dialog, and text over the
	 * length limit shows a toast; neither clears the field. Otherwise the text is sent and the
	 * soft keyboard hidden; the field is emptied only once the server confirms, in sendMessage.
	 */
	private void submitInput() {
		if (!messageInput.getText().toString().equals("")) {
			String data = messageInput.getText().toString();
			// Reject characters that are not allowed in chat messages
			if (data.contains("\\") ||
					data.contains("‚") ||
					data.contains("|") ||
					data.contains("£") ||
					data.contains("Â") ||
					data.contains("â") ||
					data.contains("¬") ||
					data.contains("¨")) {
				UiUtils.showMessage(this, getString(R.string.illegal_message),
						getString(R.string.your_chat_message_not_legal));
				return;
			} else if (messageInput.length() > MAX_MESSAGE_LENGTH) {
				UiUtils.showToast(getApplicationContext(), String.format(getString(R.string.too_many_characters), MAX_MESSAGE_LENGTH));
				return;
			}
			sendMessage(data);
			InputMethodManager imm = (InputMethodManager)
					getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
		}
	}
	
	/**
	 * On server success, builds a local record with the current UTC time, parses it back into a
	 * ChatMessage, stores it, appends it and redraws. On error nothing changes, so the typed text
	 * stays in the field.
	 */
	private void sendMessage(final String messageText) {

        ServerRequests.sendMessage(this, myEmail, otherPlayerId, otherEmail, messageText, new ServerRequests.ResultCallback() {
			@Override
			public void onError(ServerException t) {
				
			}

			@Override
			public void onResult(String result) {
				// Copied to a local because onDestroy sets handler to null; null means the
				// activity is gone and the result is dropped. The runnable checks again, since
				// destruction can happen between post and run.
				final Handler h = handler;
				if (h == null) return;
				h.post(new Runnable() {
					@Override
					public void run() {
						if (handler == null) return;
						UiUtils.showToast(getApplicationContext(), getString(R.string.message_sent));
						String data = MessageCodec.format(myEmail, myNickname, otherEmail, otherNickname, DateHandler.nowUtcDateTime(), messageText);
						// Only the first line of the formatted text is parsed, which is the same
						// one-line-per-message form that loadNewMessages splits out of the server
						// reply.
						ChatMessage message = MessageCodec.parse(data.split("\\n")[0]);
						saveMessage(message);
						messages.add(message);
						chatList.removeAllViews();
						refreshMessageList();
						messageInput.setText("");
					}
				});
			}
		});
	}
	
	/**
	 * Finishes when the stored email or password preference is missing or empty. It runs from
	 * onStart, so the check repeats each time the activity comes back to the foreground.
	 */
	private void checkCredentials() {
		if (PreferenceManager.getDefaultSharedPreferences(this).getString("email", "")
				.equals("") || PreferenceManager.getDefaultSharedPreferences(this).getString("password", "")
				.equals("")) {
			finish();
		}
	}
	
	/**
	 * Deletes only this opponent's stored rows; other conversations in the store are untouched.
	 */
	private void clearStoredMessages() {
		chatStore.deleteMessagesFor(otherEmail);
	}

	// Checks the chat state every 10 seconds while the activity is resumed
	private void startPolling() {
		// A new Timer is needed on every resume because onPause cancels the old one, and a
		// cancelled java.util.Timer cannot schedule again.
		pollTimer = new Timer();
		// Created on the thread calling startPolling, the main thread when called from onResume.
		// TimerTask.run executes on the timer's own thread, so it posts the check back here.
		final Handler handler = new Handler();
		pollTask = new TimerTask() {
			@Override
			public void run() {
			    handler.post(new Runnable() {
					@Override
					public void run() {
                        if (!paused) {
                            checkChatEnabled();
                        }
					}
				});
			}
		};
		// A delay of 0 makes the first check run as soon as the activity resumes, with later
		// checks 10000 ms apart.
		pollTimer.scheduleAtFixedRate(pollTask, 0, 10000);
	}
	
	/**
	 * A successful fetch resets the unread counter for this opponent. It then splits the reply on
	 * newlines, stores and appends every line that parses, and skips lines that give null. The
	 * list is rebuilt and the sound plays only when at least one line parsed.
	 */
	private void loadNewMessages() {

        ServerRequests.getMessages(this, otherPlayerId, otherEmail, myPlayerId, myEmail, new ServerRequests.ResultCallback() {
			@Override
			public void onError(ServerException t) {
				
			}

			@Override
			public void onResult(String result) {
				final Handler h = handler;
				if (h == null) return;
				h.post(new Runnable() {
					@Override
					public void run() {
						if (handler == null) return;
						int added = 0;
						CounterRegistry.getInstance().setMessageCount(otherEmail, 0);
						String[] chatLog = result.split("\\n");	
						for (int i = 0; i < chatLog.length; i++) {
							ChatMessage message = MessageCodec.parse(chatLog[i]);
                            if (message != null) {
                                if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "chatMessage: " + message.getTextMessage());
                                saveMessage(message);
                                messages.add(message);
                                added++;
                            }
						}
						if (added > 0) {
							refreshMessageList();
							playNotificationSound();
						}
					}
				});
            }
		});
	}
	
	/**
	 * Plays only when the "sound" preference is true, which defaults to false. Each call makes a
	 * new player, and the completion listener stops, resets and releases it. MediaPlayer.create
	 * can return null, so that case is skipped, and any exception is only printed in debug builds.
	 */
	private void playNotificationSound() {
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("sound", false)) {
			MediaPlayer mp;
			try {
				mp = MediaPlayer.create(this, R.raw.elevator);
				if (mp != null) {
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.stop();
							mp.reset();
							mp.release();
						}
					});
					mp.start();
				}
			} catch (Exception e) {
				
				if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
			}
		}
	}
	
	/**
	 * Does nothing when messages is empty, so emptying the view is left to the callers (the clear
	 * dialog and sendMessage). Otherwise it sorts by MessageDateComparator and rebuilds every row,
	 * so the work grows with the length of the conversation.
	 */
	private void refreshMessageList() {
		if (!messages.isEmpty()) {
			chatList.removeAllViews();
			if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "sortAndPopulateChatList");
			Collections.sort(messages, new MessageDateComparator());
            for (int i = 0; i < messages.size(); i++) {
                if (AppConstants.DEBUG_ENABLED) {
                    Log.d(LOG_TAG, "" + messages.get(i).getTextMessage());
                    Log.d(LOG_TAG, "" + messages.get(i));
                }
                addMessageView(messages.get(i));
            }

			// Posted so the scroll runs after the new rows are laid out; an immediate fullScroll
			// would use the old content height.
			scrollView.post(new Runnable() {
			        public void run() {
                        if (scrollView != null) {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
			        }
			    });
		}
	}
	
	/**
	 * Mirror of createOwnMessageView using the left-aligned layout. The timestamp format also
	 * includes the opponent's nickname, and the row is tagged with otherEmail for avatar
	 * refreshes.
	 */
	private View createOtherMessageView(ChatMessage message) {
		View genericSentView = null;

		genericSentView = inflater.inflate(R.layout.chat_message_left, null);
		
		TextView timeStampView = (TextView) genericSentView.findViewById(R.id.timestamp);
		timeStampView.setText(String.format(getString(R.string.other_nick_and_date), otherNickname, DateHandler.convertUtcToLocal(message.getDateMessage())));
		ImageView playerImageView = ((ImageView) genericSentView.findViewById(R.id.playerimage));
		Bitmap bitmap = avatarLoader.getBitmap(UiUtils.fileNameFromUrl(otherEmail));
		if (bitmap != null) {
			playerImageView.setImageBitmap(bitmap);
		} else {
			playerImageView.setImageDrawable(DrawableCache.getInstance().getDrawable2(this, "user"));
		}
        ViewGroup.LayoutParams params = playerImageView.getLayoutParams();
        params.height = (int)(45 * displayMetrics.density);
        params.width = (int)(45 * displayMetrics.density);
        playerImageView.setLayoutParams(params);
		playerImageView.requestFocus();
		
		TextView textMessage = ((TextView) genericSentView.findViewById(R.id.message));
		textMessage.setSingleLine(false);
		textMessage.setText(message.getTextMessage());
		textMessage.requestFocus();
		genericSentView.setTag(otherEmail);
		return genericSentView;
	}
	
	private void addMessageView(ChatMessage message) {
		// Exact, case-sensitive String.equals: only the opponent's email gives a left row, and
		// every other sender is drawn as the local player's.
		if (message.getMessageFromEmail().equals(otherEmail)) {
			chatList.addView(createOtherMessageView(message));
		} else {
			chatList.addView(createOwnMessageView(message));
		}
		chatList.requestFocus();
	}
	
	/**
	 * Passes the "allow_http" preference (default false) to the request. A reply of "0" disables
	 * input, stops polling until the next onResume and shows a dialog. Any other reply enables
	 * input, reinstalls the editor listener on every poll and fetches new messages.
	 */
	private void checkChatEnabled() {

        ServerRequests.fetchChatEnabled(this, otherPlayerId, otherEmail,
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false), new ServerRequests.ResultCallback() {
                    @Override
                    public void onError(ServerException t) {
				
			}

			@Override
			public void onResult(final String value) {
				final Handler h = handler;
				if (h == null) return;
				h.post(new Runnable() {
					@Override
					public void run() {
						if (handler == null) return;
						if (value.equals("0")) {
							sendButton.setEnabled(false);
							messageInput.setEnabled(false);
							if (pollTask != null) {
								pollTask.cancel();
								pollTask = null;
							}
							if (pollTimer != null) {
								pollTimer.cancel();
								pollTimer.purge();
								pollTimer = null;
							}
							UiUtils.showMessage(ChatActivity.this,
									getString(R.string.chat_is_disabled),
									getString(R.string.your_opponent_has_not_enable_chat));
						} else {
							
							messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
								@Override
								public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
									// IME_NULL with ACTION_DOWN is the Enter key; returning true
									// consumes every editor action, including the key-up.
									if (actionId == EditorInfo.IME_NULL) {
										if (event.getAction() == KeyEvent.ACTION_DOWN) {
											submitInput();
										}
								    }
									return true;
								}
							});
							
							sendButton.setEnabled(true);
							messageInput.setEnabled(true);
							loadNewMessages();
						}
					}
				});
			}

		});
	}
	
	private class SendClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			submitInput();
		}
	}

    /**
     * Asks for confirmation, then clears this opponent's stored messages, the in-memory list and
     * the views. It never contacts the server, and Cancel changes nothing.
     */
    private class ClearClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(ChatActivity.this)
                    .setTitle(R.string.battleships_world)
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage(R.string.are_you_sure_you_want_to_clear)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.clear,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    clearStoredMessages();
                                    messages.clear();
                                    chatList.removeAllViews();
                                }})
                    .show();
        }
    }
	/**
	 * Fields are set in an order later steps rely on: displayMetrics, handler and avatarLoader
	 * before initViews and the row builders, and chatStore before loadStoredMessages. Each missing
	 * or empty required value calls finish().
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
		}
        displayMetrics = ViewLayoutHelper.getDisplayMetrics(this);
		handler = new Handler(Looper.getMainLooper());
        avatarLoader = new ImageLoader(this, avatarListener);
		gameId = extras.getInt("gameID");
		if (gameId == 0) {
			finish();
		}
		myEmail = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("email", "");
		if (myEmail.equals("")) {
			finish();
		}
		myNickname = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("nickname", "");
		if (myNickname.equals("")) {
			finish();
		}
		myPlayerId = extras.getString("messageFromID");
		if (myPlayerId.equals("")) {
			finish();
		}
		if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "myId: " + myPlayerId);
		otherEmail = extras.getString("messageToEmail");
		if (otherEmail == null || otherEmail.equals("")) {
			if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "messageToEmail");
			finish();
		}
		otherNickname = extras.getString("messageToNickname");
		if (otherNickname == null || otherNickname.equals("")) {
			if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "messageToNickname");
			finish();
		}
		otherPlayerId = extras.getString("messageToID");
		if (otherPlayerId == null || otherPlayerId.equals("")) {
			if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "messageToID");
			finish();
		}
		if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "otherPlayerId: " + otherPlayerId);
		initViews();
		chatStore = new ChatMessageStore(getApplicationContext());
		nicknameView.setText(otherNickname);
		loadStoredMessages();
		refreshMessageList();
	}

	/**
	 * Cancels polling and clears the shared BitmapCache and DrawableCache singletons and the
	 * drawables under rootLayout. Setting handler to null makes server callbacks that arrive later
	 * drop their results.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pollTask != null) {
			pollTask.cancel();
			pollTask = null;
		}
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer.purge();
			pollTimer = null;
		}
		chatStore = null;
		if (backButton != null) backButton.clear();
		BitmapCache.getInstance().clearCache();
        DrawableCache.getInstance().clearCache();
		UiUtils.unbindDrawables(rootLayout);
		backButton = null;
		nicknameView = null;
		messageInput = null;
		clearButton = null;
		sendButton = null;
        if (scrollView != null) {
            scrollView.removeAllViews();
        }
		scrollView = null;
        if (chatList != null) {
            chatList.removeAllViews();
        }
        chatList = null;
        if (messages != null) messages.clear();
		messages = null;
		rootLayout = null;
		handler = null;
		pollTimer = null;
		pollTask = null;
		avatarListener = null;
		avatarLoader = null;
	}

    @Override
    public void onPause() {
        super.onPause();
        // Set before the timer is cancelled, so a tick that was already posted skips its check.
        // The timer is nulled so onResume builds a fresh one.
        paused = true;
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        startPolling();
    }

    @Override
	public void onStart() {
		super.onStart();
		// Skipped while finishing, for example after onCreate has already rejected its extras.
		if (!isFinishing()) {
			checkCredentials();
		}
	}
}
