/*
 * Defines the asynchronous client contract: request methods return at once and deliver their
 * parsed result or error through a HalloClientResponseHandler. getMe, getCachedConversations and
 * getCachedGroups instead return state the implementation already holds. DefaultHalloClient builds
 * these requests against a REST API and fills that state from the responses.
 */
package com.velvano;

import android.graphics.Bitmap;

import com.velvano.entity.AddressBookMatch;
import com.velvano.entity.BaseEntity;
import com.velvano.entity.Contact;
import com.velvano.entity.Conversation;
import com.velvano.entity.Group;
import com.velvano.entity.GroupMessage;
import com.velvano.entity.Message;
import com.velvano.entity.OneToOneMessage;
import com.velvano.entity.User;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface HalloClient extends Serializable {

    /**
     * Registers a push-notification id together with a device identifier; the handler receives the
     * raw response body.
     */
    void sendC2DMRegistrationId(String id, String uniqueIdentifier,
                                HalloClientResponseHandler<String> responseHandler);

    <T extends BaseEntity> void getObject(Long id, Class<T> objectType, HalloClientResponseHandler<T> responseHandler);

    /**
     * Reports how many of the user's conversations have new messages.
     */
    void getNumberOfRecent(HalloClientResponseHandler<Integer> responseHandler);


    void getMyConversations(HalloClientResponseHandler<List<Conversation>> responseHandler);

    void matchAddressBookContacts(List<Contact> contacts, final HalloClientResponseHandler<List<AddressBookMatch>> responseHandler);

    /**
     * Which overload is used depends on the recipient's declared type: User for a one-to-one
     * message, Group for a group message.
     */
    void sendMessage(File soundFile, User recipient, int duration, final HalloClientResponseHandler<OneToOneMessage> responseHandler);

    void sendMessage(File soundFile, Group recipient, int duration, final HalloClientResponseHandler<GroupMessage> responseHandler);

    void deleteMessage(Message message, final HalloClientResponseHandler<Message> responseHandler);

    <T extends User> void signIn(Long facebookId, String facebookAccessToken, Class<T> objectType, final HalloClientResponseHandler<T> responseHandler);

    <T extends User> void createAccount(T user, Bitmap bitmap, Class<T> objectType, final HalloClientResponseHandler<T> responseHandler);

    /**
     * In DefaultHalloClient this is null until signIn or createAccount succeeds.
     */
    User getMe();

    Map<Long, Conversation> getCachedConversations();

    /**
     * In DefaultHalloClient this holds the list from the last successful getMyGroups call.
     */
    List<Group> getCachedGroups();

    void getMyGroups(HalloClientResponseHandler<List<Group>> responseHandler);

    void createGroup(Group group, final HalloClientResponseHandler<Group> responseHandler);

    void updateGroupName(Group group, String name, final HalloClientResponseHandler<Group> responseHandler);

    void closeGroup(Group group, HalloClientResponseHandler<Group> responseHandler);

    void leaveGroup(Group group, HalloClientResponseHandler<Group> responseHandler);

    void updateGroupStatus(Group group, boolean isPublic, final HalloClientResponseHandler<Group> responseHandler);

    void removeGroupMember(Group group, User user, final HalloClientResponseHandler<Group> responseHandler);

    void addGroupMember(Group group, User user, final HalloClientResponseHandler<Group> responseHandler);
}
