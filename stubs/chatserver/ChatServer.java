/*
 * Stand-in for the customer-service backend: a small HTTP + WebSocket server on 127.0.0.1 that speaks
 * the protocol of app.net.FrameEncoder / app.net.SocketClient. It keeps guest and signed sessions,
 * conversations with an agent whose reply is made from each visitor message, history pages, ratings,
 * read marks, profile updates and suggestions built from the visitor's own questions. It stops itself
 * after its lifetime. Console: java -cp <android-all jar> stubs/chatserver/ChatServer.java [port] [seconds]
 */
package chatserver;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatServer {
    static final int PAGE = 20;

    static final class Account { String token, visitorId, nickname = "", phone = "", password = ""; }
    static final class Message { String id, role, name, text, at; }
    static final class Conversation {
        String id, token, agent, status = "active", startedAt, endedAt; int rating, unread;
        final List<Message> messages = new ArrayList<>();
    }

    final ServerSocket server;
    final Thread accept;
    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, String> tickets = new HashMap<>();
    final List<Conversation> conversations = new ArrayList<>();
    final Map<Socket, Set<String>> sockets = new HashMap<>();
    int seq;

    public ChatServer(int port, long lifetimeMs) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> serve(s));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) { return; }
            }
        });
        accept.setDaemon(true);
        accept.start();
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() { public void run() { stop(); } }, lifetimeMs);
    }

    public int port() { return server.getLocalPort(); }

    /** Returns once the port is free: the listening socket is only released when the accept thread leaves accept(). */
    public void stop() {
        try { server.close(); } catch (IOException ignored) { }
        dropSockets();
        try { if (Thread.currentThread() != accept) accept.join(); } catch (InterruptedException ignored) { }
    }

    /** Closes every open WebSocket without a close frame, as a lost connection. */
    public synchronized void dropSockets() {
        for (Socket s : sockets.keySet()) try { s.close(); } catch (IOException ignored) { }
        sockets.clear();
    }

    public static void main(String[] args) throws Exception {
        ChatServer s = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                1000L * (args.length > 1 ? Long.parseLong(args[1]) : 600));
        System.out.println("chat stand-in on 127.0.0.1:" + s.port());
        while (!s.server.isClosed()) Thread.sleep(500);
    }

    // ─── HTTP ─────────────────────────────────────────────────────────────
    void serve(Socket s) {
        try {
            s.setSoTimeout(120_000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = line(in);
            Map<String, String> headers = new HashMap<>();
            for (String l = line(in); !l.isEmpty(); l = line(in)) {
                int c = l.indexOf(':');
                if (c > 0) headers.put(l.substring(0, c).trim().toLowerCase(Locale.ROOT), l.substring(c + 1).trim());
            }
            String target = requestLine.split(" ")[1];
            if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) { socket(s, in, target, headers); return; }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            for (int n = 0; n < body.length; ) n += Math.max(0, in.read(body, n, body.length - n));
            String auth = headers.getOrDefault("authorization", "");
            JSONObject reply;
            int status = 200;
            try {
                reply = new JSONObject().put("code", 0).put("message", "")
                        .put("data", route(target.replaceFirst("^/+", ""), auth.startsWith("Bearer ") ? auth.substring(7) : "",
                                new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8))));
            } catch (Fail f) {
                status = f.code == 401 ? 401 : 200;
                reply = new JSONObject().put("code", f.code).put("message", f.getMessage());
            }
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            OutputStream o = s.getOutputStream();
            o.write(("HTTP/1.1 " + status + " X\r\nContent-Type: application/json\r\nContent-Length: " + out.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            o.write(out);
            o.flush();
            s.close();
        } catch (Exception e) {
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    static final class Fail extends Exception { final int code; Fail(int c, String m) { super(m); code = c; } }

    synchronized JSONObject route(String path, String token, JSONObject b) throws Exception {
        switch (path) {
            case "session/guest": {
                String vid = b.optString("visitor_id", "");
                Account a = newAccount(vid.isEmpty() ? "v-" + b.optString("device_id", "") : vid);
                JSONObject attrs = b.optJSONObject("attributes");
                a.nickname = attrs == null ? "" : attrs.optString("nickname", "");
                return login(a);
            }
            case "session/signed": {
                if (b.optString("uid", "").isEmpty() || b.optLong("ts", 0) <= 0) throw new Fail(400, "uid and ts required");
                Account a = newAccount("u-" + b.optString("uid"));
                JSONObject attrs = b.optJSONObject("attributes");
                a.nickname = attrs == null || attrs.optString("nickname", "").isEmpty() ? b.optString("uid") : attrs.optString("nickname");
                return login(a);
            }
            case "register": {
                if (b.optString("password", "").length() < 6) throw new Fail(400, "password too short");
                Account a = newAccount("p-" + b.optString("phone"));
                a.phone = b.optString("phone");
                a.password = b.optString("password");
                a.nickname = b.optString("nickname", "");
                return login(a);
            }
            case "api/10014":
                for (Account a : accounts.values())
                    if (!a.phone.isEmpty() && a.phone.equals(b.optString("phone")) && a.password.equals(b.optString("password"))) return login(a);
                throw new Fail(403, "wrong phone or password");
        }
        Account a = accounts.get(token);
        if (a == null) throw new Fail(401, "unauthorized");
        Conversation open = open(token);
        Conversation named = null;
        for (Conversation c : conversations) if (c.token.equals(token) && c.id.equals(b.optString("id"))) named = c;
        switch (path) {
            case "api/10040": {
                String ticket = UUID.randomUUID().toString();
                tickets.put(ticket, token);
                return new JSONObject().put("ticket", ticket);
            }
            case "api/10018": return status(named != null ? named : open);
            case "api/10020":
                if (named != null) open = named;
                if (open == null || "closed".equals(open.status)) throw new Fail(404, "no open conversation");
                open.status = "closed";
                open.endedAt = now();
                push(open.id, event("conversation.updated", new JSONObject().put("conversation_id", open.id).put("status", "closed").put("reason", "visitor")));
                return new JSONObject();
            case "conversation": return status(open != null ? open : start(token));
            case "message": {
                String text = b.optString("content", "").trim();
                if (text.isEmpty()) throw new Fail(400, "empty message");
                Conversation c = open != null ? open : start(token);
                add(c, "visitor", a.nickname, text);
                add(c, "agent", c.agent, reply(text));
                return status(c);
            }
            case "messages": {
                Conversation c = find(token, b.optString("conversation_id"));
                int end = c.messages.size();
                String before = b.optString("before", "");
                for (int i = 0; i < c.messages.size(); i++) if (c.messages.get(i).id.equals(before)) end = i;
                JSONArray page = new JSONArray();
                for (int i = Math.max(0, end - PAGE); i < end; i++) page.put(json(c.messages.get(i)));
                return new JSONObject().put("messages", page);
            }
            case "conversations": {
                JSONArray list = new JSONArray();
                for (int i = conversations.size() - 1; i >= 0; i--) {
                    Conversation c = conversations.get(i);
                    if (!c.token.equals(token)) continue;
                    list.put(new JSONObject().put("id", c.id).put("started_at", c.startedAt).put("ended_at", c.endedAt == null ? "" : c.endedAt)
                            .put("kind", "agent").put("agent_name", c.agent).put("rating", c.rating)
                            .put("last_message", c.messages.isEmpty() ? "" : c.messages.get(c.messages.size() - 1).text));
                }
                return new JSONObject().put("conversations", list);
            }
            case "read": find(token, b.optString("conversation_id")).unread = 0; return new JSONObject();
            case "unread": {
                int n = 0;
                for (Conversation c : conversations) if (c.token.equals(token) && c != open) n += c.unread;
                return new JSONObject().put("unread", n);
            }
            case "rating": {
                int r = b.optInt("rating", 0);
                if (r < 1 || r > 5) throw new Fail(400, "rating must be 1 to 5");
                Conversation c = find(token, b.optString("conversation_id"));
                c.rating = r;
                return new JSONObject().put("rating_id", conversations.indexOf(c) + 1);
            }
            case "profile": {
                if (b.has("nickname")) {
                    String np = b.optString("new_password", "");
                    if (!np.equals(b.optString("confirm_password", ""))) throw new Fail(400, "passwords differ");
                    if (!np.isEmpty() && !a.password.equals(b.optString("old_password", ""))) throw new Fail(403, "old password wrong");
                    if (!np.isEmpty()) a.password = np;
                    if (!b.optString("nickname", "").trim().isEmpty()) a.nickname = b.optString("nickname").trim();
                }
                return new JSONObject().put("user_id", a.visitorId).put("nickname", a.nickname).put("phone", a.phone);
            }
            case "suggestions": {
                LinkedHashSet<String> asked = new LinkedHashSet<>();
                for (int i = conversations.size() - 1; i >= 0; i--)
                    if (conversations.get(i).token.equals(token))
                        for (Message m : conversations.get(i).messages) if ("visitor".equals(m.role)) asked.add(m.text);
                return new JSONObject().put("suggestions", new JSONArray(new ArrayList<>(asked).subList(0, Math.min(5, asked.size()))));
            }
        }
        throw new Fail(404, "unknown path " + path);
    }

    Account newAccount(String visitorId) {
        Account a = new Account();
        a.token = UUID.randomUUID().toString();
        a.visitorId = visitorId;
        accounts.put(a.token, a);
        return a;
    }

    static JSONObject login(Account a) throws Exception {
        return new JSONObject().put("token", a.token).put("visitor_id", a.visitorId).put("nickname", a.nickname);
    }

    Conversation open(String token) {
        for (Conversation c : conversations) if (c.token.equals(token) && !"closed".equals(c.status)) return c;
        return null;
    }

    Conversation find(String token, String id) throws Fail {
        for (Conversation c : conversations) if (c.token.equals(token) && c.id.equals(id)) return c;
        throw new Fail(404, "no such conversation");
    }

    Conversation start(String token) {
        Conversation c = new Conversation();
        c.id = "c" + (conversations.size() + 1);
        c.token = token;
        c.agent = "Agent " + (conversations.size() % 3 + 1);
        c.startedAt = now();
        conversations.add(c);
        return c;
    }

    JSONObject status(Conversation c) throws Exception {
        JSONObject s = new JSONObject().put("agents_online", 1);
        if (c == null) return s.put("status", "none");
        return s.put("conversation_id", c.id).put("status", c.status).put("agent_name", c.agent).put("position", 0);
    }

    /** The agent answers from the visitor's words. */
    static String reply(String text) {
        return "You wrote \"" + text + "\" (" + text.codePointCount(0, text.length()) + " characters); an agent is looking into it.";
    }

    Message add(Conversation c, String role, String name, String text) {
        Message m = new Message();
        m.id = "m" + (++seq);
        m.role = role;
        m.name = name;
        m.text = text;
        m.at = Instant.ofEpochMilli(System.currentTimeMillis() + seq).toString();
        c.messages.add(m);
        if ("agent".equals(role)) c.unread++;
        return m;
    }

    static JSONObject json(Message m) throws Exception {
        return new JSONObject().put("id", m.id).put("sender_role", m.role).put("sender_name", m.name)
                .put("created_at", m.at).put("content", new JSONObject().put("text", m.text));
    }

    static String now() { return Instant.now().toString(); }

    static JSONObject event(String type, JSONObject payload) throws Exception {
        return new JSONObject().put("type", type).put("payload", payload);
    }

    // ─── WebSocket ────────────────────────────────────────────────────────
    void socket(Socket s, InputStream in, String target, Map<String, String> headers) throws Exception {
        Map<String, String> q = new HashMap<>();
        String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
        for (String kv : query.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) q.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
        }
        String token;
        synchronized (this) {
            token = q.containsKey("ticket") ? tickets.remove(q.get("ticket")) : q.get("token");
            if (token == null || !accounts.containsKey(token)) {
                s.getOutputStream().write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                s.close();
                return;
            }
            sockets.put(s, new HashSet<>());
        }
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
                (headers.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8)));
        // The handshake does not look at Sec-WebSocket-Version and offers no subprotocol or
        // extension. An RFC 6455 server aborts the handshake with an HTTP error when the version
        // is one it does not understand.
        s.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + accept + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        send(s, 1, event("connected", new JSONObject()).toString().getBytes(StandardCharsets.UTF_8));
        while (true) {
            // The FIN and reserved bits are never examined, and each frame is handled on its own
            // opcode. A text message split into continuation frames (opcode 0) therefore never
            // reaches onText, unlike a full RFC 6455 endpoint, which reassembles fragments.
            int b0 = in.read(), b1 = in.read();
            if (b0 < 0 || b1 < 0) break;
            long len = b1 & 0x7F;
            if (len == 126) len = (in.read() << 8) | in.read();
            else if (len == 127) { len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | in.read(); }
            byte[] mask = new byte[4];
            // Frames without the mask bit are read as they arrive. The standard has a server close
            // the connection when a client frame is unmasked.
            if ((b1 & 0x80) != 0) for (int i = 0; i < 4; i++) mask[i] = (byte) in.read();
            byte[] p = new byte[(int) len];
            for (int i = 0; i < p.length; i++) p[i] = (byte) (in.read() ^ mask[i & 3]);
            int op = b0 & 0x0F;
            // The close answer carries no status code, where RFC 6455 endpoints typically echo the
            // code they received.
            if (op == 8) { send(s, 8, new byte[0]); break; }
            if (op == 9) send(s, 10, p);
            if (op == 1) onText(s, token, new JSONObject(new String(p, StandardCharsets.UTF_8)));
        }
        synchronized (this) { sockets.remove(s); }
        s.close();
    }

    void onText(Socket s, String token, JSONObject msg) throws Exception {
        JSONObject p = msg.optJSONObject("payload");
        if (p == null) p = new JSONObject();
        String cid = p.optString("conversation_id", "");
        synchronized (this) {
            Conversation c;
            try { c = find(token, cid); } catch (Fail f) {
                send(s, 1, event("error", new JSONObject().put("client_msg_id", p.optString("client_msg_id", "")).put("message", f.getMessage())).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if ("conversation.join".equals(msg.optString("type"))) {
                sockets.get(s).add(cid);
                send(s, 1, event("conversation.joined", new JSONObject().put("conversation_id", cid).put("status", c.status)).toString().getBytes(StandardCharsets.UTF_8));
            } else if ("message.send".equals(msg.optString("type"))) {
                String text = p.optString("content", "").trim();
                if (text.isEmpty() || "closed".equals(c.status)) {
                    send(s, 1, event("error", new JSONObject().put("client_msg_id", p.optString("client_msg_id", ""))
                            .put("message", text.isEmpty() ? "empty message" : "conversation closed")).toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Message m = add(c, "visitor", accounts.get(token).nickname, text);
                send(s, 1, event("message.ack", new JSONObject().put("client_msg_id", p.optString("client_msg_id", ""))
                        .put("message_id", m.id).put("seq", seq).put("created_at", m.at)).toString().getBytes(StandardCharsets.UTF_8));
                push(cid, event("message.new", new JSONObject().put("conversation_id", cid).put("message", json(add(c, "agent", c.agent, reply(text))))));
            }
        }
    }

    synchronized void push(String cid, JSONObject event) {
        byte[] bytes = event.toString().getBytes(StandardCharsets.UTF_8);
        for (Map.Entry<Socket, Set<String>> e : sockets.entrySet())
            if (e.getValue().contains(cid)) try { send(e.getKey(), 1, bytes); } catch (IOException ignored) { }
    }

    static void send(Socket s, int op, byte[] p) throws IOException {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0x80 | op);
        if (p.length < 126) f.write(p.length);
        else if (p.length < 65536) { f.write(126); f.write(p.length >> 8); f.write(p.length); }
        else { f.write(127); for (int i = 7; i >= 0; i--) f.write((int) ((long) p.length >> (8 * i))); }
        f.write(p);
        synchronized (s) { s.getOutputStream().write(f.toByteArray()); s.getOutputStream().flush(); }
    }

    static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) { if (c < 0) throw new EOFException(); if (c != '\r') b.append((char) c); }
        return b.toString();
    }
}
