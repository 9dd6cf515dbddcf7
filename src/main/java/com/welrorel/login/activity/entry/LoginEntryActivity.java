/*
 * Runs the login entry screen. On create it sets up the shared facade, the entry mediator and
 * player state, and shows a tutorial fragment and a sample fragment. Depending on the launching
 * intent's "type" extra, it may then show a kicked or banned dialog or jump to phone input. Each
 * resume runs a permission check: a grant makes the phone and guest buttons clickable and starts
 * any deep link parser, while a denial finishes the activity. Guest sign-in and deep-link jumps
 * both send SignInByGuest through the facade and open HomeActivity in a cleared task, and
 * LoginEntryVM relays deep-link notifications back to onDeepLinkJump.
 */
package com.welrorel.login.activity.entry;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welrorel.coredata.MyFacade;
import com.welrorel.event.controller.EventDeepLinkParser;
import com.welrorel.home.HomeActivity;
import com.welrorel.host.R;
import com.welrorel.host.model.DefaultRegister;
import com.welrorel.host.model.PlayerGPS;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.login.activity.PhoneInputActivity;
import com.welrorel.login.model.player.PlayerKey;
import com.welrorel.permissions.IPermission;
import com.welrorel.permissions.PermissionController;
import com.welrorel.ui.MyDialog;
import com.umeng.analytics.MobclickAgent;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class LoginEntryActivity extends AppCompatActivity
{
    @ViewInject(R.id.login_entry_btn)
    private FrameLayout loginButton;

    @ViewInject(R.id.login_entry_guest)
    private LinearLayout guestButton;

    @ViewInject(R.id.login_entry_fragment_1)
    private FrameLayout _frameLayout1;

    @ViewInject(R.id.login_entry_fragment_2)
    private FrameLayout _frameLayout2;

    /**
     * Fragment tags that findFragmentByTag uses to detect fragments the manager already holds,
     * including ones restored after recreation.
     */
    private static final String TUTORIAL_NAME = "tutorial";
    private static final String SAMPLE_NAME = "sample";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login_entry);
        x.view().inject(this);
        DefaultRegister.registerAll(this);
        MyFacade.setContext(this);
        // Registering rebinds an existing mediator to this instance instead of adding a second
        // one. Reset then sets the player mode to UNSET, so a guest mode left from an earlier
        // visit does not carry into this screen.
        LoginEntryVM.register(this);
        LoginEntryVM.get().reset();
        PlayerGPS.remove();
        PlayerKey.register(this);

        TutorialFragment fragment=new TutorialFragment();
        fragment.setFrameLayout(_frameLayout2);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After recreation the manager restores the old sample fragment. Removing it and running
        // the removal at once means notifyLoadSample below finds no SAMPLE_NAME fragment and adds
        // a new one.
        if (savedInstanceState != null) {
            Fragment exist = fragmentManager.findFragmentByTag(SAMPLE_NAME);
            if (exist != null) {
                fragmentManager.beginTransaction().remove(exist).commit();
                fragmentManager.executePendingTransactions();
            }
        }
        // The tutorial fragment replaces any restored one on every create, including after
        // recreation, so the shown instance always has its frame layout.
        fragmentManager.beginTransaction().replace(R.id.login_entry_fragment_2, fragment, TUTORIAL_NAME).commit();

        notifyLoadSample();

        // A missing extra gives 0, which matches no case and shows nothing. 1 shows the kicked
        // dialog, 2 the banned dialog, and 3 goes straight to phone input the same way onTapPhone
        // does.
        int type=getIntent().getIntExtra("type", 0);
        switch (type){
            case 1:
                MyDialog myDialog=new MyDialog(this);
                myDialog.setTitle(getString(R.string.player_kicked_1));
                myDialog.setBlueBtnText(getString(R.string.okay));
                myDialog.setBlueBtnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        myDialog.dismiss();
                    }
                });
                myDialog.show();
                break;
            case 2:
                MyDialog myDialog1=new MyDialog(this);
                myDialog1.setTitle(getString(R.string.player_banned));
                myDialog1.setBlueBtnText(getString(R.string.okay));
                myDialog1.setBlueBtnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        myDialog1.dismiss();
                    }
                });
                myDialog1.show();
                break;
            case 3:
                PlayerKey.register(this);
                Intent intent=new Intent(LoginEntryActivity.this, PhoneInputActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
        }
    }


    @Event(R.id.login_entry_btn)
    private void onTapPhone(View view)
    {
        PlayerKey.register(this);
        Intent intent=new Intent(LoginEntryActivity.this, PhoneInputActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Event(R.id.login_entry_guest)
    private void onTapGuest(View view)
    {
        // The facade delivers SignInByGuest to LoginEntryVM, which sets the player mode to GUEST.
        // The stored UID and tokens are then overwritten with empty strings before HomeActivity
        // starts as the root of a new task.
        MyFacade.get().sendNotification(LoginEntryVM.Notification.SignInByGuest);
        Intent intent =new Intent(LoginEntryActivity.this,HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PlayerProxy.get().setUID("");
        PlayerProxy.get().setToken("");
        PlayerProxy.get().setPhoneToken("");
        PlayerProxy.get().setPasswordToken("");
        startActivity(intent);
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void finish()
    {
        // Removing the mediator here drops the facade's reference to this activity as soon as it
        // is leaving; a later onCreate registers a fresh one.
        super.finish();
        LoginEntryVM.remove();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
        // Runs on every resume, so returning from elsewhere checks again. The buttons stay
        // unclickable until onGranted, a denial closes the screen, and cancel leaves it as it is.
        PermissionController.get().startCheck(this, false, new int[]{3000}, new IPermission() {
            @Override
            public void onGranted()
            {
                guestButton.setClickable(true);
                loginButton.setClickable(true);

                EventDeepLinkParser parser = EventDeepLinkParser.get();
                if (null != parser)
                {
                    parser.start();
                }
            }

            @Override
            public void onDenied()
            {
                finish();
            }

            @Override
            public void onCancel()
            {

            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Passes the system's answer to the controller, which is what leads to the IPermission
        // callbacks given in onResume.
        PermissionController.get().checkRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void notifyLoadSample()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Adds the sample fragment only when none is tagged SAMPLE_NAME, so repeated calls never
        // stack a second copy.
        Fragment exist = fragmentManager.findFragmentByTag(SAMPLE_NAME);
        if (null == exist)
        {
            SampleFragment fragment = new SampleFragment();
            fragmentManager.beginTransaction().add(R.id.login_entry_fragment_1, fragment, SAMPLE_NAME).commit();
        }
    }

    public void onDeepLinkJump(String eventID)
    {
        MyFacade.get().sendNotification(LoginEntryVM.Notification.SignInByGuest);
        Intent intent = new Intent(LoginEntryActivity.this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The event ID reaches HomeActivity inside a bundle under the "boot" extra, with "code"
        // set to 6 beside it.
        Bundle b = new Bundle();
        b.putString("eID", eventID);
        b.putInt("code", 6);
        intent.putExtra("boot", b);
        startActivity(intent);
    }
}
