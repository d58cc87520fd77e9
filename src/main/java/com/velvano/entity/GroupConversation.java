package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvano.android.TapVoxApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversation whose recipient is a Group.
 */
public class GroupConversation extends Conversation<Group> {

    protected List<GroupMessage> messages;

    public GroupConversation() {
        this.messages = new ArrayList<GroupMessage>();
    }

    public GroupConversation(Parcel in) {
        super(in);

        // Each message is read back through its own class's CREATOR (audio, text, activity).
        this.messages = new ArrayList<GroupMessage>();
        in.readList(this.messages, TapVoxApplication.getInstance().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeList(this.messages);
    }

    public List<GroupMessage> getMessages() {
        return this.messages;
    }

    public static final Parcelable.Creator<GroupConversation> CREATOR = new Parcelable.Creator<GroupConversation>() {

        public GroupConversation createFromParcel(final Parcel source) {
            return new GroupConversation(source);
        }

        public GroupConversation[] newArray(final int size) {
            return new GroupConversation[size];
        }
    };
}
