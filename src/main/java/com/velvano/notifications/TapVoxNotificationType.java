/*
 * Notification kinds, each carrying a numeric code that equals its ordinal (0 to 13) and that
 * getBytes returns as a single byte.
 */
package com.velvano.notifications;

public enum TapVoxNotificationType
{
  NEW_ONE_TO_ONE_MESSAGE(0),
  NEW_GROUP_MESSAGE(1),
  NEW_CONNECTION_REQUEST(2),
  NEW_SUBSCRIBER(3),
  NEW_LIKE(4),
  NEW_REPLY(5),
  NEW_CONNECTION(6),
  NEW_MENTION(7),
  NEW_ADDRESS_BOOK_CONTACT_JOINED(8),
  NEW_FACEBOOK_FRIEND_JOINED(9),
  NEW_TWITTER_FRIEND_JOINED(10),
  NEW_VERSION_AVAILABLE(11),
  GENERIC_MESSAGE(12),
  NEW_WORLD_MESSAGE_FROM_BLOKE(13);
  
  private int notificationTypeValue;
  
  private TapVoxNotificationType(int notificationTypeValue)
  {
    this.notificationTypeValue = notificationTypeValue;
  }

  public byte[] getBytes()
  {
    return new byte[] { (byte) notificationTypeValue };
  }
  
  public int getNotificationTypeValue() {
    return notificationTypeValue;
  }

  public static TapVoxNotificationType fromOrdinal(int toEnum)
  {
    // The bound 13 is the last constant's code and must track any added constants. Any other
    // input, for example 14 or -1, falls back to GENERIC_MESSAGE.
    if (toEnum <= 13 && toEnum >= 0) 
    {
      return TapVoxNotificationType.values()[toEnum];
    } else {
      return TapVoxNotificationType.GENERIC_MESSAGE;
    }
  }
}
