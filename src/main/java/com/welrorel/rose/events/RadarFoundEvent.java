/*
 * Event object keeping the given HumanEntity list as is, not copied.
 */
package com.welrorel.rose.events;

import com.welrorel.coredata.entities.HumanEntity;

import java.util.List;

public class RadarFoundEvent {
    public List<HumanEntity> data;

    public RadarFoundEvent(List<HumanEntity> dd) {
        data = dd;
    }
}
