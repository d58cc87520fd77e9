/*
 * Top-level dispatch for Message values, registered for Message.class in HalloModule's Gson. Four
 * codes map directly to concrete classes. Any other code goes to a fresh
 * OneToOneMessageDeserializer, and then to a fresh GroupMessageDeserializer only if the first
 * returned null.
 */
package com.velvano.gson.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.velvano.entity.GroupActivityMessage;
import com.velvano.entity.GroupAudioMessage;
import com.velvano.entity.Message;
import com.velvano.entity.OneToOneAudioMessage;
import com.velvano.entity.WorldMessage;

import java.lang.reflect.Type;

public class MessageDeserializer implements JsonDeserializer<Message> 
{
  
  public Message deserialize(JsonElement json, Type typeOfT, 
    JsonDeserializationContext context) throws JsonParseException 
  {
    // Stays null when no branch or fallback recognises the code.
    Message m = null;
    JsonObject obj = json.getAsJsonObject();
    String descriminator = obj.get("discriminator").getAsString();
    // Codes are matched exactly; the others ("SDM", "TM", "TGM", ...) go to the one-to-one and
    // group deserializers, and a code neither knows gives null.
    if (descriminator.equals("WM"))
    {
      m = context.deserialize(obj, WorldMessage.class);
    }
    else if (descriminator.equals("GM"))
    {
      m = context.deserialize(obj, GroupAudioMessage.class);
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
      // Both fallbacks read the discriminator again from the same json. For "STGM" the one-to-one
      // step returns null and the group step yields a GroupTextMessage.
      m = new OneToOneMessageDeserializer().deserialize(json, typeOfT, context);
      if (m == null)
      {
        m = new GroupMessageDeserializer().deserialize(json, typeOfT, context);
      }
    }
    
    return m;
  }
}
