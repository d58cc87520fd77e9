package com.velvano.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import com.velvano.stub.ApiServer.ApiException;
import com.velvano.stub.ApiServer.Call;
import com.velvano.stub.ApiServer.Part;
import com.velvano.stub.ApiServer.Reply;
import com.velvano.stub.Store.MessageRec;
import com.velvano.stub.Store.UserRec;

/** API stand-in routes: world posts and replies, the feeds, likes, flags and hashtags. */
final class WorldRoutes {

    private WorldRoutes() {
    }

    static void register(ApiServer s) {
        s.route("POST", "/messages/world/send/", true, c -> {
            Part sound = c.files.get("soundFile");
            if (sound == null || sound.data.length == 0) {
                throw new ApiException(400, "INVALID_DATA", "A soundFile part is needed.");
            }
            MessageRec parent = c.param("parentId") != null ? world(c, AccountRoutes.longField(c, "parentId")) : null;
            MessageRec m = c.store.postWorld(c.me, c.param("snippet"), sound.data, sound.contentType, sound.fileName,
                    (int) c.number("duration", 0), parent);
            return Reply.ok("message", c.views().world(m, true));
        });

        // feeds: newest first
        // an endDate of 0 (the epoch, which the feed asks for after its last page) finds nothing
        s.route("GET", "/feed/mine/between-dates/", true, c -> Reply.ok(feedKey(c),
                c.views().datePage(posts(c, m -> followed(c, m)), c.number("startDate", 0),
                        c.param("endDate") != null ? c.number("endDate", 0) : Long.MAX_VALUE,
                        c.number("startIndex", 0), c.number("pageSize", 30))));
        s.route("GET", "/feed/mine/", true, c -> feed(c, posts(c, m -> followed(c, m))));
        s.route("GET", "/feed/public/most-recent/", true, c -> feed(c, posts(c, m -> m.parentId == null)));
        s.route("GET", "/feed/public/popular/", true, c -> {
            List<MessageRec> list = posts(c, m -> m.parentId == null);
            final Views v = c.views();
            // most liked and replied first; the newest among equals
            list.sort((a, b) -> Long.compare(score(v, b), score(v, a)));
            return feed(c, list);
        });
        s.route("GET", "/feed/{userId}/", true, c -> {
            final long id = PeopleRoutes.user(c, 1).id;
            return feed(c, posts(c, m -> m.senderId == id));
        });

        // replies and threads
        s.route("GET", "/messages/{id}/replies/", true, c -> {
            final long id = world(c, c.pathId(1)).id;
            Views v = c.views();
            return Reply.ok("pagedReplies", Views.page(posts(c, m -> m.parentId != null && m.parentId == id),
                    c.number("startIndex", 0), c.number("pageSize", 30), c.skinny(), m -> v.world(m, true)));
        });
        s.route("GET", "/messages/{id}/replies/between-dates/", true, c -> {
            final long id = world(c, c.pathId(1)).id;
            return Reply.ok("pagedReplies", c.views().datePage(posts(c, m -> m.parentId != null && m.parentId == id),
                    c.number("startDate", 0), c.number("endDate", 0) > 0 ? c.number("endDate", 0) : Long.MAX_VALUE,
                    c.number("startIndex", 0), c.number("pageSize", 30)));
        });
        s.route("GET", "/messages/{id}/replies/grouped/", true, c -> {
            MessageRec root = world(c, c.pathId(1));
            List<MessageRec> thread = new ArrayList<MessageRec>();
            addThread(c, root.id, thread);
            Views v = c.views();
            return Reply.ok(c.skinny() ? "skinnyPagedGroupedReplies" : "pagedGroupedReplies", Views.page(thread,
                    c.number("startIndex", 0), c.number("pageSize", 30), true, m -> v.world(m, true)));
        });
        s.route("GET", "/messages/{id}/ancestry/", true, c -> {
            // the message itself first, then its parent, up to the thread's first post
            Views v = c.views();
            List<Object> list = new ArrayList<Object>();
            for (MessageRec m = world(c, c.pathId(1)); m != null && !m.deleted;
                 m = m.parentId != null ? c.store.messages.get(m.parentId) : null) {
                list.add(v.world(m, true));
            }
            return Reply.ok(c.skinny() ? "skinnyMessageAncestry" : "messageAncestry", list);
        });
        s.route("GET", "/messages/{id}/likers/", true, c -> {
            MessageRec m = world(c, c.pathId(1));
            List<UserRec> likers = new ArrayList<UserRec>();
            for (Long id : m.likes.keySet()) {
                likers.add(0, c.store.users.get(id));
            }
            Views v = c.views();
            return Reply.ok("pagedLikers", Views.page(likers, c.number("startIndex", 0), c.number("pageSize", 30), true, v::user));
        });

        // likes and flags
        s.route("POST", "/messages/{id}/like/", true, c -> {
            MessageRec m = world(c, c.pathId(1));
            if (!m.likes.containsKey(c.me.id)) {
                m.likes.put(c.me.id, c.store.now());
                c.store.addActivity(m.senderId, c.me.id, "NEW_LIKE", m.id);
            }
            return Reply.ok("message", c.views().world(m, true));
        });
        s.route("POST", "/messages/{id}/unlike/", true, c -> {
            MessageRec m = world(c, c.pathId(1));
            m.likes.remove(c.me.id);
            return Reply.ok("message", c.views().world(m, true));
        });
        s.route("POST", "/messages/{id}/flag/", true, c -> {
            MessageRec m = world(c, c.pathId(1));
            m.flaggedBy.add(c.me.id);
            return Reply.ok("message", c.views().world(m, true));
        });
        s.route("GET", "/user/{id}/likes/", true, c -> {
            final UserRec liker = PeopleRoutes.user(c, 1);
            final long id = liker.id;
            List<MessageRec> liked = posts(c, m -> m.likes.containsKey(id));
            liked.sort((a, b) -> Long.compare(b.likes.get(id), a.likes.get(id)));
            final Views v = c.views();
            return Reply.ok("pagedMessageLikes", Views.page(liked, c.number("startIndex", 0), c.number("pageSize", 30), false,
                    m -> Json.obj("message", v.world(m, true), "user", v.user(liker), "createdOn", m.likes.get(id))));
        });

        s.route("GET", "/search/tags/{tag}/", true, c -> {
            final String tag = c.path(1).replace("#", "").toLowerCase(Locale.ROOT);
            List<MessageRec> list = posts(c, m -> {
                for (String t : Store.tags(m.text, '#')) {
                    if (t.toLowerCase(Locale.ROOT).equals(tag)) {
                        return true;
                    }
                }
                return false;
            });
            Views v = c.views();
            return Reply.ok("messages", Views.page(list, c.number("startIndex", 0), c.number("pageSize", 30), false,
                    m -> v.world(m, true)));
        });
    }

    /** World posts that pass the test, newest first, without deleted ones and those the caller flagged. */
    private static List<MessageRec> posts(Call c, Predicate<MessageRec> test) {
        List<MessageRec> list = new ArrayList<MessageRec>();
        for (MessageRec m : c.store.messages.values()) {
            if (m.isWorld() && !m.deleted && !m.flaggedBy.contains(c.me.id) && test.test(m)) {
                list.add(m);
            }
        }
        Collections.reverse(list);
        return list;
    }

    /** Posts of the caller and of the people they subscribe to. */
    private static boolean followed(Call c, MessageRec m) {
        return m.senderId == c.me.id || c.store.subscribed(c.me.id, m.senderId);
    }

    private static long score(Views v, MessageRec m) {
        return m.likes.size() + v.world(m, false).get("replyCount").getAsLong();
    }

    private static String feedKey(Call c) {
        return c.skinny() ? "skinnyPagedFeed" : "pagedFeed";
    }

    private static Reply feed(Call c, List<MessageRec> list) {
        Views v = c.views();
        return Reply.ok(feedKey(c), Views.page(list, c.number("startIndex", 0), c.number("pageSize", 30), false,
                m -> v.world(m, true)));
    }

    /** Direct replies oldest first, each followed by its own thread. */
    private static void addThread(Call c, long parentId, List<MessageRec> into) {
        for (MessageRec m : c.store.messages.values()) {
            if (m.isWorld() && !m.deleted && m.parentId != null && m.parentId == parentId) {
                into.add(m);
                addThread(c, m.id, into);
            }
        }
    }

    private static MessageRec world(Call c, long id) {
        MessageRec m = c.store.messages.get(id);
        if (m == null || m.deleted || !m.isWorld()) {
            throw new ApiException(404, "INVALID_DATA", "There is no post " + id + ".");
        }
        return m;
    }
}
