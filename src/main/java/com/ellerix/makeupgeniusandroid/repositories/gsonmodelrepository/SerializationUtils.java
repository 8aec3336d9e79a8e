package com.ellerix.makeupgeniusandroid.repositories.gsonmodelrepository;

import com.google.gson.JsonParseException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers shared by the deserializers.
 */
public class SerializationUtils {

    /**
     * Parses a catalogue "dateModified": ISO-8601 in UTC, with or without milliseconds, e.g.
     * "2016-01-15T10:00:00.000Z" or "2016-01-15T10:00:00Z". Never returns null: text in any other
     * form throws JsonParseException, which fails the parse of the whole response.
     */
    public static Date parseDate(String text) {
        String pattern = text.indexOf('.') >= 0 ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'";
        // SimpleDateFormat is not thread-safe, so each call gets its own.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            throw new JsonParseException("Bad date: " + text, e);
        }
    }
}
