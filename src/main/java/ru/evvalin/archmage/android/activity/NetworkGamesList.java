/*
 * Shows the list of open network games and lets the user join, create or leave them, after signing
 * the user in. onCreate signs in with Google when Play Services are available and hands the
 * account id and email to loginOnServer; otherwise it logs in on the server directly, and either
 * path ends in a server login whose reply goes to UserLoginListener. onResume and updateView
 * rebuild the grid and player panel from the shared application object, and onResume reopens
 * BattleActivity when the current network game had a recent move. Socket messages starting with
 * "gcl." drop a game from the list, and a private-players reply opens a dialog; all other socket
 * messages and Retrofit responses go to NetBaseActivity.
 */
package ru.evvalin.archmage.android.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.evvalin.R;
import ru.evvalin.android.service.SocketService;
import ru.evvalin.android.view.GameToViewWrapper;
import ru.evvalin.android.view.GamesListAdapter;
import ru.evvalin.archmage.android.activity.game.BattleActivity;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.listener.retrofit.CreateGameListener;
import ru.evvalin.archmage.android.listener.retrofit.LeaveAllListener;
import ru.evvalin.archmage.android.listener.retrofit.UserLoginListener;
import ru.evvalin.archmage.android.util.AppUtils;
import ru.evvalin.archmage.android.util.Consts;
import ru.evvalin.archmage.android.util.PlayerPanelUtils;
import ru.evvalin.archmage.android.view.dialogue.DialogueBuilder;
import ru.evvalin.archmage.android.view.dialogue.PrivateDialogBuilder;
import ru.evvalin.archmage.android.view.dialogue.ReviewDialogueBuilder;
import ru.evvalin.archmage.model.CreateGameRequest;
import ru.evvalin.archmage.model.GameInfo;
import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.UserLoginRequest;
import ru.evvalin.archmage.model.game.PlayerInfo;

/**
 * Implements the raw Retrofit Callback so the activity itself can be the callback for the
 * private-players request in updateView.
 */
public class NetworkGamesList extends NetBaseActivity implements Callback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the application singleton the activity finishes without logging in, but
        // startSocketService below still runs in both branches.
        if (ArchmageClientApplication.getArchmageApplication() == null) {

            finish();
        } else {
            login();
            // Hides the password-game lock button; updateView makes it visible again for profiles
            // with more than 50 wins.
            findViewById(R.id.lock).setVisibility(View.GONE);

        }
        startSocketService();
    }

    private void startSocketService() {

        startService(new Intent(this, SocketService.class));
    }

    private void login() {

        // Without a network connection the caller gets ERROR_NO_INTERNET and the activity closes
        // before any sign-in is tried.
        if (!AppUtils.isInternetOn(this)) {
            setResult(Consts.ERROR_NO_INTERNET, new Intent());
            finish();
        } else {
            if (application != null && application.isGooglePlayServicesAvailable()) {
                Log.d(ArchmageApplication.APPLICATION_TAG, "try to login with google");
                // Email, profile and id are requested so onActivityResult can read the account id
                // and email from the sign-in result.
                GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail().requestProfile().requestId().build();
                GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this).addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions).build();
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                // The progress dialog is shown before the sign-in screen opens; the result comes
                // back through onActivityResult under GOOLE_SIGN_IN_RESULT.
                showProgressDialog();
                startActivityForResult(signInIntent, Consts.GOOLE_SIGN_IN_RESULT);
            } else {
                // Without Play Services the server login uses whatever email and account id the
                // application already holds.
                loginOnServer();
            }

        }

    }

    private void loginOnServer() {
        // The request combines the stored email and account id, the device unique id, the default
        // locale's language code (for example "en") and supplemental device info; the two nulls
        // are passed as they are.
        final String uid = application.getUniqueId();
        final HashMap<String, Object> systemInfo = AppUtils.createSupplementalInfo(this, application);
        final String locale = Locale.getDefault().getLanguage();
        UserLoginRequest request = new UserLoginRequest(application.getEmail(), null, null, application.getAccountId(), uid, locale, systemInfo);
        showProgressDialog();
        // The call is asynchronous; UserLoginListener receives the server's reply along with this
        // activity.
        application.getServiceHandler().getUserService().login(request).enqueue(new UserLoginListener(this));
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the Google sign-in request code is handled here; other results, such as the
        // BattleActivity request 10000, are ignored.
        if (Consts.GOOLE_SIGN_IN_RESULT.equals(requestCode)) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            Log.d("result", result.toString());
            // On success the account id and email are stored in the application before
            // loginOnServer reads them; on failure the caller gets ERROR_LOGIN and the activity
            // closes.
            if (result.isSuccess()) {
                GoogleSignInAccount acc = result.getSignInAccount();
                application.setAccountId(acc.getId());
                application.setEmail(acc.getEmail());
                loginOnServer();
            } else {
                setResult(Consts.ERROR_LOGIN, new Intent());
                finish();
            }
        }

    }

    /**
     * Called from both onResume and updateView, so the click listeners and a fresh adapter are
     * attached again on every call.
     */
    private void initViewOnCreate() {
        GridView gridview = (GridView) findViewById(R.id.gamesList);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                GameInfo game = (GameInfo) parent.getItemAtPosition(position);
                // A tap opens a game only when checkIfAbleToJoin allows it and the game was not
                // created by the current user; tapping one's own game does nothing.
                if (checkIfAbleToJoin(game)) {
                    if (!game.getUserId().equals(application.getProfile().getUserId())) {
                        openGame(game);
                    }

                }
            }
        });
        gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                GameInfo game = (GameInfo) parent.getItemAtPosition(position);
                if (checkIfAbleToJoin(game)) {
                    // Long press opens the profile for a human opponent's game only. The id of the
                    // player who created the game is passed as "id".
                    if (!game.isBot())
                        if (!game.getUserId().equals(application.getProfile().getUserId())) {
                            openProfile(game.getUserId().toString());

                        }
                }
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
        gridview.setAdapter(new GamesListAdapter(application, new GameToViewWrapper()));
    }

    private boolean checkIfAbleToJoin(GameInfo game) {
        boolean result = false;
        // A game is joinable when any one of these holds: its wins reach the configured minimum,
        // the minimum is 0, it is a bot game, it has a password (an empty one counts), or its type
        // is "CHELLENGE" in any case. Example: with minimum 100, a human game with 40 wins and no
        // password fails.
        if (game.getWins() >= application.getPlayerConfiguration().getMinimum() || application.getPlayerConfiguration().getMinimum() == 0
                || game.isBot() || game.getPassword() != null || "CHELLENGE".equalsIgnoreCase(game.getType())) {
            result = true;
        }
        // When joining is refused, a "player too strong" dialogue is built and the method returns
        // false.
        if (!result) {
            Dialog dialogue = DialogueBuilder.buildDialogue(this, R.layout.base_dialogue, R.string.playertostrongtitle, R.drawable.battle);
            AppCompatTextView view = (AppCompatTextView) dialogue.findViewById(R.id.text);
            view.setText(getText(R.string.playertostrong));
            view.setTypeface(application.getTypeface("toxia"));
            // The dialogue is not shown while the activity is finishing, but false is still
            // returned.
            if (!isFinishing()) {
                dialogue.show();
            }
        }
        Log.d(ArchmageClientApplication.APPLICATION_TAG, "Player can join to game " + game + " : " + result);
        return result;
    }


    @Override
    public void onMessage(final String message) {
        Log.d(ArchmageClientApplication.APPLICATION_TAG, "Process socket message:" + message);
        // Null and empty messages are ignored. For "gcl.abc" the text from index 4 on, "abc", is
        // the id removed from the game list, and the grid is then told that its data changed.
        if (message != null && message.length() > 0) {
            if (message.startsWith("gcl.")) {
                String uuid = message.substring(4, message.length());
                application.removeGameFromList(uuid);
                GridView gridview = (GridView) findViewById(R.id.gamesList);
                ((GamesListAdapter) gridview.getAdapter()).notifyDataSetChanged();
            } else {
                super.onMessage(message);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The application reference is refreshed from the singleton on every resume, before
        // anything below uses it.
        application = ArchmageClientApplication.getArchmageApplication();

        // A pending profile update clears its flag first, so it triggers only one new server
        // login. Otherwise, if a profile is loaded, coins are refreshed and the review dialogue is
        // offered based on the win count.
        if (application.getUpdateProfile()) {
            application.setUpdateProfile(false);
            loginOnServer();
        } else if (application.getProfile() != null) {
            updateUIForCoins(null);
            new ReviewDialogueBuilder(this).show(application.getProfile().getWins());
        }
        PlayerPanelUtils.updatePlayerInfo(application, this);
        // A default Configuration is built only to be logged; it does not change the activity's
        // configuration.
        Configuration config = new Configuration();
        config.setToDefaults();
        Log.d("Config", config.toString());
        initViewOnCreate();
        // Reopens the battle when the current network game's last move falls within the timeout
        // window. The window is the "timeout" property (30 seconds when unset), plus 5 when the
        // player being waited for is not the game owner.
        if (application.getNetGame() != null && application.getNetGame().isNetwork()) {
            int addition = 0;
            int baseTimeout = ArchmageClientApplication.getArchmageApplication().getIntProperty("timeout", 30);
            NetworkGame game = application.getNetGame();

            if (!game.getOwner().getId().equals(game.getWaitPlayerId())) {
                addition = 5;
            }
            int timeout = baseTimeout + addition;
            // Example: with a base of 30 and waiting on the non-owner, the window is 35 s, so a
            // move 20 s ago starts BattleActivity and one 40 s ago does not.
            if (game.getLastMoveDate() > (System.currentTimeMillis() - timeout * 1000)) {
                Intent intent = new Intent(this, BattleActivity.class);
                startActivityForResult(intent, 10000);
            }
        }
    }

    /**
     * Opens UserProfileActivity with the given user id in the string extra "id".
     */
    public void openProfile(String enemyProfileId) {
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("id", enemyProfileId);
        startActivity(intent);
    }


    @Override
    public void updateView() {
        PlayerPanelUtils.updatePlayerInfo(application, this);
        updateUIForCoins(null);
        initViewOnCreate();
        // The messages button is shown only when there are unread messages. Its click asks the
        // server for the private players, and onResponse turns that reply into a dialog.
        findViewById(R.id.playerMessages).setVisibility(application.getNewMessagesCount() > 0 ?
                View.VISIBLE : View.GONE);
        findViewById(R.id.playerMessages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog();
                application.getServiceHandler().getMessageService().getPrivatePlayers().enqueue(NetworkGamesList.this);
            }
        });
        findViewById(R.id.createGame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createGame(v, null);
            }
        });
        // More than 50 wins unlock password games and "CHELLENGE" games, and more than 200 wins
        // also unlock "deathmatch". This method only makes these buttons visible and never hides
        // them.
        if (application.getProfile() != null && application.getProfile().getWins() > 50) {
            findViewById(R.id.lock).setVisibility(View.VISIBLE);
            findViewById(R.id.challenge).setVisibility(View.VISIBLE);
            findViewById(R.id.lock).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createGameWithPassword(v);
                }
            });
            findViewById(R.id.challenge).setVisibility(View.VISIBLE);
            findViewById(R.id.challenge).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createGame(v, "CHELLENGE");
                }
            });

        }
        if (application.getProfile() != null && application.getProfile().getWins() > 200) {
            findViewById(R.id.deathmatch).setVisibility(View.VISIBLE);
            findViewById(R.id.deathmatch).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createGame(v, "deathmatch");
                }
            });
        }
    }

    @Override
    protected int getContentId() {
        return R.layout.gameslist;
    }

    public void createGameWithPassword(View v) {
        final EditText input = new EditText(this);
        // The field is prefilled with the last password, stored under the "password" property. On
        // OK the entered text is saved back even when it is empty.
        input.setText(application.getProperty("password"));
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat))
                .setTitle(R.string.use_password).setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String pass = input.getText().toString();
                        application.setProperty("password", pass);
                        application.saveUserProperties(NetworkGamesList.this);
                        showProgressDialog();
                        CreateGameRequest request = null;
                        // A non-empty password creates a password game with no type; an empty one
                        // creates an ordinary game from the card list alone.
                        if (pass != null && pass.length() > 0) {
                            request = new CreateGameRequest(getPlayerCards(), pass, null);
                        } else {
                            request = new CreateGameRequest(getPlayerCards());
                        }
                        application.getServiceHandler().getGamesService().create(request).enqueue(new CreateGameListener(NetworkGamesList.this));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * With a null type this creates a normal game; the buttons pass "CHELLENGE" or "deathmatch".
     * The reply goes to CreateGameListener.
     */
    public void createGame(View v, String type) {
        showProgressDialog();
        application.getServiceHandler().getGamesService().create(new CreateGameRequest(getPlayerCards(), null, type)).enqueue(new CreateGameListener(this));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResponse(Call call, Response response) {
        // Only a list body from a URL whose path contains "text/privatePlayers" is handled here:
        // it hides the progress dialog and opens the private-players dialog. Every other response
        // goes to NetBaseActivity.
        if (response.body() instanceof List && call.request().url().encodedPath().contains("text/privatePlayers")) {
            hideProgressDialog();
            new PrivateDialogBuilder(this, (List<PlayerInfo>) response.body()).show();
        } else {
            super.onResponse(call, response);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks the server to leave all games. The call is only enqueued, and the key still
        // goes to the default handling without waiting for the reply.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(this.getClass().getName(), "back button pressed");
            application.getServiceHandler().getGamesService().leaveAll().enqueue(new LeaveAllListener(this));
        }
        return super.onKeyDown(keyCode, event);
    }
}
