/*
 * Maps a group message's "discriminator" to its concrete class and lets Gson's context fill it.
 * Each kind accepts a plain code and an "S"-prefixed one, such as "TGM" and "STGM" for text. A
 * code matching none of the six leaves the result null rather than throwing, and
 * MessageDeserializer returns that null as is.
 */
package com.velvano.gson.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.velvano.entity.GroupActivityMessage;
import com.velvano.entity.GroupAudioMessage;
import com.velvano.entity.GroupMessage;
import com.velvano.entity.GroupTextMessage;

import java.lang.reflect.Type;

public class GroupMessageDeserializer implements JsonDeserializer<GroupMessage> 
{
  
  public GroupMessage deserialize(JsonElement json, Type typeOfT, 
    JsonDeserializationContext context) throws JsonParseException 
  {
    // Stays null for any code not listed below.
    GroupMessage g = null;
    JsonObject obj = json.getAsJsonObject();
    String descriminator = obj.get("discriminator").getAsString();
    
    if (descriminator.equals("GM") || descriminator.equals("SGM"))
    {
      g = context.deserialize(obj, GroupAudioMessage.class);
    }
    else if (descriminator.equals("TGM") || descriminator.equals("STGM"))
    {
      g = context.deserialize(obj, GroupTextMessage.class);
    }
    else if (descriminator.equals("GAM") || descriminator.equals("SGAM"))
    {
      g = context.deserialize(obj, GroupActivityMessage.class);
    }
    
    return g;
  }
}
