/*
 * Stand-in for the game server of the online part: the REST calls that the app's Retrofit
 * services name (UserService, MessageService, GamesService, CardsService, ImprovementService,
 * StatisticService, PaymentService; property app.url) and the websocket (property
 * client.websocket), both on one loopback port of an okhttp3 MockWebServer. It is not the real
 * server: it keeps in memory what the clients send (players, games, moves, messages, coins, cards,
 * improvements) and answers with state derived from it. Players are told apart by the
 * "Authorization: Server <token>" header that login hands out. Moves are applied with the
 * project's own model.helper.GameUtil.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=ru.evvalin.server.GameServer
 *        -Dexec.classpathScope=compile [-Dexec.args="18080 src/main/assets"]
 */
package ru.evvalin.server;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import ru.evvalin.archmage.android.app.ApplicationMetadata;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.Chiper;
import ru.evvalin.archmage.android.util.billing.Purchase;
import ru.evvalin.archmage.model.AchievementItem;
import ru.evvalin.archmage.model.Card;
import ru.evvalin.archmage.model.CardInfo;
import ru.evvalin.archmage.model.CreateGameRequest;
import ru.evvalin.archmage.model.GameInfo;
import ru.evvalin.archmage.model.ImprovementView;
import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.PlayerCard;
import ru.evvalin.archmage.model.PlayerCardAction;
import ru.evvalin.archmage.model.PlayerConfiguration;
import ru.evvalin.archmage.model.PlayerProfile;
import ru.evvalin.archmage.model.UserLoginRequest;
import ru.evvalin.archmage.model.UserLoginResponse;
import ru.evvalin.archmage.model.WinCondition;
import ru.evvalin.archmage.model.avatar.UpdateUserAvatarRequest;
import ru.evvalin.archmage.model.avatar.UpdateUserAvatarResponse;
import ru.evvalin.archmage.model.game.GameEnd;
import ru.evvalin.archmage.model.game.GameLeaveResponse;
import ru.evvalin.archmage.model.game.OpenGameRequest;
import ru.evvalin.archmage.model.game.OpenGameResponse;
import ru.evvalin.archmage.model.game.PlayerInfo;
import ru.evvalin.archmage.model.game.PlayerMove;
import ru.evvalin.archmage.model.game.PlayerMoveResponse;
import ru.evvalin.archmage.model.helper.CardsCollection;
import ru.evvalin.archmage.model.helper.GameUtil;
import ru.evvalin.archmage.model.message.Message;
import ru.evvalin.archmage.model.statistic.TopPlayer;
import ru.evvalin.archmage.model.user.AddCoinsRequest;
import ru.evvalin.archmage.model.user.UpdateNameRequest;
import ru.evvalin.archmage.model.user.UpdateNameResponse;
import ru.evvalin.archmage.model.user.UserProfileResponse;

public class GameServer extends Dispatcher {

    /** Coins of a new player. */
    static final int START_COINS = 100;
    /** Selected cards a player needs to create or join a game. */
    static final int MIN_CARDS = 20;
    /** Coins for a win; in a deathmatch the loser pays them to the winner. */
    static final int WIN_COINS = 10;
    /** A player who leaves while the other has been to move this long wins by time (the client's 30 s + 5 s). */
    static final long TURN_TIMEOUT_MS = 35000;
    /** Messages in one page of the chat. */
    static final int CHAT_PAGE = 50;
    /** Message length the chat allows. */
    static final int MAX_MESSAGE = 250;

    /** Tower improvements: id, tower name (TowerProcessing), title, price. */
    private static final Object[][] TOWERS = {
            {1, "archmage", "Archmage tower", 80},
            {2, "barraks", "Barracks", 100},
            {3, "assasin", "Assassin tower", 150},
            {4, "fortress", "Fortress", 200},
    };
    private static final String[] TOWER_TEXT = {
            "One of each resource the played card costs.",
            "Two recruits whenever a card costing recruits is played.",
            "The enemy tower loses one more when the enemy is hurt.",
            "Your tower gets one back whenever it is hurt.",
    };

    private final MockWebServer server = new MockWebServer();
    private final ObjectMapper mapper = new ObjectMapper();
    private final List<Card> catalog;
    private final PlayerInfo template;

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, User> usersByToken = new ConcurrentHashMap<>();
    private final Map<String, User> usersByKey = new LinkedHashMap<>();
    private final Map<String, Game> games = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Set<Integer> readMessages = new HashSet<>();
    private final Map<Integer, Set<WebSocket>> sockets = new ConcurrentHashMap<>();
    private int gameCounter;

    /** A player as the server keeps it. */
    static class User {
        String token;
        PlayerProfile profile = new PlayerProfile();
        final List<Long> wins = new ArrayList<>();
        final List<Long> games = new ArrayList<>();
        int deathmatchWins;
        byte[] avatar;
        int avatarVersion;
    }

    /** A game as the server keeps it: open until a second player joins, then running until it ends. */
    static class Game {
        GameInfo info;
        List<Integer> creatorDeck;
        NetworkGame state;
        int creatorId;
        int joinerId;
        boolean running;
        boolean closed;
        int moveCounter;
        long lastMoveTime;
        GameEnd end;
        boolean rewarded;
    }

    /** An answer with a 5xx status; the text is what the app looks for (needMoreCards, notUniqName). */
    static class ServerError extends RuntimeException {
        ServerError(String message) {
            super(message);
        }
    }

    /**
     * @param assets folder with the app's assets: cards.json (the cards on sale and in the decks)
     *               and default.json (the player every battle starts from)
     */
    public GameServer(File assets) throws IOException {
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.setDateFormat(new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss Z", Locale.ENGLISH));
        catalog = mapper.readValue(read(new File(assets, "cards.json")), new TypeReference<List<Card>>() {
        });
        template = mapper.readValue(read(new File(assets, "default.json")), PlayerConfiguration.class).getPlayer();
        server.setDispatcher(this);
        // MockWebServer logs every request; only its warnings are of use here.
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public void start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public void stop() throws IOException {
        for (Set<WebSocket> set : sockets.values()) {
            for (WebSocket socket : set) {
                socket.close(1001, "server stops");
            }
        }
        server.shutdown();
    }

    /** The base of the REST calls, e.g. http://127.0.0.1:18080/ (property app.url). */
    public String url() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    /** The websocket address (property client.websocket). */
    public String socketUrl() {
        return "ws://127.0.0.1:" + server.getPort() + "/socket";
    }

    /** The profile the server keeps for a player, or null. */
    public synchronized PlayerProfile getProfile(int userId) {
        User user = users.get(userId);
        return user == null ? null : user.profile;
    }

    /** Whether a player's websocket has named its user. */
    public boolean isOnline(int userId) {
        Set<WebSocket> set = sockets.get(userId);
        return set != null && !set.isEmpty();
    }

    /**
     * Starts the stand-in on the port given first (default 18080), with the assets folder given
     * second (default src/main/assets), and keeps running until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File assets = new File(args.length > 1 ? args[1] : "src/main/assets");
        GameServer gameServer = new GameServer(assets);
        gameServer.useOwnCardCollection();
        gameServer.start(port);
        System.out.println("Game server stand-in: " + gameServer.url() + " and " + gameServer.socketUrl());
        new CountDownLatch(1).await();
    }

    /**
     * GameUtil reads the card set from the application; outside the app an application object
     * that only holds this server's cards stands in for it.
     */
    private void useOwnCardCollection() {
        ArchmageClientApplication application = new ArchmageClientApplication() {
            @Override
            public ApplicationMetadata getMetadata() {
                return new ApplicationMetadata(0, "server", "ru.evvalin", 0);
            }
        };
        ArchmageApplication.setArchmageApplication(application);
        application.initCardsCollecton(catalog);
    }

    private CardsCollection cards() {
        return ArchmageApplication.getArchmageApplication().getCards();
    }

    // ------------------------------------------------------------------ dispatch

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        if (path.equals("/socket")) {
            return new MockResponse().withWebSocketUpgrade(new SocketHandler());
        }
        try {
            synchronized (this) {
                Object answer = route(request, url, path.substring(1).split("/"));
                if (answer instanceof MockResponse) {
                    return (MockResponse) answer;
                }
                return new MockResponse().setResponseCode(200)
                        .setHeader("Content-Type", "application/json; charset=utf-8")
                        .setBody(answer == null ? "" : mapper.writeValueAsString(answer));
            }
        } catch (ServerError e) {
            return new MockResponse().setResponseCode(500).setBody(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return new MockResponse().setResponseCode(500).setBody("serverError " + e);
        }
    }

    private Object route(RecordedRequest request, HttpUrl url, String[] p) throws IOException {
        String call = p[0] + "/" + (p.length > 1 ? p[1] : "");
        if (call.equals("user/login")) {
            return login(body(request, UserLoginRequest.class));
        }
        if (p[0].equals("img") && p.length == 3) {
            return avatar(p[1]);
        }
        User user = user(request);
        switch (call) {
            case "user/name":
                return updateName(user, body(request, UpdateNameRequest.class));
            case "user/profile":
                return profileOf(users.get(Integer.valueOf(arg(p, 2))));
            case "user/avatar":
                return updateAvatar(user, body(request, UpdateUserAvatarRequest.class));
            case "user/achievementsList":
                return achievements(user);
            case "user/addcoins":
                return addCoins(user, body(request, AddCoinsRequest.class));
            case "user/market":
                return buyCoins(user, body(request, Purchase.class));
            case "text/":
                if ("POST".equals(request.getMethod())) {
                    return message(null, user, request);
                }
                String before = url.queryParameter("before");
                return chat(before == null ? 0 : Integer.parseInt(before));
            case "text/privatePlayers":
                return privatePlayers(user);
            case "text/private":
                return privateMessages(user, Integer.valueOf(arg(p, 2)));
            case "games/create":
                return create(user, body(request, CreateGameRequest.class));
            case "games/open":
                return open(user, body(request, OpenGameRequest.class));
            case "games/info":
                return info(arg(p, 2));
            case "game/leave":
                if (p.length > 2) {
                    return leave(user, game(p[2]));
                }
                return leaveAll(user);
            case "game/move":
                if (p.length > 3) {
                    return lastMove(user, game(p[2]));
                }
                return move(user, body(request, PlayerMove.class));
            case "cards/toggle":
                return toggleCard(user, body(request, CardInfo.class));
            case "cards/buy":
                return buyCard(user, body(request, CardInfo.class));
            case "improvement/buy":
                return buyImprovement(user, Integer.parseInt(arg(p, 2)));
            case "improvement/activate":
                return activateImprovement(user, Integer.parseInt(arg(p, 2)));
            case "stat/total":
                return top(0);
            case "stat/week":
                return top(System.currentTimeMillis() - 7L * 24 * 3600 * 1000);
            default:
                if (p[0].equals("text") && p.length == 2) {
                    return message(Integer.valueOf(p[1]), user, request);
                }
                throw new ServerError("unknownCall " + url.encodedPath());
        }
    }

    private static String arg(String[] p, int i) {
        if (p.length <= i) {
            throw new ServerError("missingArgument");
        }
        return p[i];
    }

    private <T> T body(RecordedRequest request, Class<T> type) throws IOException {
        String text = request.getBody().readUtf8();
        if (text.isEmpty()) {
            throw new ServerError("emptyBody");
        }
        return mapper.readValue(text, type);
    }

    private User user(RecordedRequest request) {
        String header = request.getHeader("Authorization");
        User user = header == null ? null : usersByToken.get(header.replaceFirst("^Server ", ""));
        if (user == null) {
            throw new ServerError("notLoggedIn");
        }
        return user;
    }

    private Game game(String gameId) {
        Game game = games.get(gameId);
        if (game == null) {
            throw new ServerError("noSuchGame");
        }
        return game;
    }

    // ------------------------------------------------------------------ users

    private UserLoginResponse login(UserLoginRequest request) {
        String key = request.getAccountId() != null ? "account:" + request.getAccountId()
                : request.getEmail() != null ? "email:" + request.getEmail() : "device:" + request.getUid();
        if (request.getAccountId() == null && request.getEmail() == null && request.getUid() == null) {
            throw new ServerError("noIdentity");
        }
        User user = usersByKey.get(key);
        if (user == null) {
            user = newUser(request);
            usersByKey.put(key, user);
        }
        if (user.token != null) {
            usersByToken.remove(user.token);
        }
        user.token = UUID.randomUUID().toString();
        usersByToken.put(user.token, user);

        UserLoginResponse response = new UserLoginResponse();
        response.setProfile(withAchievements(user));
        response.setGames(openGames());
        response.setToken(user.token);
        long unread = 0;
        for (Message m : messages) {
            if (user.profile.getUserId().equals(m.getRecipientId()) && !readMessages.contains(m.getId())) {
                unread++;
            }
        }
        response.setUnreadCount(unread);
        // Everyone may join everyone's games here.
        response.setMinimum(0);
        return response;
    }

    /**
     * A new player takes the name and picture of the player configuration the app sends along
     * (a taken name gets the id appended), owns every card that costs no coins and sees the others
     * on sale for their coin price.
     */
    private User newUser(UserLoginRequest request) {
        User user = new User();
        int id = users.size() + 1;
        PlayerProfile profile = user.profile;
        profile.setUserId(id);
        Map<?, ?> player = null;
        if (request.getSystemInfo() != null && request.getSystemInfo().get("playerConfiguration") instanceof Map) {
            Object value = ((Map<?, ?>) request.getSystemInfo().get("playerConfiguration")).get("player");
            player = value instanceof Map ? (Map<?, ?>) value : null;
        }
        String name = player != null && player.get("name") != null ? player.get("name").toString() : "Player";
        profile.setName(findUser(name) == null ? name : name + id);
        profile.setImg(player != null && player.get("img") != null ? player.get("img").toString() : null);
        profile.setWins(0);
        profile.setGames(0);
        profile.setCoins(START_COINS);
        profile.setMinCards(MIN_CARDS);
        List<CardInfo> cardInfos = new ArrayList<>();
        for (Card card : catalog) {
            CardInfo info = new CardInfo();
            info.setId(card.getId());
            info.setCost(card.getCoinsCost());
            info.setSelected(card.getCoinsCost() == 0);
            cardInfos.add(info);
        }
        profile.setCards(cardInfos);
        List<ImprovementView> improvements = new ArrayList<>();
        for (int i = 0; i < TOWERS.length; i++) {
            ImprovementView view = new ImprovementView();
            view.setId((Integer) TOWERS[i][0]);
            view.setType("tower");
            view.setTitle((String) TOWERS[i][2]);
            view.setDesc(TOWER_TEXT[i]);
            view.setLongDesc(TOWER_TEXT[i]);
            view.setBuy((Integer) TOWERS[i][3]);
            view.setCount(0);
            view.setMax(1);
            improvements.add(view);
        }
        profile.setImprovements(improvements);
        profile.setTitle(title(0));
        users.put(id, user);
        return user;
    }

    private User findUser(String name) {
        for (User user : users.values()) {
            if (user.profile.getName().equalsIgnoreCase(name)) {
                return user;
            }
        }
        return null;
    }

    private static String title(int wins) {
        return wins >= 200 ? "Archmage" : wins >= 50 ? "Wizard" : wins >= 10 ? "Apprentice" : "Novice";
    }

    private PlayerProfile withAchievements(User user) {
        user.profile.setAchievementItems(achievements(user));
        return user.profile;
    }

    /** Achievements follow from the player's record; the count says how often each was earned. */
    private List<AchievementItem> achievements(User user) {
        PlayerProfile p = user.profile;
        List<AchievementItem> items = new ArrayList<>();
        items.add(achievement("firstwin", p.getWins() > 0 ? 1 : 0, "First victory", "Win an online battle."));
        items.add(achievement("victories", p.getWins() / 10, "Victories", "Every 10 online victories."));
        items.add(achievement("veteran", p.getGames() / 50, "Veteran", "Every 50 online battles."));
        items.add(achievement("deathmatch", user.deathmatchWins, "Deathmatch", "Win a deathmatch."));
        return items;
    }

    private static AchievementItem achievement(String id, int count, String title, String text) {
        AchievementItem item = new AchievementItem();
        item.setAcivId(id);
        item.setCount(count);
        item.setIcon(id + ".png");
        item.setTitle(title);
        item.setText(text);
        return item;
    }

    private UpdateNameResponse updateName(User user, UpdateNameRequest request) {
        String name = request.getName() == null ? "" : request.getName().trim();
        if (name.length() < 2 || name.length() > 11) {
            throw new ServerError("badName");
        }
        User other = findUser(name);
        if (other != null && other != user) {
            throw new ServerError("notUniqName");
        }
        user.profile.setName(name);
        for (Game game : games.values()) {
            if (!game.running && !game.closed && game.creatorId == user.profile.getUserId()) {
                game.info.setPlayerName(name);
            }
        }
        UpdateNameResponse response = new UpdateNameResponse();
        response.setName(name);
        return response;
    }

    private UserProfileResponse profileOf(User user) {
        if (user == null) {
            throw new ServerError("noSuchUser");
        }
        UserProfileResponse response = new UserProfileResponse();
        response.setProfile(withAchievements(user));
        response.setAchievementItems(user.profile.getAchievementItems());
        return response;
    }

    /** A built-in avatar keeps its asset path; an uploaded picture is served by this server. */
    private UpdateUserAvatarResponse updateAvatar(User user, UpdateUserAvatarRequest request) {
        Integer id = user.profile.getUserId();
        if (request.getData() != null) {
            user.avatar = Base64.getMimeDecoder().decode(request.getData());
            user.avatarVersion++;
            user.profile.setImg(url() + "img/" + id + "/" + user.avatarVersion + ".png");
        } else if (request.getPath() != null) {
            user.profile.setImg(request.getPath());
        } else {
            throw new ServerError("noAvatar");
        }
        pushAllBut(id, "iu." + id);
        UpdateUserAvatarResponse response = new UpdateUserAvatarResponse();
        response.setPath(user.profile.getImg());
        return response;
    }

    private MockResponse avatar(String userId) {
        User user = users.get(Integer.valueOf(userId));
        if (user == null || user.avatar == null) {
            throw new ServerError("noSuchPicture");
        }
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "image/png")
                .setBody(new Buffer().write(user.avatar));
    }

    /** A rewarded video pays the coins of a won game once more, once for each game. */
    private Integer addCoins(User user, AddCoinsRequest request) {
        Game game = game(request.getGameId());
        Integer id = user.profile.getUserId();
        if (game.end == null || game.end.getWinPlayerId() != id || game.rewarded || request.getCoins() <= 0) {
            throw new ServerError("noReward");
        }
        game.rewarded = true;
        user.profile.setCoins(user.profile.getCoins() + game.end.getCoins());
        return user.profile.getCoins();
    }

    /** A paid coin pack ("coins" and the number of coins) adds its coins; the answer is their number. */
    private Integer buyCoins(User user, Purchase purchase) {
        int coins = Integer.parseInt(purchase.getSku().replace("coins", ""));
        user.profile.setCoins(user.profile.getCoins() + coins);
        return coins;
    }

    private List<TopPlayer> top(long since) {
        List<TopPlayer> top = new ArrayList<>();
        for (User u : users.values()) {
            TopPlayer player = new TopPlayer();
            player.setId(u.profile.getUserId());
            player.setName(u.profile.getName());
            player.setImage(u.profile.getImg());
            player.setWins(count(u.wins, since));
            player.setGames(count(u.games, since));
            top.add(player);
        }
        Collections.sort(top, (a, b) -> a.getWins().equals(b.getWins()) ? b.getGames() - a.getGames() : b.getWins() - a.getWins());
        return top.size() > 100 ? top.subList(0, 100) : top;
    }

    private static int count(List<Long> times, long since) {
        int n = 0;
        for (Long time : times) {
            if (time >= since) {
                n++;
            }
        }
        return n;
    }

    // ------------------------------------------------------------------ cards and improvements

    private CardInfo ownCard(User user, Integer cardId) {
        for (CardInfo info : user.profile.getCards()) {
            if (info.getId().equals(cardId)) {
                return info;
            }
        }
        throw new ServerError("noSuchCard");
    }

    private CardInfo toggleCard(User user, CardInfo request) {
        CardInfo card = ownCard(user, request.getId());
        if (card.getCost() != null && card.getCost() > 0) {
            throw new ServerError("cardNotBought");
        }
        card.setSelected(request.getSelected());
        return card;
    }

    /** Charges the price the server gave for the card, whatever the request says. */
    private CardInfo buyCard(User user, CardInfo request) {
        CardInfo card = ownCard(user, request.getId());
        int price = card.getCost() == null ? 0 : card.getCost();
        if (price <= 0) {
            throw new ServerError("alreadyBought");
        }
        if (user.profile.getCoins() < price) {
            throw new ServerError("notEnoughCoins");
        }
        user.profile.setCoins(user.profile.getCoins() - price);
        card.setCostInitial(price);
        card.setCost(0);
        card.setSelected(true);
        return card;
    }

    private ImprovementView improvement(User user, int id) {
        for (ImprovementView view : user.profile.getImprovements()) {
            if (view.getId() == id) {
                return view;
            }
        }
        throw new ServerError("noSuchImprovement");
    }

    private PlayerProfile buyImprovement(User user, int id) {
        ImprovementView view = improvement(user, id);
        if (view.getCount() >= view.getMax()) {
            throw new ServerError("maximumReached");
        }
        if (user.profile.getCoins() < view.getBuy()) {
            throw new ServerError("notEnoughCoins");
        }
        user.profile.setCoins(user.profile.getCoins() - view.getBuy());
        view.setCount(view.getCount() + 1);
        return withAchievements(user);
    }

    /** One bought tower is the active one; it is the tower the player fights with. */
    private PlayerProfile activateImprovement(User user, int id) {
        ImprovementView chosen = improvement(user, id);
        if (chosen.getCount() <= 0) {
            throw new ServerError("notBought");
        }
        for (ImprovementView view : user.profile.getImprovements()) {
            if (view.getType().equals(chosen.getType())) {
                view.setActive(view == chosen);
            }
        }
        return withAchievements(user);
    }

    private String towerName(User user) {
        for (ImprovementView view : user.profile.getImprovements()) {
            if ("tower".equals(view.getType()) && view.isActive() && view.getCount() > 0) {
                for (Object[] tower : TOWERS) {
                    if (tower[0].equals(view.getId())) {
                        return (String) tower[1];
                    }
                }
            }
        }
        return template.getTowerName();
    }

    // ------------------------------------------------------------------ messages

    private List<Message> chat(int before) {
        LinkedList<Message> page = new LinkedList<>();
        for (int i = messages.size() - 1; i >= 0 && page.size() < CHAT_PAGE; i--) {
            Message m = messages.get(i);
            if (m.getRecipientId() == null && (before <= 0 || m.getId() < before)) {
                page.addFirst(m);
            }
        }
        return page;
    }

    private List<PlayerInfo> privatePlayers(User user) {
        Integer me = user.profile.getUserId();
        Map<Integer, PlayerInfo> players = new LinkedHashMap<>();
        for (Message m : messages) {
            if (m.getRecipientId() == null || !(me.equals(m.getRecipientId()) || me.equals(m.getUserId()))) {
                continue;
            }
            Integer other = me.equals(m.getUserId()) ? m.getRecipientId() : m.getUserId();
            PlayerInfo info = players.get(other);
            if (info == null) {
                PlayerProfile profile = users.get(other).profile;
                info = new PlayerInfo();
                info.setId(other);
                info.setName(profile.getName());
                info.setImg(profile.getImg());
                info.setWins(profile.getWins());
                info.setGames(profile.getGames());
                players.put(other, info);
            }
            if (me.equals(m.getRecipientId()) && !readMessages.contains(m.getId())) {
                info.setMessages(info.getMessages() + 1);
            }
        }
        return new ArrayList<>(players.values());
    }

    /** The dialogue with a player; the messages they sent count as read from now on. */
    private List<Message> privateMessages(User user, Integer playerId) {
        Integer me = user.profile.getUserId();
        List<Message> dialogue = new ArrayList<>();
        for (Message m : messages) {
            if ((me.equals(m.getUserId()) && playerId.equals(m.getRecipientId()))
                    || (playerId.equals(m.getUserId()) && me.equals(m.getRecipientId()))) {
                dialogue.add(m);
                if (me.equals(m.getRecipientId())) {
                    readMessages.add(m.getId());
                }
            }
        }
        return dialogue;
    }

    /** GET text/{id} gives a stored message; POST text stores a new one and announces it. */
    private Message message(Integer id, User user, RecordedRequest request) throws IOException {
        if (id != null) {
            if (id < 1 || id > messages.size()) {
                throw new ServerError("noSuchMessage");
            }
            Message m = messages.get(id - 1);
            if (m.getRecipientId() != null && !user.profile.getUserId().equals(m.getRecipientId())
                    && !user.profile.getUserId().equals(m.getUserId())) {
                throw new ServerError("noSuchMessage");
            }
            return m;
        }
        Message sent = body(request, Message.class);
        String text = sent.getMessage() == null ? "" : sent.getMessage().trim();
        if (text.isEmpty() || text.length() > MAX_MESSAGE) {
            throw new ServerError("badMessage");
        }
        if (sent.getRecipientId() != null && !users.containsKey(sent.getRecipientId())) {
            throw new ServerError("noSuchUser");
        }
        Message m = new Message();
        m.setId(messages.size() + 1);
        m.setUserId(user.profile.getUserId());
        m.setRecipientId(sent.getRecipientId());
        m.setTitle(user.profile.getName());
        m.setImage(user.profile.getImg());
        m.setMessage(text);
        m.setLastModify(new Date());
        messages.add(m);
        if (m.getRecipientId() != null) {
            push(m.getRecipientId(), "nt." + m.getId());
        } else {
            pushAllBut(m.getUserId(), "nt." + m.getId());
        }
        return m;
    }

    // ------------------------------------------------------------------ games

    private List<GameInfo> openGames() {
        List<GameInfo> open = new ArrayList<>();
        for (Game game : games.values()) {
            if (!game.running && !game.closed) {
                open.add(game.info);
            }
        }
        return open;
    }

    /** The selected cards of the deck that the player owns; too few of them refuse the game. */
    private List<Integer> deck(User user, List<Integer> cards) {
        List<Integer> deck = new ArrayList<>();
        if (cards != null) {
            for (Integer id : cards) {
                CardInfo card = ownCard(user, id);
                if ((card.getCost() == null || card.getCost() == 0) && !deck.contains(id)) {
                    deck.add(id);
                }
            }
        }
        if (deck.size() < user.profile.getMinCards()) {
            throw new ServerError("needMoreCards");
        }
        return deck;
    }

    /** A player has one open game: a new one closes the one before. */
    private GameInfo create(User user, CreateGameRequest request) {
        List<Integer> deck = deck(user, request.getCards());
        int id = user.profile.getUserId();
        for (Game game : games.values()) {
            if (!game.running && !game.closed && game.creatorId == id) {
                close(game);
            }
        }
        Game game = new Game();
        game.creatorId = id;
        game.creatorDeck = deck;
        game.info = new GameInfo();
        game.info.setGameId("g" + (++gameCounter));
        game.info.setPlayerName(user.profile.getName());
        game.info.setUserId(id);
        game.info.setWins(user.profile.getWins());
        game.info.setType(request.getType());
        if (request.getPassword() != null && request.getPassword().length() > 0) {
            game.info.setPassword(Chiper.MD5(request.getPassword()));
        }
        games.put(game.info.getGameId(), game);
        pushAllBut(id, "gc." + game.info.getGameId());
        return game.info;
    }

    private void close(Game game) {
        game.closed = true;
        pushAll("gcl." + game.info.getGameId());
    }

    private GameInfo info(String gameId) {
        Game game = game(gameId);
        if (game.running || game.closed) {
            throw new ServerError("gameClosed");
        }
        return game.info;
    }

    /**
     * A second player joins an open game: both sides are dealt from their decks, the game leaves
     * the lobby (gcl.) and its creator is called in (go.). A player of a running game opens it
     * again and gets its state.
     */
    private OpenGameResponse open(User user, OpenGameRequest request) {
        Game game = game(request.getGameId());
        int id = user.profile.getUserId();
        if (!game.running) {
            if (game.closed || id == game.creatorId) {
                throw new ServerError("gameClosed");
            }
            List<Integer> deck = deck(user, request.getCards());
            NetworkGame state = new NetworkGame(game.info.getGameId());
            state.setOwner(player(users.get(game.creatorId), state, game.creatorDeck));
            state.setEnemy(player(user, state, deck));
            state.setWaitPlayerId(Math.random() >= 0.5 ? state.getOwner().getId() : state.getEnemy().getId());
            game.state = state;
            game.joinerId = id;
            game.running = true;
            game.lastMoveTime = System.currentTimeMillis();
            pushAll("gcl." + game.info.getGameId());
            push(game.creatorId, "go." + game.info.getGameId());
        } else if (id != game.creatorId && id != game.joinerId) {
            throw new ServerError("gameClosed");
        }
        OpenGameResponse response = new OpenGameResponse();
        response.setId(game.info.getGameId());
        response.setPlayer(side(game, id));
        response.setEnemy(side(game, other(game, id)));
        response.setWaitPlayerId(game.state.getWaitPlayerId());
        response.setGameType(game.info.getType());
        return response;
    }

    /** The player every battle starts from (default.json), with this player's name, picture and tower. */
    private PlayerInfo player(User user, NetworkGame state, List<Integer> deck) {
        PlayerInfo player = template.clone();
        player.setId(user.profile.getUserId());
        player.setName(user.profile.getName());
        player.setImg(user.profile.getImg());
        player.setWins(user.profile.getWins());
        player.setGames(user.profile.getGames());
        player.setTowerName(towerName(user));
        player.setCards(GameUtil.getNewCards(state, new ArrayList<>(deck), player.getId()));
        player.setAvailable(new ArrayList<>(deck));
        return player;
    }

    private static PlayerInfo side(Game game, int userId) {
        return game.state.getOwner().getId() == userId ? game.state.getOwner() : game.state.getEnemy();
    }

    private static int other(Game game, int userId) {
        return userId == game.creatorId ? game.joinerId : game.creatorId;
    }

    private Game playing(User user, String gameId) {
        Game game = game(gameId);
        int id = user.profile.getUserId();
        if (!game.running || (id != game.creatorId && id != game.joinerId)) {
            throw new ServerError("notInGame");
        }
        return game;
    }

    /**
     * Plays or discards a card of the player's hand with GameUtil, as the app does in a battle
     * against the computer, numbers the move and tells the other player (nm.). A move out of turn
     * or of a card not in the hand gets an empty move; a move after the end gets the last move.
     */
    private PlayerMoveResponse move(User user, PlayerMove request) {
        Game game = playing(user, request.getGameId());
        int id = user.profile.getUserId();
        NetworkGame state = game.state;
        PlayerInfo player = side(game, id);
        PlayerCard card = null;
        for (PlayerCard c : player.getCards()) {
            if (c.getUniqId().equals(request.getCardUniqId())) {
                card = c;
            }
        }
        if (game.end != null) {
            // The game is over: the last move carries its end.
            PlayerMoveResponse last = state.getLastMove();
            return last == null ? new PlayerMoveResponse() : oriented(game, last, id);
        }
        if (state.getWaitPlayerId() != id || card == null || request.getAction() == null
                || (request.getAction() == PlayerCardAction.APPLY
                && !GameUtil.isCardCanBeUsedByPlayer(player, cards().getCardById(card.getCardId())))
                || (request.getAction() == PlayerCardAction.DISCARD
                && !cards().getCardById(card.getCardId()).canBeDiscarded())) {
            return new PlayerMoveResponse();
        }
        card.setAction(request.getAction());
        if (request.getAction() == PlayerCardAction.APPLY) {
            GameUtil.applyCardFromUI(card, state, cards());
        } else {
            GameUtil.discardCard(card, state, null, cards());
        }
        PlayerMoveResponse move = state.getMoves().getLast();
        move.setId(++game.moveCounter);
        move.setWaitPlayerId(state.getWaitPlayerId());
        game.lastMoveTime = System.currentTimeMillis();
        if (GameUtil.checkGameStatus(state)) {
            end(game, move.getGameEnd());
        }
        push(other(game, id), "nm." + game.info.getGameId() + "." + move.getId());
        return oriented(game, move, id);
    }

    /** The newest move of the game, told from the asking player's side; empty before the first. */
    private PlayerMoveResponse lastMove(User user, Game game) {
        playing(user, game.info.getGameId());
        PlayerMoveResponse last = game.state.getLastMove();
        return last == null ? new PlayerMoveResponse() : oriented(game, last, user.profile.getUserId());
    }

    /** A copy of the move with the asking player as owner, as the app keeps its own side first. */
    private PlayerMoveResponse oriented(Game game, PlayerMoveResponse move, int userId) {
        PlayerMoveResponse copy = mapper.convertValue(move, PlayerMoveResponse.class);
        boolean mine = move.getOwner().getId() == userId;
        copy.setPlayer(mine);
        if (!mine) {
            copy.setOwner(mapper.convertValue(move.getEnemy(), PlayerInfo.class));
            copy.setEnemy(mapper.convertValue(move.getOwner(), PlayerInfo.class));
        }
        if (copy.getGameEnd() != null) {
            copy.getGameEnd().setWinner(copy.getGameEnd().getWinPlayerId() == userId);
            User user = users.get(userId);
            copy.getGameEnd().setTotalCoins(user.profile.getCoins());
        }
        return copy;
    }

    /** Counts the game for both players; the winner gets coins, in a deathmatch from the loser. */
    private void end(Game game, GameEnd end) {
        game.end = end;
        end.setGameId(game.info.getGameId());
        long now = System.currentTimeMillis();
        boolean deathmatch = "deathmatch".equalsIgnoreCase(game.info.getType());
        for (int id : new int[]{game.creatorId, game.joinerId}) {
            User user = users.get(id);
            PlayerProfile profile = user.profile;
            profile.setGames(profile.getGames() + 1);
            user.games.add(now);
            if (end.getWinPlayerId() == id) {
                profile.setWins(profile.getWins() + 1);
                user.wins.add(now);
                int coins = WIN_COINS;
                if (deathmatch) {
                    User loser = users.get(other(game, id));
                    int stake = Math.min(WIN_COINS, loser.profile.getCoins());
                    loser.profile.setCoins(loser.profile.getCoins() - stake);
                    coins += stake;
                    user.deathmatchWins++;
                }
                profile.setCoins(profile.getCoins() + coins);
                end.setCoins(coins);
            }
            profile.setTitle(title(profile.getWins()));
        }
        push(game.creatorId, "up");
        push(game.joinerId, "up");
    }

    /**
     * Leaving a running game loses it, unless the other player has been to move for longer than
     * the turn lasts: then the one who leaves wins by time. An open game of the player closes.
     */
    private GameLeaveResponse leave(User user, Game game) {
        int id = user.profile.getUserId();
        GameLeaveResponse response = new GameLeaveResponse();
        response.setGameId(game.info.getGameId());
        if (game.running && (id == game.creatorId || id == game.joinerId)) {
            if (game.end == null) {
                int other = other(game, id);
                boolean timeout = game.state.getWaitPlayerId() == other
                        && System.currentTimeMillis() - game.lastMoveTime >= TURN_TIMEOUT_MS;
                GameEnd end = new GameEnd(WinCondition.TIME, timeout ? id : other);
                end.setMovesCount(game.state.getMoves().size());
                end(game, end);
                if (game.state.getLastMove() != null) {
                    game.state.getLastMove().setGameEnd(end);
                }
                push(other, "gcl." + game.info.getGameId());
            }
            response.setPlayer(side(game, id));
        } else {
            if (!game.running && !game.closed && game.creatorId == id) {
                close(game);
            }
            PlayerInfo player = new PlayerInfo();
            player.setId(id);
            player.setName(user.profile.getName());
            player.setImg(user.profile.getImg());
            response.setPlayer(player);
        }
        return response;
    }

    private Object leaveAll(User user) {
        int id = user.profile.getUserId();
        for (Game game : new ArrayList<>(games.values())) {
            if ((game.creatorId == id && !game.closed && !game.running)
                    || (game.running && game.end == null && (game.creatorId == id || game.joinerId == id))) {
                leave(user, game);
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ websocket

    private void push(int userId, String text) {
        Set<WebSocket> set = sockets.get(userId);
        if (set != null) {
            for (WebSocket socket : set) {
                socket.send(text);
            }
        }
    }

    private void pushAll(String text) {
        for (Integer id : sockets.keySet()) {
            push(id, text);
        }
    }

    private void pushAllBut(int userId, String text) {
        for (Integer id : sockets.keySet()) {
            if (id != userId) {
                push(id, text);
            }
        }
    }

    /** One websocket: the client names itself by its user id and acknowledges each message with "ack.". */
    private class SocketHandler extends WebSocketListener {
        private Integer userId;

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (text.startsWith("ack.") || !text.matches("\\d+")) {
                return;
            }
            Integer id = Integer.valueOf(text);
            synchronized (GameServer.this) {
                if (!id.equals(userId) && users.containsKey(id)) {
                    forget(webSocket);
                    userId = id;
                    sockets.computeIfAbsent(id, k -> new CopyOnWriteArraySet<>()).add(webSocket);
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            forget(webSocket);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            forget(webSocket);
        }

        private void forget(WebSocket webSocket) {
            if (userId != null && sockets.containsKey(userId)) {
                sockets.get(userId).remove(webSocket);
            }
        }
    }
}
