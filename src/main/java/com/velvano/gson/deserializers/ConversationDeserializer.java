/*
 * Chooses the concrete conversation class from the JSON "discriminator" string and lets Gson's
 * context fill that class. "DMC" gives a OneToOneConversation, and any other value, unknown ones
 * included, gives a GroupConversation.
 */
package com.velvano.gson.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.velvano.entity.Conversation;
import com.velvano.entity.GroupConversation;
import com.velvano.entity.OneToOneConversation;

import java.lang.reflect.Type;

public class ConversationDeserializer implements JsonDeserializer<Conversation<?>> 
{
  
  public Conversation<?> deserialize(JsonElement json, Type typeOfT, 
    JsonDeserializationContext context) throws JsonParseException 
  {
    Conversation<?> conversation = null;
    JsonObject obj = json.getAsJsonObject();
    String descriminator = obj.get("discriminator").getAsString();
    if (descriminator.equals("DMC"))
    {
      // Passing the concrete class rather than typeOfT keeps Gson from routing the object back
      // into this deserializer.
      conversation = context.deserialize(obj, OneToOneConversation.class);
    }
    else
    {
      GroupConversation conv = context.deserialize(obj, GroupConversation.class);
      
      conversation = conv;
    }
      
    return conversation;
  }
}
