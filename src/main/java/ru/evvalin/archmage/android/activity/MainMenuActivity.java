/*
 * Drives the main menu: on creation it lays out the menu, shows the privacy dialog if not yet
 * shown, and styles the menu buttons. On every resume it clears cached games, asks the server to
 * leave all games and logs out. Button handlers start a quick battle against a copy of the player,
 * pick a bot, or open settings. Both battle paths restore or build a NetworkGame kept under a
 * property key, give it to the application through setNetGame, and start BattleActivity for a
 * result. onActivityResult uses that result code to replay, show an error, or offer a review.
 */
package ru.evvalin.archmage.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.evvalin.R;
import ru.evvalin.archmage.android.activity.game.BattleActivity;
import ru.evvalin.archmage.android.adapter.BotsAdapter;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.listener.retrofit.LeaveAllListener;
import ru.evvalin.archmage.android.util.AppUtils;
import ru.evvalin.archmage.android.util.ArchmageUtil;
import ru.evvalin.archmage.android.util.BotUtil;
import ru.evvalin.archmage.android.util.Consts;
import ru.evvalin.archmage.android.util.JSONUtil;
import ru.evvalin.archmage.android.view.dialogue.DialogueBuilder;
import ru.evvalin.archmage.android.view.dialogue.ReviewDialogueBuilder;
import ru.evvalin.archmage.model.helper.GameUtil;
import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.bot.BotConfiguration;
import ru.evvalin.archmage.model.game.PlayerInfo;

/**
 * Main Menu for the application
 * 
 */
public class MainMenuActivity extends BaseActivity {

	@Override
	protected void activityOnCreate() {

		setContentView(R.layout.mainmenulayout);
		
		// Runs before the buttons are styled; the dialog appears only while the privacy.shown flag
		// is unset.
		showPrivacyPolicy();

		Log.d(ArchmageClientApplication.APPLICATION_TAG, "Main Menu started");
		
		((Button) (((ViewGroup) findViewById(R.id.buttons))).getChildAt(0)).setTypeface(application.getTypeface("toxia"));
		((Button) (((ViewGroup) findViewById(R.id.buttons))).getChildAt(1)).setTypeface(application.getTypeface("toxia"));
		((Button) (((ViewGroup) findViewById(R.id.buttons))).getChildAt(2)).setTypeface(application.getTypeface("toxia"));
	
		
	}
	
	
	private void showPrivacyPolicy() {
		if (!application.getBooleanProperty("privacy.shown", false)) {
			// The flag is written and saved before the dialog is built, so the policy is not
			// offered again even if building or showing the dialog fails.
			application.setProperty("privacy.shown", "true");
			application.saveUserProperties(this);
			final Dialog dialog = DialogueBuilder.buildDialogue(this, R.layout.base_dialogue, R.string.policy, R.drawable.scroll_t_02);
			// buildDialogue can return null here, and then nothing more is set up.
			if (dialog == null) {
				return;
			}
			final AppCompatTextView view = (AppCompatTextView)dialog.findViewById(R.id.text);
			view.setText(R.string.policy_msg);
			view.setTypeface(application.getTypeface("toxia"));
			
			final AppCompatButton button = (AppCompatButton)dialog.findViewById(R.id.button);
			button.setText(R.string.read);
			button.setTypeface(application.getTypeface("toxia"));
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener()
			{
			    @Override
			    public void onClick(View view)
			    {			      			    	
			    		// The policy URL is read from the application properties when the button
			    		// is clicked, not when the dialog is built.
			    		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(application.getProperty("privacy.policy.url")));
			    		
			    		dialog.dismiss();			    		
			    		// startActivity throws when no app can handle the view intent; the user
			    		// then gets a toast instead of a crash.
			    		try {
			    			startActivity(intent);
			    		}
			    		catch (Exception e) {
			    			Toast.makeText(MainMenuActivity.this, "No any browser installed on device.", Toast.LENGTH_SHORT).show();
			    			Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
			    		}			    			
			    	
			    }
			});
			// The dialog is not shown while the activity is finishing, and any other failure to
			// show it is only logged.
			if (!isFinishing()) {
				try {
					dialog.show();
				}
				catch (Exception e) {
					Log.e(ArchmageClientApplication.APPLICATION_TAG, e.getMessage(), e);
				}
			}
		}		
	}


	@Override
	protected void onPostResume() {
		
		super.onPostResume();
		// Without application metadata the menu cannot show its version, so control goes back to
		// LoadingActivity and this menu closes.
		if (application != null && application.getMetadata() != null) {
			TextView view = ((TextView)findViewById(R.id.version));
			// For example, versionName 1.2 and versionCode 15 display as v1.2-15.
			view.setText("v" + application.getMetadata().getVersionName() + "-" + application.getMetadata().getVersionCode());
			initSoundButton();
		}
		else {
			startActivity(new Intent(this, LoadingActivity.class));
			finish();
		}
	}

	@Override
	protected void activityOnResume() {
		// Each return to the menu ends the network session: cached games are cleared, leave-all is
		// sent, then the user is logged out.
		sendCloseRequest();
		application.logout();
	}
	
	private void sendCloseRequest() {
		ArchmageClientApplication application = (ArchmageClientApplication) getApplication();
		if (application.getGames() != null) {
			application.getGames().clear();
		}
		// Without a service handler the activity finishes instead of sending anything; when
		// offline the request is skipped.
		if (application.getServiceHandler() == null) {
			finish();
		} else {
			if (AppUtils.isInternetOn(this)) {
				// The call is asynchronous and LeaveAllListener handles the reply, so the logout
				// that follows does not wait for it.
				application.getServiceHandler().getGamesService().leaveAll()
						.enqueue(new LeaveAllListener(this));
			}
		}
	}
	
	private void initSoundButton() {
		final ImageButton button =  (ImageButton)findViewById(R.id.toggleSound);
		// The sound property defaults to true, so an unset value shows the sound-on icon.
		button.setImageResource(Boolean.parseBoolean(application.getProperty("sound", "true")) ? R.drawable.sound: R.drawable.sound_mute);
	}

	public void showTutorial(View v) {
		
		startActivity(new Intent(this,TutorialActivity.class));		
      
	}
	
	public void showSettingsMenu(View v) {		
		// Each option row opens its target and then closes this settings dialog.
		final Dialog customDialog = DialogueBuilder.buildDialogue(this, R.layout.options, getText(R.string.options).toString(), null);
		customDialog.findViewById(R.id.showSelectCards).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSelectCards(null);
				customDialog.dismiss();
			}
		});
		
		customDialog.findViewById(R.id.selectBattleOptions).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectBattleOptions(null);
				customDialog.dismiss();
			}
		});
		
		customDialog.show();
	}

	public void showBotsMenu(View v) {
		final Dialog customDialog = DialogueBuilder.buildDialogue(this, R.layout.bots_selector, getText(R.string.select_bots).toString(), null);
		GridView view = (GridView)customDialog.findViewById(R.id.grid);
		view.setVerticalScrollBarEnabled(false);
		
		// The grid shows every bot from the application; a click leads to a purchase prompt, a
		// battle, or a message about missing wins.
		final BotsAdapter botsAdapter = new BotsAdapter(this, application.getBots());
		view.setAdapter(botsAdapter);
		customDialog.show();
		
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				final BotConfiguration item = (BotConfiguration)botsAdapter.getItem(position);
				// Paid bots in the lite build are blocked before the wins check; the offered
				// button opens the app's store page and closes both dialogs.
				if (item.isPaid() && application.isLite()) {
					final Dialog dialog = showErrorDialog(getText(R.string.not_available).toString(), getText(R.string.bot_not_available).toString());
					if (dialog != null) {
						final Button button = (Button)dialog.findViewById(R.id.button);
						button.setTypeface(application.getTypeface("toxia"));
						button.setText(R.string.getit);
						button.setVisibility(View.VISIBLE);
						button.setOnClickListener(new View.OnClickListener()
						{
						    @Override
						    public void onClick(View view)
						    {
						    	dialog.dismiss();
						    	customDialog.dismiss();
						    	try {
						    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.evvalin")));
						    	}
						    	catch (Exception e) {
						    		Log.e(ArchmageClientApplication.APPLICATION_TAG, e.getMessage(), e);
						    	}
						    	
						    }
						});
					}
					return;
				}
				if (isBotAvailable(item)) {
					selectBot(item);
				}
				else {
					// XXX in the message is replaced with the bot's minimum wins; for example, min
					// 5 puts 5 in its place.
					showErrorDialog(getText(R.string.not_available).toString(), getText(R.string.need_win_more)
							.toString().replace("XXX", item.getMin() + ""));
				}
				// The bot list closes both after a bot is started and after the wins message.
				customDialog.dismiss();
			}	
		});
		
	}
	
	private boolean needMoreCards() {
		// The threshold comes from a property that defaults to 70; a deck of 69 cards needs more,
		// while 70 does not.
		int minimumCards = Integer.parseInt(application.getProperty("extended.minimum.cards", "70"));

		return application.getPlayerConfiguration().getPlayerCards().size() < minimumCards;
	}

	private boolean isBotAvailable(BotConfiguration bot) {		
		// A null bot counts as available; otherwise wins must reach the bot's min, so 4 wins
		// unlock min 4 but not min 5.
		return bot == null || ArchmageClientApplication.getArchmageApplication().getPlayerConfiguration().getPlayer().getWins() >= bot.getMin();
	}

	public void startBattle(View v) {
		// A quick battle saved as JSON under standalone_battle is resumed unless its last move
		// records a game end; in that case a new one is built.
		final String running = application.getProperty("standalone_battle");
		NetworkGame game = null;
		if (running != null && running.length() > 0) {
			game = (NetworkGame) JSONUtil.deserialize(NetworkGame.class, running);
			if (game != null && game.getLastMove() != null && game.getLastMove().getGameEnd() != null) {
				game = null;
			}			
		}
		
		if (game == null) {
			game = new NetworkGame("standalone_battle");		
			game.setOwner(application.getPlayerConfiguration().getPlayer().clone());
			// With no player cards the user is sent to pick cards and no battle starts.
			if (application.getPlayerConfiguration().getPlayerCards() == null
					|| application.getPlayerConfiguration().getPlayerCards().size() == 0) {
				Intent startNewActivityOpen = new Intent(this,SelectCardsActivity.class);
				startNewActivityOpen.putExtra("selectMore", true);
				startActivity(startNewActivityOpen);
				return;
				}
			
				game.getOwner().setCards(
					GameUtil.getNewCards(game, application.getPlayerConfiguration().getPlayerCards(), game.getOwner().getId()));
				// The owner's available list is a copy, so it does not share the configuration's
				// card list.
				game.getOwner().setAvailable(new ArrayList<Integer>(application.getPlayerConfiguration().getPlayerCards()));
				
				// The enemy is a clone of the player with a fixed name, avatar and id 2000, so it
				// keeps the player's other stats.
				PlayerInfo enemy = application.getPlayerConfiguration().getPlayer().clone();
				enemy.setName("Computer");
				enemy.setImg("file:///android_asset/avatars/extra/joker_01 copy.png");
				enemy.setId(Integer.valueOf(2000));
				game.setEnemy(enemy);
				List<Integer> cards = application.getPlayerConfiguration().getComputerCards();
				// The computer deck is seeded once from the player's cards and saved; later
				// battles reuse it even if the player's deck changes.
				if (cards == null || cards.isEmpty()) {
					cards = new ArrayList<>();
					cards.addAll(application.getPlayerConfiguration().getPlayerCards());
					application.getPlayerConfiguration().setComputerCards(cards);
					application.saveUserProperties(this);
				}				
				
				game.getEnemy().setCards(
					GameUtil.getNewCards(game, cards, game.getEnemy().getId()));
				// Unlike the owner, the enemy gets the configuration's own list object, not a
				// copy.
				game.getEnemy().setAvailable(cards);
				// Each side has an even chance of moving first.
				game.setWaitPlayerId(((Math.random() >= 0.5) ? game.getOwner().getId() : game.getEnemy().getId()));		
		}
		application.setNetGame(game);		
		// Request code 10000 is shared with bot battles; onActivityResult switches only on the
		// result code.
		startActivityForResult(new Intent(this,BattleActivity.class), 10000);
	}
	
	protected void createStandaloneGame(BotConfiguration configuration) {
		try {
		// Each bot has its own saved-game key, so bot id 7 uses standalone_7 and unfinished games
		// against different bots resume separately.
		final String gameId = "standalone_" + configuration.getId();
		final String running = application.getProperty(gameId);
		NetworkGame game = null;
		if (running != null && running.length() > 0) {
			game = (NetworkGame) JSONUtil.deserialize(NetworkGame.class, running);
			if (game != null && game.getLastMove() != null && game.getLastMove().getGameEnd() != null) {
				game = null;
			}			
		}
		
		if (game == null) {		
			game = new NetworkGame(gameId);		
			
			game.setOwner(application.getPlayerConfiguration().getPlayer().clone());
			// When either hide flag is set, the ids listed in the untisatan.cards property are
			// removed in place from the player's card list and the bot's card list before dealing.
			// Boxing each id to Integer makes remove drop the matching value rather than the
			// element at that index.
			if (application.getBooleanProperty("hidecards", false) || application.getBooleanProperty("hidecards.remove", false)) {				
				for (String stringId : Arrays.asList(application.getProperty("untisatan.cards").split(","))) {
					Integer id = new Integer(stringId);
					application.getPlayerConfiguration().getPlayerCards().remove(id);	
					configuration.getCards().remove(id);
					
				}
			}			
			
			game.getOwner().setCards(
					GameUtil.getNewCards(game, application.getPlayerConfiguration().getPlayerCards(), game.getOwner().getId()));
			game.getOwner().setAvailable(new ArrayList<Integer>(application.getPlayerConfiguration().getPlayerCards()));
					
			game.setEnemy(BotUtil.configurationToPlayerInfo(configuration));	
			game.getEnemy().setCards(
				GameUtil.getNewCards(game, configuration.getCards(), game.getEnemy().getId()));
			game.getEnemy().setAvailable(new ArrayList<Integer>(configuration.getCards()));
			game.setWaitPlayerId(((Math.random() >= 0.5) ? game.getOwner().getId() : game.getEnemy().getId()));
		}
		application.setNetGame(game);		
		startActivityForResult(new Intent(this,BattleActivity.class), 10000);
		}
		catch (Exception e) {
			// Any failure while building the game is logged, and then no battle starts.
			Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back saves the properties, moves the task to the background and then exits the process,
	    // so for back the super call is never reached.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        Log.d(this.getClass().getName(), "back button pressed");
	        try {
	        	application.saveUserProperties(this);
	        	
		        moveTaskToBack(true);   
		        
			} catch (Exception e) {
				Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
			}
	        System.exit(0);
	    }
			    
	    return super.onKeyDown(keyCode, event);
	}
	
	public void selectBattleOptions(View v) {
		startActivity(new Intent(this,BattleOptionsActivity.class));
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The switch is on resultCode, not requestCode.
		switch (resultCode) {
		case Consts.REPLAY:
			boolean botFound = false;
			for (BotConfiguration bot : application.getBots()) {
				// The battle result carries the finished bot's id under the extra replay; -1 is
				// used when the extra is absent.
				if (bot.getId().equals(data.getIntExtra("replay", -1))) {
					botFound = true;
					selectBot(bot);
					break;
				}
			}
			// the quick battle's computer is no bot: its replay starts the quick battle again
			if (!botFound) {
				startBattle(null);
			}
			break;
		case Consts.ERROR_NO_INTERNET:
			showErrorDialog(getText(R.string.nointernettitle).toString(), getText(R.string.nointernet).toString());
			break;
		case Consts.ERROR_LOGIN:
			showErrorDialog(getText(R.string.login).toString(), getText(R.string.unabletologin).toString());
			break;
		case Consts.GENERAL_ERROR:
			showErrorDialog(getText(R.string.error).toString(), getText(R.string.server_error).toString());
			break;
		// Any other result, including a normal finish, hands the win count to the review dialog
		// builder.
		default:		
			if (application.getPlayerConfiguration() != null) {
				new ReviewDialogueBuilder(this).show(application.getPlayerConfiguration().getWins());
			}
			break;	
		}			
		
	}

	public void selectBot(BotConfiguration bot) {
		// Bot battles need at least the minimum number of cards; otherwise the card picker opens
		// with selectMore set.
		if (needMoreCards()) {
			final Intent startNewActivityOpen = new Intent(this,SelectCardsActivity.class);
			startNewActivityOpen.putExtra("selectMore", true);
			startActivity(startNewActivityOpen);	
		} else {
			createStandaloneGame(bot);
		}
	}

	public void toggleSound(View v) {
		// Flips the stored flag, with an unset value counting as true, but does not save the
		// properties here.
		boolean sound = !Boolean.parseBoolean(application.getProperty("sound", "true"));
		application.setProperty("sound", sound + "");	
		
		// Resources are looked up by name here, while initSoundButton uses R ids directly.
		ImageButton button = (ImageButton)findViewById(ArchmageUtil.getRIndex("toggleSound", "id", this));
		if (button != null) {
			if (sound) {
				button.setImageResource(ArchmageUtil.getRIndex("sound", "drawable", this));	
			}
			else {
				button.setImageResource(ArchmageUtil.getRIndex("sound_mute", "drawable", this));
			}			
		}
		
		
	}

}
