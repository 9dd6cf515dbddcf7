/*
 * Pairs a target HumanEntity with a meet id; requestMeet posts it on success.
 */
package com.welrorel.rose.events;

import com.welrorel.coredata.entities.HumanEntity;

public class RoseRequestMeetEvent {
    public long meet_id;
    public HumanEntity target;

    public RoseRequestMeetEvent(HumanEntity t, long mid) {
        meet_id = mid;
        target = t;
    }
}
