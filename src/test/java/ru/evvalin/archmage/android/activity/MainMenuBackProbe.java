package ru.evvalin.archmage.android.activity;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.evvalin.archmage.TestSupport;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;

/**
 * Run by MainMenuTest in a JVM of its own (with -Dmenus.backProbe=true): presses Back on the main
 * menu, which ends the process. Anywhere else it does nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuBackProbe {

    @Test
    public void pressBack() {
        if (!Boolean.getBoolean("menus.backProbe")) {
            return;
        }
        final ArchmageClientApplication app = TestSupport.loadApp();
        MainMenuActivity menu = MenuScreens.mainMenu(app);
        app.setProperty("sound", "false");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("saved sound="
                + app.getSharedPreferences("archmage", 0).getString("sound", null))));
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        System.out.println("after back");
    }
}
