/*
 * Runs the app's startup loading for an activity, storing the results on the application object
 * and setting a flag when done so the caller can poll isLoadComplete. run loads card data and
 * translations, bots, fonts, user properties and the player configuration, checks Play services
 * and starts ads; an exception anywhere in that chain skips the remaining steps and is logged, but
 * run still builds the REST service handler, a scratch bitmap sized from card properties, and the
 * UI locale. The order matters: properties are loaded before the player configuration reads them,
 * and locale selection reads that configuration.
 */
package ru.evvalin.archmage.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Retrofit;

import ru.evvalin.archmage.android.activity.BaseActivity;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.model.helper.IOUtils;
import ru.evvalin.archmage.model.Card;
import ru.evvalin.archmage.model.PlayerConfiguration;
import ru.evvalin.archmage.model.bot.BotConfiguration;
import ru.evvalin.archmage.service.CardsService;
import ru.evvalin.archmage.service.GamesService;
import ru.evvalin.archmage.service.ImprovementService;
import ru.evvalin.archmage.service.MessageService;
import ru.evvalin.archmage.service.PaymentService;
import ru.evvalin.archmage.service.ServiceHandler;
import ru.evvalin.archmage.service.StatisticService;
import ru.evvalin.archmage.service.UserService;

public class ResourceLoadingThread implements Runnable {
	
	private Activity context;
	/**
	 * Set only as the last step of run, so it stays false if anything after the guarded block
	 * throws.
	 */
	private boolean loadComplete = false;
	private ObjectMapper objectMapper = new ObjectMapper();
	
	public ResourceLoadingThread(Activity context) {
		this.context = context;
	}
	
	private void loadPlayerConfiguration() throws Exception {
		ArchmageClientApplication application = (ArchmageClientApplication)context.getApplication();
		PlayerConfiguration playerConfiguration;
		
		// A stored configuration is used only if it has at least 10 characters; shorter or missing
		// values fall back to the default.json asset.
		if (application.getProperty("playerConfiguration")!=null && application.getProperty("playerConfiguration").length()>=10) {
			playerConfiguration = objectMapper.readValue(application.getProperty("playerConfiguration"), PlayerConfiguration.class);
		} else {
			String s = AssetUtil.readFileFromAsset("default.json", context);
			playerConfiguration = objectMapper.readValue(s, PlayerConfiguration.class);
		}
		
		// A configuration that parses to null or has no cards is replaced by the defaults, which
		// are saved so the next start reads a valid one.
		if (playerConfiguration==null || playerConfiguration.getPlayerCards()==null) {
			String s = AssetUtil.readFileFromAsset("default.json", context);
			playerConfiguration = objectMapper.readValue(s, PlayerConfiguration.class);
			application.setProperty("playerConfiguration", objectMapper.writeValueAsString(playerConfiguration));
			application.saveUserProperties(context);
		}
		
		application.setPlayerConfiguration(playerConfiguration);
	}
	
	private void loadBots() throws Exception {
		String s = AssetUtil.readFileFromAsset("bots.json", context);
		List<BotConfiguration> bots = objectMapper.readValue(s, new TypeReference<List<BotConfiguration>>(){});
		ArchmageClientApplication application = (ArchmageClientApplication)context.getApplication();
		Collections.sort(bots, new Comparator<BotConfiguration>() {
			@Override
			public int compare(BotConfiguration lhs, BotConfiguration rhs) {
				// Bots are kept in ascending order of their min value.
				return lhs.getMin() - rhs.getMin();
			}
		});
		application.setBots(bots);
	}
	
	private boolean isGooglePlayServicesAvailable(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        Log.d(ArchmageApplication.APPLICATION_TAG, "google play service available " + result);
        // Update states count as available as well as plain success.
        return result == ConnectionResult.SERVICE_UPDATING || result == ConnectionResult.SUCCESS || result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
    }
	
	private void loadCards() throws Exception {
		AssetManager assets = context.getResources().getAssets();
		InputStream is = assets.open("cards.json");
		String s = IOUtils.asString(is, "UTF-8");
		
		List<Card> cards = objectMapper.readValue(s, new TypeReference<List<Card>>(){});
		AbstractPaintHelper.application.initCardsCollecton(cards);
		
		String[] files = assets.list("");
		for (String filename : files) {
			if (filename.startsWith("cards_i18n")) {
				// The language is the text between the last underscore and the first dot, so
				// "cards_i18n_ru.txt" gives "ru"; a name with no dot throws.
				int underscore = filename.lastIndexOf("_");
				int dot = filename.indexOf(".");
				String lang = filename.substring(underscore + 1, dot);
				HashMap<Integer, String[]> localeMap = new HashMap<Integer, String[]>(); 
				
				InputStream lis = assets.open(filename);
				String cardData = IOUtils.asString(lis, "UTF-8");
				lis.close();
				is.close();
				
				// Records are separated by '$' and have CRLF breaks removed; each is "id;a;b",
				// stored as a two-string array keyed by the integer id. Malformed records are
				// logged and skipped.
				for (String data : cardData.split("\\$")) {
					String record = data.replaceAll("\r\n", "");
					// skip comment string
					if (record.contains("#") && record.indexOf("#") < 5) {
						continue;
					}
					try {
						String[] split = record.split(";");
						localeMap.put(new Integer(split[0].trim()), new String[] {split[1], split[2]});
					} catch (Exception e) {
						Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage() + " " + record, e);
					}
				}
				
				AbstractPaintHelper.application.setCardsLocalization(lang, localeMap);
			}
		}
	}

	private void initAdMob() {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			// The ad application id comes from the manifest meta-data and is stored under the
			// "adModInit" property after initialization; any failure is logged and does not stop
			// run.
			String adAppId = bundle.getString("com.google.android.gms.ads.APPLICATION_ID");
			MobileAds.initialize(context, adAppId);
			AbstractPaintHelper.application.setProperty("adModInit", adAppId);
		} catch (Exception e) {
			Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
		}
	}
	
	@Override
	public void run() {
		ArchmageClientApplication application = (ArchmageClientApplication)context.getApplication();
		ArchmageApplication.setArchmageApplication(application);
		
		try {
			loadCards();
			loadBots();
			loadTypeFaces();
			
			application.loadProperties(context);
			loadPlayerConfiguration();
			application.setGooglePlayServicesAvailable(isGooglePlayServicesAvailable(context));
			
			initAdMob();
		} catch (Exception e) {
			Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
		}
		
		// The service handler is built even when loading above failed.
		ServiceHandler handler = new ServiceHandler();
		Retrofit client = HttpUtils.getClient();
		handler.setUserService(client.create(UserService.class));
		handler.setGamesService(client.create(GamesService.class));
		handler.setCardsService(client.create(CardsService.class));
		handler.setImprovementService(client.create(ImprovementService.class));
		handler.setMessageService(client.create(MessageService.class));
		handler.setStatisticService(client.create(StatisticService.class));
		handler.setPaymentService(client.create(PaymentService.class));
		application.setServiceHandler(handler);
		
		// card.width and card.height must be positive; with the 0 default, createBitmap throws and
		// run ends before loadComplete is set.
		application.setTempBitmap(Bitmap.createBitmap(ArchmageApplication.getArchmageApplication()
				.getIntProperty("card.width", 0), 
				ArchmageApplication.getArchmageApplication().getIntProperty("card.height", 0), Bitmap.Config.RGB_565));
		
		// A stored original language overrides the device language, and any language not in
		// supportedLanguages falls back to "en".
		String locale = Locale.getDefault().getLanguage();
		if (application.getPlayerConfiguration().getOriginalLng()!=null) {
			locale = application.getPlayerConfiguration().getOriginalLng();
		}
		if (!BaseActivity.supportedLanguages.contains(locale)) {
			locale = "en";
		}
		
		Locale chosenLocale = new Locale(locale.toUpperCase());
        Locale.setDefault(chosenLocale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.locale = chosenLocale;
        // Changes both the process default locale and this activity's resource configuration, so
        // later string lookups use the chosen language.
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	
		loadComplete = true;
	}
	
	private void loadTypeFaces() {
		// Fonts go into the application's shared map under the keys other code looks up, such as
		// "toxia".
		HashMap<String, Typeface> typefaceHash = ((ArchmageClientApplication)context.getApplication()).getTypeface();
		
		typefaceHash.put("toxia", Typeface.createFromAsset(context.getAssets(), "fonts/toxia.otf") );
		typefaceHash.put("bubble_shadow", Typeface.createFromAsset(context.getAssets(), "fonts/bubble_shadow.otf") );
		typefaceHash.put("kaushanscript", Typeface.createFromAsset(context.getAssets(), "fonts/kaushanscript.otf") );	
	}

	public boolean isLoadComplete() {
		return loadComplete;
	}
}
