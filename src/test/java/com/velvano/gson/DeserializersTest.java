package com.velvano.gson;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.velvano.android.StubServer;
import com.velvano.android.client.HalloClientSession;
import com.velvano.entity.*;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/**
 * The two Gson set-ups the app builds (the session's and HalloModule's) pick each entity's class
 * from the "discriminator" in the JSON shapes of the API, and read dates as epoch milliseconds.
 */
@RunWith(RobolectricTestRunner.class)
public class DeserializersTest {
    private static final long T = 1700000000000L;

    @Before
    public void pointSettings() {
        // HalloClientSession keeps the API address it first sees.
        StubServer.pointSettings();
    }

    private static String msg(String discriminator, long id, String extra) {
        return "{\"id\":" + id + ",\"discriminator\":\"" + discriminator + "\",\"createdOn\":" + (T + id)
                + ",\"sender\":{\"id\":7,\"firstName\":\"Ana\",\"registered\":true}" + extra + "}";
    }

    @Test
    public void sessionGsonPicksConversationAndMessageClasses() {
        Gson gson = HalloClientSession.currentSession().getGson();
        String json = "[{\"id\":1,\"discriminator\":\"DMC\",\"mostRecentActivityDate\":" + T
                + ",\"recipient\":{\"id\":8,\"registered\":true},\"messages\":["
                + msg("DM", 11, ",\"duration\":4200,\"hasBeenListenedTo\":false") + ","
                + msg("STM", 12, ",\"text\":\"hi\"") + "]},"
                + "{\"id\":2,\"discriminator\":\"GC\",\"recipient\":{\"id\":9,\"name\":\"Crew\",\"isPublic\":true,\"closed\":false,"
                + "\"owner\":{\"id\":7},\"members\":[{\"id\":7},{\"id\":8}]},\"messages\":["
                + msg("SGM", 21, ",\"duration\":3000,\"hasBeenListenedTo\":true") + ","
                + msg("TGM", 22, ",\"text\":\"yo\"") + ","
                + msg("GAM", 23, ",\"activityMessage\":\"Ana joined\"") + "]}]";
        List<Conversation<?>> conversations = gson.fromJson(json, new TypeToken<List<Conversation<?>>>(){}.getType());

        OneToOneConversation direct = (OneToOneConversation) conversations.get(0);
        assertEquals(new Date(T), direct.getMostRecentActivityDate());
        assertEquals(Long.valueOf(8), direct.getRecipient().getId());
        OneToOneAudioMessage voice = (OneToOneAudioMessage) direct.getMessages().get(0);
        assertEquals(Integer.valueOf(4200), voice.getDuration());
        assertEquals(new Date(T + 11), voice.getCreatedOn());
        assertEquals("Ana", voice.getSender().getFirstName());
        assertEquals("hi", ((OneToOneTextMessage) direct.getMessages().get(1)).getTextMessage());

        GroupConversation group = (GroupConversation) conversations.get(1);
        assertEquals("Crew", group.getRecipient().getName());
        assertEquals(2, group.getRecipient().getMembers().size());
        assertEquals(Integer.valueOf(3000), ((GroupAudioMessage) group.getMessages().get(0)).getDuration());
        assertEquals("yo", ((GroupTextMessage) group.getMessages().get(1)).getTextMessage());
        assertEquals("Ana joined", ((GroupActivityMessage) group.getMessages().get(2)).getTextMessage());
    }

    @Test
    public void sessionGsonPicksSkinnyConversationClasses() {
        Gson gson = HalloClientSession.currentSession().getGson();
        String json = "[{\"discriminator\":\"DMC\",\"name\":\"Ana\",\"newMessageCount\":2,\"mostRecentActivityDate\":" + T
                + ",\"recipient\":{\"id\":8,\"firstName\":\"Ana\",\"registered\":true}},"
                + "{\"discriminator\":\"GC\",\"name\":\"Crew\",\"mostRecentActivityDate\":" + T
                + ",\"recipient\":{\"id\":9,\"name\":\"Crew\",\"closed\":true,\"memberIds\":[7,8,10]}}]";
        List<SkinnyConversation> list = gson.fromJson(json, new TypeToken<List<SkinnyConversation>>(){}.getType());

        SkinnyUser user = ((SkinnyOneToOneConversation) list.get(0)).getRecipient();
        assertEquals(Long.valueOf(8), user.fatten().getId());
        assertEquals(Long.valueOf(T), list.get(0).getMostRecentActivityDate());
        SkinnyGroup group = ((SkinnyGroupConversation) list.get(1)).getRecipient();
        assertEquals(3, group.getMemberIds().size());
        assertTrue(group.getClosed());
    }

    @Test
    public void moduleGsonDispatchesEveryMessageCodeWithoutRecursing() {
        Gson gson = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(Gson.class);

        assertTrue(gson.fromJson(msg("WM", 1, ",\"snippet\":\"#hello\""), Message.class) instanceof WorldMessage);
        Message audio = gson.fromJson(msg("GM", 2, ",\"duration\":900,\"hasBeenListenedTo\":false"), Message.class);
        assertEquals(Integer.valueOf(900), ((GroupAudioMessage) audio).getDuration());
        assertTrue(gson.fromJson(msg("SDM", 3, ""), Message.class) instanceof OneToOneAudioMessage);
        assertTrue(gson.fromJson(msg("TM", 4, ",\"text\":\"a\""), Message.class) instanceof OneToOneTextMessage);
        assertTrue(gson.fromJson(msg("STGM", 5, ",\"text\":\"b\""), Message.class) instanceof GroupTextMessage);
        // A code no deserializer knows gives null, as in the one-to-one and group deserializers.
        assertNull(gson.fromJson(msg("XYZ", 6, ""), Message.class));
    }

    @Test
    public void datesAreEpochMillisecondsAndAnythingElseIsASyntaxError() {
        Gson gson = HalloClientSession.currentSession().getGson();
        assertEquals(new Date(T), gson.fromJson("{\"createdOn\":\"" + T + "\"}", WorldMessage.class).getCreatedOn());
        try {
            gson.fromJson("{\"createdOn\":\"2013-05-01\"}", WorldMessage.class);
            fail("a text date was accepted");
        } catch (JsonSyntaxException e) {
            // the exception the app's response handlers catch
        }
    }
}
