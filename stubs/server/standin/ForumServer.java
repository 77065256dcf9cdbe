/*
 * Stand-in for the forum's own server (a forum site's XML-RPC interface for mobile apps), which is
 * not part of this project. It answers, on Apache XML-RPC's server at /forum of StandInServer, the
 * methods the app's forum client (app.core.data.forum.ForumStore) calls, doing the work on state
 * kept in memory and seeded at each start from stubs/server/forum.json: members, sessions, the
 * forum tree, topics with their posts, read and subscribe flags, conversations, messages. Every method takes the session first ("" for a guest); names travel as base64
 * (byte[]), records as structs (HashMap), and a refusal is a fault with its message.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class ForumServer implements HttpHandler {
    private final String siteUrl;
    private final Data data;
    private final Map<String, User> sessions = new HashMap<>();
    private final XmlRpcStreamServer rpc = new XmlRpcStreamServer() { };

    /** siteUrl: the forum's address, which the config hands out for links to it. */
    ForumServer(String siteUrl) throws IOException {
        this.siteUrl = siteUrl;
        data = new Gson().fromJson(Files.readString(Paths.get("stubs", "server", "forum.json")), Data.class);
        long now = System.currentTimeMillis();
        for (Conversation c : data.conversations) c.posts.forEach(p -> p.at = now - p.age * 60000);
        for (Topic t : data.topics) t.posts.forEach(p -> p.at = now - p.age * 60000);
        data.messages.forEach(p -> p.at = now - p.age * 60000);
        rpc.setHandlerMapping(method -> request -> {
            synchronized (this) {
                return answer(method, request);
            }
        });
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, 0);
        try {
            rpc.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
                public InputStream newInputStream() {
                    return exchange.getRequestBody();
                }

                public OutputStream newOutputStream() {
                    return exchange.getResponseBody();
                }

                public void close() {
                    exchange.close();
                }
            });
        } catch (XmlRpcException e) {
            throw new IOException(e);
        }
    }

    private Object answer(String method, XmlRpcRequest r) throws XmlRpcException {
        User me = sessions.get((String) r.getParameter(0));
        switch (method) {
            case "get_config": {
                Map<String, Object> config = new HashMap<>(data.config);
                config.put("site_url", siteUrl);
                return config;
            }
            case "login": {
                User user = member(name(r, 1));
                if (user == null || !user.password.equals(r.getParameter(2))) {
                    throw new XmlRpcException("Wrong user name or password.");
                }
                return openSession(user);
            }
            case "logout":
                return sessions.remove((String) r.getParameter(0)) != null;
            case "register": {
                String name = name(r, 1);
                if (name.isEmpty() || member(name) != null) throw new XmlRpcException("The name " + name + " is taken.");
                User user = new User();
                user.id = String.valueOf(data.users.size() + 1);
                user.name = name;
                user.password = (String) r.getParameter(2);
                user.email = (String) r.getParameter(3);
                data.users.add(user);
                return openSession(user);
            }
            case "get_messages": {
                signedIn(me);
                return posts(data.messages.stream().filter(m -> m.to.equals(me.id))
                        .sorted(Comparator.comparingLong((Post m) -> m.at).reversed()).collect(Collectors.toList()));
            }
            case "get_online_users":
                return new HashSet<>(sessions.values()).stream().sorted(Comparator.comparing((User u) -> u.name)).map(this::user).toArray();
            case "get_statistics":
                return Map.of("total_threads", data.topics.size(), "total_posts", data.topics.stream().mapToInt(t -> t.posts.size()).sum(),
                        "total_members", data.users.size(), "online", new HashSet<>(sessions.values()).size());
            case "get_user_info":
                return me == null ? new HashMap<>() : user(me);
            case "get_conversations": {
                signedIn(me);
                List<Conversation> mine = data.conversations.stream().filter(c -> c.with.contains(me.id))
                        .sorted(Comparator.comparingLong((Conversation c) -> last(c.posts).at).reversed())
                        .collect(Collectors.toList());
                return page(mine, r).stream().map(this::conversation).toArray();
            }
            case "get_conversation": {
                signedIn(me);
                for (Conversation c : data.conversations) {
                    if (c.id.equals(r.getParameter(1)) && c.with.contains(me.id)) return posts(c.posts);
                }
                throw new XmlRpcException("No such conversation.");
            }
            case "new_conversation": {
                signedIn(me);
                User to = member(name(r, 1));
                if (to == null) throw new XmlRpcException("No member is called " + name(r, 1) + ".");
                Conversation c = new Conversation();
                c.id = "c" + (data.conversations.size() + 1);
                c.title = (String) r.getParameter(2);
                c.with = List.of(me.id, to.id);
                c.posts.add(post(me, (String) r.getParameter(3)));
                data.conversations.add(c);
                return Map.of("conv_id", c.id);
            }
            case "get_forum":
                return tree("-1", me);
            case "get_topics": {
                String type = Map.of("TOP", "sticky", "ANN", "announcement").get((String) r.getParameter(4));
                forum((String) r.getParameter(1));
                return topics(me, page(latest(t -> t.forum.equals(r.getParameter(1)) && Objects.equals(t.type, type)),
                        (Integer) r.getParameter(2), (Integer) r.getParameter(3)));
            }
            case "get_subscribed_topics":
                signedIn(me);
                return topics(me, page(latest(t -> me.topics.contains(t.id)), r));
            case "get_subscribed_forums":
                signedIn(me);
                return data.forums.stream().filter(f -> me.forums.contains(f.id)).map(f -> forum(f, me)).toArray();
            case "subscribe_topic":
            case "unsubscribe_topic": {
                signedIn(me);
                Topic t = topic((String) r.getParameter(1));
                return method.startsWith("sub") ? me.topics.add(t.id) : me.topics.remove(t.id);
            }
            case "get_unread_topics":
                signedIn(me);
                return topics(me, page(latest(t -> me.unread.contains(t.id)), r));
            case "get_latest_topics":
                return topics(me, page(latest(t -> true), r));
            case "get_participated_topics": {
                String id = (String) r.getParameter(4);
                return topics(me, page(latest(t -> t.posts.stream().anyMatch(p -> p.by.equals(id))), r));
            }
            case "get_user_topics":
            case "get_user_reply_topics": {
                String id = (String) r.getParameter(2);
                if (memberById(id) == null) throw new XmlRpcException("No such member.");
                boolean started = method.equals("get_user_topics");
                return topics(me, latest(t -> started ? t.posts.get(0).by.equals(id)
                        : t.posts.stream().skip(1).anyMatch(p -> p.by.equals(id))));
            }
            case "search_topics": {
                if (me == null && !Boolean.TRUE.equals(data.config.get("guest_search"))) signedIn(me);
                String query = ((String) r.getParameter(3)).toLowerCase();
                return topics(me, page(latest(t -> t.title.toLowerCase().contains(query)
                        || t.posts.stream().anyMatch(p -> p.text.toLowerCase().contains(query))), r));
            }
            case "new_topic": {
                signedIn(me);
                Forum forum = forum((String) r.getParameter(1));
                if (forum.category) throw new XmlRpcException("Topics go in the forums of " + forum.name + ".");
                Topic t = new Topic();
                t.id = "t" + (data.topics.size() + 1);
                t.forum = forum.id;
                t.title = (String) r.getParameter(2);
                t.posts.add(post(me, (String) r.getParameter(3)));
                data.topics.add(t);
                for (User u : data.users) {
                    if (u != me) u.unread.add(t.id);
                }
                return Map.of("topic_id", t.id);
            }
            case "get_thread": {
                Topic t = topic((String) r.getParameter(1));
                t.views++;
                if (me != null) me.unread.remove(t.id);
                return posts(t.posts);
            }
            default:
                throw new XmlRpcException("No such method: " + method);
        }
    }

    /** The forums under parentId, each with its own ("child"). */
    private Object[] tree(String parentId, User me) {
        return data.forums.stream().filter(f -> f.parent.equals(parentId)).map(f -> {
            Map<String, Object> m = forum(f, me);
            Object[] children = tree(f.id, me);
            if (children.length > 0) m.put("child", children);
            return m;
        }).toArray();
    }

    private Map<String, Object> forum(Forum f, User me) {
        Map<String, Object> m = new HashMap<>();
        m.put("forum_id", f.id);
        m.put("forum_name", f.name);
        m.put("description", f.description);
        m.put("parent_id", f.parent);
        m.put("sub_only", f.category);
        m.put("new_post", me != null && data.topics.stream().anyMatch(t -> t.forum.equals(f.id) && me.unread.contains(t.id)));
        m.put("logo_url", "");
        return m;
    }

    private Forum forum(String id) throws XmlRpcException {
        for (Forum f : data.forums) {
            if (f.id.equals(id)) return f;
        }
        throw new XmlRpcException("No such forum.");
    }

    private Topic topic(String id) throws XmlRpcException {
        for (Topic t : data.topics) {
            if (t.id.equals(id)) return t;
        }
        throw new XmlRpcException("No such topic.");
    }

    /** The topics that pass, latest post first. */
    private List<Topic> latest(Predicate<Topic> filter) {
        return data.topics.stream().filter(filter).sorted(Comparator.comparingLong((Topic t) -> last(t.posts).at).reversed())
                .collect(Collectors.toList());
    }

    private Object[] topics(User me, List<Topic> topics) {
        return topics.stream().map(t -> {
            Post first = t.posts.get(0);
            User author = memberById(first.by);
            Map<String, Object> m = new HashMap<>();
            m.put("forum_id", t.forum);
            m.put("topic_id", t.id);
            m.put("topic_title", t.title);
            m.put("topic_author_name", bytes(author.name));
            m.put("icon_url", author.avatar);
            m.put("short_content", first.text.length() > 100 ? first.text.substring(0, 100) : first.text);
            m.put("reply_number", t.posts.size() - 1);
            m.put("view_number", t.views);
            m.put("post_time", new Date(first.at));
            m.put("last_reply_time", new Date(last(t.posts).at));
            m.put("new_post", me != null && me.unread.contains(t.id));
            m.put("is_subscribed", me != null && me.topics.contains(t.id));
            m.put("is_closed", t.closed);
            return m;
        }).toArray();
    }

    private Map<String, Object> openSession(User user) {
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        return Map.of("session", session);
    }

    private static void signedIn(User me) throws XmlRpcException {
        if (me == null) throw new XmlRpcException("Please sign in first.");
    }

    private User member(String name) {
        for (User u : data.users) {
            if (u.name.equalsIgnoreCase(name)) return u;
        }
        return null;
    }

    private User memberById(String id) {
        return data.users.stream().filter(u -> u.id.equals(id)).findFirst().orElse(null);
    }

    private Map<String, Object> user(User u) {
        Map<String, Object> m = new HashMap<>();
        m.put("user_id", u.id);
        m.put("username", bytes(u.name));
        m.put("icon_url", u.avatar);
        return m;
    }

    private Map<String, Object> conversation(Conversation c) {
        Map<String, Object> participants = new HashMap<>();
        for (String id : c.with) participants.put(id, user(memberById(id)));
        Map<String, Object> m = new HashMap<>();
        m.put("conv_id", c.id);
        m.put("title", c.title);
        m.put("author_id", c.posts.get(0).by);
        m.put("last_time", new Date(last(c.posts).at));
        m.put("participants", participants);
        return m;
    }

    private Object[] posts(List<Post> posts) {
        return posts.stream().map(p -> {
            Map<String, Object> m = new HashMap<>();
            m.put("author", bytes(memberById(p.by).name));
            m.put("time", new Date(p.at));
            m.put("text", p.text);
            if (p.title != null) m.put("title", p.title);
            return m;
        }).toArray();
    }

    private static Post post(User by, String text) {
        Post p = new Post();
        p.by = by.id;
        p.text = text;
        p.at = System.currentTimeMillis();
        return p;
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    /** The page (from 0) that parameters 1 and 2 ask for (page, page size). */
    private static <T> List<T> page(List<T> all, XmlRpcRequest r) {
        return page(all, (Integer) r.getParameter(1), (Integer) r.getParameter(2));
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.min(all.size(), page * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    private static String name(XmlRpcRequest r, int index) {
        return new String((byte[]) r.getParameter(index), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String name) {
        return name.getBytes(StandardCharsets.UTF_8);
    }

    /** forum.json; posts' age is minutes before the server's start. */
    static final class Data {
        Map<String, Object> config;
        List<User> users;
        List<Forum> forums;
        List<Topic> topics;
        List<Conversation> conversations;
        List<Post> messages;
    }

    static final class User {
        String id;
        String name;
        String password;
        String email;
        String avatar = "";
        /** Topics with posts this member has not read; subscribed topics and forums. */
        Set<String> unread = new HashSet<>();
        Set<String> topics = new HashSet<>();
        Set<String> forums = new HashSet<>();
    }

    static final class Forum {
        String id;
        String name;
        String description;
        String parent;
        boolean category;
    }

    /** type: "sticky", "announcement" or none. */
    static final class Topic {
        String id;
        String forum;
        String title;
        String type;
        boolean closed;
        int views;
        List<Post> posts = new ArrayList<>();
    }

    static final class Conversation {
        String id;
        String title;
        List<String> with;
        List<Post> posts = new ArrayList<>();
    }

    /** A post, or a message (to a member, with a title). */
    static final class Post {
        String by;
        String to;
        String title;
        long age;
        String text;
        transient long at;
    }
}
