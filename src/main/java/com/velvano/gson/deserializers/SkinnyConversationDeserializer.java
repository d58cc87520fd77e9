/*
 * Skinny counterpart of the conversation dispatch. It reads the JSON "discriminator", builds a
 * SkinnyOneToOneConversation for "DMC" and a SkinnyGroupConversation for every other value, and
 * lets Gson's context fill the chosen class.
 */
package com.velvano.gson.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.velvano.entity.SkinnyConversation;
import com.velvano.entity.SkinnyGroupConversation;
import com.velvano.entity.SkinnyOneToOneConversation;

import java.lang.reflect.Type;

public class SkinnyConversationDeserializer implements
    JsonDeserializer<SkinnyConversation> 
{
  
  public SkinnyConversation deserialize(JsonElement json, Type typeOfT, 
    JsonDeserializationContext context) throws JsonParseException 
  {
    SkinnyConversation conversation = null;
    JsonObject obj = json.getAsJsonObject();
    
    // A missing discriminator field makes obj.get return null, so getAsString then throws a
    // NullPointerException.
    String descriminator = obj.get("discriminator").getAsString();
    if (descriminator.equals("DMC"))
    {
      // Deserializing as the concrete class rather than typeOfT avoids looping back into this
      // deserializer.
      conversation = context.deserialize(obj, SkinnyOneToOneConversation.class);
    }
    else
    {
      SkinnyGroupConversation conv = context.deserialize(obj, 
        SkinnyGroupConversation.class);
      
      conversation = conv;
    }
      
    return conversation;
  }
}
