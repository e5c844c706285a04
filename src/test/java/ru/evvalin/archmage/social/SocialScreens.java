package ru.evvalin.archmage.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import retrofit2.Retrofit;

import ru.evvalin.android.socket.SocketClient;
import ru.evvalin.archmage.android.activity.NetworkGamesList;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.HttpUtils;
import ru.evvalin.archmage.model.UserLoginRequest;
import ru.evvalin.archmage.model.UserLoginResponse;
import ru.evvalin.archmage.model.message.Message;
import ru.evvalin.archmage.service.GamesService;
import ru.evvalin.archmage.service.MessageService;
import ru.evvalin.archmage.service.ServiceHandler;
import ru.evvalin.archmage.service.StatisticService;
import ru.evvalin.archmage.service.UserService;
import ru.evvalin.server.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps of the social tests: the game server stand-in for a loaded app, the lobby after login,
 * the screens it opens and another player who talks to the server over plain HTTP.
 */
final class SocialScreens {

    private SocialScreens() {
    }

    /** Starts the stand-in and points the app at it, as ResourceLoadingThread would. */
    static GameServer startServer(ArchmageClientApplication app) throws IOException {
        GameServer server = new GameServer(new File("src/main/assets"));
        server.start(0);
        app.setProperty("app.url", server.url());
        app.setProperty("client.websocket", server.socketUrl());
        resetClients();
        Retrofit client = HttpUtils.getClient();
        ServiceHandler handler = new ServiceHandler();
        handler.setUserService(client.create(UserService.class));
        handler.setGamesService(client.create(GamesService.class));
        handler.setMessageService(client.create(MessageService.class));
        handler.setStatisticService(client.create(StatisticService.class));
        app.setServiceHandler(handler);
        return server;
    }

    /** The HTTP and socket clients are built once per process; each test builds them anew. */
    static void resetClients() {
        setStatic(HttpUtils.class, "retrofit");
        setStatic(HttpUtils.class, "client");
        setStatic(SocketClient.class, "socketClient");
    }

    private static void setStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, where answers and socket messages arrive, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** The lobby after the server login, with the app's socket open when asked. */
    static NetworkGamesList lobby(ArchmageClientApplication app, GameServer server, boolean socket) throws Exception {
        NetworkGamesList lobby = Robolectric.buildActivity(NetworkGamesList.class).setup().get();
        waitFor("the login", () -> app.getProfile() != null && app.getToken() != null);
        if (socket) {
            SocketClient.getInstance().openConnection();
            waitFor("the app's socket", () -> server.isOnline(app.getProfile().getUserId()));
        }
        return lobby;
    }

    /** Clicks the view that shows this text, e.g. a button of the lobby's bar. */
    static void click(Activity activity, int textId) {
        View button = withText(activity.getWindow().getDecorView(), activity.getString(textId));
        assertNotNull("no button " + activity.getString(textId), button);
        button.performClick();
    }

    static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Builds the activity that the screen started last, checking its class. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        return open(from, type).get();
    }

    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Another player: logs in under its own device id and calls the server like the app. */
    static class Player {
        private static final ObjectMapper MAPPER = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .setDateFormat(new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss Z", Locale.ENGLISH));
        final GameServer server;
        final OkHttpClient http = new OkHttpClient();
        UserLoginResponse login;

        Player(GameServer server, String name) throws IOException {
            this.server = server;
            HashMap<String, Object> player = new HashMap<>();
            player.put("name", name);
            HashMap<String, Object> configuration = new HashMap<>();
            configuration.put("player", player);
            HashMap<String, Object> systemInfo = new HashMap<>();
            systemInfo.put("playerConfiguration", configuration);
            login = call("user/login", new UserLoginRequest(null, null, null, null, name, "en", systemInfo), UserLoginResponse.class);
        }

        int id() {
            return login.getProfile().getUserId();
        }

        /** Sends a chat message, a private one when recipientId is not null. */
        Message say(String text, Integer recipientId) throws IOException {
            Message message = new Message();
            message.setMessage(text);
            message.setRecipientId(recipientId);
            return call("text", message, Message.class);
        }

        <T> T call(String path, Object body, Class<T> type) throws IOException {
            Request.Builder request = new Request.Builder().url(server.url() + path);
            if (login != null) {
                request.header("Authorization", "Server " + login.getToken());
            }
            if (body != null) {
                request.post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), MAPPER.writeValueAsString(body)));
            }
            try (Response response = http.newCall(request.build()).execute()) {
                String text = response.body().string();
                assertEquals(text, 200, response.code());
                return MAPPER.readValue(text, type);
            }
        }
    }
}
