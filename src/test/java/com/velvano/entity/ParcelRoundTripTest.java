package com.velvano.entity;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Parcel;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Conversations that screens hand each other in Intent extras come back whole from a real
 * Parcel: every message keeps its own class, and what is written after the messages still lines
 * up.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelRoundTripTest {

    private static User user(long id, String first) {
        User u = new User();
        u.setId(id);
        u.setFirstName(first);
        u.setEmail(new EmailAddress(first.toLowerCase() + "@mail.example"));
        u.setPhoneNumber(PhoneNumber.tryCreate("(555) 123-45" + id));
        u.setConnectionStatus(ConnectionStatus.WAITING_FOR_YOUR_APPROVAL);
        u.setSubscriptionStatus(SubscriptionStatus.SUBSCRIBED);
        return u;
    }

    private static <M extends Message> M message(M m, long id, User sender) {
        m.setId(id);
        m.setSender(sender);
        m.setCreatedOn(new Date(1700000000000L + id));
        return m;
    }

    @Test
    public void conversationsInIntentExtrasSurviveAParcel() {
        User ana = user(7, "Ana"), ben = user(8, "Ben");

        OneToOneConversation direct = new OneToOneConversation();
        direct.setId(1L);
        direct.setRecipient(ben);
        OneToOneAudioMessage voice = message(new OneToOneAudioMessage(), 11, ana);
        voice.setDuration(4200);
        voice.setRecipient(ben);
        OneToOneTextMessage text = message(new OneToOneTextMessage(), 12, ben);
        text.setTextMessage("hi");
        text.setIsError(true);
        direct.getMessages().add(voice);
        direct.getMessages().add(text);
        Contact contact = new Contact();
        contact.setName("Cleo Diaz");
        direct.setContact(contact);

        Group crew = new Group();
        crew.setId(9L);
        crew.setName("Crew");
        crew.getMembers().add(ana);
        crew.getMembers().add(ben);
        crew.setMemberCount(2);
        crew.setClosed(false);
        GroupConversation group = new GroupConversation();
        group.setRecipient(crew);
        GroupTextMessage groupText = message(new GroupTextMessage(), 21, ana);
        groupText.setTextMessage("yo");
        groupText.setRecipient(crew);
        group.getMessages().add(groupText);
        GroupAudioMessage groupVoice = message(new GroupAudioMessage(), 22, ben);
        groupVoice.setDuration(3000);
        group.getMessages().add(groupVoice);

        Intent intent = new Intent("open");
        intent.putExtra("conversation", direct);
        intent.putExtra("group", group);
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        received.setExtrasClassLoader(getClass().getClassLoader());
        parcel.recycle();

        OneToOneConversation d = received.getParcelableExtra("conversation");
        assertEquals(ben, d.getRecipient());
        assertEquals("ben@mail.example", d.getRecipient().getEmail().getAddress());
        assertEquals("555123458", d.getRecipient().getPhoneNumber().getUnformatted());
        assertEquals(ConnectionStatus.WAITING_FOR_YOUR_APPROVAL, d.getRecipient().getConnectionStatus());
        OneToOneAudioMessage v = (OneToOneAudioMessage) d.getMessages().get(0);
        assertEquals(Integer.valueOf(4200), v.getDuration());
        assertEquals("Ana", v.getSender().getFirstName());
        assertEquals(new Date(1700000000011L), v.getCreatedOn());
        OneToOneTextMessage t = (OneToOneTextMessage) d.getMessages().get(1);
        assertEquals("hi", t.getTextMessage());
        assertTrue(t.getIsError());
        assertEquals("Cleo Diaz", d.getContact().getName());

        GroupConversation g = received.getParcelableExtra("group");
        Group gr = g.getRecipient();
        assertEquals("Crew", gr.getName());
        assertEquals(2, gr.getMembers().size());
        assertEquals(Integer.valueOf(2), gr.getMemberCount());
        assertFalse(gr.getClosed());
        assertEquals("yo", ((GroupTextMessage) g.getMessages().get(0)).getTextMessage());
        assertEquals(crew.getName(), g.getMessages().get(0).getRecipient().getName());
        assertEquals(Integer.valueOf(3000), ((GroupAudioMessage) g.getMessages().get(1)).getDuration());
    }
}
