/*
 * Drives the avatar, improvement, card-shop and coin screens the way a player does, starting each
 * one from the lobby's navigation buttons and checking both the client's profile and the profile
 * the server holds. setUp starts a server, loads the app and enters the lobby, then keeps the
 * server's PlayerProfile for that user so tests can edit coins, costs and card minimums directly
 * and read them back after requests. After a server-side edit, refreshProfile makes the client
 * fetch the change before a screen is opened. open and follow turn a click into a running activity
 * through Robolectric's recorded intents, while shownDialog, text and chooseCoins read the newest
 * dialog. tearDown clears the static billing flag, stops the server and resets static state, so
 * each test starts from scratch.
 */
package ru.evvalin.archmage.shop;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import ru.evvalin.R;
import ru.evvalin.archmage.TestSupport;
import ru.evvalin.archmage.android.activity.ImprovementsActivity;
import ru.evvalin.archmage.android.activity.NetworkGamesList;
import ru.evvalin.archmage.android.activity.SelectNetCardsActivity;
import ru.evvalin.archmage.android.activity.SelectUserPicActivity;
import ru.evvalin.archmage.android.activity.UserProfileActivity;
import ru.evvalin.archmage.android.adapter.CardsListAdapter;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.model.CardInfo;
import ru.evvalin.archmage.model.ImprovementView;
import ru.evvalin.archmage.model.PlayerProfile;
import ru.evvalin.archmage.model.avatar.AvatarImage;
import ru.evvalin.archmage.net.NetTestSupport;
import ru.evvalin.server.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.evvalin.archmage.net.NetTestSupport.lobby;
import static ru.evvalin.archmage.net.NetTestSupport.waitFor;

/**
 * Avatars, improvements, the card shop and coins, opened from the online lobby as a
 * player does, against the game server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest {

    private ArchmageClientApplication app;
    private GameServer server;
    private NetworkGamesList lobby;
    /** The player's profile as the server keeps it. */
    private PlayerProfile onServer;

    @Before
    public void setUp() throws Exception {
        // The server has to run before lobby() connects to it, and the profile lookup below needs
        // the user id that the app holds afterwards.
        server = NetTestSupport.startServer();
        app = TestSupport.loadApp();
        lobby = lobby(app, server, false);
        // Looked up with the client's own user id, so edits the tests make here are what the
        // client sees on its next refresh.
        onServer = server.getProfile(app.getProfile().getUserId());
    }

    @After
    public void tearDown() throws Exception {
        // paid is a static field, so it outlives the test; without this reset, a test that sets it
        // would make purchases in later tests succeed.
        setPaid(false);
        server.stop();
        TestSupport.resetStatics();
    }

    /** Makes the store stand-in answer purchases as paid or not; only a test does this. */
    private static void setPaid(boolean paid) throws Exception {
        // getDeclaredField reaches the non-public field; the null target in set works because the
        // field is static.
        Field field = InAppBillingService.class.getDeclaredField("paid");
        field.setAccessible(true);
        field.set(null, paid);
    }

    /** The app learns the player's profile changed on the server, as from the socket's "up". */
    private void refreshProfile() throws InterruptedException {
        // Completion is detected by object identity, so this wait only ends if the app replaces
        // its profile object instead of mutating the old one.
        PlayerProfile before = app.getProfile();
        // Feeds the socket's "up" notification to the lobby directly, as if it had arrived from
        // the server.
        lobby.onMessage("up");
        waitFor("the new profile", () -> app.getProfile() != before);
    }

    /** Clicks the lobby's navigation button with that text and opens the screen it starts. */
    private <T extends Activity> T open(int textId, Class<T> type) {
        ViewGroup buttons = (ViewGroup) lobby.findViewById(R.id.mainbuttons);
        // Every button whose text matches is clicked; if none matches, nothing starts and follow
        // fails with "nothing started".
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // contentEquals is used because getText returns a CharSequence, which may be a styled
            // span rather than a String.
            if (lobby.getString(textId).contentEquals(((TextView) buttons.getChildAt(i)).getText())) {
                buttons.getChildAt(i).performClick();
            }
        }
        return follow(lobby, type);
    }

    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Each call pops one recorded intent, so one click supports exactly one follow; a second
        // follow would see the next intent or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs the created activity through create, start and resume with the very intent
        // the app built, so its extras reach the screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Dialog shownDialog() {
        // This is the newest dialog of any kind, so callers must trigger the dialog they expect
        // right before asking for it; a dismissed one fails the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertTrue("dialog not shown", dialog.isShowing());
        return dialog;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps a purchase option of the buy-coins dialog. */
    private static void chooseCoins(String sku) {
        // Purchase options are located by a view tag equal to the SKU string, searched under the
        // dialog's root view.
        shownDialog().findViewById(R.id.root).findViewWithTag(sku).performClick();
    }

    @Test
    public void avatarIsTakenFromTheGridOrCroppedFromOwnPicture() throws Exception {
        UserProfileActivity profile = open(R.string.net_profile, UserProfileActivity.class);
        profile.findViewById(R.id.playerImgChange).performClick();
        SelectUserPicActivity pic = follow(profile, SelectUserPicActivity.class);
        GridView gallery = (GridView) pic.findViewById(R.id.gallery);
        // The gallery's first item is remembered so its asset path can be matched against what the
        // server stores.
        AvatarImage first = (AvatarImage) gallery.getAdapter().getItem(0);
        gallery.performItemClick(null, 0, 0);
        // The picker closes itself once the choice is saved, so its finishing marks the end of the
        // round trip.
        waitFor("the avatar", pic::isFinishing);
        assertEquals("file:///android_asset/" + first.getPath(), onServer.getImg());
        assertEquals(onServer.getImg(), app.getProfile().getImg());

        // own picture: the cropper asks for an image, returns its centre square, the upload is 128x128
        profile.findViewById(R.id.playerImgChange).performClick();
        pic = follow(profile, SelectUserPicActivity.class);
        pic.findViewById(R.id.selectOwn).performClick();
        // Choosing an own picture starts the cropper for a result, with the cropper library's own
        // request code.
        ShadowActivity.IntentForResult toCrop = shadowOf(pic).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, toCrop.requestCode);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, toCrop.intent).setup().get();
        // The cropper immediately asks for content to crop, which is answered below with a
        // generated file.
        ShadowActivity.IntentForResult toPick = shadowOf(cropper).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, toPick.intent.getAction());
        File photo = File.createTempFile("photo", ".png");
        // A 300x200 picture, so the square crop is limited by its 200-pixel height.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returning the file's URI as the picker result makes the cropper crop it and finish at
        // once.
        shadowOf(cropper).receiveResult(toPick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(cropper.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Intent cropped = shadowOf(cropper).getResultIntent();
        try (InputStream in = new FileInputStream(CropImage.getActivityResult(cropped).getUri().getPath())) {
            Bitmap square = BitmapFactory.decodeStream(in);
            // The crop is the shorter side on both axes: min(300, 200) = 200.
            assertEquals(200, square.getWidth());
            assertEquals(200, square.getHeight());
        }

        // Hands the crop result back to the picker, which then uploads the image to the server.
        shadowOf(pic).receiveResult(toCrop.intent, Activity.RESULT_OK, cropped);
        SelectUserPicActivity uploading = pic;
        waitFor("the upload", uploading::isFinishing);
        // An uploaded picture is kept under the server's own "img/" path instead of an asset URL.
        assertTrue(onServer.getImg().startsWith(server.url() + "img/"));
        assertEquals(onServer.getImg(), app.getProfile().getImg());
        // The stored image is read back over HTTP to check the size the client scaled it to before
        // upload.
        try (InputStream in = new URL(onServer.getImg()).openStream()) {
            Bitmap uploaded = BitmapFactory.decodeStream(in);
            assertEquals(128, uploaded.getWidth());
            assertEquals(128, uploaded.getHeight());
        }
    }

    @Test
    public void improvementIsBoughtAndItsTowerActivated() throws Exception {
        // Gives the server-side profile enough coins before the client refreshes, so the shop
        // opens with 500 coins.
        onServer.setCoins(500);
        refreshProfile();
        ImprovementsActivity shop = open(R.string.net_improvements, ImprovementsActivity.class);
        ListView list = (ListView) shop.findViewById(R.id.list);
        ImprovementView tower = (ImprovementView) list.getAdapter().getItem(0);
        View row = list.getAdapter().getView(0, null, list);
        // The count reads owned/maximum; for this improvement it is 0 of 1 before buying.
        assertEquals("0/1", text(row, R.id.itemcount));
        assertEquals(String.valueOf(tower.getBuy()), text(row, R.id.itemprice));

        // Clicking a row opens a detail dialog, whose title and button are checked next.
        list.performItemClick(row, 0, 0);
        Dialog dialog = shownDialog();
        assertEquals(tower.getTitle(), text(dialog.getWindow().getDecorView(), R.id.dialogInTitle));
        dialog.findViewById(R.id.button).performClick();
        // Expected balance after the purchase; for a price of 120 it would be 500 - 120 = 380.
        int left = 500 - tower.getBuy();
        // Waits on the client first; the server's figure is asserted only after the client has
        // caught up.
        waitFor("the purchase", () -> app.getProfile().getCoins() == left);
        assertEquals(left, (int) onServer.getCoins());
        assertEquals(1, (int) onServer.getImprovements().get(0).getCount());
        assertEquals(String.valueOf(left), text(shop.getWindow().getDecorView(), R.id.playerCoins));
        // The row is rebuilt without a convertView, so it shows the adapter's current state rather
        // than the stale view.
        row = list.getAdapter().getView(0, null, list);
        assertEquals("1/1", text(row, R.id.itemcount));

        // The activation checkbox is expected only once the improvement is owned; clicking it
        // activates it on the server.
        View checkbox = row.findViewById(R.id.improvementSelector);
        assertEquals(View.VISIBLE, checkbox.getVisibility());
        checkbox.performClick();
        waitFor("the active tower", () -> onServer.getImprovements().get(0).isActive());
        assertTrue(app.getProfile().getImprovements().get(0).isActive());
    }

    @Test
    public void refusedAvatarOrPurchaseShowsTheErrorAndChangesNothing() throws Exception {
        // Both request paths are added to the shared set of refused requests, so the avatar change
        // and the purchase each fail.
        NetTestSupport.REFUSED.add("user/avatar");
        NetTestSupport.REFUSED.add("improvement/buy");
        String img = app.getProfile().getImg();
        UserProfileActivity profile = open(R.string.net_profile, UserProfileActivity.class);
        profile.findViewById(R.id.playerImgChange).performClick();
        SelectUserPicActivity pic = follow(profile, SelectUserPicActivity.class);
        ((GridView) pic.findViewById(R.id.gallery)).performItemClick(null, 0, 0);
        // The wait ends when the newest dialog has a text view, which tells the error dialog apart
        // from the purchase dialog.
        waitFor("the error", () -> ShadowDialog.getLatestDialog().findViewById(R.id.text) != null);
        assertEquals(app.getString(R.string.server_error), text(shownDialog().getWindow().getDecorView(), R.id.text));
        // The failed avatar request must leave the client's image exactly as it was before the
        // test.
        assertEquals(img, app.getProfile().getImg());

        ImprovementsActivity shop = open(R.string.net_improvements, ImprovementsActivity.class);
        ((ListView) shop.findViewById(R.id.list)).performItemClick(null, 0, 0);
        shownDialog().findViewById(R.id.button).performClick();
        waitFor("the error", () -> ShadowDialog.getLatestDialog().findViewById(R.id.text) != null);
        assertEquals(app.getString(R.string.server_error), text(shownDialog().getWindow().getDecorView(), R.id.text));
        // The refused purchase must not raise the owned count of the first improvement above 0.
        assertEquals(0, (int) app.getProfile().getImprovements().get(0).getCount());
    }

    @Test
    public void cardsAreBoughtAndToggledAndHiddenCardsStayOut() throws Exception {
        // The last server card is turned into an unselected card costing 60, the one to buy.
        CardInfo forSale = onServer.getCards().get(onServer.getCards().size() - 1);
        forSale.setCost(60);
        forSale.setSelected(false);
        // The first "quarry" card is hidden on the client, and the grid must leave it out even
        // though the server lists it.
        Integer hidden = firstOfTotem("quarry");
        app.getCards().getHidden().add(hidden);
        // with the bought card the player has just the minimum
        onServer.setMinCards(countSelected() + 1);
        onServer.setCoins(100);
        refreshProfile();
        SelectNetCardsActivity shop = open(R.string.net_cards, SelectNetCardsActivity.class);
        GridView gallery = (GridView) shop.findViewById(R.id.gallery);
        CardsListAdapter adapter = (CardsListAdapter) gallery.getAdapter();
        // The grid shows every server card except the hidden one, hence size - 1.
        assertEquals(onServer.getCards().size() - 1, adapter.getCount());

        // Positions are looked up by id, because hiding a card shifts positions away from the
        // server's order.
        int position = positionOf(adapter, forSale.getId());
        View cell = adapter.getView(position, null, gallery);
        assertEquals("60", text(cell, R.id.coinsNum));
        gallery.performItemClick(cell, position, 0);
        ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 100 coins minus the 60 price leaves 40.
        waitFor("the bought card", () -> onServer.getCoins() == 40);
        // A bought card is left with cost 0 and marked selected on the server.
        assertEquals(0, (int) forSale.getCost());
        assertTrue(forSale.getSelected());
        assertEquals(40, (int) app.getProfile().getCoins());
        assertEquals("40", text(shop.getWindow().getDecorView(), R.id.playerCoins));

        // a free selected card is put aside on the server; the counter turns red below the minimum
        TextView count = (TextView) shop.findViewById(R.id.cardsCount);
        // Green while the selected count equals the minimum set above.
        assertEquals(Color.GREEN, count.getCurrentTextColor());
        CardInfo free = adapter.getItem(0);
        assertTrue(free.getSelected());
        // Deselecting one card drops the count to minimum - 1, which turns the counter red.
        gallery.performItemClick(adapter.getView(0, null, gallery), 0, 0);
        waitFor("the toggle", () -> !cardOnServer(free.getId()).getSelected());
        assertEquals(Color.RED, count.getCurrentTextColor());

        // a totem filter keeps the hidden card out as well
        shop.findViewById(R.id.totem_filter).findViewWithTag("totem_filters/quarry").performClick();
        assertTrue(adapter.getCount() > 0);
        // Every card left after filtering must be a quarry card, and none may be the hidden one.
        for (int i = 0; i < adapter.getCount(); i++) {
            assertEquals("quarry", app.getCards().getCardById(adapter.getItem(i).getId()).getTotem());
            assertFalse(hidden.equals(adapter.getItem(i).getId()));
        }
    }

    /**
     * Totems are read from the app's card catalogue by id; if no card matches, an AssertionError
     * fails the test with a message.
     */
    private Integer firstOfTotem(String totem) {
        for (CardInfo card : onServer.getCards()) {
            if (totem.equals(app.getCards().getCardById(card.getId()).getTotem())) {
                return card.getId();
            }
        }
        throw new AssertionError("no " + totem + " card");
    }

    /**
     * Counts the cards the server marks as selected, the base for the minimum set in the card
     * test.
     */
    private int countSelected() {
        int selected = 0;
        for (CardInfo card : onServer.getCards()) {
            selected += card.getSelected() ? 1 : 0;
        }
        return selected;
    }

    /**
     * Gives the card's index in the adapter as filtered now; it fails if the card is not shown.
     */
    private static int positionOf(CardsListAdapter adapter, Integer cardId) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getId().equals(cardId)) {
                return i;
            }
        }
        throw new AssertionError("card " + cardId + " not shown");
    }

    /**
     * Looks up the server's card object by id, so toggles can be checked on the server side.
     */
    private CardInfo cardOnServer(Integer cardId) {
        for (CardInfo card : onServer.getCards()) {
            if (card.getId().equals(cardId)) {
                return card;
            }
        }
        throw new AssertionError("no card " + cardId);
    }

    @Test
    public void failedToggleRestoresTheCard() throws Exception {
        SelectNetCardsActivity shop = open(R.string.net_cards, SelectNetCardsActivity.class);
        GridView gallery = (GridView) shop.findViewById(R.id.gallery);
        CardsListAdapter adapter = (CardsListAdapter) gallery.getAdapter();
        CardInfo card = adapter.getItem(0);
        boolean wasSelected = card.getSelected();
        // Stopping the server makes the toggle request fail.
        server.stop();
        gallery.performItemClick(adapter.getView(0, null, gallery), 0, 0);
        // The card flips at once, before any answer arrives.
        assertEquals(!wasSelected, card.getSelected());
        waitFor("the error", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // After the failed request the card returns to its earlier state and an error dialog
        // appears.
        assertEquals(wasSelected, card.getSelected());
        assertEquals(app.getString(R.string.server_error), text(shownDialog().getWindow().getDecorView(), R.id.text));
    }

    @Test
    public void tooFewCoinsOpenTheBuyCoinsDialogInsteadOfBuying() throws Exception {
        // One coin short of the first improvement's price; with a price of 100 the player holds
        // 99.
        int coins = onServer.getImprovements().get(0).getBuy() - 1;
        CardInfo forSale = onServer.getCards().get(0);
        // The card costs coins + 1, so it is one coin too expensive as well.
        forSale.setCost(coins + 1);
        forSale.setSelected(false);
        onServer.setCoins(coins);
        refreshProfile();
        ImprovementsActivity shop = open(R.string.net_improvements, ImprovementsActivity.class);
        ListView list = (ListView) shop.findViewById(R.id.list);
        list.performItemClick(null, 0, 0);
        shownDialog().findViewById(R.id.button).performClick();
        // A second dialog replaces the purchase; it is recognised as the buy-coins dialog by its
        // "coins500" option.
        Dialog buyCoins = shownDialog();
        assertNotNull(buyCoins.findViewById(R.id.root).findViewWithTag("coins500"));
        // Neither the coins nor the improvement count change, so no purchase was sent.
        assertEquals(coins, (int) onServer.getCoins());
        assertEquals(0, (int) onServer.getImprovements().get(0).getCount());

        SelectNetCardsActivity cards = open(R.string.net_cards, SelectNetCardsActivity.class);
        GridView gallery = (GridView) cards.findViewById(R.id.gallery);
        int position = positionOf((CardsListAdapter) gallery.getAdapter(), forSale.getId());
        gallery.performItemClick(gallery.getAdapter().getView(position, null, gallery), position, 0);
        assertNotNull(shownDialog().findViewById(R.id.root).findViewWithTag("coins500"));
        // The card stays unbought with its cost unchanged on the client, read at index 0, the same
        // card as forSale.
        assertEquals(coins + 1, (int) app.getProfile().getCards().get(0).getCost());
        assertEquals(coins, (int) onServer.getCoins());
    }

    @Test
    public void unpaidCoinsAreNotAddedAndThePlayerIsTold() throws Exception {
        // paid is false at this point, as tearDown resets it, so the store does not pay for the
        // pack.
        ImprovementsActivity shop = open(R.string.net_improvements, ImprovementsActivity.class);
        int coins = app.getProfile().getCoins();
        shop.findViewById(R.id.coinsLayout).performClick();
        chooseCoins("coins500");
        // The wait ends when the reply dialog with a text view shows up.
        waitFor("the answer", () -> ShadowDialog.getLatestDialog().findViewById(R.id.text) != null);
        assertEquals(app.getString(R.string.unableToSetupInApp), text(shownDialog().getWindow().getDecorView(), R.id.text));
        // Both the profile and the on-screen counter must keep the old balance.
        assertEquals(coins, (int) app.getProfile().getCoins());
        assertEquals(String.valueOf(coins), text(shop.getWindow().getDecorView(), R.id.playerCoins));
    }

    @Test
    public void paidCoinsAreConsumedAndAdded() throws Exception {
        // Starts from a known balance so the sums below are exact.
        onServer.setCoins(100);
        refreshProfile();
        // Must be set before buying, or the earlier pack would not count as paid.
        setPaid(true);
        // a pack bought earlier and not consumed is consumed when an online screen opens
        new InAppBillingService().buy("coins2500");
        ImprovementsActivity shop = open(R.string.net_improvements, ImprovementsActivity.class);
        // 100 + 2500 from the earlier pack = 2600.
        waitFor("the earlier pack", () -> app.getProfile().getCoins() == 2600);

        shop.findViewById(R.id.coinsLayout).performClick();
        chooseCoins("coins500");
        // 2600 + 500 = 3100.
        waitFor("the coins", () -> app.getProfile().getCoins() == 3100);
        assertEquals("3100", text(shop.getWindow().getDecorView(), R.id.playerCoins));
        assertEquals(3100, (int) onServer.getCoins());
        // A fresh service instance still sees the store's purchases, so an empty list means both
        // packs were consumed.
        assertTrue(new InAppBillingService().getPurchases().isEmpty());
    }
}
