/*
 * Holds a conversation's display name, its recipient entity, a new-message count and a
 * most-recent-activity value, typed by recipient kind; equality depends on the recipient alone.
 */
package com.velvano.entity;

/**
 * Represents the minimum attributes of a conversation collection.
 * 
 * 
 * @param <E> The type of entity in the conversation.
 */
public class SkinnyConversation<E extends SkinnyEntity>
{
    protected String name;
    protected E recipient;
    protected Long newMessageCount;
    protected Long mostRecentActivityDate;

    @Override
    public boolean equals(Object obj)
    {
        boolean contains = false;
        // The instanceof test runs first, so a null argument returns false before the identity
        // check.
        if (!(obj instanceof SkinnyConversation<?>))
            contains = false;
        else if (this == obj)
        {
            contains = true;
        }
        else
        {
            // Generic types are erased at runtime, so this cast cannot verify E; any
            // SkinnyConversation reaches the recipient comparison.
            @SuppressWarnings("unchecked")
            SkinnyConversation<E> otherUser = ((SkinnyConversation<E>) obj);
            // Name, new-message count and activity date are ignored, so two conversations with
            // equal recipients are equal even if those fields differ.
            contains = this.recipient.equals(otherUser.getRecipient());
        }
        return contains;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public E getRecipient()
    {
        return recipient;
    }

    public void setRecipient(E recipient)
    {
        this.recipient = recipient;
    }

    public Long getNewMessageCount()
    {
        return newMessageCount;
    }

    public void setNewMessageCount(Long newMessageCount)
    {
        this.newMessageCount = newMessageCount;
    }

    public Long getMostRecentActivityDate()
    {
        return mostRecentActivityDate;
    }

    public void setMostRecentActivityDate(Long mostRecentActivityDate)
    {
        this.mostRecentActivityDate = mostRecentActivityDate;
    }
}
