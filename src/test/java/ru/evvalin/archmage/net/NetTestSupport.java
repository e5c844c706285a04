package ru.evvalin.archmage.net;

import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import retrofit2.Retrofit;

import ru.evvalin.android.socket.SocketClient;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.HttpUtils;
import ru.evvalin.archmage.model.CreateGameRequest;
import ru.evvalin.archmage.model.GameInfo;
import ru.evvalin.archmage.model.UserLoginRequest;
import ru.evvalin.archmage.model.UserLoginResponse;
import ru.evvalin.archmage.service.CardsService;
import ru.evvalin.archmage.service.GamesService;
import ru.evvalin.archmage.service.ImprovementService;
import ru.evvalin.archmage.service.MessageService;
import ru.evvalin.archmage.service.PaymentService;
import ru.evvalin.archmage.service.ServiceHandler;
import ru.evvalin.archmage.service.StatisticService;
import ru.evvalin.archmage.service.UserService;
import ru.evvalin.server.GameServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game server stand-in on a free loopback port for a loaded app, and a second player that
 * talks to it over plain HTTP and a websocket.
 */
public final class NetTestSupport {

    static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setDateFormat(new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss Z", Locale.ENGLISH));

    private NetTestSupport() {
    }

    /**
     * Starts the stand-in and points the app's properties and services at it, as
     * ResourceLoadingThread would have with these properties. The HTTP and socket clients are
     * built once per process, so they are built anew for this app.
     */
    public static GameServer startServer(ArchmageClientApplication app) throws IOException {
        GameServer server = new GameServer(new File("src/main/assets"));
        server.start(0);
        app.setProperty("app.url", server.url());
        app.setProperty("client.websocket", server.socketUrl());
        resetClients();
        Retrofit client = HttpUtils.getClient();
        ServiceHandler handler = new ServiceHandler();
        handler.setUserService(client.create(UserService.class));
        handler.setGamesService(client.create(GamesService.class));
        handler.setCardsService(client.create(CardsService.class));
        handler.setImprovementService(client.create(ImprovementService.class));
        handler.setMessageService(client.create(MessageService.class));
        handler.setStatisticService(client.create(StatisticService.class));
        handler.setPaymentService(client.create(PaymentService.class));
        app.setServiceHandler(handler);
        return server;
    }

    public static void resetClients() {
        setStatic(HttpUtils.class, "retrofit", null);
        setStatic(HttpUtils.class, "client", null);
        setStatic(SocketClient.class, "socketClient", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, where the answers and socket messages arrive, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    public static List<Integer> deck(int size) {
        List<Integer> deck = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            deck.add(i);
        }
        return deck;
    }

    /** Another player: logs in under its own device id and keeps the socket messages it gets. */
    public static class Player {
        final GameServer server;
        final OkHttpClient http = new OkHttpClient();
        public final List<String> messages = new CopyOnWriteArrayList<>();
        public UserLoginResponse login;
        WebSocket socket;

        public Player(GameServer server, String device, String name) throws IOException {
            this.server = server;
            HashMap<String, Object> player = new HashMap<>();
            player.put("name", name);
            HashMap<String, Object> configuration = new HashMap<>();
            configuration.put("player", player);
            HashMap<String, Object> systemInfo = new HashMap<>();
            systemInfo.put("playerConfiguration", configuration);
            login = call("user/login", new UserLoginRequest(null, null, null, null, device, "en", systemInfo), UserLoginResponse.class);
        }

        public int id() {
            return login.getProfile().getUserId();
        }

        /** Opens the websocket and names the player, as SocketClientListener.onOpen does. */
        public Player connect() throws InterruptedException {
            socket = http.newWebSocket(new Request.Builder().url(server.socketUrl()).build(), new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    webSocket.send(String.valueOf(id()));
                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    messages.add(text);
                }
            });
            waitFor("the socket of " + id(), () -> server.isOnline(id()));
            return this;
        }

        public GameInfo create(String password, String type) throws IOException {
            return call("games/create", new CreateGameRequest(deck(30), password, type), GameInfo.class);
        }

        public <T> T call(String path, Object body, Class<T> type) throws IOException {
            Request.Builder request = new Request.Builder().url(server.url() + path);
            if (login != null) {
                request.header("Authorization", "Server " + login.getToken());
            }
            if (body != null) {
                request.post(RequestBody.create(JSON, MAPPER.writeValueAsString(body)));
            }
            try (Response response = http.newCall(request.build()).execute()) {
                String text = response.body().string();
                if (response.code() != 200) {
                    throw new IOException(response.code() + " " + text);
                }
                return text.isEmpty() ? null : MAPPER.readValue(text, type);
            }
        }
    }
}
