// Replacement of the app's chat server (which cannot be had here), for local runs and tests.
package com.br.tallania.stubserver;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Replacement of the app's chat server, which cannot be had here: socket.io on path /chat (query uid, vs, fuid, ftk)
 * and the plain HTTP routes GET /login/methods, POST /upload and GET /file/{bucket}/{id}, all on one port.
 * Profiles, search, presence, talks, messages, typing, reports, configs, login methods and files live in memory.
 * Every payload and ack is a JSON string, as the app's client expects.
 * Alone: {@link #main(String[])} (port 3000 unless given); in a test: {@link #start(int)} and {@link #close()}.
 */
public final class ChatServer implements AutoCloseable {

    // wire keys of the app's entities: User, UserDetail, Presence, MessageChat, the typing payload
    private static final String U_CONFIG = "userConfig", U_DETAIL = "userDetail";
    private static final String D_ID = "uid", D_AGE = "ag", D_GENDER = "gd", D_IMG = "img", D_ONLINE = "online";
    private static final String M_ID = "mid", M_FROM = "fr", M_TO = "to", M_STATUS = "st", M_DATE = "dt", M_SEND_TO = "sto";
    private static final String P_LAST = "last", P_ONLINE = "online";
    /** StatusType.SENT. */
    private static final int SENT = 2;
    /** UserConfig keys that only the server sets: banned, banned time, image edit blocked, its time. */
    private static final String[] SERVER_KEYS = {"bn", "bt", "ed", "et"};

    private final SocketIOServer io;
    private final SocketIOChannelInitializer pipeline;
    /** sid -> channel of its unanswered polling GET (closed when the session ends). */
    private final Map<String, Channel> pendingPolls = new ConcurrentHashMap<>();

    private final Map<String, JsonObject> users = new HashMap<>();
    private final Set<String> inactive = new HashSet<>();
    private final Map<String, JsonObject> presences = new HashMap<>();
    private final Map<String, Long> lastOn = new HashMap<>();
    /** owner -> talk id -> the owner's copy of the talk. */
    private final Map<String, Map<String, JsonObject>> talks = new HashMap<>();
    /** owner|talk id -> time of the owner's last "clean talk". */
    private final Map<String, Long> cleaned = new HashMap<>();
    /** message id -> message; message id -> server time of its last change. */
    private final Map<String, JsonObject> messages = new LinkedHashMap<>();
    private final Map<String, Long> changed = new HashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> fileTypes = new ConcurrentHashMap<>();
    private final Map<String, String> configs = new LinkedHashMap<>();
    private final Map<String, Boolean> methods = new LinkedHashMap<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final List<String> rates = new ArrayList<>();
    private long lastTime;

    private ChatServer(int port) {
        configs.put("minimal_app_version", "0");
        configs.put("minimal_register_version", "0");
        configs.put("need_eval_talk_list", "false");
        methods.put("google", true);
        methods.put("facebook", true);
        methods.put("anonymous", true);

        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setContext("/chat");
        config.setMaxHttpContentLength(16 * 1024 * 1024);
        // polling only: with the upgrade to websocket, now and then a session lost an emit or an ack
        config.setTransports(com.corundumstudio.socketio.Transport.POLLING);
        SocketConfig socketConfig = new SocketConfig();
        socketConfig.setReuseAddress(true);
        config.setSocketConfig(socketConfig);
        io = new SocketIOServer(config);
        pipeline = new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline p) {
                super.addSocketioHandlers(p);
                p.addBefore(PACKET_HANDLER, "http-routes", new HttpRoutes());
                p.addBefore(PACKET_HANDLER, "poll-tracker", new PollTracker());
            }
        };
        stopDefaultScheduler();
        io.setPipelineFactory(pipeline);
        listen();
    }

    /** Starts a server on 127.0.0.1 at this port. */
    public static ChatServer start(int port) {
        ChatServer server = new ChatServer(port);
        server.io.start();
        return server;
    }

    /** The reports received so far, each with the server's date. */
    public synchronized List<JsonObject> getReports() {
        return new ArrayList<>(reports);
    }

    /** Sets a server config and pushes the configs to every connected client. */
    public synchronized void setConfig(String name, String value) {
        configs.put(name, value);
        io.getBroadcastOperations().sendEvent("configs", configsJson().toString());
    }

    /** Offers a login method (google, facebook or anonymous) at GET /login/methods, or stops offering it. */
    public synchronized void setLoginMethod(String name, boolean offered) {
        methods.put(name, offered);
    }

    private void listen() {
        io.addConnectListener(c -> {
            String uid = uid(c);
            if (empty(uid)) {
                c.disconnect();
            } else {
                c.joinRoom("u:" + uid);
            }
        });
        io.addDisconnectListener(c -> {
            String sid = c.getSessionId().toString();
            Channel pending = pendingPolls.remove(sid);
            // only while that channel still waits for this session's poll: okhttp reuses connections
            if (pending != null && sid.equals(pending.pipeline().get(PollTracker.class).sid)) pending.close();
            String uid = uid(c);
            synchronized (this) {
                if (empty(uid) || io.getRoomOperations("u:" + uid).getClients().stream()
                        .anyMatch(o -> !o.getSessionId().equals(c.getSessionId()))) return;
                JsonObject p = presences.containsKey(uid) ? presences.get(uid) : new JsonObject();
                p.addProperty("id", uid);
                p.addProperty(P_LAST, date(now()));
                p.addProperty(P_ONLINE, false);
                presence(uid, p);
            }
        });

        on("create profile", (c, uid, data, ack) -> ack(ack, storeUser(c, uid, obj(data), true).toString()));
        on("update profile", (c, uid, data, ack) -> storeUser(c, uid, obj(data), false));
        on("get profile", (c, uid, data, ack) -> ack(ack, users.containsKey(data) ? users.get(data).toString() : "nok"));
        on("deactivate profile", (c, uid, data, ack) -> {
            JsonObject d = obj(data);
            if (bool(d, "ac")) inactive.remove(str(d, "id"));
            else inactive.add(str(d, "id"));
            ack(ack, "ok");
        });
        on("delete account", (c, uid, data, ack) -> {
            users.remove(data);
            inactive.remove(data);
            presences.remove(data);
            lastOn.remove(data);
            talks.remove(data);
            cleaned.keySet().removeIf(k -> k.startsWith(data + "|"));
            messages.values().removeIf(m -> data.equals(str(m, M_FROM)) || data.equals(str(m, M_TO)));
            changed.keySet().retainAll(messages.keySet());
            ack(ack, "ok");
        });
        on("subscribe user", (c, uid, data, ack) -> {
            c.joinRoom("user:" + data);
            ack(ack, users.containsKey(data) ? detail(data).toString() : "nok");
        });
        on("unsubscribe user", (c, uid, data, ack) -> c.leaveRoom("user:" + data));
        on("search", (c, uid, data, ack) -> ack(ack, search(obj(data)).toString()));

        on("presence", (c, uid, data, ack) -> {
            JsonObject p = obj(data);
            String id = empty(str(p, "id")) ? uid : str(p, "id");
            presence(id, p);
        });
        on("subscribe presence", (c, uid, data, ack) -> {
            c.joinRoom("presence:" + data);
            JsonObject p = presences.get(data);
            if (p == null && users.containsKey(data)) {
                p = new JsonObject();
                p.addProperty("id", data);
                p.addProperty(P_LAST, date(lastOn.getOrDefault(data, 0L)));
                p.addProperty(P_ONLINE, false);
            }
            ack(ack, p == null ? "nok" : p.toString());
        });
        on("unsubscribe presence", (c, uid, data, ack) -> c.leaveRoom("presence:" + data));
        on("typing", (c, uid, data, ack) -> push("u:" + str(obj(data), "to"), "typing", data, null));

        on("send message", (c, uid, data, ack) -> {
            JsonObject m = obj(data);
            String id = str(m, M_ID);
            long t = now();
            JsonObject old = messages.get(id);
            // new, or sent again by its author (with its url, say): take its fields; a receipt only moves the status up
            JsonObject stored = old == null || uid.equals(str(old, M_FROM)) ? m : old;
            stored.add(M_DATE, old == null ? new JsonPrimitive(date(t)) : old.get(M_DATE));
            stored.addProperty(M_STATUS, Math.max(status(m), old == null ? SENT : status(old)));
            stored.add(M_SEND_TO, m.get(M_SEND_TO));
            messages.put(id, stored);
            changed.put(id, t);
            String to = str(m, M_SEND_TO);
            if (empty(to)) to = uid.equals(str(stored, M_FROM)) ? str(stored, M_TO) : str(stored, M_FROM);
            push("u:" + to, "message", stored.toString(), c);
            ack(ack, stored.toString(), "ok");
        });
        on("join talk", (c, uid, data, ack) -> {
            JsonObject t = obj(data);
            String fr = owner(t, uid), to = str(t, "to"), it = str(t, "it"), now = date(now());
            JsonObject mine = talk(fr, it);
            talks(fr).put(it, copy(it, fr, to, t.get("tp"), now, mine != null ? bool(mine, "fv") : bool(t, "fv")));
            JsonObject other = talk(to, it);
            if (!empty(to) && (other == null || bool(other, "del"))) { // the partner gets its copy again
                other = copy(it, to, fr, t.get("tp"), now, other != null && bool(other, "fv"));
                talks(to).put(it, other);
                push("u:" + to, "update talk", other.toString(), null);
            }
            ack(ack, "ok");
        });
        on("leave talk", (c, uid, data, ack) -> updateTalk(c, uid, obj(data), true, ack));
        on("update talk", (c, uid, data, ack) -> updateTalk(c, uid, obj(data), false, ack));
        on("clean talk", (c, uid, data, ack) -> {
            JsonObject t = obj(data);
            cleaned.put(owner(t, uid) + "|" + str(t, "it"), now());
            ack(ack, "ok");
        });
        on("sync talk", (c, uid, data, ack) -> {
            JsonArray out = new JsonArray();
            talks(data).values().stream().filter(t -> !bool(t, "del")).forEach(out::add);
            ack(ack, out.toString());
        });
        on("sync talk increment", (c, uid, data, ack) -> {
            JsonObject since = obj(data);
            JsonArray out = new JsonArray();
            talks(owner(since, uid)).values().stream()
                    .filter(t -> time(t.get("updt")) > time(since.get("received"))).forEach(out::add);
            ack(ack, out.toString());
        });
        on("sync message increment", (c, uid, data, ack) -> {
            JsonObject since = obj(data);
            String me = owner(since, uid);
            long sent = time(since.get("sent")), received = time(since.get("received"));
            JsonArray out = new JsonArray();
            messages.entrySet().stream().filter(e -> {
                JsonObject m = e.getValue();
                long t = changed.get(e.getKey());
                return (me.equals(str(m, M_FROM)) && t > sent || me.equals(str(m, M_TO)) && t > received)
                        && time(m.get(M_DATE)) > cleaned.getOrDefault(me + "|" + str(m, "it"), 0L);
            }).map(Map.Entry::getValue).sorted(Comparator.comparingLong((JsonObject m) -> time(m.get(M_DATE))).reversed())
                    .forEach(out::add);
            ack(ack, out.toString());
        });

        on("report", (c, uid, data, ack) -> {
            JsonObject r = obj(data);
            r.addProperty("dt", date(now()));
            reports.add(r);
        });
        on("appRate", (c, uid, data, ack) -> rates.add(uid + ":" + data));
        on("sync config", (c, uid, data, ack) -> ack(ack, configsJson().toString()));
    }

    /** create profile / update profile: the client owns the profile, the server its ban and edit flags. */
    private JsonObject storeUser(SocketIOClient c, String uid, JsonObject user, boolean create) {
        String id = empty(str(user, "id")) ? uid : str(user, "id");
        user.addProperty("id", id);
        JsonObject old = users.get(id);
        JsonObject config = child(user, U_CONFIG), detail = child(user, U_DETAIL);
        for (String key : SERVER_KEYS) {
            if (old != null && child(old, U_CONFIG).has(key)) config.add(key, child(old, U_CONFIG).get(key));
        }
        if (!config.has("bn")) config.addProperty("bn", false);
        config.addProperty("uid", id);
        detail.addProperty(D_ID, id);
        if (create) config.addProperty("dt", date(now()));
        users.put(id, user);
        lastOn.putIfAbsent(id, now());
        push("user:" + id, "user", detail(id).toString(), null);
        if (!create) push("u:" + id, "update profile", user.toString(), c);
        return user;
    }

    /** The profile as others see it: the UserDetail with the online flag. */
    private JsonObject detail(String id) {
        JsonObject d = child(users.get(id), U_DETAIL).deepCopy();
        d.addProperty(D_ONLINE, online(id));
        return d;
    }

    private boolean online(String id) {
        return presences.containsKey(id) && bool(presences.get(id), P_ONLINE);
    }

    private void presence(String id, JsonObject p) {
        presences.put(id, p);
        lastOn.put(id, Math.max(time(p.get(P_LAST)), lastOn.getOrDefault(id, 0L)));
        push("presence:" + id, "presence", p.toString(), null);
    }

    /** search: {fr, limit, skip, where: {gd, ag: {$gte, $lte}, ac, wimg, online}, sort: {lastOn: -1}}. */
    private JsonArray search(JsonObject q) {
        JsonObject where = child(q, "where"), ag = child(where, "ag");
        String fr = str(q, "fr");
        JsonArray out = new JsonArray();
        users.keySet().stream().filter(id -> {
            JsonObject d = child(users.get(id), U_DETAIL);
            long age = d.has(D_AGE) ? d.get(D_AGE).getAsLong() : 0;
            return !id.equals(fr) && !inactive.contains(id) && !bool(child(users.get(id), U_CONFIG), "hide")
                    && (!where.has("gd") || str(where, "gd").equalsIgnoreCase(str(d, D_GENDER)))
                    && (!ag.has("$gte") || age >= ag.get("$gte").getAsLong())
                    && (!ag.has("$lte") || age <= ag.get("$lte").getAsLong())
                    && (!bool(where, "wimg") || !empty(str(d, D_IMG)))
                    && (!bool(where, "online") || online(id));
        }).sorted(Comparator.comparingLong((String id) -> lastOn.getOrDefault(id, 0L)).reversed())
                .skip(q.has("skip") ? q.get("skip").getAsLong() : 0)
                .limit(q.has("limit") ? q.get("limit").getAsLong() : 30)
                .forEach(id -> out.add(detail(id)));
        return out;
    }

    /** leave talk (deleted) / update talk (favorite) on the sender's copy, pushed to the sender's other sockets. */
    private void updateTalk(SocketIOClient c, String uid, JsonObject t, boolean leave, AckRequest ack) {
        String fr = owner(t, uid), it = str(t, "it");
        JsonObject mine = talk(fr, it);
        if (mine == null) mine = copy(it, fr, str(t, "to"), t.get("tp"), null, bool(t, "fv"));
        if (leave) mine.addProperty("del", true);
        else mine.addProperty("fv", bool(t, "fv"));
        mine.addProperty("updt", date(now()));
        talks(fr).put(it, mine);
        push("u:" + fr, "update talk", mine.toString(), c);
        ack(ack, "ok");
    }

    private Map<String, JsonObject> talks(String owner) {
        return talks.computeIfAbsent(owner, k -> new LinkedHashMap<>());
    }

    private JsonObject talk(String owner, String it) {
        return talks.containsKey(owner) ? talks.get(owner).get(it) : null;
    }

    /** A TalkChat as its owner sees it, not deleted: fr = the owner, to = the other participant. */
    private static JsonObject copy(String it, String owner, String to, JsonElement tp, String updt, boolean fv) {
        JsonObject t = new JsonObject();
        t.addProperty("it", it);
        t.addProperty("to", to);
        t.addProperty("fr", owner);
        t.add("tp", tp);
        t.addProperty("updt", updt);
        t.addProperty("fv", fv);
        t.addProperty("del", false);
        return t;
    }

    private JsonArray configsJson() {
        JsonArray out = new JsonArray();
        configs.forEach((name, value) -> {
            JsonObject c = new JsonObject();
            c.addProperty("name", name);
            c.addProperty("value", value);
            out.add(c);
        });
        return out;
    }

    private synchronized String loginMethods() {
        JsonObject lm = new JsonObject();
        methods.forEach(lm::addProperty);
        lm.addProperty("awaysShowCaptcha", false);
        lm.add("configs", configsJson());
        return lm.toString();
    }

    /** POST /upload: headers uid and bucket, multipart parts "file"; answers each file's id. */
    private String upload(FullHttpRequest req) throws Exception {
        String bucket = req.headers().get("bucket");
        HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(new DefaultHttpDataFactory(false), req);
        try {
            JsonArray out = new JsonArray();
            for (InterfaceHttpData part : decoder.getBodyHttpDatas()) {
                if (part instanceof FileUpload && !empty(bucket)) {
                    FileUpload f = (FileUpload) part;
                    String id = UUID.randomUUID().toString();
                    files.put(bucket + "/" + id, f.get());
                    fileTypes.put(bucket + "/" + id, f.getContentType());
                    JsonObject o = new JsonObject();
                    o.addProperty("originalname", f.getFilename());
                    o.addProperty("bucketName", bucket);
                    o.addProperty("id", id);
                    o.addProperty("size", f.get().length);
                    out.add(o);
                }
            }
            JsonObject res = new JsonObject();
            res.addProperty("error_code", out.size() > 0 ? 0 : 1);
            if (out.size() == 0) res.addProperty("err_desc", "no file or no bucket");
            res.add("files", out);
            return res.toString();
        } finally {
            decoder.destroy();
        }
    }

    /** Serves the plain HTTP routes; everything under /chat/ goes on to socket.io. */
    private final class HttpRoutes extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (!(msg instanceof FullHttpRequest)) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest req = (FullHttpRequest) msg;
            String path = new QueryStringDecoder(req.uri()).path();
            if (path.startsWith("/chat/")) {
                ctx.fireChannelRead(msg);
                return;
            }
            try {
                String[] parts = path.split("/");
                byte[] file = parts.length == 4 && parts[1].equals("file") ? files.get(parts[2] + "/" + parts[3]) : null;
                if (HttpMethod.GET.equals(req.method()) && path.equals("/login/methods")) {
                    reply(ctx, HttpResponseStatus.OK, loginMethods().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
                } else if (HttpMethod.POST.equals(req.method()) && path.equals("/upload")) {
                    reply(ctx, HttpResponseStatus.OK, upload(req).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
                } else if (HttpMethod.GET.equals(req.method()) && file != null) {
                    reply(ctx, HttpResponseStatus.OK, file, fileTypes.get(parts[2] + "/" + parts[3]));
                } else {
                    reply(ctx, HttpResponseStatus.NOT_FOUND, new byte[0], "text/plain");
                }
            } finally {
                req.release();
            }
        }

        private void reply(ChannelHandlerContext ctx, HttpResponseStatus status, byte[] body, String type) {
            FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.wrappedBuffer(body));
            res.headers().set(HttpHeaderNames.CONTENT_TYPE, type == null ? "application/octet-stream" : type);
            res.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, body.length);
            ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
        }
    }

    /**
     * netty-socketio never answers the long-poll GET of a session that ends while on polling, which holds one of the
     * client's okhttp slots until its read timeout: remember each unanswered GET so that the disconnect closes it.
     */
    private final class PollTracker extends ChannelDuplexHandler {
        private volatile String sid;

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (msg instanceof FullHttpRequest) {
                FullHttpRequest req = (FullHttpRequest) msg;
                QueryStringDecoder q = new QueryStringDecoder(req.uri());
                if (HttpMethod.GET.equals(req.method()) && q.path().startsWith("/chat/") && q.parameters().containsKey("sid")
                        && List.of("polling").equals(q.parameters().get("transport"))) {
                    sid = q.parameters().get("sid").get(0);
                    pendingPolls.put(sid, ctx.channel());
                }
            }
            ctx.fireChannelRead(msg);
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
            if (msg instanceof HttpResponse && sid != null) {
                pendingPolls.remove(sid, ctx.channel());
                sid = null;
            }
            ctx.write(msg, promise);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            if (sid != null) pendingPolls.remove(sid, ctx.channel());
            super.channelInactive(ctx);
        }
    }

    private interface Handler {
        void handle(SocketIOClient client, String uid, String data, AckRequest ack) throws Exception;
    }

    /** One socket.io event: its single argument as a String, handled under the server's lock. */
    private void on(String event, Handler handler) {
        io.addEventListener(event, Object.class, (c, data, ack) -> {
            String value = data instanceof String || data == null ? (String) data : new Gson().toJson(data);
            synchronized (this) {
                handler.handle(c, uid(c), value, ack);
            }
        });
    }

    private static void ack(AckRequest ack, Object... values) {
        if (ack.isAckRequested()) ack.sendAckData(values);
    }

    /** Sends a JSON string to every socket in the room except one. */
    private void push(String room, String event, String json, SocketIOClient except) {
        for (SocketIOClient o : io.getRoomOperations(room).getClients()) {
            if (except == null || !o.getSessionId().equals(except.getSessionId())) o.sendEvent(event, json);
        }
    }

    private static String uid(SocketIOClient c) {
        return c.getHandshakeData().getSingleUrlParam("uid");
    }

    private static String owner(JsonObject o, String uid) {
        return empty(str(o, "fr")) ? (empty(str(o, "uid")) ? uid : str(o, "uid")) : str(o, "fr");
    }

    private static JsonObject obj(String json) {
        return new JsonParser().parse(json).getAsJsonObject();
    }

    private static JsonObject child(JsonObject o, String key) {
        if (!(o.get(key) instanceof JsonObject)) o.add(key, new JsonObject());
        return o.getAsJsonObject(key);
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    private static int status(JsonObject m) {
        return m.has(M_STATUS) && !m.get(M_STATUS).isJsonNull() ? m.get(M_STATUS).getAsInt() : 1;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** Server time in ms, strictly increasing, so that every change sorts after the one before. */
    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    /** The app's date form: UTC, yyyy-MM-dd'T'HH:mm:ss.SSS'Z'. */
    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String date(long time) {
        return format().format(new Date(time));
    }

    private static long time(JsonElement e) {
        try {
            return format().parse(e.getAsString()).getTime();
        } catch (Exception ex) {
            return 0;
        }
    }

    /** SocketIOServer builds a default initializer (with a timer) that setPipelineFactory discards: stop its timer. */
    private void stopDefaultScheduler() {
        try {
            Field f = SocketIOServer.class.getDeclaredField("pipelineFactory");
            Field s = SocketIOChannelInitializer.class.getDeclaredField("scheduler");
            f.setAccessible(true);
            s.setAccessible(true);
            ((com.corundumstudio.socketio.scheduler.CancelableScheduler) s.get(f.get(io))).shutdown();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // only a leak warning at GC
        }
    }

    /** Stops at once: SocketIOServer.stop() waits Netty's 2 s quiet period per event loop group. */
    @Override
    public void close() {
        try {
            for (String name : new String[]{"bossGroup", "workerGroup"}) {
                Field f = SocketIOServer.class.getDeclaredField(name);
                f.setAccessible(true);
                ((EventLoopGroup) f.get(io)).shutdownGracefully(0, 2, TimeUnit.SECONDS).syncUninterruptibly();
            }
            pipeline.stop();
        } catch (ReflectiveOperationException | RuntimeException e) {
            io.stop();
        }
    }

    /** Standalone: [port], 3000 by default. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3000;
        Runtime.getRuntime().addShutdownHook(new Thread(start(port)::close));
        System.out.println("chat server on http://localhost:" + port + " (socket.io path /chat)");
    }
}
