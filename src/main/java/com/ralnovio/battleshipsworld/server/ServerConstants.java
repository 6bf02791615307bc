/*
 * Collects the fixed strings and numbers used to talk to the back end. These are PHP script file
 * names, URL path prefixes, request parameter keys and literal parameter values. They also include
 * error codes held as text, HTTP header names, charsets, host names, login pairs, ports and
 * timeouts. The class is final and holds only static compile-time constants, so other classes
 * inline these values and must be rebuilt after one changes.
 */
package com.ralnovio.battleshipsworld.server;

public final class ServerConstants {

    /**
     * Script constants hold only a bare file name with no host or directory; joined to a path
     * prefix such as bwPath it would read /wbg/bw/GetGame.php.
     */
    public static final String getGameScript = "GetGame.php";

    public static final String updateUserScript = "UpdateUser.php";

    public static final String updateNickScript = "UpdateNick.php";

    public static final String setAccountPictureScript = "SetAccountPicture.php";

    public static final String upgradeToPremiumScript = "UpgradeToPremium.php";

    public static final String requiredAppVersionScript = "AndroidRequiredAppVersion.php";

    public static final String getAccountPictureScript = "GetAccountPicture.php";

    public static final String regUserNewScript = "RegUserNew.php";

    public static final String regUserScript = "RegUser.php";

    public static final String saveAchievementScript = "SaveAchievement.php";

    public static final String addFriendScript = "AddFriend.php";

    public static final String addFriendWithEmailScript = "AddFriendWithEmail.php";

    public static final String searchUserScript = "SearchUser.php";

    public static final String importFriendsScript = "ImportFriends.php";

    public static final String getFriendsScript = "GetFriends.php";

    public static final String removeFriendScript = "RemoveFriend.php";

    public static final String getUserStatisticsScript = "GetUserStatistics.php";

    public static final String getGamesAndStatisticsScript = "GetGamesAndStatistics.php";

    public static final String sendMessageScript = "SendMessage.php";

    public static final String getMessagesScript = "GetMessages.php";

    /**
     * The constant name mentions only the message count, but the value is
     * AndroidGetMessageCountAndReqAppVersion.php; go by the value when tracing which server file
     * is called.
     */
    public static final String getMessageCountScript = "AndroidGetMessageCountAndReqAppVersion.php";

    public static final String setChatEnabledScript = "SetChatEnabled.php";

    public static final String frontEndServerIpScript = "AndroidFrontEndServerIP.php";

    public static final String getUserAchievementsScript = "GetUserAchievements.php";

    public static final String blockUserScript = "BlockUser.php";

    public static final String requestPasswordResetScript = "RequestPasswordReset.php";

    /**
     * Each '/' is a char joined to a String, so + concatenates and gives "/wbg/bw/"; two chars
     * added to each other alone would sum as numbers instead. The trailing slash lets a script
     * name follow directly.
     */
    public static final String bwPath = '/' + "wbg" + '/' + "bw" + '/';
    public static final String getFriendMonthRankingsScript = "GetFriendMonthRankings.php";
    public static final String getWorldMonthRankingsScript = "GetWorldMonthRankings.php";
    public static final String getFriendMonthWinRatioScript = "GetFriendMonthWinRatio.php";
    public static final String getCountryMonthWinRatioScript = "GetCountryMonthWinRatio.php";
    public static final String getWorldMonthWinRatioScript = "GetWorldMonthWinRatio.php";
    public static final String getFriendWinRatioScript = "GetFriendWinRatio.php";
    public static final String getCountryWinRatioScript = "GetCountryWinRatio.php";
    public static final String chatEnabledScript = "ChatEnabled.php";
    /**
     * Spelled "utf8" rather than "UTF-8"; latin1Charset further down holds the ISO-8859-1 name.
     */
    public static final String utf8Charset = "utf8";
    /**
     * Literal parameter values are kept as strings; valueOne and every valueOneAlt variant hold
     * "1", and the other digit families likewise repeat, so editing one name leaves its twins
     * unchanged.
     */
    public static final String valueOne = "1";
    public static final String secondaryEmailKey = "secondaryEmail";
    public static final String emailKey = "email";
    public static final String usernameKey = "username";
    public static final String passwordKey = "password";
    public static final String deviceTokenKey = "deviceToken";
    public static final String deviceTypeKey = "deviceType";
    public static final String appVersionKey = "appVersion";
    public static final String osVersionKey = "osVersion";
    public static final String deviceNameKey = "deviceName";
    public static final String invitationIdKey = "invitationID";
    public static final String newPasswordKey = "newPassword";
    public static final String nicknameKey = "nickname";
    /**
     * secondParamAltKey, secondParamAlt2Key and secondParamKey all hold "p2"; positional keys like
     * these carry no meaning in their text, so the script decides what each position means.
     */
    public static final String secondParamAltKey = "p2";
    public static final String receiverEmailKey = "receiverEmail";
    public static final String friendIdKey = "friendID";
    public static final String searchStringKey = "searchstring";

    public static final String unblockUserScript = "UnblockUser.php";
    public static final String getBlockedUsersScript = "GetBlockedUsers.php";

    public static final String passwordResetScript = "PasswordReset.php";

    public static final String getUserCountriesScript = "GetUserCountries.php";
    /**
     * Both login values end in CheckBlock, a detail the constant names leave out.
     */
    public static final String loginWithEmailScript = "LoginWithEmailCheckBlock.php";
    public static final String loginWithNicknameScript = "LoginWithNicknameCheckBlock.php";
    public static final String getMyAchievementsScript = "GetMyAchievementsInternal.php";
    public static final String setSecondaryEmailScript = "SetSecondaryEmail.php";

    public static final String getFriendRankingsScript = "GetFriendRankings.php";
    public static final String getWorldRankingsScript = "GetWorldRankings.php";
    public static final String getCountryRankingsScript = "GetCountryRankings.php";
    public static final String getCountryMonthRankingsScript = "GetCountryMonthRankings.php";

    public static final String getTopScoresFriendScript = "GetTopScoresFriend.php";
    public static final String getTopScoresWorldScript = "GetTopScoresWorld.php";
    public static final String getMyRankInWorldScript = "GetMyRankInWorld.php";
    public static final String getMyMonthRankInWorldScript = "GetMyMonthRankInWorld.php";

    public static final String gameConfigurationScript = "GameConfiguration.php";

    public static final String disableNewGameIndicatorScript = "AndroidDisableNewGameIndicator.php";

    public static final String wbgAppsScript = "AndroidWBGApps.php";

    public static final String recommendedAppsScript = "AndroidRecommendedApps.php";

    public static final String getOpponentStatsScript = "GetOpponentStats.php";

    public static final String getPreviousOpponentsScript = "GetPreviousOpponents.php";

    public static final String regGuestUserScript = "RegGuestUser.php";
    public static final String convertGuestUserScript = "ConvertGuestUser.php";

    //World win ratio
    public static final String getWorldWinRatioScript = "GetWorldWinRatio.php";

    public static final String getCountryScoresScript = "GetCountryScores.php";

    /**
     * Same char-plus-String concatenation as bwPath, giving "/wbg/img/".
     */
    public static final String imagePath = '/' + "wbg" + '/' + "img" + '/';
    public static final String enabledKey = "enabled";
    public static final String friendEmailKey = "friendEmail";
    /**
     * serverBadConnectionCode ("SERVER_BAD_CONNECTION") and badConnectionCode ("BAD_CONNECTION")
     * are distinct strings, so a comparison against one never matches the other.
     */
    public static final String serverBadConnectionCode = "SERVER_BAD_CONNECTION";
    public static final String blockEmailKey = "blockEmail";
    public static final String blockedUserIdKey = "blockedUserID";
    public static final String imageFileKey = "imageFile";
    public static final String codeKey = "code";
    public static final String countryCodeKey = "countryCode";
    public static final String newEmailKey = "newEmail";
    public static final String newNicknameKey = "newNickname";
    /**
     * Same text "p1" as firstParamKey and firstParamGameKey.
     */
    public static final String firstParamAltKey = "p1";

    public static final String secondParamAlt2Key = "p2";

    public static final String thirdParamAltKey = "p3";

    public static final String fourthParamAltKey = "p4";

    public static final String fifthParamAltKey = "p5";

    public static final String birthYearKey = "birthYear";

    public static final String postalCodeKey = "postalCode";

    public static final String cityKey = "city";

    public static final String genderKey = "gender";

    public static final String valueTwo = "2";
    public static final String valueZero = "0";
    public static final String valueTwoAlt = "2";
    public static final String badConnectionCode = "BAD_CONNECTION";
    public static final String valueMinusOne = "-1";
    public static final String valueFour = "4";
    public static final String valueFourAlt = "4";

    public static final String rowLimitKey = "rowLimit";

    /**
     * p1 through p9 form the full positional series; the Alt and Game variants repeat p1, p2, p3,
     * p4, p5, p7 and p8 with identical text.
     */
    public static final String firstParamKey = "p1";

    public static final String secondParamKey = "p2";

    public static final String thirdParamKey = "p3";

    public static final String fourthParamKey = "p4";

    public static final String fifthParamKey = "p5";

    public static final String sixthParamKey = "p6";

    public static final String seventhParamKey = "p7";

    public static final String eighthParamKey = "p8";

    public static final String ninthParamKey = "p9";

    public static final String seventhParamAltKey = "p7";

    public static final String eighthParamAltKey = "p8";

    public static final String scoreboardRowKey = "scoreboardRow";
    public static final String pointsKey = "points";
    public static final String player1CountKey = "player1Count";
    public static final String player2CountKey = "player2Count";
    public static final String messageToIdKey = "messageToID";
    public static final String messageToEmailKey = "messageToEmail";
    public static final String messageToNicknameKey = "messageToNickname";
    public static final String messageKey = "message";
    public static final String userIdKey = "userID";

    public static final String messageFromIdKey = "messageFromID";
    public static final String messageFromEmailKey = "messageFromEmail";
    public static final String messageFromNicknameKey = "messageFromNickname";
    public static final String openForRandomGameKey = "openForRandomGame";
    public static final String openForRandomMaxiGameKey = "openForRandomMaxiGame";
    /**
     * Concatenation gives "/wbg/", the prefix shared by bwPath and imagePath.
     */
    public static final String basePath = '/' + "wbg" + '/';

    public static final String valueThreeAlt = "3";
    /**
     * In HTTP Basic authentication a login and secret are joined as login:secret, Base64-encoded
     * and sent after basicAuthPrefix in the header named by authorizationHeader; the trailing
     * space in the prefix separates scheme and value.
     */
    public static final String credentialFormat = "%s:%s";
    public static final String basicAuthPrefix = "Basic ";
    /**
     * Header name paired with jpegMimeType when a request body carries an image.
     */
    public static final String contentTypeHeader = "Content-Type";
    public static final String jpegMimeType = "image/jpg";
    /**
     * ISO-8859-1 maps each byte value 0..255 to exactly one character, so any byte sequence
     * survives a decode and re-encode with it.
     */
    public static final String latin1Charset = "iso-8859-1";
    public static final String firstParamGameKey = "p1";

    public static final String gameIdKey = "gameID";

    public static final String player1NicknameKey = "player1Nickname";
    public static final String player1IdKey = "player1ID";
    public static final String player2NicknameKey = "player2Nickname";
    public static final String player2IdKey = "player2ID";
    public static final String includeRandomKey = "includeRandom";
    public static final String opponentEmailKey = "opponentEmail";

    public static final String valueOneAlt = "1";

    /**
     * Held as a String like the other codes, so it matches response text rather than an int.
     */
    public static final String errorCode10001 = "10001";

    public static final String valueTwoAlt2 = "2";

    /**
     * These two database codes, like the connection codes above, are exact upper-case strings;
     * matching against them is case-sensitive with String.equals.
     */
    public static final String dbConnectionErrorCode = "DB_CON_ERROR";

    public static final String dbSelectErrorCode = "DB_SELECT_DB_ERROR";

    public static final String valueZeroAlt = "0";

    public static final String valueOneAlt2 = "1";

    public static final String valueTwoAlt3 = "2";

    public static final String valueThreeAlt2 = "3";

    public static final String valueFourAlt2 = "4";

    public static final String valueOneAlt3 = "1";

    public static final String valueTwoAlt4 = "2";

    public static final String valueTwoAlt5 = "2";

    public static final String valueThreeAlt3 = "3";
    public static final String valueTwoAlt6 = "2";
    public static final String valueOneAlt4 = "1";
    public static final String valueTwoAlt7 = "2";
    /**
     * Standard HTTP header name for credentials; see credentialFormat and basicAuthPrefix.
     */
    public static final String authorizationHeader = "Authorization";
    /**
     * Separates the path from the query string in a URL, as in GetGame.php?p1=value.
     */
    public static final String queryStartMarker = "?";
    public static final String valueOneAlt5 = "1";
    public static final String valueZeroAlt2 = "0";
    public static final String valueOneAlt6 = "1";

    public static final String valueTwoAlt8 = "2";

    public static final String valueThreeAlt4 = "3";

    public static final String valueOneAlt7 = "1";
    public static final String valueTwoAlt9 = "2";

    /**
     * Host names carry no scheme, port or path; the port constants and path prefixes in this class
     * supply those parts.
     */
    protected static final String utilsServerHost = "utils.appserver.example";
    protected static final String frontEndServerHost = "fe.appserver.example";

    /**
     * Each host has its own login and secret, plus a third pair not tied to a host named here. In
     * a final class, protected can only widen access to code in this same package, since no
     * subclass can exist.
     */
    protected static final String utilsAppLogin = "UTILS_APP_LOGIN_PLACEHOLDER";
    protected static final String utilsAppSecret = "UTILS_APP_SECRET_PLACEHOLDER";

    /**
     * 80 and 443 are the standard HTTP and HTTPS ports; defaultPortAlt repeats 80 under another
     * name.
     */
    public static final int defaultPort = 80;
    protected static final String frontEndAppLogin = "FRONT_END_APP_LOGIN_PLACEHOLDER";
    protected static final String frontEndAppSecret = "FRONT_END_APP_SECRET_PLACEHOLDER";
    public static final int securePort = 443;

    protected static final String thirdAppLogin = "THIRD_APP_LOGIN_PLACEHOLDER";
    protected static final String thirdAppSecret = "THIRD_APP_SECRET_PLACEHOLDER";

    public static final int defaultPortAlt = 80;
    /**
     * Both values are in milliseconds, so each limit is 30 seconds.
     */
    public static final int timeoutMillis = 30000;
    public static final int readTimeoutMillis = 30000;

    /**
     * Like the scripts above, these are bare file names with no directory.
     */
    public static final String saveFleetPositionScript = "SaveFleetPosition.php";

    public static final String updatePurchasesScript = "UpdatePurchases.php";

    public static final String getMyOpponentsScript = "GetMyOpponents.php";

    public static final String acceptInvitationScript = "AcceptInvitation.php";

    public static final String rejectInvitationScript = "RejectInvitation.php";

    public static final String sendInvitationWithLimitScript = "SendInvitationWithLimit.php";

    public static final String removeFinishedGameScript = "RemoveFinishedGame.php";

    public static final String makeDrawScript = "MakeDraw.php";

    public static final String makeFinalDrawScript = "MakeFinalDraw.php";

    public static final String resignGameScript = "ResignGame.php";
}
