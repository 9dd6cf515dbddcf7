/*
 * Event object with no data; only its type carries meaning.
 */
package com.welrorel.rose.events;

public class RadarNotFoundEvent {
    public RadarNotFoundEvent() {

    }
}
