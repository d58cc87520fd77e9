/*
 * Models a public message with a short text snippet, like and reply counts, flags and an audio
 * duration, and it may point to a parent message. It extends Message's parcel format. The Parcel
 * constructor and writeToParcel first defer to Message, then handle the same fields in the same
 * order. The text accessors required by TextMessage read and write the snippet field, so the text
 * and the snippet are one value.
 */
package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvano.android.TapVoxApplication;

public class WorldMessage extends Message<Parcelable> implements AudioMessage, TextMessage {
    
    public static final Parcelable.Creator<WorldMessage> CREATOR = new Parcelable.Creator<WorldMessage>() {
        @Override
        public WorldMessage createFromParcel(Parcel source) {
            return new WorldMessage(source);
        }
        @Override
        public WorldMessage[] newArray(int size) {
            return new WorldMessage[size];
        }
    };
    
    protected String snippet;
    protected Long likeCount;
    protected Long replyCount;
    /**
     * The message this one points to. It is parcelled as a nested WorldMessage, so a chain of
     * parents is written and read recursively through CREATOR.
     */
    protected WorldMessage parent;
    /**
     * Any of these flags may be null, and hasBeenListenedTo returns the boxed value as stored.
     */
    protected Boolean liked, reply, repliedToByParentSender, hasBeenListenedTo;
    protected Integer duration;

    public WorldMessage() {
        super();
    }

    public WorldMessage(Parcel source) {
        super(source);
        // The parent comes first after Message's fields. readParcelable with the application class
        // loader rebuilds it, or gives null if null was written.
        parent = (WorldMessage)source.readParcelable(TapVoxApplication.getInstance().getClassLoader());
        snippet = source.readString();
        // readValue restores null counts and flags, which primitive reads could not tell apart
        // from zero or false.
        likeCount = (Long) source.readValue(null);
        replyCount = (Long) source.readValue(null);
        liked = (Boolean) source.readValue(null);
        reply = (Boolean) source.readValue(null);
        repliedToByParentSender = (Boolean) source.readValue(null);
        duration = (Integer) source.readValue(null);
        hasBeenListenedTo = (Boolean) source.readValue(null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor field by field.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(parent, flags);
        dest.writeString(snippet); 
        dest.writeValue(likeCount);
        dest.writeValue(replyCount);
        dest.writeValue(liked);
        dest.writeValue(reply);
        dest.writeValue(repliedToByParentSender);
        dest.writeValue(duration);
        dest.writeValue(hasBeenListenedTo);
    }
    
    public Boolean getReply() {
        return reply;
    }
    
    public void setReply(Boolean reply) {
        this.reply = reply;
    }
    
    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }
    
    public Long getLikeCount() {
        return likeCount;
    }
    
    public Boolean getLiked() {
        return liked;
    }

    public Long getReplyCount() {
        return replyCount;
    }

    public void setLikeCount(Long likeCount) {
        this.likeCount = likeCount;
    }
    
    public void setLiked(Boolean liked) {
        this.liked = liked;
    }
    
    public void setReplyCount(Long replyCount) {
        this.replyCount = replyCount;
    }
    
    public WorldMessage getParent() {
        return parent;
    }
    
    public void setParent(WorldMessage parent) {
        this.parent = parent;
    }
    
    public Boolean getRepliedToByParentSender() {
        return repliedToByParentSender;
    }
    
    public void setRepliedToByParentSender(Boolean repliedToByParentSender) {
        this.repliedToByParentSender = repliedToByParentSender;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }
    
    public Boolean hasBeenListenedTo() {
        return hasBeenListenedTo;
    }
    
    public void setHasBeenListenedTo(Boolean hasBeenListenedTo) {
        this.hasBeenListenedTo = hasBeenListenedTo;
    }

    /**
     * Returns the snippet, the same value getSnippet gives.
     */
    @Override
    public String getTextMessage() {
        return snippet;
    }

    /**
     * Overwrites the snippet, so getSnippet then returns the new text.
     */
    @Override
    public void setTextMessage(String textMessage) {
        this.snippet = textMessage;
    }
}
