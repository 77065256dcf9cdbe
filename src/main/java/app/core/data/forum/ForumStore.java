package app.core.data.forum;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.api.ForumApi.ActionResult;
import app.core.api.result.ListResult;
import app.core.model.forum.ConversationBox;
import app.core.model.forum.ForumConversation;
import app.core.model.forum.ForumPost;
import app.core.util.ErrorLogger;

/**
 * The forum client: one ForumInfo per forum module, and the forum server's XML-RPC methods, sent
 * over HTTP to the module's Link, resolved against the server setting at each call. Every call
 * carries the forum's session first ("" for a guest). A refusal arrives as an XmlRpcException
 * with the server's message. hasSession, login and clearSession act on the forum last asked for
 * with getForumInfo. The calls block: the screens make them in the background.
 */
public class ForumStore {
    private final ApplicationContext appContext;
    private final XmlRpcClient client = new XmlRpcClient();
    private final Map<Long, ForumInfo> forums = new HashMap<>();
    private volatile ForumInfo current;

    public ForumStore(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public synchronized ForumInfo getForumInfo(long moduleId) {
        ForumInfo info = forums.get(moduleId);
        if (info == null) {
            for (MetadataModule m : appContext.metadata.MetadataModules) {
                if (m.Id == moduleId) info = new ForumInfo(moduleId, m.Link);
            }
            forums.put(moduleId, info);
        }
        current = info;
        return info;
    }

    public boolean hasSession() {
        return current.session != null;
    }

    /** Opens a session on the current forum; without a user name (none stored) it stays a guest. */
    public void login(String userName, String password) throws Exception {
        if (userName == null) return;
        ForumInfo info = current;
        info.session = (String) struct(call(info, "login", bytes(userName), password)).get("session");
    }

    /** Registers a member and opens a session for them, as login does. */
    public void register(long moduleId, String userName, String password, String email) throws Exception {
        ForumInfo info = getForumInfo(moduleId);
        info.session = (String) struct(call(info, "register", bytes(userName), password, email)).get("session");
    }

    /** Closes the session on the server, false when that failed; the client stops sending it at once. */
    public boolean logout(long moduleId) {
        ForumInfo info = getForumInfo(moduleId);
        String session = info.session;
        info.session = null;
        try {
            return (Boolean) client.execute(config(info), "logout", new Object[] {session == null ? "" : session});
        } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
    }

    public void clearSession() {
        current.session = null;
    }

    /** Asks the server who the session belongs to: no member for a guest. */
    public void loadCurrentUser(long moduleId) throws Exception {
        ForumInfo info = getForumInfo(moduleId);
        Map<String, Object> user = struct(call(info, "get_user_info"));
        info.user = user.containsKey("user_id") ? user(user) : null;
    }

    public void loadConfig(long moduleId) throws Exception {
        ForumInfo info = getForumInfo(moduleId);
        info.config = struct(call(info, "get_config"));
    }

    /** A page (from 0) of the signed-in member's conversations, newest first. */
    public ListResult<ConversationBox> getConversationBox(long moduleId, int page, int pageSize) throws Exception {
        ConversationBox box = new ConversationBox();
        box.conversations = new ArrayList<>();
        try {
            for (Object row : (Object[]) call(getForumInfo(moduleId), "get_conversations", page, pageSize)) {
                Map<String, Object> m = struct(row);
                ForumConversation conversation = new ForumConversation();
                conversation.id = (String) m.get("conv_id");
                conversation.title = (String) m.get("title");
                conversation.author = (String) m.get("author_id");
                conversation.time = (Date) m.get("last_time");
                conversation.participants = struct(m.get("participants"));
                box.conversations.add(conversation);
            }
        } catch (XmlRpcException e) {
            return ListResult.failed(e.getMessage());
        }
        return ListResult.of(box);
    }

    public List<ForumPost> getConversation(long moduleId, String conversationId) throws Exception {
        return posts(call(getForumInfo(moduleId), "get_conversation", conversationId));
    }

    public ActionResult newConversation(long moduleId, String recipient, String title, String text) throws Exception {
        return act(getForumInfo(moduleId), "new_conversation", bytes(recipient), title, text);
    }

    /** Loads the forum tree, and the config with the forum's flags when it is not loaded yet. */
    public void loadForums(long moduleId) throws Exception {
        ForumInfo info = getForumInfo(moduleId);
        if (info.config == null) loadConfig(moduleId);
        Object[] tree = (Object[]) call(info, "get_forum");
        List<ForumSummary> forums = new ArrayList<>();
        flatten(tree, forums);
        info.forums = forums;
        info.forumTree = tree;
    }

    /** A forum of the loaded tree. */
    public ForumSummary getForum(Long moduleId, String forumId) {
        for (ForumSummary forum : getForumInfo(moduleId).forums) {
            if (forum.forumId.equals(forumId)) return forum;
        }
        return null;
    }

    /** A page (from 0) of a forum's topics: mode "TOP" its stickies, "ANN" its announcements, "" the others. */
    public List<TopicSummary> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        return topics(call(getForumInfo(moduleId), "get_topics", forumId, page, pageSize, mode));
    }

    public List<TopicSummary> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(call(getForumInfo(moduleId), "get_subscribed_topics", page, pageSize));
    }

    /** Fetches the member's subscribed forums, which getSubscribedForums then returns. */
    public void refreshSubscribed(long moduleId) throws Exception {
        ForumInfo info = getForumInfo(moduleId);
        List<ForumSummary> forums = new ArrayList<>();
        for (Object row : (Object[]) call(info, "get_subscribed_forums")) forums.add(forum(struct(row)));
        info.subscribedForums = forums;
    }

    public List<ForumSummary> getSubscribedForums(long moduleId) {
        return getForumInfo(moduleId).subscribedForums;
    }

    public void clearSubscribed(long moduleId) {
        getForumInfo(moduleId).subscribedForums = null;
    }

    public List<TopicSummary> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        return topics(call(getForumInfo(moduleId), "get_participated_topics", page, pageSize, bytes(userName), userId));
    }

    /** The member's topics with posts they have not read, latest first. */
    public List<TopicSummary> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(call(getForumInfo(moduleId), "get_unread_topics", page, pageSize));
    }

    /** Every topic, latest post first. */
    public List<TopicSummary> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(call(getForumInfo(moduleId), "get_latest_topics", page, pageSize));
    }

    /** The topics a member started, all at once. */
    public ListResult<List<TopicSummary>> getStartedByTopics(long moduleId, String userName, String userId) throws Exception {
        return topicList(getForumInfo(moduleId), "get_user_topics", userName, userId);
    }

    /** The topics a member replied to, all at once. */
    public ListResult<List<TopicSummary>> getRepliedByTopics(long moduleId, String userName, String userId) throws Exception {
        return topicList(getForumInfo(moduleId), "get_user_reply_topics", userName, userId);
    }

    /** Topics whose title or posts hold the query. */
    public List<TopicSummary> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        return topics(call(getForumInfo(moduleId), "search_topics", page, pageSize, query));
    }

    public ActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
        return act(getForumInfo(moduleId), "subscribe_topic", topicId);
    }

    public ActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        return act(getForumInfo(moduleId), "unsubscribe_topic", topicId);
    }

    public ActionResult newTopic(long moduleId, String forumId, String title, String text) throws Exception {
        return act(getForumInfo(moduleId), "new_topic", forumId, title, text);
    }

    /** A topic's posts, oldest first; reading them marks the topic read. */
    public List<ForumPost> getTopicPosts(long moduleId, String topicId) throws Exception {
        return posts(call(getForumInfo(moduleId), "get_thread", topicId));
    }

    /** The signed-in member's messages, newest first. */
    public List<ForumPost> getMessages(long moduleId) throws Exception {
        return posts(call(getForumInfo(moduleId), "get_messages"));
    }

    /** The members signed in now. */
    public List<ForumUser> getOnlineUsers(long moduleId) throws Exception {
        List<ForumUser> users = new ArrayList<>();
        for (Object row : (Object[]) call(getForumInfo(moduleId), "get_online_users")) users.add(user(struct(row)));
        return users;
    }

    /** The forum's figures: total_threads, total_posts, total_members, online (ints). */
    public Map<String, Object> getStatistics(long moduleId) throws Exception {
        return struct(call(getForumInfo(moduleId), "get_statistics"));
    }

    private ListResult<List<TopicSummary>> topicList(ForumInfo info, String method, String userName, String userId) throws Exception {
        try {
            return ListResult.of(topics(call(info, method, bytes(userName), userId)));
        } catch (XmlRpcException e) {
            return ListResult.failed(e.getMessage());
        }
    }

    private ActionResult act(ForumInfo info, String method, Object... params) throws Exception {
        ActionResult result = new ActionResult();
        try {
            call(info, method, params);
            result.success = true;
        } catch (XmlRpcException e) {
            result.errorMessage = e.getMessage();
        }
        return result;
    }

    private Object call(ForumInfo info, String method, Object... params) throws Exception {
        Object[] all = new Object[params.length + 1];
        all[0] = info.session == null ? "" : info.session;
        System.arraycopy(params, 0, all, 1, params.length);
        return client.execute(config(info), method, all);
    }

    private XmlRpcClientConfigImpl config(ForumInfo info) throws Exception {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(appContext.resolveUrl(info.link)));
        return config;
    }

    private static List<ForumPost> posts(Object rows) {
        List<ForumPost> posts = new ArrayList<>();
        for (Object row : (Object[]) rows) {
            Map<String, Object> m = struct(row);
            ForumPost post = new ForumPost();
            post.author = text(m.get("author"));
            post.time = (Date) m.get("time");
            post.title = (String) m.get("title");
            post.text = (String) m.get("text");
            posts.add(post);
        }
        return posts;
    }

    /** Each forum of the tree and, after it, its children ("child"). */
    private static void flatten(Object[] nodes, List<ForumSummary> into) {
        for (Object node : nodes) {
            Map<String, Object> m = struct(node);
            into.add(forum(m));
            if (m.containsKey("child")) flatten((Object[]) m.get("child"), into);
        }
    }

    private static ForumSummary forum(Map<String, Object> m) {
        ForumSummary forum = new ForumSummary();
        forum.forumId = (String) m.get("forum_id");
        forum.forumName = (String) m.get("forum_name");
        forum.description = (String) m.get("description");
        forum.parentId = (String) m.get("parent_id");
        forum.isCategory = (Boolean) m.get("sub_only");
        forum.hasNewPost = (Boolean) m.get("new_post");
        forum.logoUrl = (String) m.get("logo_url");
        return forum;
    }

    /** The rows as a mutable list: the topic list adds stickies and announcements to it. */
    private static List<TopicSummary> topics(Object rows) {
        List<TopicSummary> topics = new ArrayList<>();
        for (Object row : (Object[]) rows) {
            Map<String, Object> m = struct(row);
            TopicSummary topic = new TopicSummary();
            topic.forumId = (String) m.get("forum_id");
            topic.topicId = (String) m.get("topic_id");
            topic.title = (String) m.get("topic_title");
            topic.authorName = text(m.get("topic_author_name"));
            topic.avatarUrl = (String) m.get("icon_url");
            topic.shortContent = (String) m.get("short_content");
            topic.replyCount = (Integer) m.get("reply_number");
            topic.viewCount = (Integer) m.get("view_number");
            topic.postDate = (Date) m.get("post_time");
            topic.lastReplyDate = (Date) m.get("last_reply_time");
            topic.hasNewPost = (Boolean) m.get("new_post");
            topic.isSubscribed = (Boolean) m.get("is_subscribed");
            topic.isClosed = (Boolean) m.get("is_closed");
            topics.add(topic);
        }
        return topics;
    }

    private static ForumUser user(Map<String, Object> m) {
        ForumUser user = new ForumUser();
        user.userId = (String) m.get("user_id");
        user.userName = text(m.get("username"));
        user.avatarUrl = (String) m.get("icon_url");
        return user;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> struct(Object value) {
        return (Map<String, Object>) value;
    }

    /** Names travel as base64 (bytes of UTF-8). */
    private static byte[] bytes(String name) {
        return name.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(Object bytes) {
        return new String((byte[]) bytes, StandardCharsets.UTF_8);
    }
}
