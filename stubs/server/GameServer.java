/*
 * Stand-in for the game's server, which is not rebuilt here: a small HTTP server on 127.0.0.1.
 * The emulator reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT),
 * so the game's URLs stay as written. It answers the requests Protocol.sendRequest builds with
 * the replies Protocol.handleResponse and handleJoinReply read, computed from what it was sent
 * and what it holds in memory: accounts, best times, multiplayer races and upgrade offers.
 * Credits are paid for and this stand-in sells none: every account has 0, and a multiplayer race
 * takes one.
 *
 * Run: java GameServer PORT [EMULATOR-MAIN-CLASS EMULATOR-ARGS...] starts the server, then the
 * emulator in the same JVM.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class GameServer {
    /** Replies of handleJoinReply that mean an unknown name or a wrong password. */
    static final int UNKNOWN_NAME = 3, WRONG_PASSWORD = 20;
    static final String BILLING_INFO = "Buy credits on the game's web site to race other players.";
    static final String[] PARTS = {"Mag Coils", "Turbo Jet", "Hover Pads", "Power Cell"};
    /** A form field: a name, '=', and a value in which a backslash escapes the next character. */
    static final java.util.regex.Pattern PAIR = java.util.regex.Pattern.compile("(\\w+)=((?:[^&\\\\]|\\\\.)*)", java.util.regex.Pattern.DOTALL);
    /** Zones above this one are for players with credits. */
    static final int FREE_ZONES = 2;
    /** Track id of the special zone's track; zone z's tracks are z * 3 + 1 to z * 3 + 3. */
    static final int SPECIAL_TRACK = 13;
    /** Times a multiplayer standing gives a racer that crashed, or that has not finished yet. */
    static final int CRASHED = 268435455, WAITING = 250539758;

    static final class Account {
        final int id;
        final String name, password;
        int credits, cash = 200, level = 1;
        /** The upgrade on offer: its level, or 0 for none. */
        int offer;
        long lastSeen;

        Account(int id, String name, String password) {
            this.id = id;
            this.name = name;
            this.password = password;
        }

        int cost() {
            return offer * 100;
        }
    }

    /** A player's best time on a track and when it was set. */
    static final class Time {
        final String racer;
        final int time;
        final String date;

        Time(String racer, int time) {
            this.racer = racer;
            this.time = time;
            this.date = new SimpleDateFormat("dd/MM/yy").format(new Date());
        }
    }

    /** A multiplayer race: its racers in the order they joined, with their times once sent. */
    static final class Race {
        final int id, zone, track;
        final String host;
        final long start;
        final Map<String, Integer> times = new java.util.LinkedHashMap<>();
        final java.util.Set<String> paid = new java.util.HashSet<>();

        Race(int id, String host, int zone, int track, long start) {
            this.id = id;
            this.host = host;
            this.zone = zone;
            this.track = track;
            this.start = start;
        }

        int prize() {
            return GameServer.prize(track);
        }

        int secondsToStart() {
            return (int) Math.max(0, (start - System.currentTimeMillis() + 999) / 1000);
        }

        boolean isFinal() {
            return !times.containsValue(null);
        }

        /** Racers by time; those still out after those who finished, those that crashed last. */
        java.util.List<String> standings() {
            java.util.List<String> racers = new java.util.ArrayList<>(times.keySet());
            racers.sort(java.util.Comparator.comparingInt(racer -> {
                Integer time = times.get(racer);
                return time == null ? WAITING : time;
            }));
            return racers;
        }
    }

    final Map<String, Account> accounts = new HashMap<>();
    final Map<Integer, Race> races = new java.util.LinkedHashMap<>();
    /** Seconds from a race's creation to its start. */
    int startDelay = 60;
    /** Track id to each racer's best time. */
    final Map<Integer, Map<String, Time>> times = new HashMap<>();
    /** Description of the special zone the profile offers, or null for none. */
    String specialZone = "Special zone: this week's track from the game makers.";
    /** What each reply becomes before it goes out, as the tests set it; null fails the request. */
    java.util.function.UnaryOperator<byte[]> replies = reply -> reply;
    private HttpServer http;

    static GameServer start(int port) throws IOException {
        GameServer server = new GameServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server::serve);
        server.http.start();
        return server;
    }

    void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] reply;
        try (InputStream in = exchange.getRequestBody()) {
            reply = replies.apply(answer(form(new String(in.readAllBytes(), "ISO-8859-1"))));
        }
        if (reply == null) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** Splits name=value& pairs; Protocol.appendParam puts a backslash before '\', newline, '&' and '='. */
    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        java.util.regex.Matcher pair = PAIR.matcher(body);
        while (pair.find()) {
            form.put(pair.group(1), pair.group(2).replaceAll("(?s)\\\\(.)", "$1"));
        }
        return form;
    }

    synchronized byte[] answer(Map<String, String> form) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int request = Integer.parseInt(form.get("req"));
        String name = form.get("nam");
        if (request == 14) {
            register(out, name, form.get("pwd"));
            return bytes.toByteArray();
        }
        Account account = accounts.get(name);
        if (account == null || !account.password.equals(form.get("pwd"))) {
            out.writeByte(0);
            out.writeByte(1);
            out.writeByte(0);
            out.writeInt(account == null ? UNKNOWN_NAME : WRONG_PASSWORD);
            return bytes.toByteArray();
        }
        account.lastSeen = System.currentTimeMillis();
        out.writeShort(2);
        out.writeByte(0);
        switch (request) {
            case 15: profile(out, account); break;
            case 11: zone(out, account, Integer.parseInt(form.get("zon"))); break;
            case 12: out.write(track(Integer.parseInt(form.get("stg")))); break;
            case 10:
                if (Boolean.parseBoolean(form.get("sol"))) {
                    special(out);
                } else {
                    create(out, account, 5, SPECIAL_TRACK);
                }
                break;
            case 19: pending(out); break;
            case 24: create(out, account, Integer.parseInt(form.get("zon")), Integer.parseInt(form.get("trk"))); break;
            case 20: join(out, account, races.get(Integer.parseInt(form.get("rac")))); break;
            case 21: players(out, races.get(Integer.parseInt(form.get("rac")))); break;
            case 22: result(out, account, races.get(Integer.parseInt(form.get("rac"))), Integer.parseInt(form.get("ttc"))); break;
            case 13: upload(out, account, Integer.parseInt(form.get("trk")), Integer.parseInt(form.get("ttc"))); break;
            case 23: upgrade(out, account); break;
            default: throw new IOException("unknown request " + request);
        }
        return bytes.toByteArray();
    }

    private void register(DataOutputStream out, String name, String password) throws IOException {
        out.writeShort(2);
        out.writeByte(0);
        if (accounts.containsKey(name)) {
            out.writeByte(1);
            out.writeUTF("The name " + name + " is taken. Please choose another.");
            return;
        }
        Account account = new Account(accounts.size() + 1, name, password);
        accounts.put(name, account);
        out.writeByte(0);
        out.writeInt(account.credits);
        out.writeUTF(BILLING_INFO);
        out.writeUTF("   WELCOME");
        out.writeUTF("You are registered as " + name + ". Race Online to see your profile.");
    }

    private void profile(DataOutputStream out, Account account) throws IOException {
        out.writeInt(account.id);
        out.writeUTF(account.name);
        out.writeShort(account.credits);
        out.writeShort(account.cash);
        out.writeInt(rank(account));
        out.writeShort(0); // no pod image of its own: the game draws its bundled one
        out.writeShort(account.level);
        tuning(out, account.level);
        out.writeUTF("");
        out.writeUTF(BILLING_INFO);
        out.writeInt(specialZone == null ? 0 : 5);
        out.writeUTF(specialZone == null ? "" : specialZone);
    }

    /** 1 for the account with the most cash; 0 (not ranked) for one that never set a time. */
    private int rank(Account account) {
        boolean raced = false;
        for (Map<String, Time> track : times.values()) {
            raced |= track.containsKey(account.name);
        }
        if (!raced) {
            return 0;
        }
        int rank = 1;
        for (Account other : accounts.values()) {
            if (other.cash > account.cash) {
                rank++;
            }
        }
        return rank;
    }

    /** Speed, grip and boost grow with the level, in the order ChargeSprite keeps them. */
    private static void tuning(DataOutputStream out, int level) throws IOException {
        out.writeShort(20 + (level - 1) * 10);
        out.writeShort(600 + (level - 1) * 25);
        out.writeShort(900 + (level - 1) * 25);
        out.writeShort(450 + (level - 1) * 10);
    }

    private void zone(DataOutputStream out, Account account, int zone) throws IOException {
        if (zone > FREE_ZONES && account.credits == 0) {
            out.writeByte(1);
            out.writeUTF("This zone is for players with credits.");
            return;
        }
        out.writeByte(0);
        out.writeInt(zone);
        Time[] best = new Time[3];
        int[] ranks = new int[3];
        for (int t = 0; t < 3; t++) {
            int id = (zone - 1) * 3 + t + 1;
            Map<String, Time> track = times.getOrDefault(id, new HashMap<>());
            Time mine = track.get(account.name);
            for (Time time : track.values()) {
                if (best[t] == null || time.time < best[t].time) {
                    best[t] = time;
                }
                if (mine != null && time.time <= mine.time) {
                    ranks[t]++;
                }
            }
            out.writeInt(id);
            out.writeInt(prize(id));
            out.writeInt(best[t] == null ? 0 : best[t].time);
            out.writeInt(mine == null ? 0 : mine.time);
        }
        for (int t = 0; t < 3; t++) {
            out.writeBoolean(best[t] != null);
            if (best[t] != null) {
                out.writeUTF(best[t].racer);
                out.writeInt(ranks[t]);
                out.writeUTF(best[t].date);
            }
        }
    }

    /** Cash a multiplayer race on the track pays for each racer behind. */
    static int prize(int id) {
        return id == SPECIAL_TRACK ? 100 : 50 * ((id - 1) / 3 + 1) + 25 * ((id - 1) % 3);
    }

    /** The jar's practice track of the zone, as the track with this id. */
    static byte[] track(int id) throws IOException {
        int zone = id == SPECIAL_TRACK ? 4 : (id - 1) / 3;
        byte[] data;
        try (InputStream in = GameServer.class.getResourceAsStream("/t" + zone % 4 + ".dat")) {
            data = in.readAllBytes();
        }
        data[0] = 0;
        data[1] = (byte) zone;
        data[2] = (byte) (id >> 8);
        data[3] = (byte) id;
        return data;
    }

    private void special(DataOutputStream out) throws IOException {
        out.writeBoolean(specialZone != null);
        if (specialZone != null) {
            out.write(track(SPECIAL_TRACK));
            out.writeUTF(specialZone);
        } else {
            out.writeUTF("  NO SPECIAL");
            out.writeUTF("There is no special zone this week.");
        }
    }

    /** Keeps the racer's best time; a new best brings the offer of the next upgrade. */
    private void upload(DataOutputStream out, Account account, int id, int time) throws IOException {
        Map<String, Time> track = times.computeIfAbsent(id, k -> new HashMap<>());
        Time old = track.get(account.name);
        boolean better = old == null || time < old.time;
        if (better) {
            track.put(account.name, new Time(account.name, time));
        }
        account.offer = better && account.level <= PARTS.length ? account.level + 1 : 0;
        out.writeBoolean(account.offer != 0);
        if (account.offer != 0) {
            offer(out, account);
        }
    }

    private static void offer(DataOutputStream out, Account account) throws IOException {
        byte[] image = image();
        out.writeShort(image.length);
        out.write(image);
        out.writeInt(account.cost());
        out.writeUTF(PARTS[account.offer - 2]);
    }

    static byte[] image() throws IOException {
        try (InputStream in = GameServer.class.getResourceAsStream("/pods.png")) {
            return in.readAllBytes();
        }
    }

    private void upgrade(DataOutputStream out, Account account) throws IOException {
        boolean passed = account.offer != 0 && account.cash >= account.cost();
        String refusal = account.offer == 0 ? "There is no upgrade on offer."
                : "The " + PARTS[account.offer - 2] + " costs $" + account.cost() + ". You have $" + account.cash + ".";
        if (passed) {
            account.cash -= account.cost();
            account.level = account.offer;
            account.offer = 0;
        }
        out.writeShort(account.level);
        out.writeBoolean(passed);
        if (!passed) {
            out.writeUTF(refusal);
            return;
        }
        byte[] image = image();
        out.writeShort(image.length);
        out.write(image);
        tuning(out, account.level);
        out.writeInt(account.cash);
    }

    private void pending(DataOutputStream out) throws IOException {
        java.util.List<Race> pending = new java.util.ArrayList<>();
        for (Race race : races.values()) {
            if (race.secondsToStart() > 0) {
                pending.add(race);
            }
        }
        int online = 0;
        for (Account account : accounts.values()) {
            if (System.currentTimeMillis() - account.lastSeen < 60000) {
                online++;
            }
        }
        out.writeBoolean(true);
        out.writeInt(online);
        out.writeInt(pending.size());
        out.writeShort(pending.size());
        for (Race race : pending) {
            out.writeInt(race.id);
            out.writeUTF(race.host);
            out.writeInt(race.times.size());
            out.writeInt(race.prize());
            out.writeInt(race.zone - 1);
            out.writeInt(race.track == SPECIAL_TRACK ? 1 : (race.track - 1) % 3 + 1);
            out.writeInt(race.secondsToStart());
        }
    }

    private void create(DataOutputStream out, Account account, int zone, int track) throws IOException {
        Race race = new Race(races.size() + 1, account.name, zone, track, System.currentTimeMillis() + startDelay * 1000L);
        races.put(race.id, race);
        join(out, account, race);
    }

    /** The join reply: the race, the seconds to its start, its track and its racers. */
    private void join(DataOutputStream out, Account account, Race race) throws IOException {
        String refusal = race == null || race.secondsToStart() == 0 ? "This race has started. Please join another."
                : account.credits == 0 && !race.times.containsKey(account.name) ? "You have no credits left." : null;
        out.writeBoolean(refusal == null);
        if (refusal != null) {
            out.writeUTF(refusal);
            return;
        }
        if (!race.times.containsKey(account.name)) {
            account.credits--;
            race.times.put(account.name, null);
        }
        out.writeInt(race.id);
        out.writeInt(race.secondsToStart());
        out.write(track(race.track));
        players(out, race);
    }

    private static void players(DataOutputStream out, Race race) throws IOException {
        out.writeInt(race.times.size());
        for (String racer : race.times.keySet()) {
            out.writeUTF(racer);
        }
    }

    /**
     * Keeps the racer's first time and answers the standings. Once every racer has sent a time,
     * each one that finished wins the prize for every racer behind it, and the winner of cash is
     * offered the next upgrade.
     */
    private void result(DataOutputStream out, Account account, Race race, int time) throws IOException {
        if (race.times.get(account.name) == null) {
            race.times.put(account.name, time);
        }
        java.util.List<String> standings = race.standings();
        out.writeBoolean(race.isFinal());
        out.writeShort(standings.size());
        for (String racer : standings) {
            out.writeUTF(racer);
        }
        out.writeShort(standings.size());
        for (String racer : standings) {
            Integer standing = race.times.get(racer);
            out.writeInt(standing == null ? WAITING : standing);
        }
        if (race.isFinal()) {
            int won = race.times.get(account.name) == CRASHED ? 0 : race.prize() * (standings.size() - 1 - standings.indexOf(account.name));
            if (race.paid.add(account.name) && won > 0) {
                account.cash += won;
                account.offer = account.level <= PARTS.length ? account.level + 1 : 0;
            }
            out.writeBoolean(account.offer != 0);
            if (account.offer != 0) {
                offer(out, account);
            }
            out.writeInt(account.cash);
        }
        out.writeShort(account.credits);
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
        if (args.length > 1) {
            Class.forName(args[1]).getMethod("main", String[].class)
                    .invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
        }
    }
}
