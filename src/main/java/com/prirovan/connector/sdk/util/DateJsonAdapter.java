/*
 * Maps JSON numbers to Date and back as a plain millisecond count, so 1500 reads as a Date whose
 * getTime() is 1500 and writes back as 1500.
 */
package com.prirovan.connector.sdk.util;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;
import java.util.Date;

/**
 * Dates in the backend's JSON: milliseconds since the epoch.
 */
public class DateJsonAdapter extends JsonAdapter<Date> {
    @Override
    public Date fromJson(JsonReader reader) throws IOException {
        if (reader.peek() == JsonReader.Token.NULL) {
            // nextNull consumes the JSON null; any other non-integer token makes nextLong throw.
            return reader.nextNull();
        }
        return new Date(reader.nextLong());
    }

    @Override
    public void toJson(JsonWriter writer, Date value) throws IOException {
        if (value == null) {
            writer.nullValue();
        } else {
            writer.value(value.getTime());
        }
    }
}
