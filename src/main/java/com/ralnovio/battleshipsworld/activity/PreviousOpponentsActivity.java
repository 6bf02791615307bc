/*
 * Shows the server's list of the player's previous opponents, sorted with
 * RankingEntryNameComparator, as rows with an avatar, name and country, and lets the player invite
 * one to a game when the screen was opened for a new friend game. onCreate reads the FROM_ACTIVITY
 * extra, builds the views, and then creates both main-looper handlers and the ImageLoader. onStart
 * checks the stored credentials and requests the list. Server and avatar callbacks post their work
 * to the main thread through those handlers. onDestroy sets the handlers to null, so callbacks
 * that arrive later return without touching the views.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.server.ServerException;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.RankingEntry;
import com.ralnovio.battleshipsworld.RankingEntryNameComparator;
import com.ralnovio.battleshipsworld.RankingEntryParser;
import com.ralnovio.battleshipsworld.utils.DrawableCache;
import com.ralnovio.battleshipsworld.utils.BitmapCache;
import com.ralnovio.battleshipsworld.utils.ImageLoader;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;
import com.ralnovio.battleshipsworld.widget.BackButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreviousOpponentsActivity extends Activity {

	private LinearLayout friendsList;
	private BackButton backButton;
	private TextView infoText;

	/**
	 * Set from the FROM_ACTIVITY intent extra and left null when the intent has no extras; only
	 * the value "newgame_friend" makes a row tap open the invite dialog.
	 */
	private String fromActivity=null;

	/**
	 * Built at field initialisation so it exists before onCreate hands it to the ImageLoader.
	 */
	private AvatarListener imageListener = new AvatarListener();
	private ImageLoader imageLoader = null;

	/**
	 * Both handlers run on the main looper. mainHandler carries server results and handler carries
	 * avatar callbacks; each is nulled in onDestroy.
	 */
	private Handler mainHandler;
	private Handler handler;

	private RelativeLayout rootLayout;
		
	/**
	 * Index picked in the invite dialog's list, with -1 meaning nothing picked; it is reset before
	 * each dialog and after OK.
	 */
	private int selectedPosition;
	
	private void initViews() {
		
		setContentView(R.layout.previousopponents);
		
		rootLayout=(RelativeLayout) findViewById(R.id.relativeLayout);

		friendsList =(LinearLayout) findViewById(R.id.friendsList);

		
		backButton = (BackButton) findViewById(R.id.backButton);
		if (fromActivity!=null && fromActivity.equals("settings")){			
			backButton.bindActivity(PreviousOpponentsActivity.this);
		}
		else{
			backButton.bindActivity(PreviousOpponentsActivity.this);
		}
		
		infoText = (TextView) findViewById(R.id.opponentsInfo);
		
		// Reads the number of days from the default preferences, using 0 when the key is unset,
		// and formats it into the info text.
		int days = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("previous_opponent_days", 0);
		
		infoText.setText(getString(R.string.your_previous_opponents_the_last_days,days));
	}
	
	/**
	 * Handles a tap on a row and reads the RankingEntry that addOpponentView stored as the row's
	 * tag.
	 */
	private class InviteClickListener implements View.OnClickListener	{
		
		@Override
		public void onClick(View v)
		{	
			final RankingEntry entry = (RankingEntry) v.getTag();

			//new game
			selectedPosition = -1;
			// For any other FROM_ACTIVITY value, including null, the tap does nothing.
			if (fromActivity!=null && fromActivity.equals("newgame_friend")){
				// The list has a single choice, so position 0 is the only index that can be
				// selected.
				final String[] data = { "BattleShip" };

				final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(PreviousOpponentsActivity.this);
				alertBuilder.setIcon(R.mipmap.ic_launcher);
				LayoutInflater inflater = LayoutInflater.from(PreviousOpponentsActivity.this);
				View view = inflater.inflate(R.layout.message_selection, null);

				TextView message = (TextView) view.findViewById(R.id.message);
				message.setText(String.format(getString(R.string.invite_player_to_a_game_of_battleship), entry.getName()));

				final ListView list = (ListView) view.findViewById(R.id.list);

				ArrayAdapter listItemAdapter = new ArrayAdapter(PreviousOpponentsActivity.this,
						android.R.layout.simple_list_item_single_choice, data);

				// The checked state is to be handled by
				// the ArrayAdapter automatically.
				list.setAdapter(listItemAdapter);
				list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						selectedPosition = position;						
					}
				});

				alertBuilder.setView(view);
				alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) 
					{
						// If OK is pressed before an item is tapped, selectedPosition is still -1,
						// the switch matches nothing and no invitation is sent.
						switch (selectedPosition){
						case 0:
							sendInvite(entry.getEmail());
							break;
						}

						selectedPosition=-1;
					}
				});	        

				alertBuilder.setNegativeButton(R.string.cancel, null);

				AlertDialog alert = alertBuilder.create();
				alert.show();
			}
		}
	}


	/**
	 * Inflates one row for an entry and appends it to friendsList; null entries add nothing.
	 */
	private void addOpponentView(RankingEntry entry){		
		if(entry != null) {
	    	
			LayoutInflater vi = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = vi.inflate(R.layout.friendlayout, null);	    	
						
			ImageView imageView = (ImageView) v.findViewById(R.id.image);
			ViewGroup.LayoutParams imageLayoutParams = imageView.getLayoutParams();
			
			// Sizes the avatar as 60dp times a factor of 1.2 on tablets, 1.1 on large screens and
			// 1 otherwise. For example, density 2.0 on a tablet gives 60*2.0*1.2 = 144 px, and the
			// int cast truncates any fraction.
			double scale = UiUtils.isTablet((Context) this) ?  1.2 : (UiUtils.isLargeScreen(getApplicationContext()) ? 1.1 : 1);
			imageLayoutParams.height = (int) (60 * ViewLayoutHelper.getDisplayMetrics(this).density * scale);
			imageLayoutParams.width = (int) (60 * ViewLayoutHelper.getDisplayMetrics(this).density * scale);
			imageView.setLayoutParams(imageLayoutParams);
			imageView.requestLayout();
			
			// Avatars are keyed by email. When no bitmap is returned, the shared "user"
			// placeholder is shown, and AvatarListener.onResult replaces it if the loader later
			// reports this email.
			Bitmap bitmap = imageLoader.getBitmap(entry.getEmail());
			if (bitmap!=null){
				imageView.setImageBitmap(bitmap);
			}
			else{
				imageView.setImageDrawable(DrawableCache.getInstance().getDrawable2(this, "user"));
			}
			
	        TextView textView = (TextView) v.findViewById(R.id.nickname);
	        TextView textViewCountry = (TextView) v.findViewById(R.id.title);
	        
	        textView.setText(entry.getName());
	        textViewCountry.setText(entry.getCountry());	        

	        v.setOnClickListener(new InviteClickListener());
	        // The tag is how both InviteClickListener and AvatarListener find the entry behind a
	        // row.
	        v.setTag(entry);
	      //add view
	        	        
	        friendsList.addView(v);
		}
	}
	

	/**
	 * Sends an invitation using the stored email and password. Result "4" shows a message, result
	 * "1" shows a toast and closes the screen, and any other result or an error changes nothing.
	 */
	private void sendInvite(String email){		

		ServerRequests.sendInvitation(this,
				PreferenceManager.getDefaultSharedPreferences(PreviousOpponentsActivity.this).getString("email", ""),
				PreferenceManager.getDefaultSharedPreferences(PreviousOpponentsActivity.this).getString("password", ""),
				email,				
				new ServerRequests.ResultCallback() {
					@Override
					public void onResult(final String result) 
					{
						// Takes a local copy of the field, because onDestroy may set it to null
						// while the request is in flight.
						final Handler h = mainHandler;
						if (h == null) return;
						h.post( new Runnable() 
						{
							@Override
							public void run() 
							{
								// Skips the dialog or toast when the activity is already closing.
								if (!isFinishing()){
									if(result.equals("4"))
									{
										UiUtils.showMessage(PreviousOpponentsActivity.this, getString(R.string.invite),
												getString(R.string.you_cannot_start_anymore_games));
									}
									else
										if(result.equals("1"))
										{
											UiUtils.showToast(getApplicationContext(), getString(R.string.game_invitation_was_sent));
											finish();
										}
								}
							}
							
						});
					}	
					
					@Override
					public void onError(ServerException exception) {}
					
				});
	}

	/**
	 * Closes the screen when either the stored email or the stored password is empty.
	 */
	private void checkCredentials(){
		if(PreferenceManager.getDefaultSharedPreferences(this).getString("email", "").equals("") ||
				PreferenceManager.getDefaultSharedPreferences(this).getString("password", "").equals("")) {
			finish();
		}
	}
	
	/**
	 * Requests the opponent list for the stored email, passing the allow_http preference, which
	 * defaults to false. The response is newline-separated with one record per opponent.
	 */
	private void loadOpponents(){
		
		ServerRequests.loadPreviousOpponents(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""),			 
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false),
				new ServerRequests.ResultCallback() {
					@Override
					public void onResult(final String result) 
					{
						final Handler h = mainHandler;
						if (h == null) return;
						h.post( new Runnable() 
						{
							@Override
							public void run() 
							{
								// onStart calls this on every start, so old rows are removed first
								// to keep the list free of duplicates.
								friendsList.removeAllViews();
								
								// For example, "a\nb\n" yields two records, because String.split
								// drops trailing empty strings.
								String[] records = result.split("\\n");
								List<RankingEntry> arrayOfFriends = new ArrayList<RankingEntry>();
								
								for (int i=0;i<records.length;i++){																
						    		// Each record is parsed independently and added in response
						    		// order, before sorting.
						    		arrayOfFriends.add(RankingEntryParser.parse(records[i]));
								}	
								
								
								// Rows are added in the comparator's order, so the on-screen order
								// does not depend on the server's order.
								Collections.sort(arrayOfFriends,  new RankingEntryNameComparator());
										
								for(RankingEntry entry : arrayOfFriends)
								{											
									addOpponentView(entry);
								}								
							}
						});
					}
							
					@Override
					public void onError(ServerException exception) {
						
					}
				});
	}
	
	@Override
	public void onBackPressed(){
		
		super.onBackPressed();		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();			
		if(bundle != null) {
			
			fromActivity=bundle.getString("FROM_ACTIVITY");
		}
		
		initViews();
		
		// The handlers and loader are created after initViews, so callbacks that use friendsList
		// find it already set.
		mainHandler = new Handler(Looper.getMainLooper());
		handler = new Handler(Looper.getMainLooper());
		imageLoader = new ImageLoader(this, imageListener);

	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (backButton!=null){
			backButton.clear();
		}
		
		// Clears the shared bitmap and drawable caches, then unbinds drawables from the whole view
		// tree under rootLayout.
		BitmapCache.getInstance().clearCache();
		DrawableCache.getInstance().clearCache();
		UiUtils.unbindDrawables(rootLayout);
		
		// Nulling these fields makes pending callbacks see a null handler or list and stop early.
		backButton = null;
		infoText = null;
		
		if (friendsList!=null){
			friendsList.removeAllViews();
		}
		
		friendsList = null;
		imageLoader = null;
		imageListener = null;
		handler = null;
		mainHandler = null;
		rootLayout = null;

		
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// checkCredentials only runs while the activity is not already finishing; the list request
		// is issued in both cases.
		if (!isFinishing()){
			checkCredentials();
		}
		loadOpponents();
				
	}
	
	/**
	 * Receives notice that an avatar for an email is ready and updates the matching row on the
	 * main thread.
	 */
	private class AvatarListener implements ImageLoader.Callback {

		@Override
		public void onImageFailed(String email) {}

		@Override
		public void onResult(final String email) {
			// The handler is copied so that the null check and the post use the same value.
			final Handler h = handler;
			if (!isFinishing() && h != null){
				h.post( new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()){
							DisplayMetrics dm = ViewLayoutHelper.getDisplayMetrics(PreviousOpponentsActivity.this);
							
							if (friendsList!=null){
								// Scans the rows linearly, matching the email against each row's
								// tagged entry, and returns after the first match, so at most one
								// row is updated per callback.
								for (int i=0;i<friendsList.getChildCount();i++){
									View friendView = friendsList.getChildAt(i);
									
									RankingEntry entry = (RankingEntry) friendView.getTag();
									if (entry!=null && entry.getEmail().equals(email)){
										ImageView arrowView = (ImageView) friendView.findViewById(R.id.image);
										
										if (arrowView!=null){
											
											ViewGroup.LayoutParams layoutParams = arrowView.getLayoutParams();
											
											// Recomputes the same 60dp-times-scale size that
											// addOpponentView uses, so the replaced image keeps
											// the row's dimensions.
											double scale = UiUtils.isTablet((Context) PreviousOpponentsActivity.this) ?  1.2 : (UiUtils.isLargeScreen(getApplicationContext()) ? 1.1 : 1);

										    layoutParams.height = (int) (60 * dm.density * scale);
										    layoutParams.width = (int) (60 * dm.density * scale);
											
											arrowView.setLayoutParams(layoutParams);
									    	
									    	//check if bitmap is present
									    	Bitmap bitmap = BitmapCache.getInstance().getBitmap(UiUtils.fileNameFromUrl(email));
									    	
									    	if (bitmap!=null){
									    		arrowView.setImageBitmap(bitmap);
									    	}
									    	else{
									    		arrowView.setImageDrawable(DrawableCache.getInstance().getDrawable2(PreviousOpponentsActivity.this,"user"));
									    	}
									    	arrowView.requestFocus();
										}
										return;
									}
								}
							}
						}
					}
				});
			}
		}
		
	}	
}
