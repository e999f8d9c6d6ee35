/*
 * Holds one event row as two strings, an event type and a report time. The event fragment also
 * uses one instance as its column header row.
 */
package com.jalsavel.business.smoke;

public class SmokeEventItemInfo {
    private String eventType;
    private String eventTime;

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventTime() {
        return eventTime;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }
}
