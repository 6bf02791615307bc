/*
 * Turns each game action or query into a list of named text pairs and hands it, with a script
 * name, to helpers inherited from BaseServerClient, returning the server's reply string unchanged.
 * The one instance comes from getInstance, and each request method builds its own list, so calls
 * share no mutable request state. Every password argument is sent only as the value of
 * Scrambler.md5, and every list-based request ends with the pair utf8=1. Game turns, achievements,
 * fleet data and purchase counts use positional keys, and a fresh Scrambler supplies a salt key
 * plus a scrambled value from that same instance. setAccountPicture builds its own multipart
 * client and turns I/O failures into ServerException, while getFrontEndServerIp posts to a fixed
 * URL through createPost and executePost.
 */
package com.ralnovio.battleshipsworld.server;

import android.graphics.Bitmap;

import com.ralnovio.battleshipsworld.AppConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Every request except the picture upload goes through sendRequest, sendRankingRequest, fetch,
 * fetchAppList, fetchRanking, createPost or executePost from BaseServerClient. The class is final
 * and its constructor private, so getInstance is the only way to get an object.
 */
public final class ServerApi extends BaseServerClient {
	/**
	 * Written once under the class lock. volatile makes a thread that reads it without the lock
	 * see a fully constructed object, and the unlocked first check in getInstance depends on that.
	 */
	private static volatile ServerApi _instance;
	
	private final TrustingSocketFactory socketFactory = new TrustingSocketFactory();

	private ServerApi() {
	}

	/**
	 * The first null test skips the lock once the instance exists. The second test, inside the
	 * lock, stops two threads that both saw null from each building an object, so every caller
	 * gets the same one.
	 */
	public static ServerApi getInstance() {
		if (_instance == null) {
			synchronized (ServerApi.class) {
				if (_instance == null) {
					_instance = new ServerApi();
				}
			}
		}
		return _instance;
	}

	/**
	 * The invitation id goes out as the caller's string under invitationID. rejectInvitation sends
	 * the same four keys to a different script, so a change to one key layout usually belongs in
	 * both.
	 */
	public String acceptInvitation(String email, String password, String invitationId) throws ServerException {
		// The capacity 4 matches the four pairs added below. It is only a sizing hint, so adding a
		// pair without raising it still works because ArrayList grows.
		List<NameValuePair> params = new ArrayList<NameValuePair>(4);
		params.add(new BasicNameValuePair("email", email));
		// Only the value returned by Scrambler.md5 goes into the list, never the plain password.
		// The same holds for every method here that takes a password, including the multipart
		// upload.
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		params.add(new BasicNameValuePair("invitationID", invitationId));
		// Every list-based request in this class ends with this pair. Keep it last when adding
		// keys so the layout matches the other calls.
		params.add(new BasicNameValuePair("utf8", "1"));
		// sendRequest gets the script name, the pairs in insertion order and the compress flag.
		// Methods without a compress parameter, like this one, always pass false.
		String response = sendRequest("AcceptInvitation.php", params, false);
		return response;
	}

	/**
	 * friendId is an int turned into decimal text by String.valueOf, so 1234 goes out as "1234"
	 * and -5 as "-5". removeFriend takes the id already as a String under the same friendID key.
	 */
	public String addFriend(String email, String password, int friendId) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(4);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		params.add(new BasicNameValuePair("friendID", String.valueOf(friendId)));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("AddFriend.php", params, false);
		return response;
	}
	
	public String addFriendWithEmail(String email, String password, String friendEmail) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(4);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		// friendEmail is already a String. String.valueOf resolves to the Object overload, so a
		// null argument is sent as the four-letter text "null" instead of failing here.
		params.add(new BasicNameValuePair("friendEmail", String.valueOf(friendEmail)));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("AddFriendWithEmail.php", params, false);
		return response;
	}

	/**
	 * The user to block is named by email under blockEmail, while unblockUser names the user by id
	 * under blockedUserID. The two calls are therefore not symmetric in what the caller must hold.
	 */
	public String blockUser(String email, String password, String blockEmail) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(4);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		params.add(new BasicNameValuePair("blockEmail", blockEmail));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("BlockUser.php", params, false);
		return response;
	}

	/**
	 * Both the current and the new password are passed through md5 before sending. UpdateUser.php
	 * is shared with six other methods here, which differ only in which keys accompany email,
	 * password and deviceType.
	 */
	public String changePassword(String email, String old, String newP) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(5);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", Scrambler.md5(old)));
		params.add(new BasicNameValuePair("newPassword", Scrambler.md5(newP)));
		// deviceType is the fixed text "2" in every method that sends it as a named key. makeDraw,
		// makeFinalDraw and saveFleetPosition instead take it as an int argument under a numbered
		// key.
		params.add(new BasicNameValuePair("deviceType", "2"));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("UpdateUser.php", params, false);
		return response;
	}

	/**
	 * The guest credentials go under the ordinary email and password keys. The account being
	 * created goes under newEmail, newPassword and newNickname, which makes seven pairs, matching
	 * the capacity.
	 */
	public String convertGuestUser(String guestEmail, String guestPassword, String email, String password, String nick) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(7);
		params.add(new BasicNameValuePair("email", guestEmail));
		params.add(new BasicNameValuePair("password", Scrambler.md5(guestPassword)));
		params.add(new BasicNameValuePair("newEmail", email));
		params.add(new BasicNameValuePair("newPassword", Scrambler.md5(password)));
		params.add(new BasicNameValuePair("newNickname", nick));
		params.add(new BasicNameValuePair("deviceType", "2"));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("ConvertGuestUser.php", params, false);
		return response;
	}

	/**
	 * Same script and keys as convertGuestUser but without newNickname. Callers choose between the
	 * two by whether a nickname is supplied.
	 */
	public String convertGuestUserPassword(String guestEmail, String guestPassword, String email, String password) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(6);
		params.add(new BasicNameValuePair("email", guestEmail));
		params.add(new BasicNameValuePair("password", Scrambler.md5(guestPassword)));
		params.add(new BasicNameValuePair("newEmail", email));
		params.add(new BasicNameValuePair("newPassword", Scrambler.md5(password)));
		params.add(new BasicNameValuePair("deviceType", "2"));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("ConvertGuestUser.php", params, false);
		return response;
	}

	/**
	 * Identifies the user by email alone, with no password pair.
	 */
	public String disableNewGameIndicator(String email) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("AndroidDisableNewGameIndicator.php", params, false);
		return response;
	}

	/**
	 * No user pairs are built. fetchAppList receives only the script name and the compress flag,
	 * as getRecommendedApps does with its own script.
	 */
	public String getPublisherApps(boolean compress) throws ServerException {
		return fetchAppList("AndroidPublisherApps.php", compress);
	}

	public String getBlockedUsers(String email) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("GetBlockedUsers.php", params, false);
		return response;
	}

	/**
	 * Sends both userID and email for the same user, in that order, under separate keys.
	 */
	public String getChatEnabled(String userId, String email, boolean compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("userID", userId));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("ChatEnabled.php", params, compress);
		return response;
	}

	/**
	 * Goes through sendRankingRequest rather than sendRequest. The country-scoped ranking, score
	 * and win-ratio calls below all take that route with the same email, countryCode and utf8
	 * keys, and differ only in script name.
	 */
	public String getCountryMonthRankings(String email, String countryCode, int rowLimit, boolean compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("email", email));
		// countryCode is sent exactly as given here. regGuestUser and two of the UpdateUser calls
		// upper-case theirs first.
		params.add(new BasicNameValuePair("countryCode", countryCode));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRankingRequest("GetCountryMonthRankings.php", params, compress);
		return response;
	}

	public String getCountryMonthWinRatio(String email, String countryCode, int rowLimit, boolean compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("countryCode", countryCode));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRankingRequest("GetCountryMonthWinRatio.php", params, compress);
		return response;
	}

	public String getCountryRankings(String email, String countryCode, int rowLimit, boolean compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("countryCode", countryCode));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRankingRequest("GetCountryRankings.php", params, compress);
		return response;
	}

	/**
	 * Uses the same script as getCountryRankings but leaves out the email pair, so only the
	 * country and utf8 are sent.
	 */
	public String getCountryRankingsByCode(String countryCode, boolean compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("countryCode", countryCode));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRankingRequest("GetCountryRankings.php", params, compress);
		return response;
	}

	public String getCountryScores(String email, String countryCode, int rowLimit, boolean compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("countryCode", countryCode));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRankingRequest("GetCountryScores.php", params, compress);
		return response;
	}

	/**
	 * Overrides only to call the base implementation. The returned Bitmap and any failure handling
	 * come entirely from BaseServerClient.
	 */
	@Override
	public Bitmap getBitmap(String imageId) {
		return super.getBitmap(imageId);
	}
	
	public String getCountryWinRatio(String email, String countryCode, int rowLimit, boolean compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("countryCode", countryCode));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRankingRequest("GetCountryWinRatio.php", params, compress);
		return response;
	}

	/**
	 * The friend and world ranking and win-ratio calls in this group send only email and utf8
	 * through sendRankingRequest, each to its own script.
	 */
	public String getFriendMonthRankings(String email, int rowLimit, boolean compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRankingRequest("GetFriendMonthRankings.php", params, compress);
		return response;
	}

	public String getFriendMonthWinRatio(String email, int rowLimit, boolean compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRankingRequest("GetFriendMonthWinRatio.php", params, compress);
		return response;
	}

	/**
	 * Unlike the other friend ranking calls, this one goes through sendRequest and adds rowLimit
	 * as decimal text, so 25 is sent as "25".
	 */
	public String getFriendRankings(String email, int rowLimit, boolean compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("rowLimit", String.valueOf(rowLimit)));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("GetFriendRankings.php", params, compress);
		return response;
	}

	public String getFriendWinRatio(String email, int rowLimit, boolean compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRankingRequest("GetFriendWinRatio.php", params, compress);
		return response;
	}

	public String getFriends(String email, boolean compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("GetFriends.php", params, compress);
		return response;
	}

	/**
	 * Builds no parameter list and skips the request helpers. The URL is joined from scheme, host,
	 * the int port 443 (which string concatenation turns into "443"), the api path and the script
	 * name, then posted as is.
	 */
	public String getFrontEndServerIp() throws ServerException {
		return executePost(createPost("https://" + "frontend.host.example" + ":" + 443 + "/api/bw/" + "AndroidFrontEndServerIP.php"));
	}

	public String getGame(String email, String gameId) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("email", email));
		// gameId stays a String here, while resignGame, makeDraw and saveFleetPosition take an int
		// and convert it.
		params.add(new BasicNameValuePair("gameID", gameId));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("GetGame.php", params, false);
		return response;
	}

	/**
	 * Sends deviceType beside the email, so the same account can receive a configuration chosen
	 * for this device type.
	 */
	public String getGameConfiguration(String email) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("deviceType", "2"));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("GameConfiguration.php", params, false);
		return response;
	}

	public String getGamesAndStatistics(String email, boolean compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("email", email));
		// includeRandom is always sent as "1"; no argument controls it.
		params.add(new BasicNameValuePair("includeRandom", "1"));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("GetGamesAndStatistics.php", params, compress);
		return response;
	}

	/**
	 * A read-style call that, like the other lookups taking compress, forwards the caller's flag
	 * to sendRequest.
	 */
	public String getMessageCountAndReqAppVersion(String email, boolean  compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("AndroidGetMessageCountAndReqAppVersion.php", params, compress);
		return response;
	}

	/**
	 * Names both sides of the conversation by id and email under message-prefixed keys. No
	 * separate own-email key or password is sent.
	 */
	public String getMessages(String fromId, String fromEmail, String toId, String toEmail) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(5);
		params.add(new BasicNameValuePair("messageFromID", fromId));
		params.add(new BasicNameValuePair("messageFromEmail", fromEmail));
		params.add(new BasicNameValuePair("messageToID", toId));
		params.add(new BasicNameValuePair("messageToEmail", toEmail));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("GetMessages.php", params, false);
		return response;
	}

	/**
	 * getUserAchievements sends the same two pairs to a different script. The method name decides
	 * which server script is hit, not the arguments.
	 */
	public String getMyAchievements(String email, boolean compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("GetMyAchievementsInternal.php", params, compress);
		return response;
	}

	/**
	 * Goes through sendRankingRequest, while getMyRankInWorld below sends the same pairs through
	 * sendRequest. Moving either call between the two helpers changes which base-class path
	 * carries it.
	 */
	public String getMyMonthRankInWorld(String email, boolean compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRankingRequest("GetMyMonthRankInWorld.php", params, compress);
		return response;
	}

	public String getMyOpponents(String email, boolean compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("GetMyOpponents.php", params, compress);
		return response;
	}

	public String getMyRankInWorld(String email, boolean compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("GetMyRankInWorld.php", params, compress);
		return response;
	}

	/**
	 * The opponent is named by email under opponentEmail. compress is fixed at false because the
	 * method has no such parameter.
	 */
	public String getOpponentStats(String email, String opponent) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("opponentEmail", opponent));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("GetOpponentStats.php", params, false);
		return response;
	}

	public String getPreviousOpponents(String email, boolean compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("GetPreviousOpponents.php", params, compress);
		return response;
	}

	/**
	 * Like getPublisherApps, this call builds no pairs and only names the script.
	 */
	public String getRecommendedApps(boolean compress) throws ServerException {
		return fetchAppList("AndroidRecommendedApps.php", compress);
	}

	public String getRequiredAppVersion(boolean compress) throws ServerException {
		return fetch("AndroidRequiredAppVersion.php", false);
	}

	/**
	 * getTopScoresFriend uses sendRequest and getTopScoresWorld uses sendRankingRequest. Both send
	 * rowLimit as decimal text between email and utf8.
	 */
	public String getTopScoresFriend(String email, int rowLimit, boolean compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("rowLimit", String.valueOf(rowLimit)));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("GetTopScoresFriend.php", params, compress);
		return response;
	}

	public String getTopScoresWorld(String email, int rowLimit, boolean compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("rowLimit", String.valueOf(rowLimit)));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRankingRequest("GetTopScoresWorld.php", params, compress);
		return response;
	}

	public String getUserAchievements(String email, boolean compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("GetUserAchievements.php", params, compress);
		return response;
	}

	/**
	 * Calls fetchRanking with just the script name and flag, so no user identity is sent.
	 */
	public String getUserCountries(boolean compress) throws ServerException {
		return fetchRanking("GetUserCountries.php", compress);
	}

	public String getUserStatistics(String email, boolean compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("GetUserStatistics.php", params, compress);
		return response;
	}

	public String getWorldMonthRankings(String email, int rowLimit, boolean compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRankingRequest("GetWorldMonthRankings.php", params, compress);
		return response;
	}

	public String getWorldMonthWinRatio(String email, int rowLimit, boolean compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRankingRequest("GetWorldMonthWinRatio.php", params, compress);
		return response;
	}

	/**
	 * One of the few ranking calls that sends rowLimit, converted with String.valueOf, for example
	 * 100 becomes "100".
	 */
	public String getWorldRankings(String email, int rowLimit, boolean compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("rowLimit", String.valueOf(rowLimit)));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRankingRequest("GetWorldRankings.php", params, compress);
		return response;
	}

	public String getWorldWinRatio(String email, int rowLimit, boolean compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRankingRequest("GetWorldWinRatio.php", params, compress);
		return response;
	}

	public String importFriends(String email) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("ImportFriends.php", params, false);
		return response;
	}

	/**
	 * Sends to the CheckBlock variant of the login script. loginWithNickname below differs only in
	 * sending nickname instead of email.
	 */
	public String loginWithEmail(String email, String password) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("LoginWithEmailCheckBlock.php", params, false);
		return response;
	}

	public String loginWithNickname(String nickname, String password) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("nickname", nickname));
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("LoginWithNicknameCheckBlock.php", params, false);
		return response;
	}

	/**
	 * Turn data travels under positional keys p1 to p9, so their order and numbering, not the Java
	 * parameter order, define the request. gameId, opponentId, opponentStats, deviceType and
	 * playerWhoIsTakingTurn are ints turned into decimal text. opponentEmail and opponentScore go
	 * as given.
	 */
	public String makeDraw(final String email, final String password, final int gameId, final int opponentId, final String opponentEmail, final int opponentStats, final String opponentScore, final int deviceType, final String xml, final int playerWhoIsTakingTurn) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(12);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		params.add(new BasicNameValuePair("p1", String.valueOf(gameId)));
		params.add(new BasicNameValuePair("p2", String.valueOf(opponentId)));
		params.add(new BasicNameValuePair("p3", opponentEmail));
		params.add(new BasicNameValuePair("p4", String.valueOf(opponentStats)));
		params.add(new BasicNameValuePair("p5", opponentScore));
		params.add(new BasicNameValuePair("p6", String.valueOf(deviceType)));
		params.add(new BasicNameValuePair("p7", String.valueOf(playerWhoIsTakingTurn)));
		// A new Scrambler per call. p8 carries its saltKey and p9 the xml scrambled by that same
		// instance, so the key sent always comes from the object that did the scrambling. saltKey
		// is read before scramble is called.
		Scrambler scrambler = new Scrambler();
		params.add(new BasicNameValuePair("p8", scrambler.saltKey()));
		params.add(new BasicNameValuePair("p9", scrambler.scramble(xml)));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("MakeDraw.php", params, false);
		return response;
	}

	/**
	 * Builds exactly the same twelve pairs as makeDraw and only changes the script name. Key
	 * layouts of the two must be kept in step.
	 */
	public String makeFinalDraw(final String email, final String password, final int gameId, final int opponentId, final String opponentEmail, final int opponentStats, final String opponentScore, final int deviceType, final String xml, final int playerWhoIsTakingTurn) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(12);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		params.add(new BasicNameValuePair("p1", String.valueOf(gameId)));
		params.add(new BasicNameValuePair("p2", String.valueOf(opponentId)));
		params.add(new BasicNameValuePair("p3", opponentEmail));
		params.add(new BasicNameValuePair("p4", String.valueOf(opponentStats)));
		params.add(new BasicNameValuePair("p5", opponentScore));
		params.add(new BasicNameValuePair("p6", String.valueOf(deviceType)));
		params.add(new BasicNameValuePair("p7", String.valueOf(playerWhoIsTakingTurn)));
		Scrambler scrambler = new Scrambler();
		params.add(new BasicNameValuePair("p8", scrambler.saltKey()));
		params.add(new BasicNameValuePair("p9", scrambler.scramble(xml)));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("MakeFinalDraw.php", params, false);
		return response;
	}

	public String passwordReset(String email, String passwordResetCode) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("email", email));
		// The reset code goes under code with the email. No password is sent, since this call sets
		// a new one on the server side.
		params.add(new BasicNameValuePair("code", passwordResetCode));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("PasswordReset.php", params, false);
		return response;
	}

	/**
	 * Mirror of acceptInvitation with the same keys and a different script.
	 */
	public String rejectInvitation(String email, String password, String invitationId) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(4);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		params.add(new BasicNameValuePair("invitationID", invitationId));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("RejectInvitation.php", params, false);
		return response;
	}

	public String removeFinishedGame(String email, String password, String gameId) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(4);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		// gameId is passed through as a String, unlike resignGame, which converts an int id.
		params.add(new BasicNameValuePair("gameID", gameId));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("RemoveFinishedGame.php", params, false);
		return response;
	}

	public String removeFriend(String email, String password, String friendId) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(4);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		params.add(new BasicNameValuePair("friendID", friendId));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("RemoveFriend.php", params, false);
		return response;
	}

	/**
	 * Sends only the email; the reset code used by passwordReset is not part of this request.
	 */
	public String requestPasswordReset(String email) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("RequestPasswordReset.php", params, false);
		return response;
	}

	/**
	 * Names both players by nickname and id. The ints gameId, player1Id and player2Id are sent as
	 * decimal text, which makes eight pairs with email, password and utf8.
	 */
	public String resignGame(String email, String password, int gameId, String player1Nickname, int player1Id, String player2Nickname, int player2Id) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(8);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		params.add(new BasicNameValuePair("gameID", String.valueOf(gameId)));
		params.add(new BasicNameValuePair("player1Nickname", player1Nickname));
		params.add(new BasicNameValuePair("player1ID", String.valueOf(player1Id)));
		params.add(new BasicNameValuePair("player2Nickname", player2Nickname));
		params.add(new BasicNameValuePair("player2ID", String.valueOf(player2Id)));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("ResignGame.php", params, false);
		return response;
	}

	/**
	 * Registers without any email. countryCode.toUpperCase() runs before any request, so a null
	 * country throws NullPointerException here, and "se" goes out as "SE".
	 */
	public String regGuestUser(String password, String countryCode, String deviceToken, String appVer, String os, String device) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(8);
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		params.add(new BasicNameValuePair("countryCode", countryCode.toUpperCase()));
		params.add(new BasicNameValuePair("deviceToken", deviceToken));
		params.add(new BasicNameValuePair("appVersion", appVer));
		params.add(new BasicNameValuePair("osVersion", os));
		params.add(new BasicNameValuePair("deviceName", device));
		params.add(new BasicNameValuePair("deviceType", "2"));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("RegGuestUser.php", params, false);
		return response;
	}

	/**
	 * deviceType is added first rather than last, which does not matter because every key here is
	 * named. country is sent exactly as given, without the upper-casing regGuestUser applies.
	 */
	public String registerUser(String email, String password, String nick, String deviceToken, String appVer, String os, String device, String country) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(10);
		params.add(new BasicNameValuePair("deviceType", "2"));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		params.add(new BasicNameValuePair("nickname", nick));
		params.add(new BasicNameValuePair("deviceToken", deviceToken));
		params.add(new BasicNameValuePair("appVersion", appVer));
		params.add(new BasicNameValuePair("osVersion", os));
		params.add(new BasicNameValuePair("deviceName", device));
		params.add(new BasicNameValuePair("countryCode", country));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("RegUser.php", params, false);
		return response;
	}

	/**
	 * The achievement xml is not sent in plain text. p1 holds the salt key and p2 the xml
	 * scrambled by the same fresh Scrambler, giving five pairs.
	 */
	public String saveAchievement(String email, String password, String achievementXml) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(5);
	    params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		Scrambler scrambler = new Scrambler();
		params.add(new BasicNameValuePair("p1", scrambler.saltKey()));
		params.add(new BasicNameValuePair("p2", scrambler.scramble(achievementXml)));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("SaveAchievement.php", params, false);
		return response;
	}

	/**
	 * Eleven pairs under positional keys. fleetPositionXml goes unscrambled at p5, while
	 * opponentEmail is the value passed through scramble at p8, with the matching salt key at p7.
	 */
	public String saveFleetPosition(String email, String password, int gameId, int deviceType, String saveFleetStatus, int playerStatus, String fleetPositionXml, int playerWhoIsTakingTurn, String opponentEmail) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(11);
	    params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		params.add(new BasicNameValuePair("p1", String.valueOf(gameId)));
		params.add(new BasicNameValuePair("p2", String.valueOf(deviceType)));
		params.add(new BasicNameValuePair("p3", saveFleetStatus));
		params.add(new BasicNameValuePair("p4", String.valueOf(playerStatus)));
		params.add(new BasicNameValuePair("p5", fleetPositionXml));
		params.add(new BasicNameValuePair("p6", String.valueOf(playerWhoIsTakingTurn)));
		Scrambler scrambler = new Scrambler();
		params.add(new BasicNameValuePair("p7", scrambler.saltKey()));
		params.add(new BasicNameValuePair("p8", scrambler.scramble(opponentEmail)));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("SaveFleetPosition.php", params, false);
		return response;
	}

	/**
	 * The partial nickname goes under searchstring; the email identifies who is searching.
	 */
	public String searchUser(String email, String nicknamePart, boolean compress) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("searchstring", nicknamePart));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("SearchUser.php", params, compress);
		return response;
	}

	/**
	 * Sends to the WithLimit invitation script. The opponent is named by email under
	 * receiverEmail.
	 */
	public String sendInvitation(String email, String password, String opponentEmail) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(4);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		params.add(new BasicNameValuePair("receiverEmail", opponentEmail));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("SendInvitationWithLimit.php", params, false);
		return response;
	}

	/**
	 * Sends email, recipient id, recipient email and the message text, with no password pair.
	 */
	public String sendMessage(String email, String toId, String toEmail, String message) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(5);
	    params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("messageToID", toId));
		params.add(new BasicNameValuePair("messageToEmail", toEmail));
		params.add(new BasicNameValuePair("message", message));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("SendMessage.php", params, false);
		return response;
	}

	/**
	 * Builds its own one-off HTTP client instead of using the inherited helpers, because the body
	 * is multipart rather than a list of pairs. userId fills both the file name of the image part
	 * and the email part.
	 */
	public String setAccountPicture(String userId, String password, byte[] data) throws ServerException {
		String url = "https://" + "upload.host.example" + ":" + 443 + "/api/bw/" + "SetAccountPicture.php";

		HttpPost httpPost = createPost(url);
		// The raw bytes are wrapped as is, with userId as the part's file name; no size or null
		// check happens here.
		final ByteArrayBody bab = new ByteArrayBody(data, userId);
		try {
			// BROWSER_COMPATIBLE mode gives the multipart body the header style of an ordinary
			// browser file form.
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("imageFile", bab);
			entity.addPart("email", new StringBody(userId));
			entity.addPart("password",
					new StringBody(Scrambler.md5(password)));
			httpPost.setEntity(entity);

			// Both limits are 30 * 1000 = 30000 milliseconds. One covers establishing the
			// connection and the other waiting for data once connected.
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
			HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);

			// Only an HTTPS scheme on port 443 is registered, matching the URL built above. The
			// library's default SSLSocketFactory handles the connection.
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("HTTPS", SSLSocketFactory.getSocketFactory(), 443));

			// The manager and client live only for this call. The manager is shut down in the
			// outer finally, whatever happens while executing or reading.
			SingleClientConnManager mgr = new SingleClientConnManager(httpParams, schemeRegistry);
			DefaultHttpClient httpClient = new DefaultHttpClient(mgr, httpParams);
			try {
				// make POST request to the given URL
				HttpResponse httpResponse = httpClient.execute(httpPost);
				// Logging of the response object happens only when AppConstants.DEBUG_ENABLED is
				// set.
				if (AppConstants.DEBUG_ENABLED) {
					System.out.println("response: " + httpResponse);
				}

				// the response body is read to the end but not returned
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity().getContent(),
								"UTF-8"));
				// The reader is closed in this finally even if readLine throws. Because the close
				// happens first, the connection is released only after the stream is done.
				try {
					StringBuilder response = new StringBuilder();
					String line = null;
					// readLine drops line breaks, so the lines are joined with nothing between
					// them, for example "ok" then "1" becomes "ok1".
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
				} finally {
					reader.close();
				}
			} finally {
				// Runs after the inner read block on both success and failure, so the single
				// connection is never left open past this method.
				mgr.shutdown();
			}
		} catch (ClientProtocolException ex) {
			if (AppConstants.DEBUG_ENABLED) {
				ex.printStackTrace();
			}
			throw new ServerException("SERVER_BAD_CONNECTION");
		} catch (IOException ex) {
			if (AppConstants.DEBUG_ENABLED) {
				ex.printStackTrace();
			}
			throw new ServerException("SERVER_BAD_CONNECTION");
		}
		// A finished upload returns null. Every failure leaves earlier through ServerException, so
		// a normal return means the request and the full read completed.
		return null;
	}

	/**
	 * Changes the nickname through its own script rather than UpdateUser.php, with no deviceType
	 * pair.
	 */
	public String updateNick(String email, String password, String nick) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(4);
	    params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		params.add(new BasicNameValuePair("nickname", nick));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("UpdateNick.php", params, false);
		return response;
	}

	/**
	 * openForRandomGame is always "1"; this method has no way to send any other value.
	 */
	public String setOpenForRandomGame(String userId, String password) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(5);
		params.add(new BasicNameValuePair("email", userId));
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		params.add(new BasicNameValuePair("openForRandomGame", "1"));
		params.add(new BasicNameValuePair("deviceType", "2"));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("UpdateUser.php", params, false);
		return response;
	}

	/**
	 * secondaryEmailState is passed through as the caller's string under secondaryEmail, together
	 * with deviceType.
	 */
	public String setSecondaryEmail(String userId, String password, String secondaryEmailState) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(5);
		params.add(new BasicNameValuePair("email", userId));
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		params.add(new BasicNameValuePair("deviceType", "2"));
		params.add(new BasicNameValuePair("secondaryEmail", secondaryEmailState));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("SetSecondaryEmail.php", params, false);
		return response;
	}

	/**
	 * The enabled value is sent exactly as given, with the email and no password.
	 */
	public String setChatEnabled(String userId, String chatEnabled) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("email", userId));
		params.add(new BasicNameValuePair("enabled", chatEnabled));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("SetChatEnabled.php", params, false);
		return response;
	}

	/**
	 * The blocked user is named by id, unlike blockUser, which names the user by email.
	 */
	public String unblockUser(String email, String password, String blockedUserId) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(4);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		params.add(new BasicNameValuePair("blockedUserID", blockedUserId));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("UnblockUser.php", params, false);
		return response;
	}

	/**
	 * Purchase counts never go out as separate pairs. They are packed, scrambled and sent under
	 * p5, with the salt key at p4 from the same Scrambler.
	 */
	public String updatePurchases(String userId, String password, int boughtCoins, int boughtSilverCoins, int boughtGoldCoins, int boughtEnergy) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(8);
		params.add(new BasicNameValuePair("email", userId));
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		// p1 to p3 are fixed texts sent with every purchase update; only p5 depends on the
		// arguments.
		params.add(new BasicNameValuePair("p1", "2"));
		params.add(new BasicNameValuePair("p2", "1"));
		params.add(new BasicNameValuePair("p3", "0"));
		Scrambler scrambler = new Scrambler();
		params.add(new BasicNameValuePair("p4", scrambler.saltKey()));

		// formatQuad receives the counts in the order coins, silver coins, gold coins, energy, and
		// scramble is applied to its single result. Reordering the arguments changes what the
		// server receives.
		params.add(new BasicNameValuePair("p5", scrambler.scramble(scrambler.formatQuad(boughtCoins, boughtSilverCoins, boughtGoldCoins, boughtEnergy))));
		params.add(new BasicNameValuePair("utf8", "1"));

		String response = sendRequest("UpdatePurchases.php", params, false);
		return response;
	}

	/**
	 * Updates country, app version, OS version and device name. countryCode is upper-cased first,
	 * so a null one throws before anything is sent.
	 */
	public String updateUserDeviceInfo(String email, String password, String countryCode, String appVersion, String deviceName, String osVersion) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(8);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		params.add(new BasicNameValuePair("countryCode", countryCode.toUpperCase()));
		params.add(new BasicNameValuePair("appVersion", appVersion));
		params.add(new BasicNameValuePair("osVersion", osVersion));
		params.add(new BasicNameValuePair("deviceName", deviceName));
		params.add(new BasicNameValuePair("deviceType", "2"));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("UpdateUser.php", params, false);
		return response;
	}

	/**
	 * The smallest UpdateUser.php call: email, password, deviceType and the push token under
	 * deviceToken.
	 */
	public String updateUserDeviceToken(String email, String password, String pushNotificationToken) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(5);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		params.add(new BasicNameValuePair("deviceType", "2"));
		params.add(new BasicNameValuePair("deviceToken", pushNotificationToken));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("UpdateUser.php", params, false);
		return response;
	}

	/**
	 * Sends the md5 of the new password together with device details. No countryCode is included,
	 * unlike updateUserDeviceInfo.
	 */
	public String updateUserPasswordDevice(String email, String password, String newPassword, String deviceToken, String appVersion, String osVersion, String deviceName) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(9);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		params.add(new BasicNameValuePair("newPassword", Scrambler.md5(newPassword)));
		params.add(new BasicNameValuePair("deviceToken", deviceToken));
		params.add(new BasicNameValuePair("appVersion", appVersion));
		params.add(new BasicNameValuePair("osVersion", osVersion));
		params.add(new BasicNameValuePair("deviceName", deviceName));
		params.add(new BasicNameValuePair("deviceType", "2"));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("UpdateUser.php", params, false);
		return response;
	}

	/**
	 * All profile fields, including birthYear, are Strings sent exactly as given. No conversion or
	 * range check happens here.
	 */
	public String updateUserProfile(String email, String password, String birthYear, String postalCode, String city, String gender) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(8);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		params.add(new BasicNameValuePair("birthYear", birthYear));
		params.add(new BasicNameValuePair("postalCode", postalCode));
		params.add(new BasicNameValuePair("city", city));
		params.add(new BasicNameValuePair("gender", gender));
		params.add(new BasicNameValuePair("deviceType", "2"));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("UpdateUser.php", params, false);
		return response;
	}

	/**
	 * Sends the same keys as updateUserDeviceInfo plus deviceToken. countryCode is upper-cased
	 * first, so a null one throws NullPointerException before the request.
	 */
	public String updateUserWithDeviceToken(String email, String password, String countryCode, String appVersion, String deviceName, String osVersion, String deviceToken) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(9);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		params.add(new BasicNameValuePair("countryCode", countryCode.toUpperCase()));
		params.add(new BasicNameValuePair("appVersion", appVersion));
		params.add(new BasicNameValuePair("osVersion", osVersion));
		params.add(new BasicNameValuePair("deviceName", deviceName));
		params.add(new BasicNameValuePair("deviceType", "2"));
		params.add(new BasicNameValuePair("deviceToken", deviceToken));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("UpdateUser.php", params, false);
		return response;
	}

	/**
	 * Sends only the credentials to its own script. Any further data the upgrade needs must come
	 * from the server's reply, which is returned unchanged.
	 */
	public String upgradeToPremium(String email, String password) throws ServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", Scrambler.md5(password)));
		params.add(new BasicNameValuePair("utf8", "1"));
		String response = sendRequest("UpgradeToPremium.php", params, false);
		return response;
	}

}
