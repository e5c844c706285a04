/*
 * Runs the network side of a two-player card match, extending GameController with server calls,
 * socket messages, a turn timer and an optional rewarded video ad. A turn is local when the
 * owner's id equals the game's wait player id; most methods branch on that test. Local plays go to
 * the server through applyCard. Enemy moves arrive through an "nm." socket push, a "gcl." push
 * that triggers requestEnemyMove, or the background waiter task; each ends in UI refreshes and
 * another wait. The static socketMessages list is shared by all instances and cleared whenever a
 * new controller is built.
 */
package ru.evvalin.archmage.android.activity.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.evvalin.R;
import ru.evvalin.android.socket.SocketClient;
import ru.evvalin.android.socket.SocketListener;
import ru.evvalin.archmage.android.activity.game.listener.EnemyMoveRequestListener;
import ru.evvalin.archmage.android.activity.game.listener.PlayerMoveRequestListener;
import ru.evvalin.archmage.android.activity.game.task.EnemyMoveWaiterAsychTask;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.listener.AdMobRewardListener;
import ru.evvalin.archmage.android.listener.retrofit.LeaveListener;
import ru.evvalin.archmage.android.util.GameRepository;
import ru.evvalin.archmage.android.util.view.CircleImageCallback;
import ru.evvalin.archmage.android.view.toast.ToastManager;
import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.PlayerCard;
import ru.evvalin.archmage.model.WinCondition;
import ru.evvalin.archmage.model.game.GameEnd;
import ru.evvalin.archmage.model.game.PlayerMove;
import ru.evvalin.archmage.model.game.PlayerMoveResponse;
import ru.evvalin.archmage.model.message.Message;
import ru.evvalin.archmage.service.GamesService;
import ru.evvalin.archmage.service.MessageService;
import ru.evvalin.components.deck.DeckController;
import ru.evvalin.components.progress.ProgressBarController;
import ru.evvalin.components.progress.ProgressBarNotifier;

public class NetworkController extends GameController implements SocketListener, ProgressBarNotifier {

    /**
     * Holds pending "nm.<gameId>.<moveId>" socket messages for the current game, with no
     * duplicates. onMessage adds entries and removeDeliveredMoves drops those whose move already
     * sits in the game's move list.
     */
    public static List<String> socketMessages = new ArrayList<String>();


    private GamesService gamesService;
    private MessageService messageService;
    private ProgressBarController progressController;
    /**
     * At most one waiter task is kept; waitForEnemyMove cancels the previous one before starting
     * another, and a win or timeout also cancels it.
     */
    private EnemyMoveWaiterAsychTask enemyMoveWaiterAsychTask;


    /**
     * Set through setAdMobViewRewardReady; the reward button is shown only while this is true.
     */
    private boolean isAdMobViewRewardReady = false;
    private RewardedVideoAd mRewardedVideoAd;

    /**
     * Clears the static message list so entries from an earlier match are not carried over. It
     * then registers this instance as the socket listener and starts loading the reward ad.
     */
    public NetworkController(Activity context) {
        super(context);
        socketMessages.clear();
        ArchmageClientApplication app = ((ArchmageClientApplication) context.getApplication());
        gamesService = app.getServiceHandler().getGamesService();
        messageService = app.getServiceHandler().getMessageService();
        progressController = new ProgressBarController(context);
        SocketClient.setListener(this);
        setUpAdMobVideoReward();
    }

    /**
     * Loads a rewarded video only when Wi-Fi is enabled and associated with an access point; a
     * network id of -1 means not associated. Otherwise mRewardedVideoAd stays null, and
     * prepareAdMobVideoReward then shows no reward button.
     */
    private void setUpAdMobVideoReward() {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ArchmageClientApplication application = (ArchmageClientApplication)context.getApplication();

        if(wifiManager.isWifiEnabled()){

            Log.d(ArchmageClientApplication.APPLICATION_TAG,"player on wifi");
            WifiInfo info = wifiManager.getConnectionInfo ();

            if(info != null && info.getNetworkId() != -1){
                Log.d(ArchmageClientApplication.APPLICATION_TAG,"player connected to wifi access point");
                mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
                mRewardedVideoAd.setRewardedVideoAdListener(new AdMobRewardListener(this));

                AdRequest adRequest = new AdRequest.Builder().build();
                // A package name containing "lite" selects the "adMobKey.lite" property, and any
                // other package uses "adMobKey". getProperty falls back to null when the key is
                // missing.
                String id = context.getApplicationContext().getPackageName().contains("lite")?"adMobKey.lite":"adMobKey" ;
                String adMobKey = application.getProperty(id,null);
                mRewardedVideoAd.loadAd(adMobKey, adRequest);
            }

        }
    }

    /**
     * Cards become touchable only on the local turn, with a non-null response and no game end. The
     * 300 ms post runs the attach on the handler's thread after the current updates.
     */
    public void attachTouchListenersToCards(NetworkGame game, final PlayerMoveResponse moveResponse) {
        boolean condition = game.getOwner().getId().equals(game.getWaitPlayerId()) && moveResponse != null && moveResponse.getGameEnd() == null;
        Log.d(ArchmageApplication.APPLICATION_TAG, getClass().getSimpleName() + " > " +Thread.currentThread().getStackTrace()[2].getMethodName() + " attach:" + condition);
        if(condition){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    controller.attachTouchListeners();
                }
            }, 300);
        }
    }

    /**
     * The response must not be null, because getGameEnd is called on it directly. The dialog is
     * posted with a 500 ms delay rather than shown at once.
     */
    public void checkAndShowWin(final PlayerMoveResponse moveResponse) {
        Log.d(ArchmageApplication.APPLICATION_TAG, getClass().getSimpleName() + " > " + Thread.currentThread().getStackTrace()[2].getMethodName());
        if(moveResponse.getGameEnd() != null){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showWinDialogue(moveResponse.getGameEnd(), context);
                }
            }, 500);
        }
    }

    /**
     * Example: for game "42" holding a move with id 7, the entry "nm.42.7" is removed. Does
     * nothing when there is no game or the move list is empty.
     */
    public void removeDeliveredMoves() {
        if(game != null && game.getMoves() != null && !game.getMoves().isEmpty()){
            for (Iterator<PlayerMoveResponse> iterator = game.getMoves().iterator(); iterator.hasNext(); ) {
                PlayerMoveResponse move =  iterator.next();
                Log.d(ArchmageClientApplication.APPLICATION_TAG,"remove from socket messages: nm." + game.getGameId() + "." + move.getId());
                socketMessages.remove("nm." + game.getGameId() + "." + move.getId());
            }
        }
    }

    /**
     * Example: with timeout 30, an enemy turn adding 5 and 10 s since the last move, timeout is
     * 25. A result of zero or less leaves the timer unstarted, so progressEnd is not reached
     * through it.
     */
    public void startProgressBar() {
        ArchmageClientApplication app = ArchmageClientApplication.getArchmageApplication();
        int timeout = (int) (app.getIntProperty("timeout",30)
                + (!game.getOwner().getId().equals(game.getWaitPlayerId()) ? 5 : 0)
                - ((System.currentTimeMillis() - game.getLastMoveDate()) / 1000));
        if(timeout > 0){
            progressController.start(timeout, this);
        }
        int progress = (int)((System.currentTimeMillis() - game.getLastMoveDate())/1000* timeout/100);
        progressController.update(progress);


        // Shows the enemy's avatar while waiting on the enemy and the owner's avatar otherwise.
        // The view tag caches the loaded URL, so the same picture is not fetched again.
        ImageView image = (ImageView)context.findViewById(R.id.progressbar_icon);
        image.setVisibility(View.VISIBLE);
        String avatarUrl;
        if(!game.getOwner().getId().equals(game.getWaitPlayerId())){
            avatarUrl = game.getEnemy().getImg();
        }else{
            avatarUrl = game.getOwner().getImg();
        }

        if(avatarUrl != null && (image.getTag() == null || !avatarUrl.equals(image.getTag())) ){
            app.getPicasso().load(avatarUrl).into(image, new CircleImageCallback(image,R.drawable.noface));
            image.setTag(avatarUrl);
        }
    }

    /**
     * Asks the server for moves, passing one less than the game's last move id. With a positive
     * delay the enqueue is posted to the handler; otherwise it is sent at once.
     * EnemyMoveRequestListener handles the answer.
     */
    @Override
    public void requestEnemyMove(final DeckController deckController, int delay) {

        Log.d(ArchmageApplication.APPLICATION_TAG, "> Requesting enemy move with id: ");

        int lastMoveId = game.getLastMoveId();
        final Call<PlayerMoveResponse> responseCall = gamesService.move(game.getGameId(), lastMoveId-1);

        if(delay > 0){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    responseCall.enqueue(new EnemyMoveRequestListener(NetworkController.this, game, deckController));
                }
            }, delay);
        }else{
            responseCall.enqueue(new EnemyMoveRequestListener(this, game, deckController));
        }

        Log.d(ArchmageApplication.APPLICATION_TAG, "< Requesting enemy move with id: " + lastMoveId);
    }

    /**
     * Three socket prefixes are handled; any other message is ignored.
     */
    @Override
    public void onMessage(String s) {
        Log.d(ArchmageApplication.APPLICATION_TAG, getClass().getSimpleName() + " > " + Thread.currentThread().getStackTrace()[2].getMethodName());
        if(s.startsWith("nm.")){
            String [] cs = s.split("\\.");
            // Example: "nm.42.7" splits on dots into "nm", "42", "7". The message is stored only
            // when "42" is this game's id.
            if(game.getGameId().equals(cs[1])){
                Log.d(ArchmageApplication.APPLICATION_TAG,"enemy make a new move with id " + cs[1]);
                if(!socketMessages.contains(s)){
                    socketMessages.add(s);
                }
            }

        }else if(s.startsWith("nt.")){
            // The part after "nt." must parse as an int, or parseInt throws. The fetched message
            // is shown as a long toast, with the title on its own line when present.
            String [] cs = s.split("\\.");
            Call<Message> call = messageService.getMessage(Integer.parseInt(cs[1]));
            call.enqueue(new Callback<Message>() {
                @Override
                public void onResponse(Call<Message> call, Response<Message> response) {
                    Message message = response.body();
                    if(message == null)
                        return;

                    if(message.getTitle() != null){
                        new ToastManager(context).showToast(message.getTitle() + "\r\n" + message.getMessage(), message.getImage(),Toast.LENGTH_LONG);
                    }else{
                        new ToastManager(context).showToast(message.getMessage(), message.getImage(),Toast.LENGTH_LONG);
                    }
                }

                // A failed fetch is ignored without any notice.
                @Override
                public void onFailure(Call call, Throwable t) {

                }
            });
        }else if(s.startsWith("gcl.")){
            // This prefix splits on underscores, not dots. Example: "gcl.a_b_42" gives a third
            // part "42", which must match this game's id, and needs at least three parts.
            String [] cs = s.split("_");
            if(cs.length > 2 && game.getGameId().equals(cs[2])){
                requestEnemyMove(controller, 400);
            }

        }
    }

    /**
     * Called when the turn timer runs out. If the enemy was the one to move, the local owner is
     * declared winner by TIME and the game is left on the server. The waiter task is cancelled so
     * it stops polling.
     */
    @Override
    public void progressEnd() {
        Log.d(ArchmageApplication.APPLICATION_TAG, getClass().getSimpleName() + " > " +Thread.currentThread().getStackTrace()[2].getMethodName() + " game: " + game);
        if(game != null && !game.getOwner().getId().equals(game.getWaitPlayerId())){
            GameEnd end = new GameEnd();
            end.setWinPlayerId(game.getOwner().getId());
            end.setWinner(true);
            end.setWinCondition(WinCondition.TIME);
            showWinDialogue(end, context);
            gamesService.leave(game.getGameId()).enqueue(new LeaveListener(context));
            if(enemyMoveWaiterAsychTask != null){
                enemyMoveWaiterAsychTask.cancel(true);
            }
        }
    }


    /**
     * A card from the owner's hand is sent to the server as a new move. Any other card is taken as
     * the enemy's, already received, and its result is drawn from the last stored move.
     */
    @Override
    public void applyCard(PlayerCard card, BattleViewHolder viewHolder) {
        if(game.getOwner().getCards().contains(card)){
            Log.d(ArchmageApplication.APPLICATION_TAG, "Player apply card " + card);
            PlayerMove move = new PlayerMove(game.getGameId(), card.getUniqId(), card.getAction());
            Call<PlayerMoveResponse> call = gamesService.move(move);
            call.enqueue(new PlayerMoveRequestListener(this, game, controller));
        }else{
            displayEnemyMoveResult(card);
        }
    }

    /**
     * Requires at least one stored move. The response's owner and enemy are mapped onto the game,
     * swapped when the response is seen from the other side. Enemy cards are cleared so the hand
     * stays hidden.
     */
    private void displayEnemyMoveResult(PlayerCard card) {
        final PlayerMoveResponse moveResponse = game.getMoves().getLast();
        Log.d(ArchmageApplication.APPLICATION_TAG, "displayEnemyMoveResult Card: " + card + " move: " + moveResponse);
        if(moveResponse.getOwner().getId().equals(game.getOwner().getId())){
            game.setOwner(moveResponse.getOwner());
            game.setEnemy(moveResponse.getEnemy());
        }else{
            Log.d(ArchmageApplication.APPLICATION_TAG,"Something went wrong with response owner: " + game.getOwner() + "\r\nresponse:" + moveResponse);
            game.setOwner(moveResponse.getEnemy());
            game.setEnemy(moveResponse.getOwner());
        }
        game.setWaitPlayerId(moveResponse.getWaitPlayerId());
        game.getEnemy().setCards(null);
        // Order matters: the board and hand are refreshed first, then the timer is restarted with
        // the new wait player. Only then do the win check, card unlock and next wait run.
        viewHolder.updateGameState();
        updatePlayerCards();
        startProgressBar();
        checkAndShowWin(moveResponse);
        attachTouchListenersToCards(game, moveResponse);
        waitForEnemyMove();
        Log.d(ArchmageApplication.APPLICATION_TAG, "Game: " + game);
    }

    /**
     * A finishing activity gets no new task. Waiting starts only on the enemy's turn; the task is
     * started with execute(0).
     */
    public void waitForEnemyMove() {
        Log.d(ArchmageApplication.APPLICATION_TAG,"waitForEnemyMove");
        if(context.isFinishing()){
            Log.d(ArchmageApplication.APPLICATION_TAG, "Game closed");
            return;
        }

        if(game != null && !game.getOwner().getId().equals(game.getWaitPlayerId())){
            if(enemyMoveWaiterAsychTask != null ) {
                enemyMoveWaiterAsychTask.cancel(true);
            }
            enemyMoveWaiterAsychTask = new EnemyMoveWaiterAsychTask(context, this);
            enemyMoveWaiterAsychTask.execute(0);
        }
    }

    public NetworkGame getNetworkGame() {
        return game;
    }

    public DeckController getDeckController() {
        return controller;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Any win dialog, including the timeout one from progressEnd, hides the timer and stops the
     * enemy waiter before the reward check.
     */
    @Override
    public Dialog showWinDialogue(GameEnd gameEnd, Activity activity) {
        final Dialog dialog = super.showWinDialogue(gameEnd, activity);
        progressController.hide();
        if(enemyMoveWaiterAsychTask != null){
            enemyMoveWaiterAsychTask.cancel(true);
        }
        // The reward is offered only to the local winner. prepareAdMobVideoReward also needs an ad
        // instance whose video has loaded.
        if(game != null && dialog != null && gameEnd.getWinPlayerId() == game.getOwner().getId()){
            prepareAdMobVideoReward(gameEnd, dialog);
        }

        return dialog;
    }

    /**
     * The button appears only if the dialog has it, an ad was created and the video is ready. On
     * click the game end goes to the ad listener before the ad shows.
     */
    private void prepareAdMobVideoReward(final GameEnd gameEnd, final Dialog dialog) {
        final AppCompatButton reward = (AppCompatButton)dialog.findViewById(R.id.reward);
        if(reward != null && mRewardedVideoAd != null && isAdMobViewRewardReady){
            reward.setVisibility(View.VISIBLE);
            reward.setTypeface(((ArchmageClientApplication)context.getApplication()).getTypeface("toxia"));
            reward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((AdMobRewardListener)mRewardedVideoAd.getRewardedVideoAdListener()).setGameEnd(gameEnd);
                    try{
                        dialog.dismiss();
                        mRewardedVideoAd.show();
                        new GameRepository().clear(context);
                    }catch (Exception e){
                        Log.e(ArchmageClientApplication.APPLICATION_TAG,"error " + e.getMessage(), e);
                    }
                    // Runs after the try block, so the activity finishes even when dismissing or
                    // showing the ad throws.
                    context.finish();
                }
            });
        }
    }

    /**
     * The timer and vibration wait until the deck is set up, after the parent's own completion
     * step.
     */
    @Override
    public void deckInitializationComplete() {
        super.deckInitializationComplete();
        startProgressBar();
        playVibra();
    }

    /**
     * Vibrates for 300 ms only when the "vibra" property is true, which defaults to false. API 26
     * and later use a one-shot effect at default amplitude; older versions use the plain duration
     * call.
     */
    private void playVibra() {
        ArchmageClientApplication app = (ArchmageClientApplication)context.getApplication();
        if(app.getBooleanProperty("vibra", false)){
            Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(300);
            }
        }
    }

    public void setAdMobViewRewardReady(boolean adMobViewRewardReady) {
        isAdMobViewRewardReady = adMobViewRewardReady;
    }
}
