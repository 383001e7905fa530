/*
 * Converts between JSON text and the SCIM types with Gson, using one configuration: field names
 * come from JSonFieldName when present, output is pretty-printed, and Date values use a fixed UTC
 * pattern. Each public entry point builds a fresh Gson through getGson, so no Gson instance is
 * shared between calls. parseSCIMResponse inspects the top-level object itself and picks one of
 * three response shapes before handing the parts to Gson.
 */
package com.sap.security.scim.lib;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.sap.security.scim.lib.exceptions.SCIMException;
import com.sap.security.scim.lib.types.Resource;
import com.sap.security.scim.lib.types.Response;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class JSonUtils
{
    /**
     * Literal 'T' and 'Z': getDateFormat always writes the time in UTC, and parsing requires a
     * trailing Z, so a value ending in an offset such as +01:00 is rejected.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Registered for Date in getGson, so dates are written and read as strings in DATE_FORMAT; a
     * Date at epoch 0 serializes to 1970-01-01T00:00:00Z.
     */
    private static class DateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date>
    {

        @Override
        public synchronized JsonElement serialize(Date date, Type type,
                JsonSerializationContext jsonSerializationContext)
        {

            return new JsonPrimitive(getDateFormat().format(date));
        }

        @Override
        public synchronized Date deserialize(JsonElement jsonElement, Type type,
                JsonDeserializationContext jsonDeserializationContext)
        {
            try
            {
                // A value that does not match the pattern raises ParseException, which is rethrown
                // as Gson's JsonParseException so it surfaces from fromJson.
                return getDateFormat().parse(jsonElement.getAsString());
            }
            catch (ParseException e)
            {
                throw new JsonParseException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T parseJSon(String json, Class<T> expectedType)
    {
        Gson parser = getGson();
        return parser.fromJson(json, expectedType);
    }

    /**
     * Chooses the shape by the first top-level member present, in this order: resource (one item),
     * Resources (a list), Errors (the whole object read as Response). An object with none of them
     * returns an empty Response, and a root that is not an object, such as an array, raises
     * SCIMException.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Resource> Response parseSCIMResponse(String serializedResponse,
            Class<T> expectedResourceType) throws SCIMException
    {
        Response result = new Response();

        Gson gson = getGson();

        JsonParser parser = new JsonParser();
        JsonElement jsonElement = parser.parse(serializedResponse);

        if (!jsonElement.isJsonObject())
        {
            throw new SCIMException("Could not deserialize SCIM Response from the following json: "
                    + serializedResponse);
        }

        JsonObject jsonObjectResponse = jsonElement.getAsJsonObject();
        JsonElement jsonElementResource = jsonObjectResponse.get("resource");
        JsonElement jsonElementResources = jsonObjectResponse.get("Resources");
        JsonElement jsonElementErrors = jsonObjectResponse.get("Errors");

        if (jsonElementResource != null)
        {
            result.setResource(gson.fromJson(jsonElementResource, expectedResourceType));
        }
        else if (jsonElementResources != null)
        {
            // The list is set only when the body has "Resources"; a value that is not an array
            // leaves it empty.
            result.setResources(new ArrayList<Resource>());

            if (jsonElementResources.isJsonArray())
            {
                JsonArray array = jsonElementResources.getAsJsonArray();

                for (JsonElement arrayItem : array)
                {
                    result.getResources().add(gson.fromJson(arrayItem, expectedResourceType));
                }
            }
        }
        else if (jsonElementErrors != null)
        {
            // Replaces the fresh result, so error members are mapped onto Response's own fields.
            result = gson.fromJson(jsonElement, Response.class);
        }

        return result;
    }

    public static String toJSon(Object object)
    {
        Gson parser = getGson();
        return parser.toJson(object);
    }

    /**
     * A new Gson on every call; callers get the same settings without sharing an instance.
     */
    private static Gson getGson()
    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setFieldNamingStrategy(new FieldNamingStrategy()
        {

            @Override
            public String translateName(Field field)
            {

                // A field annotated @JSonFieldName("Resources") is read and written as Resources;
                // without the annotation the Java field name is used unchanged.
                JSonFieldName fieldNameAnotation = field.getAnnotation(JSonFieldName.class);

                if (fieldNameAnotation != null && fieldNameAnotation.value() != null)
                {
                    return fieldNameAnotation.value();
                }

                return field.getName();
            }
        });
        gsonBuilder.setPrettyPrinting();
        gsonBuilder.registerTypeAdapter(Date.class, new DateTypeAdapter());
        return gsonBuilder.create();
    }

    /**
     * Returns a new SimpleDateFormat each time, since that class keeps mutable parse state and is
     * not thread-safe; fixing the zone to UTC keeps output independent of the JVM's default zone.
     */
    public static SimpleDateFormat getDateFormat()
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat;
    }
}
