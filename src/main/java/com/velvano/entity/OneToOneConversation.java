/*
 * A conversation typed on User that also keeps its list of one-to-one messages and an optional
 * contact. Both travel through Parcels after the superclass's data: writeToParcel emits the
 * superclass fields, then the list, then the contact, and the Parcel constructor reads them back
 * in that same order.
 */
package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvano.android.TapVoxApplication;

import java.util.ArrayList;
import java.util.List;

public class OneToOneConversation extends Conversation<User>{

    /**
     * Never null after either constructor; getMessages hands out this same list, so callers add to
     * it in place.
     */
    protected List<OneToOneMessage> messages;

    protected Contact contact;

    public OneToOneConversation(){
        this.messages = new ArrayList<OneToOneMessage>();
    }

    public OneToOneConversation(Parcel in) {
        super(in);

        this.messages = new ArrayList<OneToOneMessage>();
        // Each message is read back through its own class's CREATOR (audio or text).
        in.readList(this.messages, TapVoxApplication.getInstance().getClassLoader());

        // The contact may be null, since writeParcelable marks a missing value and readParcelable
        // returns null for it.
        contact = in.readParcelable(TapVoxApplication.getInstance().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeList(this.messages);
        dest.writeParcelable(contact, flags);
    }

    public List<OneToOneMessage> getMessages() {
        return this.messages;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public Contact getContact() {
        return contact;
    }

    public static final Parcelable.Creator<OneToOneConversation> CREATOR = new Parcelable.Creator<OneToOneConversation>() {

        public OneToOneConversation createFromParcel(final Parcel source) {
            return new OneToOneConversation(source);
        }

        public OneToOneConversation[] newArray(final int size) {
            return new OneToOneConversation[size];
        }
    };


}
