/*
 * Hosts the battle screen for the game held by the application (getNetGame). The static
 * gameRepository is created in onCreate, restored in onResume before a new BattleViewHolder is
 * built, persisted in every onPause, and cleared when the player leaves. If there is no current
 * game, the screen finishes as soon as it resumes. A back press asks for confirmation in network
 * games, and taps on the player or enemy open card selection in the "standalone_battle" game.
 */
package ru.evvalin.archmage.android.activity.game;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;

import ru.evvalin.R;
import ru.evvalin.archmage.android.activity.SelectCardsActivity;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.AppUtils;
import ru.evvalin.archmage.android.util.EmailUtil;
import ru.evvalin.archmage.android.util.GameRepository;
import ru.evvalin.archmage.android.util.SoundUtil;
import ru.evvalin.archmage.android.view.dialogue.DialogueBuilder;
import ru.evvalin.archmage.android.view.dialogue.PrivateChatDialogueBuilder;
import ru.evvalin.archmage.model.NetworkGame;

public class BattleActivity extends AppCompatActivity {


    /**
     * Static, so all instances share it, but each onCreate replaces it with a new repository.
     */
    private static GameRepository gameRepository;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called for its setup with this context; the returned instance is not kept.
        SoundUtil.getInstance(this);
        gameRepository = new GameRepository();
        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (((ArchmageClientApplication) getApplication()).getNetGame() != null) {
            gameRepository.restore(this);
            new BattleViewHolder(this);
        } else {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause is what lets onResume restore the battle when the screen comes
        // back.
        gameRepository.persist(this);
    }

    @Override
    public void onBackPressed() {
        final ArchmageClientApplication application = (ArchmageClientApplication) getApplication();
        // With no current game the back press does nothing, since no branch calls the default
        // handling.
        if (application.getNetGame() != null) {
            if (application.getNetGame().isNetwork()) {
                // ask before leaving a network game
                final Dialog dialog = DialogueBuilder.buildDialogue(this, R.layout.base_dialogue, R.string.leave, R.drawable.disappointment);
                final AppCompatTextView title = (AppCompatTextView) dialog.findViewById(R.id.dialogInTitle);
                title.setText(R.string.leave);
                title.setTypeface(application.getTypeface("toxia"));

                final AppCompatTextView message = (AppCompatTextView) dialog.findViewById(R.id.text);
                message.setText(R.string.leavegame);
                message.setTypeface(application.getTypeface("toxia"));

                dialog.show();

                final AppCompatButton buttonYes = (AppCompatButton) dialog.findViewById(R.id.button);
                buttonYes.setVisibility(View.VISIBLE);

                buttonYes.setText(R.string.yes);
                buttonYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the saved state and setting the game to null means a later
                        // resume of this screen finishes instead of restoring the abandoned
                        // battle.
                        gameRepository.clear(BattleActivity.this);
                        dialog.dismiss();
                        application.setNetGame(null);
                        BattleActivity.this.finish();

                    }
                });
            } else {
                // A local game is left without confirmation; its saved state is cleared first,
                // then the default back handling runs.
                gameRepository.clear(BattleActivity.this);
                super.onBackPressed();
            }
        }

    }

    public void onPlayerClick(View view) {
        final NetworkGame game = ((ArchmageClientApplication) getApplication()).getNetGame();
        // Card selection for the player side is offered only in the game whose id is
        // "standalone_battle", compared case-insensitively.
        if (game != null && "standalone_battle".equalsIgnoreCase(game.getGameId())) {
            Intent intent = new Intent(this, SelectCardsActivity.class);
            intent.putExtra("type", "player");
            startActivity(intent);
        }
    }

    public void onEnemyClick(View view) {
        final ArchmageClientApplication application = (ArchmageClientApplication) getApplication();
        final NetworkGame game = ((ArchmageClientApplication) getApplication()).getNetGame();
        if (game == null) {
            return;
        }
        // The enemy side opens the same selection screen with type "enemy"; execution then
        // continues into the block below.
        if ("standalone_battle".equalsIgnoreCase(game.getGameId())) {
            Intent intent = new Intent(this, SelectCardsActivity.class);
            intent.putExtra("type", "enemy");
            startActivity(intent);
        }

        try {
            // With the "debug" property on, the tap emails the application logs; otherwise it
            // opens a private chat, but only in games whose id does not start with "standalone"
            // and whose enemy id is above 0. Any exception is logged rather than thrown.
            if (application.getBooleanProperty("debug", false)) {
                final String log = AppUtils.readApplicationLogs();
                EmailUtil.openSendEmail(this, log);
            } else if(!application.getNetGame().getGameId().startsWith("standalone")
                    && application.getNetGame().getEnemy().getId() >0){
                new PrivateChatDialogueBuilder(BattleActivity.this, application.getNetGame().getEnemy()).show();
            }
        } catch (Exception e) {
            Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
        }
    }
}
