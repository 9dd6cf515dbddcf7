package com.welrorel.ui;

import static com.welrorel.host.Screens.assertShown;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.welrorel.host.AppDriver;
import com.welrorel.host.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's own dialogs and sheets, built and shown as their callers do. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class UiDialogsTest {
    @Test
    public void sheetsAndDialogsShow() throws Exception {
        AppDriver.standIns();
        AppDriver.launch(null);
        // Waits up to 15000 ms for the screen the launch settles on.
        Activity screen = AppDriver.follow(15000);

        SheetAction sheet = new SheetAction(screen);
        sheet.setTitle("更多");
        // The button's listener dismisses the sheet it belongs to.
        sheet.addButton("举报", v -> sheet.dismiss());
        sheet.show();
        assertShown(sheet, R.id.sheet_action_title, R.id.sheet_action_items_layout, R.id.sheet_action_cancel);
        sheet.dismiss();

        MissSheet miss = new MissSheet(screen);
        miss.setCancelable(false);
        miss.show();
        assertShown(miss, R.id.miss_sheet_list, R.id.miss_sheet_close);
        miss.dismiss();

        MyProgressDialog progress = new MyProgressDialog(screen);
        progress.show();
        assertShown(progress, R.id.network_progress);

        // a window of the screen's own, with its token: apps may no longer add toast-type windows
        Feature1Dialog exit = new Feature1Dialog(screen);
        exit.setType(Feature1Dialog.DialogType.YbNy).setMessage("退出?").setOnClicked(null).show();
        assertShown(exit._contentView, R.id.feature_dialog_message, R.id.feature_dialog_ok, R.id.feature_dialog_cancel);
        // A non-null token shows the dialog's layout params were tied to the screen's window.
        assertNotNull(exit._lp.token);
    }
}
