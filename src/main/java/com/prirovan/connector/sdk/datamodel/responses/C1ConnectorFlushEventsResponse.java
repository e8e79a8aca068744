/*
 * Reads out a stream status and an event count; the class sets neither field itself, so they stay
 * null and 0 unless filled reflectively.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class C1ConnectorFlushEventsResponse {
    private String stream_status;
    private int events;

    public String getStream_status() {
        return stream_status;
    }

    public int getEvents() {
        return events;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
