/*
 * Exposes an in-memory list of WorldMessage objects through Android's Cursor interface, so list
 * adapters can read messages by column. Each mutator changes the list and then calls
 * onChange(true) so that registered observers refresh. get(column) reads from the row at the
 * cursor's current position mPos, and the typed getters convert that result.
 */
package com.velvano.android.activities.world;

import android.database.AbstractCursor;
import android.provider.BaseColumns;

import com.velvano.entity.CursorEntity;
import com.velvano.entity.MessageLike;
import com.velvano.entity.WorldMessage;

import java.util.ArrayList;
import java.util.List;

public class WorldMessageCursor extends AbstractCursor {
    /**
     * These indexes match positions in getColumnNames; index 0 is the _id column.
     */
    public static final int SNIPPET_COLUMN = 1;
    public static final int LIKE_COUNT_COLUMN = 2;
    public static final int REPLY_COUNT_COLUMN = 3;
    public static final int LIKED_COLUMN = 4;
    public static final int SENDER_COLUMN = 5;
    public static final int SOUND_URL_COLUMN = 6;
    public static final int DURATION_COLUMN = 7;
    public static final int HAS_BEEN_LISTENED_TO_COLUMN = 8;
    public static final int CREATION_DATE = 9;
    public static final int MESSAGE_OBJECT = 10;

    private List<WorldMessage> worldMessages;
    private CursorEntity cursor;
    
    public WorldMessageCursor() {
        this.worldMessages = new ArrayList<WorldMessage>();
    }

    public CursorEntity getCursor() {
      return cursor;
    }

    public void setCursor(CursorEntity cursor) {
      this.cursor = cursor;
    }

    /**
     * Matches with WorldMessage.equals and returns -1 when the message is absent.
     */
    public int indexOfMessage(WorldMessage message) {
        return this.worldMessages.indexOf(message);
    }
    
    public WorldMessage getWorldMessage(int index) {
        return this.worldMessages.get(index);
    }
    
    public void reset() {
        this.worldMessages.clear();
        onChange(true);
    }
    
    @Override
    public String[] getColumnNames() {
        // The order of the names has to match the column constants; for example, index 7 is
        // "duration", which is DURATION_COLUMN.
        return new String[] {
                BaseColumns._ID, "snippet", "likeCount", "replyCount",
                "liked", "sender", "soundUrl", "duration",
                "hasBeenListenedTo", "creationDate", "messageObject"
        };
    }

    /**
     * Replaces the element equal to the given message. If none is equal, indexOf returns -1 and
     * set throws IndexOutOfBoundsException.
     */
    public void updateMessage( WorldMessage message) {
        int index = this.worldMessages.indexOf(message);
        this.worldMessages.set(index, message);
        onChange(true);
    }
    
    public void removeMessage(WorldMessage message) {
        // Removes only the first element equal to the message.
        this.worldMessages.remove(message);
        onChange(true);
    }
    
    public void removeMessages(List<WorldMessage> msgs) {
        this.worldMessages.removeAll(msgs);
        onChange(true);
    }
    
    public void addMessages(List<WorldMessage> messages) {
        this.worldMessages.addAll(messages);
        onChange(true);
    }
    
    public void addFrontMessages(List<WorldMessage> messages) {
        // Inserts the whole batch at the front and keeps the batch's own order; addMessage below
        // prepends a single message.
        this.worldMessages.addAll(0, messages);
        onChange(true);
    }
    
    public void addMessage(WorldMessage message) {
        this.worldMessages.add(0, message);
        onChange(true);
    }
    
    public void addLikeMessages(List<MessageLike> messages) {
        for (MessageLike message : messages) {
            // Appends the message wrapped by each like, in list order.
            this.worldMessages.add(message.getMessage());
        }
        
        onChange(true);
    }
    
    @Override
    public int getCount() {
        return this.worldMessages.size();
    }
    
    public List<WorldMessage> getMessages(){
        // Returns the live list. Changes made through it do not call onChange.
        return this.worldMessages;
    }
    
    @Override
    public String getString(int column) {
        return String.valueOf(get(column));
    }

    public Object get(int column) {
        // mPos is the position set by the move methods of AbstractCursor and must point at an
        // existing row. The _id value is the row position, not the message id, so prepending one
        // message shifts every old row's _id by one, and row 0 becomes _id 1. MESSAGE_OBJECT
        // returns the whole message, because toAdd starts as the message.
        WorldMessage worldMessage = this.worldMessages.get(mPos);
        Object toAdd = worldMessage;
        switch (column) {
        case 0: // _id column
            toAdd = mPos;
            break;
        case SNIPPET_COLUMN:
            toAdd = worldMessage.getSnippet();
            break;
        case LIKE_COUNT_COLUMN:
            toAdd = worldMessage.getLikeCount();
            break;
        case REPLY_COUNT_COLUMN:
            toAdd = worldMessage.getReplyCount();
            break;
        case LIKED_COLUMN:
            toAdd = worldMessage.getLiked();
            break;
        case SENDER_COLUMN:
            toAdd = worldMessage.getSender();
            break;
        case DURATION_COLUMN:
            toAdd = worldMessage.getDuration();
            break;
        case HAS_BEEN_LISTENED_TO_COLUMN:
            toAdd = worldMessage.hasBeenListenedTo();
            break;
        case CREATION_DATE:
          toAdd = worldMessage.getCreatedOn();
          break;
        case MESSAGE_OBJECT:
          break;
        default:
            toAdd = null;
          break;
        }
        return toAdd;
    }

    @Override
    public short getShort(int column) {
        Object value = get(column);
        // String values are parsed and anything else is cast to Number. A null, Boolean, Date or
        // User value therefore throws instead of converting; the other typed getters below behave
        // the same way.
        return value instanceof String ? Short.valueOf((String) value)
            : ((Number) value).shortValue();
    }

    @Override
    public int getInt(int column) {
        Object value = get(column);
        return value instanceof String ? Integer.valueOf((String) value)
            : ((Number) value).intValue();
    }

    @Override
    public long getLong(int column) {
        Object value = get(column);
        return value instanceof String ? Long.valueOf((String) value)
            : ((Number) value).longValue();
    }

    @Override
    public float getFloat(int column) {
        Object value = get(column);
        return value instanceof String ? Float.valueOf((String) value)
            : ((Number) value).floatValue();
    }

    @Override
    public double getDouble(int column) {
        Object value = get(column);
        return value instanceof String ? Double.valueOf((String) value)
            : ((Number) value).doubleValue();

    }

    @Override
    public boolean isNull(int column) {
        // Returns true for any column that get maps to null, including indexes outside 0 to 10.
        return get(column) == null;
    }
}
