/*
 * Runs a 60-second turn countdown on an icon progress bar, posting itself to a Handler every 200
 * ms once start or showRemain begins it. Each run works out the time left from start, recolors the
 * bar as that time drops, and enqueues requests for the next move, which
 * PlayerMoveResponseListener handles. When time is up it hides the bar and sends one leave
 * request, then stops reposting. start does none of this for the standalone game.
 */
package ru.evvalin.archmage.android.view;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import ru.evvalin.R;
import ru.evvalin.archmage.android.activity.game.BattleActivity;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.listener.retrofit.LeaveListener;
import ru.evvalin.archmage.android.listener.retrofit.PlayerMoveResponseListener;
import ru.evvalin.archmage.android.util.view.CircleImageCallback;
import ru.evvalin.archmage.model.NetworkGame;

/**
 * Таймер хода (60 секунд) на прогресс-баре; пока ходит соперник, периодически запрашивает его ход,
 * по истечении времени покидает игру.
 */
public class ProgressBarContoller implements Runnable {

    private BattleActivity context;

    private int green = Color.parseColor("#FF00FF00");
    private int yellow = Color.parseColor("#FFE4D207");
    private int red = Color.parseColor("#FF8C0E12");
    private int enemy = Color.parseColor("#d7000d");
    /**
     * Last color applied; run compares against it so that each color change is applied only once.
     */
    private int currentColor = 0;

    private IconProgressBar progressBar;
    private NetworkGame game;

    /**
     * Moment the 60-second turn counts from; run derives the remaining time from it.
     */
    private long start;
    /**
     * Set once the leave request is sent, so a later run cannot send it again.
     */
    private boolean leave;

    /**
     * Flags for the polls at 55, 50 and 45 seconds left; each is set once and never cleared in
     * this class.
     */
    private boolean[] checks = new boolean[5];
    private Handler handler;


    public ProgressBarContoller(BattleActivity context) {
        this.context = context;
        progressBar = (IconProgressBar) context.findViewById(R.id.progress);
        game = ArchmageClientApplication.getArchmageApplication().getNetGame();
        handler = new Handler();
        if(progressBar != null) progressBar.setVisibility(View.GONE);
    }

    public void showRemain(long remain) {
        // Backdates start so run sees the given time left: with remain 20000, start is 40 s ago,
        // and the first tick computes 60000 - 40000 = 20000.
        start = System.currentTimeMillis() - (60000 - remain);
        progressBar.setVisibility(View.VISIBLE);
        handler.postDelayed(this, 0);
        currentColor = game.getWaitPlayerId().equals(game.getOwner().getId())? green : enemy;
        progressBar.setProgressColor(currentColor);
    }

    public void start() {

        NetworkGame game = ArchmageClientApplication.getArchmageApplication().getNetGame();
        // The standalone game gets no timer: the bar stays hidden and nothing is posted.
        if("standalone".equals(game.getGameId())) {
            progressBar.setVisibility(View.GONE);
            return;
        } else progressBar.setVisibility(View.VISIBLE);

        start = System.currentTimeMillis();
        handler.postDelayed(this, 0);
        currentColor = game.getWaitPlayerId().equals(game.getOwner().getId())? green : enemy;
        progressBar.setProgressColor(currentColor);
        String url = (game.getWaitPlayerId().equals(game.getOwner().getId())? game.getOwner() : game.getEnemy()).getImg();
        ImageView imageView = (ImageView)progressBar.findViewById(R.id.iv_progress_icon);
        ArchmageClientApplication.getArchmageApplication().getPicasso();
        Picasso.with(imageView.getContext())
                .load(url)
                .into(imageView, new CircleImageCallback(imageView, R.drawable.noface));
    }

    public void show() {
    }

    public void hide() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void run() {
        // Remaining milliseconds; this can go below zero if a tick is late, and the else branch
        // treats that as time up.
        long remain = 60000 - (System.currentTimeMillis() - start);

        ArchmageClientApplication game = ArchmageClientApplication.getArchmageApplication();

        if(remain > 0) {
            // Entering the band between 15 and 25 s turns the bar yellow once and also requests
            // move last id + 1, whichever player is to move.
            if(remain < 25000 && remain > 15000 &&  currentColor != yellow) {
                currentColor = yellow;
                progressBar.setProgressColor(yellow);
                game.getServiceHandler().getGamesService()
                        .move(game.getNetGame().getGameId(), game.getNetGame().getLastMoveId() + 1)
                    .enqueue(new PlayerMoveResponseListener(context));
            }

            // пока ходит соперник, несколько раз запрашиваем его ход
            if(remain <= 55000 && !checks[0] && !game.getNetGame().getOwner().getId().
                    equals(game.getNetGame().getWaitPlayerId())) {
                // Each poll fires once, and only while the wait player id differs from the
                // owner's.
                checks[0] = true;
                game.getServiceHandler().getGamesService()
                        .move(game.getNetGame().getGameId(), game.getNetGame().getLastMoveId() + 1)
                        .enqueue(new PlayerMoveResponseListener(context));
            }

            if(remain <= 50000 && !checks[1] && !game.getNetGame().getOwner().getId().
                equals(game.getNetGame().getWaitPlayerId())) {
                checks[1] = true;
                game.getServiceHandler().getGamesService()
                        .move(game.getNetGame().getGameId(), game.getNetGame().getLastMoveId() + 1)
                        .enqueue(new PlayerMoveResponseListener(context));
            }

            if(remain <= 45000 && !checks[2] && !game.getNetGame().getOwner().getId().
                equals(game.getNetGame().getWaitPlayerId())) {
                checks[2] = true;
                game.getServiceHandler().getGamesService()
                        .move(game.getNetGame().getGameId(), game.getNetGame().getLastMoveId() + 1)
                        .enqueue(new PlayerMoveResponseListener(context));
            }

            if(remain <= 15000 && currentColor != red) {
                currentColor = red;
                progressBar.setProgressColor(red);
            }

            progressBar.setProgress(remain);
            // The only repost, and it happens only while time remains.
            handler.postDelayed(this, 200);
        } else if(!leave){
            leave = true;
            hide();
            game.getServiceHandler().getGamesService().leave(game.getNetGame().getGameId())
                .enqueue(new LeaveListener(context));
        }

    }

}
