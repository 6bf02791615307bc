/*
 * Replaces the local achievement store with the list the server returns. syncAchievements reads
 * the "allow_http" preference, which defaults to false, and passes it with the credentials to
 * ServerRequests.loadMyAchievements. On a result, and only if the activity is not finishing, it
 * clears the store and adds each pipe-delimited token, then calls onSuccess. A server error calls
 * onError. The callback may be null.
 */
package com.ralnovio.battleshipsworld.profile;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.database.AchievementStore;
import com.ralnovio.battleshipsworld.server.ServerException;
import com.ralnovio.battleshipsworld.server.ServerRequests;

public class AchievementSync {
    
    public void syncAchievements(final Activity activity, String userCredentials, final SyncCallback callback) {
	    	
        boolean allowHttp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("allow_http", false);
	ServerRequests.loadMyAchievements(activity, userCredentials, allowHttp, new ServerRequests.ResultCallback() {

	    @Override
	    public void onResult(String message) {
		// If the activity is finishing, neither the store nor the callback is touched.
		if (!activity.isFinishing()) {
		    String[] tokens = message.split("\\|");
		    // An empty message splits into one empty token, so the store is still cleared and that
		    // empty token is added. A message of only pipes, such as "||", splits into zero
		    // tokens, so the store is left as it was, but onSuccess still fires.
		    if (tokens.length > 0) {
			AchievementStore reader = new AchievementStore(activity.getApplicationContext());
			reader.deleteAllAchievements();
			
			for (int i = 0; i < tokens.length; i++) {
			    if (AppConstants.DEBUG_ENABLED) {
				System.out.println("Achievement: " + tokens[i]);
			    }
			    
			    reader.addAchievement(tokens[i]);
			}		        
		    }
		    
		    if (callback != null) {
		        callback.onSuccess();
		    }
		}	
	    }

	    @Override
	    public void onError(ServerException exception) {
		if (callback != null) {
		    callback.onError();
		}
	    }
	});	
    }
    
    /**
     * Empties the local store without contacting the server.
     */
    public void clearAchievements(Context context) {
        AchievementStore reader = new AchievementStore(context);
        reader.deleteAllAchievements();
    }
    
    public interface SyncCallback {
	void onSuccess();
	void onError();
    }
}
