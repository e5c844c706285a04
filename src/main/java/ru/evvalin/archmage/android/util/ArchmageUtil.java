/*
 * Gathers small helpers for resources, network games, card lists and finding a view's Activity.
 * The R_ constants are the type names passed to getRIndex, which looks up a resource id by name at
 * run time. createNetworkGame fills only the basic fields of a game from an open-game reply,
 * leaving the rest to its caller. The TEST_ strings are a sample game and its two players written
 * as text.
 */
package ru.evvalin.archmage.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import java.util.List;

import ru.evvalin.archmage.model.CardInfo;
import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.game.OpenGameResponse;

public class ArchmageUtil {
    public static final String R_STRING = "string";
    public static final String R_ID = "id";
    public static final String R_LAYOUT = "layout";
    public static final String R_DRAWABLE = "drawable";
    public static final String R_RAW = "raw";

    public static int getRIndex(String resName, String type, Context context) {
        // getIdentifier returns 0 when no resource has this name and type, so callers should check
        // for 0.
        return context.getResources().getIdentifier(resName, type, context.getPackageName());
    }

    /**
     * Copies only the id, type, enemy and owner; the caller fills in the wait player and moves.
     */
    public static NetworkGame createNetworkGame(OpenGameResponse openGameResponse) {
        NetworkGame game = new NetworkGame(openGameResponse.getId());
        game.setGameType(openGameResponse.getGameType());
        game.setEnemy(openGameResponse.getEnemy());
        game.setOwner(openGameResponse.getPlayer());
        return game;
    }

    /**
     * Counts cards whose selected flag is true; an empty list gives 0.
     */
    public static int countSelected(List<CardInfo> cards) {
        int counter = 0;
        for (CardInfo card : cards) {
            if (card.getSelected())
                counter++;
        }
        return counter;
    }

    /**
     * The keys use single quotes, and "cards" holds semicolon-separated groups of three
     * comma-separated numbers.
     */
    public static final String TEST_GAME_PLAYER="{'name':'Player', 'towerName':'red', 'tower':15, 'wall':10, 'brick':15, 'magic':15, 'zoo':15," +
            "'brickPT':1, 'magicPT':2, 'zooPT':1, 'cards':'1,1,1;2,2,1;3,3,1;4,4,0;5,5,0;6,6,1' }";
    public static final String TEST_GAME_ENEMY="{'name':'Enemy', 'towerName':'red', 'tower':15, 'wall':10, 'brick':15, 'magic':15, 'zoo':15," +
            "'brickPT':1, 'magicPT':2, 'zooPT':1}";
    /**
     * Embeds the player and enemy strings above as the "player" and "enemy" values.
     */
    public static final String TEST_GAME_STRING="{'icon':'type/fire.png',\"player\":" + TEST_GAME_PLAYER +
            ", \"enemy\":" + TEST_GAME_ENEMY +
            ", \"gid\":\"123\", \"gType\":1, \"wait\": \"false\"}";

    public static Activity getActivity(View view) {
        return getActivity(view.getContext());
    }

    public static Activity getActivity(Context context) {
        // Walks down through base contexts until it finds an Activity. It returns null when it
        // reaches a context that is not a ContextWrapper, or when it is given null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
