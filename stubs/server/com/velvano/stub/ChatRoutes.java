package com.velvano.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.velvano.stub.ApiServer.ApiException;
import com.velvano.stub.ApiServer.Call;
import com.velvano.stub.ApiServer.Part;
import com.velvano.stub.ApiServer.Reply;
import com.velvano.stub.Store.GroupRec;
import com.velvano.stub.Store.MessageRec;
import com.velvano.stub.Store.UserRec;

/** API stand-in routes: conversations, one-to-one and group messages, sounds, groups and their settings. */
final class ChatRoutes {

    private ChatRoutes() {
    }

    static void register(ApiServer s) {
        // conversations
        s.route("GET", "/conversations/mine/", true, c -> {
            List<String> keys = new ArrayList<String>();
            for (String key : c.store.conversationKeys(c.me)) {
                if (!c.me.hidden.contains(key)) {
                    keys.add(key);
                }
            }
            return conversations(c, keys, "skinnyConversations", null);
        });
        s.route("GET", "/conversations/mine/one-to-one/hidden/", true, c -> {
            List<String> keys = new ArrayList<String>();
            for (String key : c.me.hidden) {
                if (key.startsWith("u:")) {
                    keys.add(key);
                }
            }
            return conversations(c, keys, "skinnyConversations", "conversations");
        });
        s.route("GET", "/conversations/mine/new/count/", true, c -> {
            long count = 0;
            for (String key : c.store.conversationKeys(c.me)) {
                count += c.store.newMessageCount(c.me, key) > 0 ? 1 : 0;
            }
            return Reply.ok("conversationsWithNewMessages", count);
        });
        s.route("POST", "/conversations/one-to-one/{userId}/hide/", true, c -> {
            String key = "u:" + PeopleRoutes.user(c, 1).id;
            c.me.hidden.add(key);
            return Reply.ok("conversation", new Views(c.store, c.me, c.server.root(), false).conversation(key));
        });
        s.route("POST", "/conversations/group/{groupId}/hide/", true, c -> {
            GroupRec g = memberGroup(c, c.pathId(1));
            c.me.hidden.add("g:" + g.id);
            return Reply.ok("conversation", new Views(c.store, c.me, c.server.root(), false).conversation("g:" + g.id));
        });
        s.route("GET", "/conversations/one-to-one/{userId}/", true, c -> {
            UserRec other = PeopleRoutes.user(c, 1);
            return conversationPage(c, "u:" + other.id);
        });
        s.route("GET", "/conversations/group/{groupId}/", true, c -> conversationPage(c, "g:" + memberGroup(c, c.pathId(1)).id));

        // sending
        s.route("POST", "/messages/one-to-one/send/", true, c -> {
            Part sound = sound(c);
            UserRec to = recipient(c);
            MessageRec m = c.store.sendPrivate(c.me, to, null, sound.data, sound.contentType, sound.fileName,
                    (int) c.number("duration", 0));
            return Reply.ok("message", c.views().message(m));
        });
        s.route("POST", "/messages/one-to-one/text/send/", true, c -> {
            String text = c.required("text");
            UserRec to = recipient(c);
            return Reply.ok("message", c.views().message(c.store.sendPrivate(c.me, to, text, null, null, null, 0)));
        });
        s.route("POST", "/messages/group/send/", true, c -> {
            Part sound = sound(c);
            GroupRec g = openGroup(c, AccountRoutes.longField(c, "recipientId"));
            MessageRec m = c.store.sendGroup("GM", c.me, g, null, sound.data, sound.contentType, sound.fileName,
                    (int) c.number("duration", 0));
            return Reply.ok("message", c.views().message(m));
        });
        s.route("POST", "/messages/group/text/send/", true, c -> {
            String text = c.required("text");
            GroupRec g = openGroup(c, AccountRoutes.longField(c, "recipientId"));
            return Reply.ok("message", c.views().message(c.store.sendGroup("TGM", c.me, g, text, null, null, null, 0)));
        });

        // any message: read, delete, listens, sound
        s.route("GET", "/messages/{id}/", true, c -> Reply.ok("message", c.views().message(visible(c, c.pathId(1)))));
        s.route("POST", "/messages/{id}/delete/", true, c -> {
            MessageRec m = visible(c, c.pathId(1));
            if (m.senderId != c.me.id || m.kind.equals("GAM")) {
                throw new ApiException(403, "INVALID_DATA", "Only the sender can delete a message.");
            }
            JsonObject before = c.views().message(m);
            m.deleted = true;
            return Reply.ok("message", before);
        });
        s.route("POST", "/messages/{id}/listens/track/", true, c -> {
            MessageRec m = visible(c, c.pathId(1));
            if (m.isWorld()) {
                m.plays++;
            }
            if (m.senderId != c.me.id || m.isWorld()) {
                m.listenedBy.add(c.me.id);
            }
            return Reply.ok("message", c.views().message(m));
        });
        // World sounds are fetched without the cookie, private ones with it. The Location header names the file.
        s.route("GET", "/messages/{id}/sound/", false, c -> {
            MessageRec m = c.store.messages.get(c.pathId(1));
            if (m != null && !m.isWorld() && c.me == null) {
                throw new ApiException(401, "INVALID_CREDENTIALS", "Your session has expired. Please sign in again.");
            }
            m = visible(c, c.pathId(1));
            if (m.sound == null) {
                throw new ApiException(404, "INVALID_DATA", "This message has no sound.");
            }
            String location = c.server.root() + "/files/sounds/" + m.id;
            return Reply.redirect(location);
        });

        // groups
        s.route("GET", "/groups/mine/", true, c -> {
            Views v = c.views();
            List<Object> list = new ArrayList<Object>();
            for (GroupRec g : c.store.groups.values()) {
                if (g.members.contains(c.me.id)) {
                    list.add(v.group(g));
                }
            }
            return Reply.ok("groups", list);
        });
        s.route("POST", "/groups/create/for-android/", true, c -> {
            String name = c.required("name");
            List<UserRec> members = new ArrayList<UserRec>();
            for (JsonElement e : c.jsonField("members").getAsJsonArray("members")) {
                UserRec u = resolve(c, e.getAsJsonObject());
                if (u != null && u.id != c.me.id) {
                    members.add(u);
                }
            }
            return Reply.ok("group", c.views().group(c.store.createGroup(c.me, name, members)));
        });
        s.route("POST", "/groups/create/", true, c -> {
            String name = c.required("name");
            UserRec member = c.param("member") != null ? resolve(c, c.jsonField("member")) : null;
            List<UserRec> members = member != null && member.id != c.me.id
                    ? Collections.singletonList(member) : Collections.<UserRec>emptyList();
            return Reply.ok("group", c.views().group(c.store.createGroup(c.me, name, members)));
        });
        s.route("GET", "/groups/{id}/", true, c -> {
            GroupRec g = c.store.groups.get(c.pathId(1));
            return Reply.ok("group", c.views().group(g != null && g.isPublic ? g : memberGroup(c, c.pathId(1))));
        });
        s.route("POST", "/groups/{id}/name/update/", true, c -> {
            GroupRec g = ownedGroup(c);
            g.name = c.required("name");
            activity(c, g, c.me.displayName() + " renamed the group to " + g.name);
            return Reply.ok("group", c.views().group(g));
        });
        s.route("POST", "/groups/{id}/status/update/", true, c -> {
            GroupRec g = ownedGroup(c);
            String status = c.required("status");
            if (!status.equals("public") && !status.equals("private")) {
                throw new ApiException(400, "INVALID_DATA", "status is public or private");
            }
            g.isPublic = status.equals("public");
            return Reply.ok("group", c.views().group(g));
        });
        s.route("POST", "/groups/{id}/members/add/", true, c -> {
            GroupRec g = openGroup(c, c.pathId(1));
            if (g.ownerId != c.me.id && !g.isPublic) {
                throw new ApiException(403, "INVALID_DATA", "Only the owner adds members to this group.");
            }
            UserRec u = resolve(c, c.jsonField(c.param("user") != null ? "user" : "member"));
            if (u == null) {
                throw new ApiException(400, "INVALID_DATA", "Name a user, a phone number or an email.");
            }
            if (g.members.add(u.id)) {
                activity(c, g, c.me.displayName() + " added " + u.displayName());
            }
            return Reply.ok("group", c.views().group(g));
        });
        s.route("POST", "/groups/{id}/members/remove/", true, c -> {
            GroupRec g = ownedGroup(c);
            UserRec u = c.store.users.get(AccountRoutes.longField(c, "userId"));
            if (u == null || u.id == g.ownerId || !g.members.remove(u.id)) {
                throw new ApiException(400, "INVALID_DATA", "This user can't be removed from the group.");
            }
            activity(c, g, c.me.displayName() + " removed " + u.displayName());
            return Reply.ok("group", c.views().group(g));
        });
        s.route("POST", "/groups/{id}/close/", true, c -> {
            GroupRec g = ownedGroup(c);
            activity(c, g, c.me.displayName() + " closed the group");
            g.closed = true;
            return Reply.ok("group", c.views().group(g));
        });
        s.route("POST", "/groups/{id}/leave/", true, c -> {
            GroupRec g = memberGroup(c, c.pathId(1));
            if (!g.closed) {
                activity(c, g, c.me.displayName() + " left the group");
            }
            g.members.remove(c.me.id);
            if (g.ownerId == c.me.id) {
                // the longest-standing member takes over; a group left by everyone is closed
                if (g.members.isEmpty()) {
                    g.closed = true;
                } else {
                    g.ownerId = g.members.iterator().next();
                }
            }
            return Reply.ok("group", c.views().group(g));
        });

        // per-group notification setting: one answer under both keys its readers use
        s.route("GET", "/account/group-notification-setting/", true, ChatRoutes::groupNotification);
        s.route("POST", "/account/group-notification-setting/", true, c -> {
            c.me.groupNotifications.put(memberGroup(c, AccountRoutes.longField(c, "groupId")).id,
                    Boolean.parseBoolean(c.required("enabled")));
            return groupNotification(c);
        });
        s.route("POST", "/account/group-notification-settings/", true, c -> {
            GroupRec g = memberGroup(c, AccountRoutes.longField(c, "groupId"));
            c.me.groupNotifications.put(g.id, Boolean.parseBoolean(c.required("enabled")));
            return Reply.ok("group", c.views().group(g));
        });
    }

    private static Reply groupNotification(Call c) {
        long groupId = memberGroup(c, AccountRoutes.longField(c, "groupId")).id;
        Boolean set = c.me.groupNotifications.get(groupId);
        return Reply.json(200, Json.obj(
                "userGroupNotificationSetting", set != null ? Json.obj("groupId", groupId, "enabled", set) : JsonNull.INSTANCE,
                "groupNotificationSetting", Json.obj("groupId", groupId, "enabled", set == null || set)));
    }

    /**
     * The conversation list: skinny (SkinnyConversation) under skinnyKey with the v1.1.0 Accept, else full
     * Conversations under plainKey, or as a top-level array when plainKey is null. Newest activity first.
     */
    private static Reply conversations(Call c, List<String> keys, String skinnyKey, String plainKey) {
        final Store st = c.store;
        final UserRec me = c.me;
        Collections.sort(keys, (a, b) -> Long.compare(st.mostRecentActivity(me, b), st.mostRecentActivity(me, a)));
        Views v = c.views();
        List<Object> list = new ArrayList<Object>();
        for (String key : keys) {
            list.add(c.skinny() ? v.skinnyConversation(key) : v.conversation(key));
        }
        if (c.skinny()) {
            return Reply.ok(skinnyKey, list);
        }
        return plainKey != null ? Reply.ok(plainKey, list) : Reply.json(200, Json.arr(list));
    }

    /** A page of a conversation; reading the newest page marks the conversation read. */
    private static Reply conversationPage(Call c, String key) {
        long start = c.number("startIndex", 0);
        JsonObject page = c.views().conversationPage(c.store.conversationMessages(c.me, key), start, c.number("pageSize", 30));
        if (start == 0) {
            c.me.seen.put(key, c.store.now());
        }
        return Reply.ok(c.skinny() ? "skinnyPagedConversation" : "pagedConversation", page);
    }

    private static Part sound(Call c) {
        Part sound = c.files.get("soundFile");
        if (sound == null || sound.data.length == 0) {
            throw new ApiException(400, "INVALID_DATA", "A soundFile part is needed.");
        }
        return sound;
    }

    /** The one-to-one recipient; members must be friends, people without an account are invited. */
    private static UserRec recipient(Call c) {
        UserRec to = resolve(c, c.jsonField("recipient"));
        if (to == null || to.id == c.me.id) {
            throw new ApiException(400, "INVALID_DATA", "Name a recipient by id, phone number or email.");
        } else if (to.registered && !c.store.connected(c.me.id, to.id)) {
            throw new ApiException(403, "NOT_CONNECTED_TO_USER", "You are not friends with this user.");
        }
        return to;
    }

    /**
     * A person named in User.toJSON/Contact.toJSON or Gson User form: by id, else by phone number or email; someone
     * unknown by phone or email gets an account-less user (registered false) so they can be invited.
     */
    static UserRec resolve(Call c, JsonObject j) {
        JsonElement id = j.get("id");
        if (id != null && id.isJsonPrimitive() && id.getAsLong() != -1) {
            return c.store.users.get(id.getAsLong());
        }
        String phone = Store.digits(phoneOf(j));
        String email = Store.email(emailOf(j));
        UserRec u = phone != null ? c.store.byPhone(phone) : null;
        u = u == null && email != null ? c.store.byEmail(email) : u;
        if (u == null && (phone != null || email != null)) {
            u = c.store.newUser(false);
            u.firstName = Json.str(j, "firstName") != null ? Json.str(j, "firstName") : Json.str(j, "name");
            u.lastName = Json.str(j, "lastName");
            u.phone = phone;
            u.email = email;
        }
        return u;
    }

    /** The phone number of a person JSON: a string, or a PhoneNumber object. */
    static String phoneOf(JsonObject j) {
        JsonElement p = j.get("phoneNumber");
        if (p != null && p.isJsonObject()) {
            JsonObject o = p.getAsJsonObject();
            return Json.str(o, "unformatted") != null ? Json.str(o, "unformatted")
                    : Json.str(o, "phoneNumber") != null ? Json.str(o, "phoneNumber") : Json.str(o, "fullNumber");
        }
        return Json.str(j, "phoneNumber");
    }

    /** The email of a person JSON: a string, or an EmailAddress object. */
    static String emailOf(JsonObject j) {
        JsonElement e = j.get("email");
        return e != null && e.isJsonObject() ? Json.str(e.getAsJsonObject(), "address") : Json.str(j, "email");
    }

    /** A message the caller may see: a world post, one of their own conversations, or one of their groups. */
    static MessageRec visible(Call c, long id) {
        MessageRec m = c.store.messages.get(id);
        if (m == null || m.deleted || (!m.isWorld() && !m.isGroup()
                && m.senderId != c.me.id && m.recipientId != c.me.id)) {
            throw new ApiException(404, "INVALID_DATA", "There is no message " + id + ".");
        }
        if (m.isGroup()) {
            memberGroup(c, m.groupId);
        }
        return m;
    }

    /** A group of which the caller is a member; otherwise the error the group screens read as "no longer in it". */
    static GroupRec memberGroup(Call c, long id) {
        GroupRec g = c.store.groups.get(id);
        if (g == null || !g.members.contains(c.me.id)) {
            throw new ApiException(403, "UNKNOWN", "You are no longer in this group.");
        }
        return g;
    }

    private static GroupRec openGroup(Call c, long id) {
        GroupRec g = memberGroup(c, id);
        if (g.closed) {
            throw new ApiException(400, "GROUP_CLOSED", "This group is closed.");
        }
        return g;
    }

    private static GroupRec ownedGroup(Call c) {
        GroupRec g = openGroup(c, c.pathId(1));
        if (g.ownerId != c.me.id) {
            throw new ApiException(403, "INVALID_DATA", "Only the owner of the group can do this.");
        }
        return g;
    }

    /** A GroupActivityMessage line in the group's conversation. */
    private static void activity(Call c, GroupRec g, String line) {
        c.store.sendGroup("GAM", c.me, g, line, null, null, null, 0);
    }
}
