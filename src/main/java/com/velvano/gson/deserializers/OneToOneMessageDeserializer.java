/*
 * Maps a one-to-one message's "discriminator" to its concrete class for Gson's context to fill.
 * "DM" or "SDM" give an audio message, and "TM" or "STM" give a text message.
 */
package com.velvano.gson.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.velvano.entity.OneToOneAudioMessage;
import com.velvano.entity.OneToOneMessage;
import com.velvano.entity.OneToOneTextMessage;

import java.lang.reflect.Type;

public class OneToOneMessageDeserializer
  implements JsonDeserializer<OneToOneMessage> 
{
  
  public OneToOneMessage deserialize(JsonElement json, Type typeOfT, 
    JsonDeserializationContext context) throws JsonParseException 
  {
    // Left null for any other code, which tells MessageDeserializer to try the group codes next.
    OneToOneMessage m = null;
    JsonObject obj = json.getAsJsonObject();
    String descriminator = obj.get("discriminator").getAsString();
    if (descriminator.equals("DM") || descriminator.equals("SDM"))
    {
      m = context.deserialize(obj, OneToOneAudioMessage.class);
    }
    else if (descriminator.equals("TM") || descriminator.equals("STM"))
    {
      m = context.deserialize(obj, OneToOneTextMessage.class);
    }
    
    return m;
  }
}
