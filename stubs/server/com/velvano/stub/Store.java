package com.velvano.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The API stand-in's in-memory state: accounts, sessions, connections, subscriptions, messages (private, group and
 * world), groups and recent activity, with the operations the routes share. Public members let tests seed and read
 * state; every public method locks the store, as the request dispatcher does.
 */
public class Store {

    /** UserNotificationType names, in the order of the notification-settings form. */
    public static final String[] NOTIFICATION_TYPES = {"CONNECTION_REQUESTS", "NEW_MESSAGE", "NEW_SUBSCRIBERS",
            "NEW_LIKES", "REPLIES", "MENTIONS", "WORLD_MESSAGE_FROM_BLOKE"};

    public static class UserRec {
        public long id;
        public String firstName, middleName, lastName, userName, biography, email, phone, password;
        public Long facebookId, twitterId, dateOfBirth;
        public String facebookAccessToken, twitterOAuthToken, twitterOAuthTokenSecret, twitterScreenName;
        /** False for people named only by phone or email (invited, no account yet). */
        public boolean registered = true;
        public boolean completedOnboarding, verified, facebookSharingEnabled, twitterSharingEnabled;
        public String connectionRequestMode = "PUBLIC";
        public byte[] picture;
        public String pictureType;
        public long createdOn;
        /** When the first page of recent activity was last read. */
        public long activitySeenAt;
        public final Map<String, Boolean> notificationSettings = new LinkedHashMap<String, Boolean>();
        public final Map<Long, Boolean> groupNotifications = new LinkedHashMap<Long, Boolean>();
        public final Set<String> pushRegistrations = new LinkedHashSet<String>();
        /** Matching input: Facebook and Twitter friend ids, address-book phone digits and emails. */
        public final Set<Long> facebookFriends = new LinkedHashSet<Long>();
        public final Set<Long> twitterFriends = new LinkedHashSet<Long>();
        public final Set<String> addressBook = new LinkedHashSet<String>();
        /** Conversation keys ("u:<userId>", "g:<groupId>") hidden by this user, and when each was last read. */
        public final Set<String> hidden = new LinkedHashSet<String>();
        public final Map<String, Long> seen = new LinkedHashMap<String, Long>();

        public String displayName() {
            String name = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
            return name.isEmpty() && userName != null ? userName : name;
        }
    }

    public static class MessageRec {
        public long id;
        /** DM (voice) and TM (text) one-to-one; GM, TGM and GAM (activity) in groups; WM world posts. */
        public String kind;
        public long senderId;
        public Long recipientId, groupId, parentId;
        public long createdOn;
        public int duration;
        public byte[] sound;
        public String soundType, soundName;
        /** The text of TM/TGM, the activity line of GAM, the caption of WM. */
        public String text;
        public boolean deleted;
        public int plays;
        public final Set<Long> listenedBy = new LinkedHashSet<Long>();
        public final Set<Long> flaggedBy = new LinkedHashSet<Long>();
        /** Likers, oldest first, with the time of each like. */
        public final Map<Long, Long> likes = new LinkedHashMap<Long, Long>();

        public boolean isWorld() {
            return "WM".equals(kind);
        }

        public boolean isGroup() {
            return groupId != null;
        }
    }

    public static class GroupRec {
        public long id;
        public String name;
        public long ownerId;
        public final Set<Long> members = new LinkedHashSet<Long>();
        public boolean isPublic, closed;
        public long createdOn;
    }

    public static class RequestRec {
        public long id, requesterId, targetId, createdOn;
        /** PENDING, APPROVED or DENIED. */
        public String status = "PENDING";
    }

    public static class SubscriptionRec {
        public long id, subscriberId, userId, createdOn;
    }

    public static class ActivityRec {
        public long id, userId, actorId, createdOn;
        /** A TapVoxNotificationType name. */
        public String type;
        public Long messageId;
    }

    // init (SplashActivity): maintenance switch and version fields
    public boolean maintenance;
    public String maintenanceMessage = "The service is down for maintenance.";
    public int minimumBuild = 1, currentBuild = 1;
    public String minimumVersion = "1.0", currentVersion = "1.0";
    public boolean showVoluntaryUpgrade;
    public String voluntaryUpgradeMessage, forcedUpgradeMessage;
    /** The last name sent to the internal UTF-8 round-trip routes. */
    public String utf8Name = "";

    private long lastId, lastTime;
    final Map<Long, UserRec> users = new LinkedHashMap<Long, UserRec>();
    final Map<Long, MessageRec> messages = new LinkedHashMap<Long, MessageRec>();
    final Map<Long, GroupRec> groups = new LinkedHashMap<Long, GroupRec>();
    final List<RequestRec> requests = new ArrayList<RequestRec>();
    final List<SubscriptionRec> subscriptions = new ArrayList<SubscriptionRec>();
    final List<ActivityRec> activities = new ArrayList<ActivityRec>();
    final Set<String> connections = new LinkedHashSet<String>();
    final Map<String, Long> sessions = new LinkedHashMap<String, Long>();
    final Map<String, Long> conversationIds = new LinkedHashMap<String, Long>();

    long nextId() {
        return ++lastId;
    }

    /** The clock, strictly increasing so that dates order and page without ties. */
    long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    // ---------------------------------------------------------------- seeding and reading (tests)

    /** Makes a registered account; the password may be null (an account made with Facebook or Twitter). */
    public synchronized UserRec addUser(String userName, String firstName, String lastName, String email, String phone,
                                        String password) {
        UserRec u = newUser(true);
        u.userName = userName;
        u.firstName = firstName;
        u.lastName = lastName;
        u.email = email(email);
        u.phone = digits(phone);
        u.password = password;
        return u;
    }

    /** Opens a session for the user and returns the TVSESSIONID value. */
    public synchronized String signIn(long userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, userId);
        return token;
    }

    public synchronized UserRec user(long id) {
        return users.get(id);
    }

    public synchronized UserRec userByName(String userName) {
        for (UserRec u : users.values()) {
            if (u.userName != null && u.userName.equalsIgnoreCase(userName)) {
                return u;
            }
        }
        return null;
    }

    public synchronized List<UserRec> users() {
        return new ArrayList<UserRec>(users.values());
    }

    public synchronized MessageRec message(long id) {
        return messages.get(id);
    }

    public synchronized List<MessageRec> messages() {
        return new ArrayList<MessageRec>(messages.values());
    }

    public synchronized GroupRec group(long id) {
        return groups.get(id);
    }

    public synchronized List<ActivityRec> activitiesOf(long userId) {
        List<ActivityRec> list = new ArrayList<ActivityRec>();
        for (ActivityRec a : activities) {
            if (a.userId == userId) {
                list.add(0, a);
            }
        }
        return list;
    }

    public synchronized void setMaintenance(boolean on) {
        maintenance = on;
    }

    public synchronized void connect(long a, long b) {
        connections.add(pair(a, b));
    }

    public synchronized boolean connected(long a, long b) {
        return connections.contains(pair(a, b));
    }

    public synchronized boolean subscribed(long subscriberId, long userId) {
        return subscription(subscriberId, userId) != null;
    }

    // ---------------------------------------------------------------- users and sessions

    UserRec newUser(boolean registered) {
        UserRec u = new UserRec();
        u.id = nextId();
        u.registered = registered;
        u.createdOn = now();
        for (String type : NOTIFICATION_TYPES) {
            u.notificationSettings.put(type, true);
        }
        users.put(u.id, u);
        return u;
    }

    synchronized UserRec sessionUser(String token) {
        Long id = token != null ? sessions.get(token) : null;
        return id != null ? users.get(id) : null;
    }

    void signOut(String token) {
        sessions.remove(token);
    }

    UserRec byEmail(String email) {
        String e = email(email);
        for (UserRec u : users.values()) {
            if (e != null && e.equals(u.email)) {
                return u;
            }
        }
        return null;
    }

    UserRec byPhone(String phone) {
        String p = digits(phone);
        for (UserRec u : users.values()) {
            if (p != null && p.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    UserRec byFacebookId(long id) {
        for (UserRec u : users.values()) {
            if (u.facebookId != null && u.facebookId == id) {
                return u;
            }
        }
        return null;
    }

    UserRec byTwitterId(long id) {
        for (UserRec u : users.values()) {
            if (u.twitterId != null && u.twitterId == id) {
                return u;
            }
        }
        return null;
    }

    /** Digits only (what PhoneNumber keeps as "unformatted"), or null for none. */
    static String digits(String phone) {
        if (phone == null) {
            return null;
        }
        String d = phone.replaceAll("[^0-9]", "");
        return d.isEmpty() ? null : d;
    }

    static String email(String email) {
        return email == null || email.trim().isEmpty() ? null : email.trim().toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------- connections and subscriptions

    static String pair(long a, long b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    RequestRec pendingRequest(long requesterId, long targetId) {
        for (RequestRec r : requests) {
            if (r.requesterId == requesterId && r.targetId == targetId && r.status.equals("PENDING")) {
                return r;
            }
        }
        return null;
    }

    /** The ConnectionStatus of other as seen by viewer. */
    String connectionStatus(UserRec viewer, UserRec other) {
        if (viewer == null || viewer.id == other.id) {
            return "NOT_CONNECTED";
        } else if (connected(viewer.id, other.id)) {
            return "CONNECTED";
        } else if (pendingRequest(viewer.id, other.id) != null) {
            return "WAITING_FOR_APPROVAL";
        } else if (pendingRequest(other.id, viewer.id) != null) {
            return "WAITING_FOR_YOUR_APPROVAL";
        }
        return "NOT_CONNECTED";
    }

    public synchronized RequestRec addRequest(UserRec from, UserRec to) {
        RequestRec r = new RequestRec();
        r.id = nextId();
        r.requesterId = from.id;
        r.targetId = to.id;
        r.createdOn = now();
        requests.add(r);
        addActivity(to.id, from.id, "NEW_CONNECTION_REQUEST", null);
        return r;
    }

    public synchronized void approve(RequestRec r) {
        r.status = "APPROVED";
        connections.add(pair(r.requesterId, r.targetId));
        addActivity(r.requesterId, r.targetId, "NEW_CONNECTION", null);
    }

    SubscriptionRec subscription(long subscriberId, long userId) {
        for (SubscriptionRec s : subscriptions) {
            if (s.subscriberId == subscriberId && s.userId == userId) {
                return s;
            }
        }
        return null;
    }

    public synchronized SubscriptionRec subscribe(UserRec subscriber, UserRec user) {
        SubscriptionRec s = subscription(subscriber.id, user.id);
        if (s == null) {
            s = new SubscriptionRec();
            s.id = nextId();
            s.subscriberId = subscriber.id;
            s.userId = user.id;
            s.createdOn = now();
            subscriptions.add(s);
            addActivity(user.id, subscriber.id, "NEW_SUBSCRIBER", null);
        }
        return s;
    }

    List<UserRec> subscribersOf(long userId) {
        List<UserRec> list = new ArrayList<UserRec>();
        for (SubscriptionRec s : subscriptions) {
            if (s.userId == userId) {
                list.add(users.get(s.subscriberId));
            }
        }
        return list;
    }

    List<UserRec> subscriptionsOf(long subscriberId) {
        List<UserRec> list = new ArrayList<UserRec>();
        for (SubscriptionRec s : subscriptions) {
            if (s.subscriberId == subscriberId) {
                list.add(users.get(s.userId));
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- matching (Facebook, Twitter, address book)

    boolean matchedOnFacebook(UserRec a, UserRec b) {
        return (b.facebookId != null && a.facebookFriends.contains(b.facebookId))
                || (a.facebookId != null && b.facebookFriends.contains(a.facebookId));
    }

    boolean matchedOnTwitter(UserRec a, UserRec b) {
        return (b.twitterId != null && a.twitterFriends.contains(b.twitterId))
                || (a.twitterId != null && b.twitterFriends.contains(a.twitterId));
    }

    boolean inAddressBook(UserRec owner, UserRec other) {
        return (other.phone != null && owner.addressBook.contains(other.phone))
                || (other.email != null && owner.addressBook.contains(other.email));
    }

    boolean matchedOnAddressBook(UserRec a, UserRec b) {
        return inAddressBook(a, b) || inAddressBook(b, a);
    }

    /** Tells everyone who has the new member among their friends or contacts that they joined. */
    void announceJoined(UserRec joined) {
        for (UserRec u : users.values()) {
            if (u.id == joined.id || !u.registered) {
                continue;
            }
            if (joined.facebookId != null && u.facebookFriends.contains(joined.facebookId)) {
                addActivity(u.id, joined.id, "NEW_FACEBOOK_FRIEND_JOINED", null);
            } else if (joined.twitterId != null && u.twitterFriends.contains(joined.twitterId)) {
                addActivity(u.id, joined.id, "NEW_TWITTER_FRIEND_JOINED", null);
            } else if (inAddressBook(u, joined)) {
                addActivity(u.id, joined.id, "NEW_ADDRESS_BOOK_CONTACT_JOINED", null);
            }
        }
    }

    // ---------------------------------------------------------------- recent activity

    void addActivity(long userId, long actorId, String type, Long messageId) {
        if (userId == actorId) {
            return;
        }
        ActivityRec a = new ActivityRec();
        a.id = nextId();
        a.userId = userId;
        a.actorId = actorId;
        a.type = type;
        a.messageId = messageId;
        a.createdOn = now();
        activities.add(a);
    }

    // ---------------------------------------------------------------- messages and groups

    MessageRec newMessage(String kind, UserRec sender) {
        MessageRec m = new MessageRec();
        m.id = nextId();
        m.kind = kind;
        m.senderId = sender.id;
        m.createdOn = now();
        messages.put(m.id, m);
        return m;
    }

    /** A one-to-one message (DM with a sound, or TM with text); it shows the conversation again to both sides. */
    public synchronized MessageRec sendPrivate(UserRec from, UserRec to, String text, byte[] sound, String soundType,
                                               String soundName, int duration) {
        MessageRec m = newMessage(sound != null ? "DM" : "TM", from);
        m.recipientId = to.id;
        m.text = text;
        m.sound = sound;
        m.soundType = soundType;
        m.soundName = soundName;
        m.duration = duration;
        from.hidden.remove("u:" + to.id);
        to.hidden.remove("u:" + from.id);
        from.seen.put("u:" + to.id, m.createdOn);
        return m;
    }

    /** A group message: GM with a sound, TGM with text, or GAM (a line telling what a member did); it shows the group again. */
    public synchronized MessageRec sendGroup(String kind, UserRec from, GroupRec g, String text, byte[] sound, String soundType,
                         String soundName, int duration) {
        MessageRec m = newMessage(kind, from);
        m.groupId = g.id;
        m.text = text;
        m.sound = sound;
        m.soundType = soundType;
        m.soundName = soundName;
        m.duration = duration;
        for (long member : g.members) {
            users.get(member).hidden.remove("g:" + g.id);
        }
        if (!kind.equals("GAM")) {
            from.seen.put("g:" + g.id, m.createdOn);
        }
        return m;
    }

    public synchronized GroupRec createGroup(UserRec owner, String name, List<UserRec> members) {
        GroupRec g = new GroupRec();
        g.id = nextId();
        g.name = name;
        g.ownerId = owner.id;
        g.createdOn = now();
        g.members.add(owner.id);
        for (UserRec m : members) {
            g.members.add(m.id);
        }
        groups.put(g.id, g);
        return g;
    }

    /** A world post (a reply when parent is given), with its @mentions and the reply told to the parent's sender. */
    public synchronized MessageRec postWorld(UserRec from, String snippet, byte[] sound, String soundType,
                                             String soundName, int duration, MessageRec parent) {
        MessageRec m = newMessage("WM", from);
        m.text = snippet;
        m.sound = sound;
        m.soundType = soundType;
        m.soundName = soundName;
        m.duration = duration;
        if (parent != null) {
            m.parentId = parent.id;
            addActivity(parent.senderId, from.id, "NEW_REPLY", m.id);
        }
        for (String name : tags(snippet, '@')) {
            UserRec mentioned = userByName(name);
            if (mentioned != null) {
                addActivity(mentioned.id, from.id, "NEW_MENTION", m.id);
            }
        }
        return m;
    }

    /** The #hashtags or @mentions of a caption, without the sign. */
    static List<String> tags(String text, char sign) {
        List<String> found = new ArrayList<String>();
        if (text != null) {
            Matcher m = Pattern.compile(Pattern.quote(String.valueOf(sign)) + "([\\p{L}\\p{N}_]+)").matcher(text);
            while (m.find()) {
                found.add(m.group(1));
            }
        }
        return found;
    }

    /** The viewer's conversations: one-to-one partners ("u:<id>") and groups ("g:<id>"), hidden ones included. */
    List<String> conversationKeys(UserRec viewer) {
        Set<String> keys = new LinkedHashSet<String>();
        for (MessageRec m : messages.values()) {
            if (!m.deleted && !m.isWorld() && !m.isGroup() && (m.senderId == viewer.id || m.recipientId == viewer.id)) {
                keys.add("u:" + (m.senderId == viewer.id ? m.recipientId : m.senderId));
            }
        }
        for (GroupRec g : groups.values()) {
            if (g.members.contains(viewer.id)) {
                keys.add("g:" + g.id);
            }
        }
        return new ArrayList<String>(keys);
    }

    /** The messages of one of the viewer's conversations, oldest first. */
    List<MessageRec> conversationMessages(UserRec viewer, String key) {
        long id = Long.parseLong(key.substring(2));
        List<MessageRec> list = new ArrayList<MessageRec>();
        for (MessageRec m : messages.values()) {
            if (m.deleted || m.isWorld()) {
                continue;
            }
            if (key.startsWith("g:") ? m.isGroup() && m.groupId == id
                    : !m.isGroup() && ((m.senderId == viewer.id && m.recipientId == id)
                    || (m.senderId == id && m.recipientId == viewer.id))) {
                list.add(m);
            }
        }
        return list;
    }

    /** Messages from others since the viewer last read the conversation (activity lines not counted). */
    long newMessageCount(UserRec viewer, String key) {
        Long seen = viewer.seen.get(key);
        long count = 0;
        for (MessageRec m : conversationMessages(viewer, key)) {
            if (m.senderId != viewer.id && !m.kind.equals("GAM") && (seen == null || m.createdOn > seen)) {
                count++;
            }
        }
        return count;
    }

    long mostRecentActivity(UserRec viewer, String key) {
        List<MessageRec> list = conversationMessages(viewer, key);
        if (!list.isEmpty()) {
            return list.get(list.size() - 1).createdOn;
        }
        return key.startsWith("g:") ? groups.get(Long.parseLong(key.substring(2))).createdOn : 0L;
    }

    /** The id of the conversation between two users, or of a group's conversation, made on first use. */
    long conversationId(String key) {
        Long id = conversationIds.get(key);
        if (id == null) {
            id = nextId();
            conversationIds.put(key, id);
        }
        return id;
    }
}
