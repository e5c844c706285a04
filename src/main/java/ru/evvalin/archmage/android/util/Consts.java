/*
 * Holds shared constants: integer result and error codes, relative request paths, and length
 * limits for names and info text. Path entries ending in "/" are prefixes that need more path
 * appended, while the others are complete paths.
 */
package ru.evvalin.archmage.android.util;

public class Consts {
    public static final int EXTRA_AVATARS_AVAILABLE_AFTER = 200;

    /**
     * Request and result codes kept distinct from one another so results can be told apart.
     */
    public static final Integer GOOLE_SIGN_IN_RESULT = 1023;
    public static final int GENERAL_ERROR = 20002;
    public static final int ERROR_LOGIN = 20001;
    public static final int ERROR_NO_INTERNET = 20000;

    public static final int ACTIVITY_OK = 1;
    public static final int HTTP_OK = 200;
    public static final int REPLAY = 10000;

    public static final String STAT_WEEK = "stat/week";
    public static final String STAT_TOTAL = "stat/total";
    /**
     * Android URL prefix for files in the app's assets folder.
     */
    public static final String ASSETS = "file:///android_asset/";

    public static final String PRIVATE_PLAYERS = "text/privatePlayers";
    public static final String PRIVATE_MESSAGES = "text/private";
    public static final String CREATE_GAME_ACTION = "games/create";
    public static final String OPEN_GAME_ACTION = "games/open";
    /**
     * Same value as PRIVATE_MESSAGES.
     */
    public static final String PRIVATE = "text/private";
    public static final String USER_UPDATE_AVATAR = "user/avatar";
    public static final String IMPROVEMENT_ACTIVATE = "improvement/activate";
    public static final String IMPROVEMENT_BUY = "improvement/buy";
    public static final String CARDS_TOGGLE = "cards/toggle";
    public static final String CARDS_BUY = "cards/buy";
    public static final String BUY_COINS = "user/market";
    public static final String USER_ADD_COINS = "user/addcoins";
    public static final String GAME_LEAVE_ALL = "game/leave";
    /**
     * Differs from GAME_LEAVE_ALL only by the trailing slash.
     */
    public static final String GAME_LEAVE = "game/leave/";
    public static final String GAME_LEAVE_FORCED = "game/leave/forced/";
    public static final String TEXT_SEND = "text/send";
    public static final String GAME_MOVES = "game/moves/";
    public static final String GAME_MOVE = "game/move/";
    public static final String GAME_MOVE_MAKE = "game/move";
    public static final String MESSAGES = "text";
    public static final String ACHIVEMENTS_LIST = "user/achievementsList";
    public static final String LOGIN_ACTION = "user/login";
    public static final String USER_PROFILE = "user/profile/";
    public static final String USER_NAME = "user/name";
    public static final String GAME_LIST_ACTION = "games/list/";
    public static final String GAME_INFO_ACTION = "games/info/";

    public static final int MIN_LOGIN = 2;
    public static final int MAX_CHARS_IN_NAME = 11;
    public static final int MAX_CHARS_IN_INFO = 17;

}
