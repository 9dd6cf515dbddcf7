/*
 * Walks the place search from the create screen through to the chosen place coming back into the
 * event. The create screen starts the search screen for a result, and the intent it used is kept.
 * The city is changed from the default to another one through the wheel picker dialog. A search
 * then has to return a single row, and clicking it makes the search screen finish with the place
 * name and coordinates as extras. That result is delivered back to the create screen by hand, and
 * the create screen's place and address fields are checked.
 */
package com.welrorel.event.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.welrorel.event.EventDriver;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.thrift.Gender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.AccessHandler;

/** Job: search a place in a city picked from the create screen and take it into the event. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class LocationSearchJobTest {
    @Test
    public void searchLocation() throws Exception {
        AccessHandler server = EventDriver.start();
        Activity home = AppDriver.signIn(server, "13800000360", "Tom", Gender.MALE);
        AppDriver.idle(2000);
        EventDriver.tap(home.findViewById(R.id.home_add_date));
        Activity create = AppDriver.follow(5000);
        AppDriver.idle(1000);
        EventDriver.tap(create.findViewById(R.id.create_date_how_to_meet_more));
        // The request intent is read before follow takes the search screen. It is needed at the
        // end, because receiveResult has to be handed the same intent the create screen started.
        Intent asked = shadowOf(create).peekNextStartedActivityForResult().intent;
        Activity search = AppDriver.follow(5000);
        assertEquals(LocationSearchActivity.class, search.getClass());
        AppDriver.idle(500);
        // The search screen starts with this default city before any change is made.
        assertEquals("北京市", ((TextView) search.findViewById(R.id.location_search_city)).getText().toString());

        // another city from the city picker: Shanghai, where "星巴克" finds only the Nanjing Road shop
        EventDriver.tap(search.findViewById(R.id.location_search_city));
        // The picker's wheels sit in the first child of the dialog's custom view, and the first
        // wheel is the province. Its value is set by the position of the wanted name in its
        // displayed values. If the name were missing, indexOf would return -1.
        ViewGroup wheels = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
        NumberPicker province = (NumberPicker) wheels.getChildAt(0);
        province.setValue(Arrays.asList(province.getDisplayedValues()).indexOf("上海市"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(300);
        assertEquals("上海市", ((TextView) search.findViewById(R.id.location_search_city)).getText().toString());

        ((EditText) search.findViewById(R.id.location_search_input)).setText("星巴克");
        ListView list = search.findViewById(R.id.location_search_list_view);
        // Waits until the list is both visible and non-empty, then requires exactly one row. That
        // means the search is limited to the picked city.
        AppDriver.idleUntil(() -> list.getVisibility() == View.VISIBLE && EventDriver.rows(list) > 0, 10000);
        assertEquals(1, EventDriver.rows(list));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // A row click has to finish the search screen straight away, with the result already set.
        assertTrue(search.isFinishing());
        Intent data = shadowOf(search).getResultIntent();
        assertEquals("星巴克(南京西路店)", data.getStringExtra("place"));
        // The 1e-6 tolerance compares the coordinates as doubles. The 0 default would fail the
        // check if an extra were missing.
        assertEquals(31.2243, data.getDoubleExtra("latitude", 0), 1e-6);
        assertEquals(121.4488, data.getDoubleExtra("longitude", 0), 1e-6);

        // Robolectric does not pass results between activities on its own, so the search screen's
        // result code and data are fed to the create screen manually.
        shadowOf(create).receiveResult(asked, shadowOf(search).getResultCode(), data);
        assertEquals("星巴克(南京西路店)", ((TextView) create.findViewById(R.id.create_event_place_edit)).getText().toString());
        // Only the place name and coordinates are checked in the extras, yet the address line also
        // has to be filled, from the result data.
        assertEquals("上海市静安区南京西路1601号", ((TextView) create.findViewById(R.id.create_event_place_address)).getText().toString());
    }
}
