package ru.evvalin.archmage.net;

import android.content.Context;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import ru.evvalin.android.socket.SocketClient;
import ru.evvalin.archmage.TestSupport;
import ru.evvalin.archmage.android.activity.NetworkGamesList;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.model.CreateGameRequest;
import ru.evvalin.archmage.model.GameInfo;
import ru.evvalin.archmage.model.UserLoginRequest;
import ru.evvalin.archmage.model.UserLoginResponse;
import ru.evvalin.server.GameServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game server stand-in on a free loopback port for the app loaded after it, the lobby after
 * login, and a second player that talks to the server over plain HTTP and a websocket.
 */
public final class NetTestSupport {

    static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setDateFormat(new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss Z", Locale.ENGLISH));

    /** Paths, e.g. "user/avatar", that the stand-in answers with 404, as a server does a refused call. */
    public static final Set<String> REFUSED = ConcurrentHashMap.newKeySet();

    private NetTestSupport() {
    }

    /**
     * Starts the stand-in and points the app at it as a user's settings do: its addresses go into
     * the saved user properties, so that TestSupport.loadApp(), called next, builds the services
     * for it. The HTTP and socket clients are built once per process, so they are cleared first.
     */
    public static GameServer startServer() throws IOException {
        REFUSED.clear();
        GameServer server = new GameServer(new File("src/main/assets")) {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                for (String path : REFUSED) {
                    if (request.getPath().startsWith("/" + path)) {
                        return new MockResponse().setResponseCode(404);
                    }
                }
                return super.dispatch(request);
            }
        };
        server.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences(ArchmageApplication.SCHARED_PROPERTY, Context.MODE_PRIVATE)
                .edit().putString("app.url", server.url()).putString("client.websocket", server.socketUrl()).commit();
        TestSupport.resetStatics();
        return server;
    }

    /** Runs the main looper, where the answers and socket messages arrive, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            // the clock moves too, for delayed tasks such as the image loader's batches
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** The lobby after the server login, with the app's socket open when asked. */
    public static NetworkGamesList lobby(ArchmageClientApplication app, GameServer server, boolean socket) throws InterruptedException {
        NetworkGamesList lobby = Robolectric.buildActivity(NetworkGamesList.class).setup().get();
        waitFor("the login", () -> app.getProfile() != null && app.getToken() != null);
        if (socket) {
            SocketClient.getInstance().openConnection();
            waitFor("the app's socket", () -> server.isOnline(app.getProfile().getUserId()));
        }
        return lobby;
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
