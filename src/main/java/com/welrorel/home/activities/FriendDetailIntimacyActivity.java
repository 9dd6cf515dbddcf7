/*
 * Plain screen that only shows its layout, slides in and out with the flip animations, and on each
 * resume makes itself the facade's context again and asks for an account check.
 */
package com.welrorel.home.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;

import org.xutils.x;

public class FriendDetailIntimacyActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_detail_intimacy);
        overridePendingTransition(R.anim.flip_btt_open, R.anim.none);
        // Runs after setContentView so xUtils can find the views it injects in this layout.
        x.view().inject(this);
        MyFacade.setContext(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        MyFacade.setContext(this);
        MyFacade.get().sendNotification("PlayerCheckAccount");

    }

    @Override
    public void finish() {
        super.finish();
        // Must come right after super.finish() so the close animation applies to this exit.
        overridePendingTransition(R.anim.none, R.anim.flip_btt_close);
    }
}
