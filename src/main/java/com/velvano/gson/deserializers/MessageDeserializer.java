package com.velvano.gson.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.velvano.entity.GroupActivityMessage;
import com.velvano.entity.GroupMessage;
import com.velvano.entity.Message;
import com.velvano.entity.OneToOneAudioMessage;
import com.velvano.entity.WorldMessage;

import java.lang.reflect.Type;

/**
 * Chooses a Message subtype from the "discriminator" field; this is the deserializer HalloModule
 * registers for Message.
 */
public class MessageDeserializer implements JsonDeserializer<Message> 
{
  
  public Message deserialize(JsonElement json, Type typeOfT, 
    JsonDeserializationContext context) throws JsonParseException 
  {
    Message m = null;
    JsonObject obj = json.getAsJsonObject();
    String descriminator = obj.get("discriminator").getAsString();
    // Codes are matched exactly, so prefixed or text variants such as "SDM" or "TM" reach the
    // final branch.
    if (descriminator.equals("WM"))
    {
      m = context.deserialize(obj, WorldMessage.class);
    }
    else if (descriminator.equals("GM"))
    {
      m = context.deserialize(obj, GroupMessage.class);
    }
    else if (descriminator.equals("GAM"))
    {
      m = context.deserialize(obj, GroupActivityMessage.class);
    }
    else if (descriminator.equals("DM"))
    {
      m = context.deserialize(obj, OneToOneAudioMessage.class);
    }
    else
    {
      m = context.deserialize(obj, Message.class);
    }
    
    return m;
  }
}
