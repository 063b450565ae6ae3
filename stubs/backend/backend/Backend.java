/*
 * Replacement for the app's backend (the real one can't be had here): its REST API, its Pusher
 * service (port + 1) and the auth endpoint, on 127.0.0.1, working from stubs/backend/data.json.
 * Since the rep's console is not here either, plain controls under /rep/ act as the rep.
 * Run: see README. Point the app at it with -Dvideochat.backend=127.0.0.1:PORT.
 */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    private static final ObjectMapper json = new ObjectMapper();
    private static final String API = "/api/v5/video_chat";
    /** answered_at as ChatActivity's Gson reads it */
    private static final SimpleDateFormat ANSWERED_AT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    private static final Pattern CALL_PATH = Pattern.compile(API + "/calls/(\\d+)(/\\w+)?");
    private static final Pattern REP_PATH = Pattern.compile("/rep/(calls|channels)/(\\d+)(/\\w+)?");

    private final File dataFolder;
    private final String root;
    private final HttpServer http;
    /** One per process: the port of a stopped one can't be bound again at once. */
    private static PusherService pusher;
    private final Map<String, ObjectNode> accounts = new LinkedHashMap<>();
    private final Map<Long, ObjectNode> channels = new LinkedHashMap<>();
    /** access token (OAuth) or app token (token exchange): its account */
    private final Map<String, ObjectNode> accessTokens = new HashMap<>();
    private final Map<String, ObjectNode> appTokens = new HashMap<>();
    /** call id: {call, connections, account, channel_id, rating, messages} */
    private final Map<Long, ObjectNode> calls = new LinkedHashMap<>();
    private long nextId = 1;

    public static void main(String[] args) throws Exception {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8380, new File("stubs/backend"));
        System.out.println("Backend on http://127.0.0.1:" + backend.http.getAddress().getPort() + ", Pusher on port " + pusher.getPort());
    }

    /** Starts both services on 127.0.0.1: REST on port, Pusher on port + 1. */
    public static Backend start(int port, File dataFolder) throws IOException {
        return new Backend(port, dataFolder);
    }

    private Backend(int port, File dataFolder) throws IOException {
        this.dataFolder = dataFolder;
        root = "http://127.0.0.1:" + port;
        JsonNode data = json.readTree(new File(dataFolder, "data.json"));
        for (JsonNode account : data.get("accounts")) {
            accounts.put(account.get("email").asText(), (ObjectNode) account);
        }
        for (JsonNode channel : data.get("channels")) {
            channels.put(channel.get("id").asLong(), ((ObjectNode) channel).put("pusher_channel", "presence-channel-" + channel.get("id").asLong()));
        }
        if (pusher == null) {
            pusher = new PusherService(port + 1);
            pusher.start();
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json";
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/thumbs/")) {
                body = Files.readAllBytes(new File(dataFolder, "thumbs/" + new File(path).getName()).toPath());
                type = "image/png";
            } else {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonNode reply;
                synchronized (this) {
                    reply = route(exchange, exchange.getRequestMethod() + " " + path, text);
                }
                status = reply.get("status").asInt();
                body = reply.get("body").toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (IOException | RuntimeException e) {
            status = 404;
            body = error("見つかりません").toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** {status, body} of the request. */
    private JsonNode route(HttpExchange exchange, String request, String text) throws IOException {
        if (request.equals("POST /oauth/token")) {
            JsonNode body = json.readTree(text);
            ObjectNode account = accounts.get(body.path("username").asText());
            if (!body.path("grant_type").asText().equals("password") || account == null
                    || !account.get("password").asText().equals(body.path("password").asText())) {
                return reply(400, json.createObjectNode().put("error", "invalid_grant"));
            }
            String token = UUID.randomUUID().toString();
            accessTokens.put(token, account);
            return reply(200, json.createObjectNode().put("access_token", token).put("token_type", "bearer"));
        }
        if (request.equals("POST " + API + "/token_exchange")) {
            ObjectNode account = accessTokens.get(json.readTree(text).path("access_token").asText());
            if (account == null) {
                return reply(401, error("アクセストークンが無効です"));
            }
            String token = UUID.randomUUID().toString();
            appTokens.put(token, account);
            return reply(200, json.createObjectNode().put("token", token));
        }
        if (request.startsWith("POST /rep/")) {
            return rep(request.substring(5), text.isEmpty() ? json.createObjectNode() : json.readTree(text));
        }
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        ObjectNode account = appTokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (account == null) {
            return reply(401, error("ログインしてください"));
        }
        if (request.equals("POST " + API + "/pusher/auth")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : text.split("&")) {
                String[] keyAndValue = pair.split("=", 2);
                form.put(keyAndValue[0], URLDecoder.decode(keyAndValue.length > 1 ? keyAndValue[1] : "", StandardCharsets.UTF_8));
            }
            String channelData = json.createObjectNode().put("user_id", account.get("id").asText()).toString();
            return reply(200, json.createObjectNode()
                    .put("auth", pusher.sign(form.get("socket_id"), form.get("channel_name"), channelData))
                    .put("channel_data", channelData));
        }
        if (request.equals("GET " + API + "/channels")) {
            ObjectNode body = json.createObjectNode();
            ArrayNode list = body.putArray("channels");
            for (ObjectNode channel : channels.values()) {
                list.add(channelJson(channel));
            }
            return reply(200, body);
        }
        if (request.equals("GET " + API + "/user_details")) {
            ObjectNode body = json.createObjectNode();
            body.putObject("user_details")
                    .put("video_chat_minutes", account.get("minutes_used").asInt())
                    .put("video_chat_minutes_allocated", account.get("minutes_allocated").asInt());
            return reply(200, body);
        }
        if (request.equals("POST " + API + "/calls")) {
            return createCall(account, json.readTree(text));
        }
        Matcher matcher = CALL_PATH.matcher(request.substring(request.indexOf(' ') + 1));
        ObjectNode call = matcher.matches() ? calls.get(Long.parseLong(matcher.group(1))) : null;
        if (call == null || call.get("account").asLong() != account.get("id").asLong()) {
            return reply(404, error("見つかりません"));
        }
        String action = String.valueOf(matcher.group(2));
        if (action.equals("/connected")) {
            call.put("user_connected", true);
        } else if (action.equals("/disconnect")) {
            endCall(call, null);
        } else if (action.equals("/messages")) {
            sendChat(call, call.get("connections").get(0), json.readTree(text).path("data").path("message").asText(), account.get("name").asText());
        } else if (action.equals("/rating")) {
            call.put("rating", json.readTree(text).path("call_rating").path("rating").asInt());
        } else {
            return reply(404, error("見つかりません"));
        }
        return reply(200, callJson(call));
    }

    private ObjectNode createCall(ObjectNode account, JsonNode request) {
        ObjectNode channel = channels.get(request.path("channel_id").asLong());
        if (channel == null || !channel.get("available").asBoolean()) {
            return reply(422, error("このチャンネルは現在受付時間外です"));
        }
        if (queueCount(channel) >= channel.get("queue_limit").asInt()) {
            return reply(422, error("このチャンネルは混み合っています"));
        }
        if (account.get("minutes_used").asInt() >= account.get("minutes_allocated").asInt()) {
            return reply(422, error("ご利用可能な時間が残っていません"));
        }
        long id = nextId++;
        ObjectNode call = json.createObjectNode().put("account", account.get("id").asLong()).put("channel_id", channel.get("id").asLong())
                .put("requested_call_time", request.path("requested_call_time").asInt());
        call.putObject("call").put("id", id).put("state", "queue")
                .put("opentok_session_id", "session-" + UUID.randomUUID()).put("opentok_token", "token-" + UUID.randomUUID())
                .put("opentok_api_key", "opentok-key").put("pusher_channel", "presence-call-" + id)
                .putNull("answered_at").put("text_chat_enabled", true).putNull("reason_for_ending_message").putNull("receiver");
        call.putArray("connections").addObject().put("id", nextId++).put("owner_type", "VideoChat::User");
        call.putArray("messages");
        calls.put(id, call);
        channelUpdate(channel);
        return reply(201, callJson(call));
    }

    /** The rep's side: answer, chat, text_chat (on or off) and end a call; change a channel. */
    private JsonNode rep(String path, JsonNode body) {
        Matcher matcher = REP_PATH.matcher(path);
        matcher.matches();
        long id = Long.parseLong(matcher.group(2));
        if (matcher.group(1).equals("channels")) {
            ObjectNode channel = channels.get(id);
            for (String field : new String[]{"available", "queue_limit"}) {
                if (body.has(field)) {
                    channel.set(field, body.get(field));
                }
            }
            channelUpdate(channel);
            return reply(200, channelJson(channel));
        }
        ObjectNode call = calls.get(id);
        ObjectNode details = (ObjectNode) call.get("call");
        String channel = details.get("pusher_channel").asText();
        String action = String.valueOf(matcher.group(3));
        if (action.equals("/answer")) {
            details.put("state", "connecting");
            details.putObject("receiver").put("name", body.path("name").asText("担当者"));
            pusher.trigger(channel, "call_connecting", callJson(call));
            call.put("answered_ms", System.currentTimeMillis());
            details.put("state", "connected").put("answered_at", ANSWERED_AT.format(new Date()));
            ((ArrayNode) call.get("connections")).addObject().put("id", nextId++).put("owner_type", "VideoChat::Rep");
            pusher.trigger(channel, "call_connected", callJson(call));
            channelUpdate(channels.get(call.get("channel_id").asLong()));
        } else if (action.equals("/chat")) {
            sendChat(call, call.get("connections").get(1), body.path("message").asText(), details.path("receiver").path("name").asText());
        } else if (action.equals("/text_chat")) {
            details.put("text_chat_enabled", body.path("enabled").asBoolean());
            pusher.trigger(channel, "call_update", callJson(call));
        } else if (action.equals("/end")) {
            endCall(call, body.path("reason").asText(null));
        }
        return reply(200, call);
    }

    private void sendChat(ObjectNode call, JsonNode connection, String message, String name) {
        ObjectNode chat = json.createObjectNode();
        chat.putObject("chat_message").put("id", nextId++).put("connection_id", connection.get("id").asLong())
                .put("call_id", call.get("call").get("id").asLong()).put("message", message).put("name", name);
        ((ArrayNode) call.get("messages")).add(chat.get("chat_message"));
        pusher.trigger(call.get("call").get("pusher_channel").asText(), "chat", chat);
    }

    /** Ends the call once: an answered call's minutes (started minutes count whole) go to the account. */
    private void endCall(ObjectNode call, String reason) {
        ObjectNode details = (ObjectNode) call.get("call");
        if (details.get("state").asText().equals("ended")) {
            return;
        }
        details.put("state", "ended").put("reason_for_ending_message", reason);
        if (call.has("answered_ms")) {
            long seconds = (System.currentTimeMillis() - call.get("answered_ms").asLong()) / 1000;
            ObjectNode account = accountById(call.get("account").asLong());
            account.put("minutes_used", account.get("minutes_used").asInt() + (int) Math.max(1, (seconds + 59) / 60));
        }
        if (reason != null) {
            pusher.trigger(details.get("pusher_channel").asText(), "call_ended", callJson(call));
        }
        channelUpdate(channels.get(call.get("channel_id").asLong()));
    }

    private void channelUpdate(ObjectNode channel) {
        pusher.trigger(channel.get("pusher_channel").asText(), "channel_update", channelJson(channel));
    }

    private ObjectNode accountById(long id) {
        return accounts.values().stream().filter(account -> account.get("id").asLong() == id).findFirst().orElseThrow();
    }

    private int queueCount(JsonNode channel) {
        return (int) calls.values().stream().filter(call -> call.get("channel_id").asLong() == channel.get("id").asLong()
                && !call.get("call").get("state").asText().matches("connected|ended")).count();
    }

    private ObjectNode channelJson(ObjectNode channel) {
        ObjectNode reply = channel.deepCopy();
        reply.putObject("cover_image").put("thumb", root + reply.remove("thumb").asText());
        return reply.put("queue_count", queueCount(channel)).put("call_queues_url", root + API + "/calls");
    }

    private static ObjectNode callJson(ObjectNode call) {
        ObjectNode reply = json.createObjectNode();
        reply.set("call", call.get("call"));
        reply.set("connections", call.get("connections"));
        return reply;
    }

    private static ObjectNode error(String message) {
        ObjectNode body = json.createObjectNode();
        body.putObject("error").put("message", message);
        return body;
    }

    private static ObjectNode reply(int status, JsonNode body) {
        ObjectNode reply = json.createObjectNode().put("status", status);
        reply.set("body", body);
        return reply;
    }
}
