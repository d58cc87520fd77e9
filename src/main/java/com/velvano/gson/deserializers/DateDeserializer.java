package com.velvano.gson.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * The server sends dates as epoch milliseconds, like every other time value the client handles
 * (a number, or a string of digits). Anything else is a JsonSyntaxException, which callers catch.
 */
public class DateDeserializer implements JsonDeserializer<Date>
{
  public Date deserialize(JsonElement json, Type typeOfT,
    JsonDeserializationContext context) throws JsonParseException
  {
    try
    {
      return new Date(json.getAsLong());
    }
    catch (NumberFormatException e)
    {
      throw new JsonSyntaxException("Not a date in epoch milliseconds: " + json, e);
    }
  }
}
