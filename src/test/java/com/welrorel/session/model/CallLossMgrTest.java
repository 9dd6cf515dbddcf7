/*
 * Checks how CallLossMgr turns incoming call events into stored call records, read back from the
 * database. Setup makes the player uid "7" and saves one event, "mine", owned by that uid. Calls
 * about any other event go under the MissRin type, and calls about "mine" go under MissSIn. One
 * test follows a date call from cancel to connect; the other covers busy and a null event.
 */
package com.welrorel.session.model;

import static org.junit.Assert.*;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.CallLossEntity;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.MType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CallLossMgr's rules for incoming event calls (what job 2's missed-call records rest on). */
@RunWith(RobolectricTestRunner.class)
public class CallLossMgrTest {
    @Before
    public void setUp() throws Exception {
        // The database must be open before PlayerProxy, MyEventManager or any record lookup runs.
        MyFacade.initDB(RuntimeEnvironment.getApplication(), null);
        PlayerProxy.register();
        PlayerProxy.get().setUID("7");
        MyEventManager.register();
        MyEventEntity mine = new MyEventEntity();
        mine.setDateID("mine");
        mine.setUserID("7");
        // Saving "mine" under uid "7" is what lets the manager tell the user's own event from
        // others.
        MyFacade.getDB().save(mine);
    }

    /**
     * This returns the first row for that event and type, or null if there is none.
     */
    private static CallLossEntity record(String event, int type) throws Exception {
        return MyFacade.getDB().selector(CallLossEntity.class).where("eventID", "==", event).and("type", "==", type).findFirst();
    }

    @Test
    public void aCancelledDateCallIsAMissUntilACallConnects() throws Exception {
        CallLossMgr.get().handleRCancel("theirs", "8", MType.MSG_CALL);
        // A plain MSG_CALL cancel is ignored; only date calls leave records.
        assertNull("a plain call leaves no record", record("theirs", Constant.MissRin));

        CallLossMgr.get().handleRCancel("theirs", "8", MType.MSG_DATE_CALL);
        CallLossMgr.get().handleTimeout("theirs", "8", MType.MSG_DATE_CALL);
        CallLossEntity miss = record("theirs", Constant.MissRin);
        assertEquals(Constant.MissRin_NoReply, miss.getState());
        // The cancel and the timeout both add to one record, so unread is 2.
        assertEquals(2, miss.getUnread());

        CallLossMgr.get().handleConnected("theirs", "8", MType.MSG_DATE_CALL);
        CallLossEntity okay = record("theirs", Constant.MissRin);
        assertEquals(Constant.MissRin_Okay, okay.getState());
        assertEquals(0, okay.getUnread());
        // Connecting sets the state to Okay and clears unread. Repeat counts all three events on
        // that record: cancel, timeout and connect.
        assertEquals(3, okay.getRepeat());
    }

    @Test
    public void aCallAboutMyOwnEventIsAFansReply() throws Exception {
        CallLossMgr.get().handleBusy("mine", "8");
        assertNull(record("mine", Constant.MissRin));
        // A busy reply about the user's own event goes under MissSIn, never MissRin.
        assertEquals(Constant.MissSIn_Busy, record("mine", Constant.MissSIn).getState());
        CallLossMgr.get().handleBusy(null, "8");
        // With a null event id, nothing may be stored.
        assertEquals(0, MyFacade.getDB().selector(CallLossEntity.class).where("eventID", "==", null).count());
    }
}
