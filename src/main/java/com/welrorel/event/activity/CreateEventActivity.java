/*
 * Screen that gathers a new event's title, place, description, cover, start time, wanted gender
 * and rose count into the shared EventBuilder, then asks it to create the event. onCreate resets
 * the builder and fills in the recommended time and the player's district or city. It then either
 * blocks with a dialog (too many published events, not a logged-in player, profile not approved)
 * or loads prototype or default data through CreateEventVM. Text watchers, attached 500 ms later,
 * and focus listeners copy each edit into EventBuilder and swap the visible panels: location
 * search list, rose selector, random cover grid and random topic list. Public methods such as
 * notifyDataChanged, onRandomPosterChanged, onRandomEventChanged, refreshLocations and the publish
 * notifications take results from outside and update the form, while flags like _placeSetting,
 * _placeShowing, _roseChecking and _roseShowing keep listeners from reacting to the activity's own
 * setText and smoothScrollTo calls.
 */
package com.welrorel.event.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.welrorel.album.LocalAlbumActivity;
import com.welrorel.album.model.AlbumProxy;
import com.welrorel.branch.Branch;
import com.welrorel.camera.CameraActivity;
import com.welrorel.chat.MyLocationListView;
import com.welrorel.chat.MyScrollView;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.event.adapter.LocationSearchAdapter;
import com.welrorel.event.controller.CommonHelper;
import com.welrorel.event.controller.EventBuilder;
import com.welrorel.event.model.EventTimeController;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.giftshop.activities.CoinRechargeActivity;
import com.welrorel.home.activities.HowToMeetActivity;
import com.welrorel.host.R;
import com.welrorel.host.model.DefaultRegister;
import com.welrorel.host.model.LocationSearchProxy;
import com.welrorel.host.model.PlayerGPS;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.permissions.IPermission;
import com.welrorel.permissions.PermissionController;
import com.welrorel.thrift.Gender;
import com.welrorel.ui.HelpBubble;
import com.welrorel.ui.MyAnimatorSetHelper;
import com.welrorel.ui.MyDialog;
import com.umeng.analytics.MobclickAgent;
import com.melnedor.KeyboardHelper;
import com.melnedor.ThreadHelper;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.list.ListViewDataAdapter;
import in.srain.cube.views.list.ViewHolderBase;
import in.srain.cube.views.list.ViewHolderCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 文件描述：创建Event
 */
public class CreateEventActivity extends AppCompatActivity {

    @ViewInject(R.id.create_event_scroller)
    private MyScrollView _scrollView;
    /**
     * Touching this top area clears place focus, hides the keyboard and hides bubbles; its
     * listener returns false, so the touch still reaches the views inside.
     */
    @ViewInject(R.id.create_event_top_layout)
    private View _topLayout;

    @ViewInject(R.id.create_event_title)
    private EditText _titleEdit;
    /**
     * Title counter views are visible only while the title has focus. The counter shows the
     * maximum minus the used characters, and all three turn red once the title is over the limit.
     */
    @ViewInject(R.id.create_event_title_counter_layout)
    private LinearLayout _titleCounterLayout;
    @ViewInject(R.id.create_event_title_counter)
    private TextView _titleCounter;
    @ViewInject(R.id.create_event_title_counter_split)
    private TextView _titleCounterSplit;
    @ViewInject(R.id.create_event_title_counter_max)
    private TextView _titleCounterMax;

    /**
     * Shows the detailed address of a picked search result. It is blanked when the place is typed
     * by hand and hidden while the place field has focus.
     */
    @ViewInject(R.id.create_event_place_address)
    private TextView _address;
    /**
     * Place text. Every change is trimmed into EventBuilder.setPlace; unless _placeSetting is on,
     * a change also restarts the nearby search and drops the stored coordinates.
     */
    @ViewInject(R.id.create_event_place_edit)
    private EditText _placeEdit;
    @ViewInject(R.id.create_date_place_counter)
    private LinearLayout _placeCounterLayout;
    @ViewInject(R.id.create_date_place_index)
    private TextView _placeCurrentNumber;
    @ViewInject(R.id.create_date_place_split)
    private TextView _placeCounterSplit;
    @ViewInject(R.id.create_date_place_max)
    private TextView _placeCounterMax;
    /**
     * Clear button for the place, shown only while the field has focus and holds at least one
     * character.
     */
    @ViewInject(R.id.create_date_clear_location)
    private View _clearPlace;

    /**
     * Description text. Every change is stored trimmed in EventBuilder and counted against
     * date_description_max_length.
     */
    @ViewInject(R.id.create_event_desc_edit)
    private EditText _descEdit;
    @ViewInject(R.id.create_date_desc_counter)
    private LinearLayout _descCounterLayout;
    @ViewInject(R.id.create_date_desc_index)
    private TextView _descIndexView;
    @ViewInject(R.id.create_date_desc_split)
    private TextView _descCounterSplit;
    @ViewInject(R.id.create_date_desc_max)
    private TextView _descCounterMax;
    @ViewInject(R.id.create_date_clear_desc)
    private View _clearDesc;

    /**
     * The background of this frame shows the chosen cover, whether it came from the camera, the
     * album, a random cover or a topic.
     */
    @ViewInject(R.id.create_date_cover)
    private FrameLayout _frameCover;
    /**
     * The random cover panel, the random topic panel and _optionLayout are switched so that
     * opening one panel hides the other and the options; the done buttons restore the options.
     */
    @ViewInject(R.id.create_date_change_cover_layout)
    private LinearLayout _randomCoverLayout;
    @ViewInject(R.id.create_date_cover_list)
    private GridView _coverGridView;
    /**
     * Refresh button for random covers. It is made unclickable while a cover fetch runs and
     * becomes clickable again only when onRandomPosterChanged receives a non-empty list.
     */
    @ViewInject(R.id.create_date_random_cover)
    private ImageView randomPosterBtn;
    @ViewInject(R.id.create_date_option_layout)
    private LinearLayout _optionLayout;
    @ViewInject(R.id.create_date_random_subject_entry)
    private ImageView _openRandomEvent;
    @ViewInject(R.id.create_date_random_cover_open)
    private ImageView _openRandomCover;
    @ViewInject(R.id.create_date_random_subject_layout)
    private LinearLayout _randomEventLayout;
    /**
     * Refresh view for random topics. It follows the same rule as the cover button, re-enabled
     * only by a non-empty list in onRandomEventChanged.
     */
    @ViewInject(R.id.create_date_random_subject)
    private ImageView _randomEventView;
    @ViewInject(R.id.create_date_subject_list)
    private ListView _eventListView;

    /**
     * Location search area, shown in place of the description while the place field has focus. It
     * holds the result list, the empty-result view, the progress footer and the no-permission
     * notice.
     */
    @ViewInject(R.id.location_search_layout)
    private View _locationSearchLayout;
    @ViewInject(R.id.location_search_list_view)
    private MyLocationListView _locationListView;
    @ViewInject(R.id.location_search_none)
    private View _locationNone;
    @ViewInject(R.id.my_footer_progress)
    private View _locationSearchProgress;
    @ViewInject(R.id.location_search_no_permission)
    private View _locationNoPermissionLayout;

    @ViewInject(R.id.rose_hand_choose_layout)
    private View _roseChooseLayout;
    /**
     * Readable start time. Its text is compared with _defaultTimeString to decide whether
     * _recommendedTips shows.
     */
    @ViewInject(R.id.config_date_period_content)
    private TextView _durationView;
    @ViewInject(R.id.config_date_period_recommended_time)
    private TextView _recommendedTips;

    /**
     * Handed to LocationSearchProxy in initLocationListView; no other code in this class uses it.
     */
    @ViewInject(R.id.location_webview)
    private WebView _webView;

    @ViewInject(R.id.config_date_description_container)
    private View _descLayout;
    @ViewInject(R.id.config_date_location_container)
    private View _locationContainer;
    @ViewInject(R.id.config_date_rose_container)
    private View _roseLayout;
    @ViewInject(R.id.create_date_how_to_meet)
    private TextView _howToMeet;

    /**
     * Three gender choices. updateSexual styles the selected one bold and black and the other two
     * gray.
     */
    @ViewInject(R.id.config_date_sexual_male)
    private TextView _sexualViewMale;
    @ViewInject(R.id.config_date_sexual_female)
    private TextView _sexualViewFemale;
    @ViewInject(R.id.config_date_sexual_any)
    private TextView _sexualViewAny;

    /**
     * Rose count, typed or picked. Every change runs checkRoses, which parses the text, clamps it
     * and writes the value into EventBuilder.
     */
    @ViewInject(R.id.create_event_rose_edit)
    private EditText _roseEdit;
    /**
     * Tapping this opens the preset selector. It is hidden in hand-input mode and shown again when
     * the selector closes.
     */
    @ViewInject(R.id.create_event_rose_clicker)
    private View _roseClicker;
    @ViewInject(R.id.create_date_roses_select_view)
    private View _rosesSelectView;
    @ViewInject(R.id.rose_select_mode_icon)
    private ImageView _roseSelectModeIcon;
    @ViewInject(R.id.rose_select_mode_text)
    private TextView _roseSelectModeText;
    @ViewInject(R.id.create_event_rose_warn)
    private TextView _roseWarn;
    @ViewInject(R.id.rose_select_coins_count)
    private TextView _coins_count;
    @ViewInject(R.id.create_date_recharge_now)
    private TextView _rechargeNow;

    /**
     * Four preset rose tiles. onTapRoseSelect writes the matching rose_can_selected_count_N value
     * into _roseEdit, and checkRoses highlights the tile whose value equals the current count.
     */
    @ViewInject(R.id.rose_select_bottom_layout)
    private View _roseBottomLayout;
    @ViewInject(R.id.roses_select_1_layout)
    private View _roseSelectView_1_layout;
    @ViewInject(R.id.roses_select_1)
    private ImageView _roseSelectView_1;
    @ViewInject(R.id.roses_select_1_count)
    private TextView _roseSelectView_1_count;
    @ViewInject(R.id.roses_select_2_layout)
    private View _roseSelectView_2_layout;
    @ViewInject(R.id.roses_select_2)
    private ImageView _roseSelectView_2;
    @ViewInject(R.id.roses_select_2_count)
    private TextView _roseSelectView_2_count;
    @ViewInject(R.id.roses_select_3_layout)
    private View _roseSelectView_3_layout;
    @ViewInject(R.id.roses_select_3)
    private ImageView _roseSelectView_3;
    @ViewInject(R.id.roses_select_3_count)
    private TextView _roseSelectView_3_count;
    @ViewInject(R.id.roses_select_4_layout)
    private View _roseSelectView_4_layout;
    @ViewInject(R.id.roses_select_4)
    private ImageView _roseSelectView_4;
    @ViewInject(R.id.roses_select_4_count)
    private TextView _roseSelectView_4_count;

    /**
     * Both rose tabs are hidden while the place field has focus and shown again when it loses
     * focus.
     */
    @ViewInject(R.id.config_date_rose_bottom_tab)
    private View _roseBottomTab;
    @ViewInject(R.id.config_date_rose_top_tab)
    private View _roseTopTab;

    private ProgressDialog _progress;   // 正在发布
    /**
     * Created by notifyShowProgress. notifyPublishOkay and notifyPublishFail dismiss it without a
     * null check, so each must be preceded by notifyShowProgress.
     */
    private EventPublishedDialog _publishDialog;

    /**
     * Request code whose RESULT_OK result is passed back to this activity's caller, together with
     * its data, before the screen finishes.
     */
    private static final int CONFIG_DATE_CODE = 100;
    /**
     * Request code for LocalAlbumActivity; result code 1002 means an image path is in the
     * "imagePath" extra.
     */
    private static final int ALBUM_CODE = 101;

    /**
     * Start-time text for the recommended or topic time. It is set in onCreate and replaced when a
     * random topic is picked.
     */
    private String _defaultTimeString = "";
    /**
     * Position of the picked random topic, or -1 for none. EventViewHolder shows the check mark
     * only on that row, and the value survives recreation under key "p".
     */
    private int _eventCurPos = -1;

    /**
     * Both bubbles are built in onCreate, before onResume and onPause call resume and pause on
     * them, which do no null check.
     */
    private HelpBubble _bbCover;//介绍封面的弹框
    private HelpBubble _bbRandom;//随机话题入口的弹框

    // 封面和随机话题的适配器
    private ListViewDataAdapter<Bundle> posterAdapter = new ListViewDataAdapter<Bundle>(new ViewHolderCreator<Bundle>() {
        // Cover rows hold Bundles. CoverViewHolder treats position 0 as the camera entry, 1 as the
        // album entry and any later one as a downloaded image under "path".
        @Override
        public ViewHolderBase<Bundle> createViewHolder() {
            return new CoverViewHolder();
        }
    });
    private ListViewDataAdapter<Bundle> eventAdapter = new ListViewDataAdapter<Bundle>(new ViewHolderCreator<Bundle>() {
        // Topic rows hold Bundles with "topic", "path", "url", "desc" and "place".
        // onItemClickTopic also reads "recommended_hours" or "duration", and "sexual".
        @Override
        public ViewHolderBase<Bundle> createViewHolder() {
            return new EventViewHolder();
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_create_event);
        // Opens with the bottom-to-top flip. finish() plays the matching close flip, so every exit
        // animates the same way.
        overridePendingTransition(R.anim.flip_btt_open, R.anim.none);
        // Must run before any view field is touched; each init call below depends on the bound
        // views.
        x.view().inject(this);

        /*注册facade*/
        DefaultRegister.registerAll(this);
        // The context and model registrations come before any use of EventBuilder or CreateEventVM
        // below. CreateEventVM is registered again in onResume, paired with the remove call in
        // onPause.
        MyFacade.setContext(this);
        CreateEventVM.register(this);
        AlbumProxy.register();
        MyEventManager.register();

        // Resets the shared builder so values from an earlier screen do not carry over. The
        // defaults are set after the clear so that it cannot wipe them.
        EventBuilder.get().clear();
        // Must precede onResume, which calls resume on both bubbles without checking for null.
        buildBubbles();
        initScrollView();
        initLocationListView();
        initRoseView();

        _coverGridView.setAdapter(posterAdapter);
        _eventListView.setAdapter(eventAdapter);

        // dayAndTime holds a day offset at index 0 and an hour at index 1. The same pair is stored
        // as the current choice and as the default, and the label shows its text form.
        int[] dayAndTime = EventTimeController.get().getTheRecommendedDayAndHours();
        _durationView.setText(EventTimeController.get().getTheDayStringAfterDayAndHours(dayAndTime[0], dayAndTime[1]));
        EventBuilder.get().setDayOffset(dayAndTime[0]);
        EventBuilder.get().setHourAbs(dayAndTime[1]);

        EventBuilder.get().setDefaultDay(dayAndTime[0]);
        EventBuilder.get().setDefaultHour(dayAndTime[1]);

        // Zero latitude and longitude with an empty detail mean no search result has been picked.
        // The place watcher writes the same values whenever the place is edited by hand.
        EventBuilder.get().setLatitude(0);
        EventBuilder.get().setLongitude(0);
        EventBuilder.get().setPlaceDetail("");

        // Snapshot of the recommended label. The time picker compares against it later to toggle
        // _recommendedTips.
        _defaultTimeString = _durationView.getText().toString();

        // Gates run in order: too many published events, not a logged-in player, profile not
        // approved. Only when all pass does the form load data and attach listeners, and each
        // button in these dialogs ends the screen with RESULT_CANCELED.
        int max = x.app().getResources().getInteger(R.integer.event_max_number);
        // 判断是否玩家是否发布过多
        if (MyEventManager.get().getPublishedCount() >= max) {
            final MyDialog dialog = new MyDialog(this);
            dialog.setContent(this.getString(R.string.event_check_exceeds_limit));
            dialog.setBlueBtnText(this.getString(R.string.common_confirm));
            dialog.setGravity(Gravity.CENTER);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setBlueBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    CreateEventActivity.this.setResult(Activity.RESULT_CANCELED);
                    CreateEventActivity.this.finish();
                }
            });
            ThreadHelper.runDelay(500, new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        } else if (!PlayerProxy.get().isPlayer()) {
            final MyDialog dialog = new MyDialog(this);
            dialog.setBlueOnTheLeft();
            dialog.setContent(this.getString(R.string.login_to_create_event));
            dialog.setBlueBtnText(this.getString(R.string.login_now));
            dialog.setYellowBtnText(this.getString(R.string.common_cancel));
            dialog.setGravity(Gravity.CENTER);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setBlueBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Login starts before this screen finishes, so the result is RESULT_CANCELED
                    // in either case.
                    Branch.get().loginNow(CreateEventActivity.this);
                    dialog.dismiss();

                    CreateEventActivity.this.setResult(Activity.RESULT_CANCELED);
                    CreateEventActivity.this.finish();
                }
            });
            dialog.setYellowBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    CreateEventActivity.this.setResult(Activity.RESULT_CANCELED);
                    CreateEventActivity.this.finish();
                }
            });
            ThreadHelper.runDelay(500, new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        } else if (!PlayerProxy.get().isApprovedAudit()) { // Audit not checked, do NOT allow
            final MyDialog myDialog = new MyDialog(this);
            myDialog.setBlueOnTheLeft();
            myDialog.setGravity(Gravity.CENTER);
            myDialog.setTitle(this.getString(R.string.common_tips));
            myDialog.setContent(this.getString(R.string.profile_not_approved_on_create_event));
            myDialog.setYellowBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myDialog.dismiss();
                    CreateEventActivity.this.setResult(Activity.RESULT_CANCELED);
                    CreateEventActivity.this.finish();
                }
            });
            myDialog.setYellowBtnText(this.getString(R.string.common_cancel));
            myDialog.setBlueBtnText(this.getString(R.string.common_update_now));
            myDialog.setBlueBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myDialog.dismiss();
                    CreateEventActivity.this.setResult(Activity.RESULT_CANCELED);
                    CreateEventActivity.this.finish();

                    MyFacade.get().sendUINotification("UiSelectSettingFragment");
                }
            });
            ThreadHelper.runDelay(500, new Runnable() {
                @Override
                public void run() {
                    myDialog.show();
                }
            });
        } else {
            MyFacade.get().sendNotification("EngineRestart", "image");

            // 根据prototype加载数据
            Intent intent = this.getIntent();
            // A "prototype" extra carries an event ID whose data findSpecData loads; without it,
            // findDefaultData is used.
            if (intent.hasExtra("prototype")) {// 来自proto
                final String dateID = intent.getStringExtra("prototype");
                CreateEventVM.get().findSpecData(dateID);
            } else {
                CreateEventVM.get().findDefaultData();
            }

            /**
             * 延时注册输入监听和焦点监听
             */
            ThreadHelper.runDelay(500, new Runnable() {
                @Override
                public void run() {
                    // Because the watchers are attached 500 ms late, the district or city prefill
                    // below sets the place text without starting a search or clearing coordinates.
                    watchEditChanged();
                    watchEditFocusChanged();
                }
            });

            // Any touch on the window hides the bubbles, which may appear a second later from
            // handleActivityCreated.
            createFullScreenTouchEvent();
            handleActivityCreated();

            //初次进入创建页面时，显示用户设置的地点
            if ((PlayerProxy.get().getDistrict() != null) && (!PlayerProxy.get().getDistrict().isEmpty())) {
                // Prefill order is district, then city. The chosen text goes to the place field
                // and to both the place and the default place in EventBuilder; with neither, only
                // the default place is set, to an empty string.
                _placeEdit.setText(PlayerProxy.get().getDistrict());
                EventBuilder.get().setPlace(PlayerProxy.get().getDistrict());
                EventBuilder.get().setDefaultPlace(PlayerProxy.get().getDistrict());
            } else if ((PlayerProxy.get().getCity() != null) && (!PlayerProxy.get().getCity().isEmpty())) {
                _placeEdit.setText(PlayerProxy.get().getCity());
                EventBuilder.get().setPlace(PlayerProxy.get().getCity());
                EventBuilder.get().setDefaultPlace(PlayerProxy.get().getCity());
            } else {
                EventBuilder.get().setDefaultPlace("");
            }
        }
    }

    /**
     * Same flow as the close button. With changes in EventBuilder a two-button dialog asks first:
     * confirm finishes with RESULT_CANCELED, and cancel only dismisses the dialog so editing
     * continues. Without changes the screen finishes at once.
     */
    @Override
    public void onBackPressed() {
        hideBubbles();
        //隐藏气泡
        if (EventBuilder.get().isChanged()) {
            final MyDialog dialog = new MyDialog(this);
            dialog.setBlueOnTheLeft();
            dialog.setGravity(Gravity.CENTER_HORIZONTAL);
            dialog.setContent(x.app().getString(R.string.event_create_discard_));
            dialog.setBlueBtnText(x.app().getString(R.string.common_confirm));
            dialog.setBlueBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    CreateEventActivity.this.setResult(Activity.RESULT_CANCELED);
                    CreateEventActivity.this.finish();
                }
            });
            dialog.setYellowBtnText(x.app().getString(R.string.common_cancel));
            dialog.setYellowBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            this.setResult(Activity.RESULT_CANCELED);
            this.finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the topic position is saved; this method writes no form contents to outState.
        LogUtil.w("onSaveInstanceState:" + _eventCurPos);
        outState.putInt("p", _eventCurPos);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        LogUtil.w("onRestoreInstanceState");
        // Runs after onCreate, so the restored position replaces the initial -1 and the topic list
        // marks that row when it is next drawn.
        _eventCurPos = savedInstanceState.getInt("p");
        LogUtil.d("p:" + _eventCurPos);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume, paired with the remove calls in onPause.
        CreateEventVM.register(this);
        PlayerGPS.register(this);

        MyFacade.setContext(this);
        // check account status;
        MyFacade.get().sendNotification("PlayerCheckAccount");

        CommonHelper.resumed();
        _bbCover.resume();
        _bbRandom.resume();


        // Checks the rose count against PlayerProxy's current coin count again, for example after
        // returning from the recharge screen, and refreshes the warning and the preset highlight.
        checkRoses();
        // Shows the current coin count through the rose_select_now_have format string.
        _coins_count.setText(String.format(getString(R.string.rose_select_now_have), PlayerProxy.get().getCoinsNumber()));

        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PlayerGPS.remove();
        CreateEventVM.remove();

        CommonHelper.paused();
        _bbCover.pause();
        _bbRandom.pause();

        MobclickAgent.onPause(this);
    }

    @Override
    public void finish() {
        // Every finish, including those inside dialogs and in notifyPublishOkay, plays the close
        // flip.
        super.finish();
        overridePendingTransition(R.anim.none, R.anim.flip_btt_close);
    }


    /**
     * Cover results from the album (ALBUM_CODE) or the camera (1000) with code 1002 set
     * coverFetched, and the image is applied after the switch. Place picks from
     * LocationSearchActivity come back under 20001 with code 1.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean coverFetched = false;
        switch (requestCode) {
            // A RESULT_OK here is passed straight back to this activity's caller with the same
            // data, and the screen closes.
            case CONFIG_DATE_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        this.setResult(Activity.RESULT_OK, data);
                        this.finish();
                        break;
                    default:
                        break;
                }
                break;
            case ALBUM_CODE:
                switch (resultCode) {
                    case 1002:
                        coverFetched = true;
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                    default:
                        break;
                }
                break;
            // Request code 1000 is the one onCoverItemClick uses for CameraActivity.
            case 1000:// 来自相机
                switch (resultCode) {
                    case 1002:
                        coverFetched = true;
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                    default:
                        break;
                }
                // 相机结果继续按地点搜索的结果码处理
            case 20001:
                // Camera results fall into this switch too. A camera result of 1002 matches no
                // case here, so it only reaches the cover branch below.
                switch (resultCode) {
                    case 1:
                        // Missing latitude or longitude extras read as 0, the same value that
                        // means no coordinates elsewhere in this class.
                        setPlaceAndAddress(
                                data.getStringExtra("place"),
                                data.getStringExtra("address"),
                                data.getDoubleExtra("latitude", 0),
                                data.getDoubleExtra("longitude", 0));
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Requires data with an "imagePath" extra whenever 1002 was returned. The decoded bitmap
        // becomes the cover background. setCover gets an empty first argument, where other calls
        // pass a Bundle's url, and the local path for both remaining ones.
        if (coverFetched) {
            File cut = new File(data.getStringExtra("imagePath"));
            Bitmap bitmap = BitmapFactory.decodeFile(cut.getAbsolutePath());
            _frameCover.setBackground(new BitmapDrawable(this.getResources(), bitmap));

            EventBuilder.get().setCover("", cut.getAbsolutePath(), cut.getAbsolutePath());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Closes both random panels and shows the option layout; the title's focus handler calls it.
     */
    private void hideRandomPanel() {
        _randomCoverLayout.setVisibility(View.GONE);
        _randomEventLayout.setVisibility(View.GONE);
        _optionLayout.setVisibility(View.VISIBLE);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        /*权限请求结果交给PermissionController处理*/
        PermissionController.get().checkRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Mirrors onBackPressed for the close button; both check EventBuilder.isChanged() before
     * asking.
     */
    @Event(value = R.id.create_date_close)
    private void onTapQuit(View view) {
        hideBubbles();
        //隐藏气泡
        if (EventBuilder.get().isChanged()) {
            final MyDialog dialog = new MyDialog(this);
            dialog.setBlueOnTheLeft();
            dialog.setGravity(Gravity.CENTER_HORIZONTAL);
            dialog.setContent(x.app().getString(R.string.event_create_discard_));
            dialog.setBlueBtnText(x.app().getString(R.string.common_confirm));
            dialog.setBlueBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    CreateEventActivity.this.setResult(Activity.RESULT_CANCELED);
                    CreateEventActivity.this.finish();
                }
            });
            dialog.setYellowBtnText(x.app().getString(R.string.common_cancel));
            dialog.setYellowBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Checks run in order: logged in, profile approved, a permission check through
     * PermissionController, then field validation and rose checks inside onGranted. Only the last
     * branch calls EventBuilder.create(). A denied permission only logs, and a cancelled one does
     * nothing.
     */
    @Event(value = R.id.create_date_publish)
    private void onTapPublish(View view) {
        hideBubbles();
        //隐藏气泡
        if (!PlayerProxy.get().isPlayer()) {
            // Unlike the gates in onCreate, these dialogs show at once, without the 500 ms delay;
            // each button still finishes the screen.
            final MyDialog dialog = new MyDialog(this);
            dialog.setBlueOnTheLeft();
            dialog.setContent(this.getString(R.string.login_to_create_event));
            dialog.setBlueBtnText(this.getString(R.string.login_now));
            dialog.setYellowBtnText(this.getString(R.string.common_cancel));
            dialog.setGravity(Gravity.CENTER);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setBlueBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Branch.get().loginNow(CreateEventActivity.this);

                    dialog.dismiss();
                    CreateEventActivity.this.setResult(Activity.RESULT_CANCELED);
                    CreateEventActivity.this.finish();
                }
            });
            dialog.setYellowBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    CreateEventActivity.this.setResult(Activity.RESULT_CANCELED);
                    CreateEventActivity.this.finish();

                }
            });
            dialog.show();
        } else if (!PlayerProxy.get().isApprovedAudit()) { // Audit not checked, do NOT allow
            final MyDialog myDialog = new MyDialog(this);
            myDialog.setBlueOnTheLeft();
            myDialog.setGravity(Gravity.CENTER);
            myDialog.setTitle(this.getString(R.string.common_tips));
            myDialog.setContent(this.getString(R.string.profile_not_approved_on_create_event));
            myDialog.setYellowBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myDialog.dismiss();
                    CreateEventActivity.this.setResult(Activity.RESULT_CANCELED);
                    CreateEventActivity.this.finish();
                }
            });
            myDialog.setYellowBtnText(this.getString(R.string.common_cancel));
            myDialog.setBlueBtnText(this.getString(R.string.common_update_now));
            myDialog.setBlueBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myDialog.dismiss();
                    CreateEventActivity.this.setResult(Activity.RESULT_CANCELED);
                    CreateEventActivity.this.finish();

                    MyFacade.get().sendUINotification("UiSelectSettingFragment");
                }
            });
            myDialog.show();

        } else {
            /*校验手机定位的权限*/
            PermissionController.get().startCheck(CreateEventActivity.this, false, new int[]{3001}, new IPermission() {
                @Override
                public void onGranted() {
                    // Validation order: empty title, title over date_title_max_length, empty
                    // trimmed place, untrimmed place over date_location_max_length, description
                    // over date_description_max_length. The first failing rule shows its dialog
                    // and stops. Lengths come from CommonUtils.calculateChar, not String.length().
                    String strTitle = _titleEdit.getText().toString().trim();
                    if (CommonUtils.calculateChar(strTitle) <= 0) {
                        MyDialog.showSimpleDialogBlueBtn(CreateEventActivity.this, getString(R.string.event_title_cannot_empty), getString(R.string.common_confirm), false, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Puts focus back on the title after the user confirms the
                                // empty-title message.
                                _titleEdit.requestFocus();
                            }
                        });
                    } else if (CommonUtils.calculateChar(strTitle) > getResources().getInteger(R.integer.date_title_max_length)) {
                        MyDialog.showSimpleDialogBlueBtn(CreateEventActivity.this, getString(R.string.event_title_cannot_more_than_limit), getString(R.string.common_confirm));

                    } else if (CommonUtils.calculateChar(_placeEdit.getText().toString().trim()) <= 0) {
                        MyDialog.showSimpleDialogBlueBtn(CreateEventActivity.this, getString(R.string.event_place_cannot_empty), getString(R.string.common_confirm));
                    } else if (CommonUtils.calculateChar(_placeEdit.getText().toString()) > getResources().getInteger(R.integer.date_location_max_length)) {
                        MyDialog.showSimpleDialogBlueBtn(CreateEventActivity.this, getString(R.string.event_place_cannot_more_than_limit), getString(R.string.common_confirm));
                    } else if (CommonUtils.calculateChar(_descEdit.getText().toString()) > getResources().getInteger(R.integer.date_description_max_length)) {
                        MyDialog.showSimpleDialogBlueBtn(CreateEventActivity.this, getString(R.string.event_desc_cannot_more_than_limit), getString(R.string.common_confirm));
                    } else {
                        // An empty rose field counts as 0. The count is written into EventBuilder
                        // before the range checks, so a rejected value is still stored there.
                        int currentRose = 0;
                        String roseString = _roseEdit.getText().toString();
                        if (roseString.length() == 0) {
                            currentRose = 0;
                        } else {
                            currentRose = Integer.valueOf(roseString);
                        }
                        EventBuilder.get().setRose(currentRose);

                        // Counts above the player's coins or above rose_limit_highest get a dialog
                        // that offers the recharge screen, and the form stays open.
                        if (currentRose > PlayerProxy.get().getCoinsNumber() || currentRose > getResources().getInteger(R.integer.rose_limit_highest)) {
                            final MyDialog myDialog = new MyDialog(CreateEventActivity.this);
                            myDialog.setBlueOnTheLeft();
                            myDialog.setTitle(String.format(getString(R.string.rose_create_no_enough), currentRose));
                            myDialog.setGravity(Gravity.CENTER);
                            myDialog.setYellowBtnText(getString(R.string.okay));
                            myDialog.setYellowBtnListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    myDialog.dismiss();
                                }
                            });
                            myDialog.setBlueBtnText(getString(R.string.rose_go_recharge));
                            myDialog.setBlueBtnListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent chargeIntent = new Intent(CreateEventActivity.this, CoinRechargeActivity.class);
                                    chargeIntent.putExtra("EXTRA_CE", true);
                                    startActivity(chargeIntent);
                                    myDialog.dismiss();
                                }
                            });
                            myDialog.setTitleBold(false);  // 不要设置title粗体了，本页面的是粗体，复用以后会引起颜色的改变
                            myDialog.show();
                            return;
                        } else if (currentRose == 0 || currentRose >= getResources().getInteger(R.integer.rose_limit_minimum)) {
                            String title = CreateEventActivity.this._titleEdit.getText().toString();
                            // The title is read and trimmed again right before create, so the
                            // builder holds exactly the text that was validated.
                            EventBuilder.get().setTitle(title.trim());// 去空格
                            EventBuilder.get().create();
                        } else {
                            MyDialog.showSimpleDialogBlueBtn(CreateEventActivity.this, getString(R.string.rose_create_too_low), getString(R.string.common_confirm));
                            return;
                        }
                    }
                }

                @Override
                public void onDenied() {
                    LogUtil.w("onDenied");
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    /**
     * Clearing runs the place watcher. It sets an empty place, resets coordinates and detail,
     * hides the clear button, and starts a nearby search for the empty text if that differs from
     * the last query.
     */
    @Event(value = R.id.create_date_clear_location)
    private void onTapClearLocation(View v) {
        _placeEdit.setText("");
    }

    /**
     * Clearing runs the description watcher, which stores an empty description and resets the
     * counter to the full maximum.
     */
    @Event(value = R.id.create_date_clear_desc)
    private void onTapClearDesc(View v) {
        _descEdit.setText("");
    }

    /**
     * Focus handlers change the layout per field. The title scrolls to the top and closes the
     * random panels; the place opens the search area and hides the rose parts; the description
     * scrolls down and may close the rose selector. Losing focus restores gravity and, for the
     * place, the hidden sections.
     */
    private void watchEditFocusChanged() {
        // title
        _titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                //显示字数统计
                _titleCounterLayout.setVisibility(hasFocus ? View.VISIBLE : View.GONE);

                if (hasFocus) {
                    hideBubbles();//隐藏气泡
                    hideRandomPanel();
                    _titleEdit.setHint("");
                    _scrollView.smoothScrollTo(0, 0);// 第一项是标题，跳到最上面
                } else {
                    _titleEdit.setHint(R.string.event_input_hint);
                }
            }
        });

        // address
        _placeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While the field has focus, text is left-aligned for typing. Without focus it is
                // right-aligned unless it wraps, as the blur branch sets.
                _placeEdit.setGravity(hasFocus ? (Gravity.START | Gravity.CENTER_VERTICAL) : (Gravity.END | Gravity.CENTER_VERTICAL));
                _placeCounterLayout.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                _clearPlace.setVisibility(hasFocus && (_placeEdit.getText().toString().length() > 0) ? View.VISIBLE : View.GONE);
                if (hasFocus) {
                    // _placeShowing stops the scroll listener from clearing place focus while the
                    // delayed scroll below is pending; it is reset when that scroll is issued.
                    _placeShowing = true;
                    _scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Scrolls to the content height less 70 dp. For a 2000 px content view
                            // at density 3, 70 dp is 210 px, so the target is y = 1790, near the
                            // bottom where the search list sits.
                            int amount = _scrollView.getChildAt(0).getHeight();
                            LogUtil.d("scroll amount=" + amount);
                            _scrollView.smoothScrollTo(0, amount - LocalDisplay.dp2px(70));
                            _placeShowing = false;
                        }
                    }, 500);
                    _placeEdit.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    hideBubbles();//隐藏气泡

                    // 地址长度控制 开始
                    int length = CommonUtils.calculateChar(_placeEdit.getText().toString());
                    int maxLength = getResources().getInteger(R.integer.date_location_max_length);
                    _placeCurrentNumber.setText(String.valueOf(maxLength - length));
                    _placeCurrentNumber.setTextColor(length > maxLength
                            ? CommonUtils.getColor(R.color.afs_counter_red)
                            : CommonUtils.getColor(R.color.afs_gray_hint_font));
                    _placeCounterSplit.setTextColor(length > maxLength
                            ? CommonUtils.getColor(R.color.afs_counter_red)
                            : CommonUtils.getColor(R.color.afs_gray_hint_font));
                    _placeCounterMax.setTextColor(length > maxLength
                            ? CommonUtils.getColor(R.color.afs_counter_red)
                            : CommonUtils.getColor(R.color.afs_gray_hint_font));
                    // 地址长度控制 结束

                    // 其他的全都干掉
                    _address.setVisibility(View.GONE);
                    _roseLayout.setVisibility(View.GONE);
                    _roseBottomTab.setVisibility(View.GONE);
                    _roseTopTab.setVisibility(View.GONE);

                    // 显示列表部分
                    showLocationSearchView();
                } else {
                    // A wrapped place stays left-aligned; a single line goes back to right
                    // alignment.
                    _placeEdit.setGravity(_placeEdit.getLineCount() > 1 ? (Gravity.START | Gravity.CENTER_VERTICAL) : (Gravity.END | Gravity.CENTER_VERTICAL));
                    // Restores the description, address and rose sections, and hides the search
                    // and no-permission views that gaining focus showed.
                    _locationSearchLayout.setVisibility(View.GONE);
                    _descLayout.setVisibility(View.VISIBLE);
                    _address.setVisibility(View.VISIBLE);
                    _roseLayout.setVisibility(View.VISIBLE);
                    _locationNoPermissionLayout.setVisibility(View.GONE);
                    _roseLayout.setVisibility(View.VISIBLE);

                    _roseBottomTab.setVisibility(View.VISIBLE);
                    _roseTopTab.setVisibility(View.VISIBLE);
                }
            }
        });

        // description
        _descEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                _descEdit.setGravity(hasFocus ? (Gravity.START | Gravity.CENTER_VERTICAL) : (Gravity.END | Gravity.CENTER_VERTICAL));
                _descCounterLayout.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                _clearDesc.setVisibility(hasFocus && (_descEdit.getText().toString().length() > 0) ? View.VISIBLE : View.GONE);
                if (hasFocus) {
                    // Waits 300 ms, then scrolls to the content height less 70 dp, the same target
                    // the place field uses.
                    _scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int amount = _scrollView.getChildAt(0).getHeight();
                            LogUtil.d("scroll amount=" + amount);
                            _scrollView.smoothScrollTo(0, amount - LocalDisplay.dp2px(70));
                        }
                    }, 300);
                    _descEdit.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    hideBubbles();//隐藏气泡
                    // With the clicker visible the selector may still be open. hideRoseSelector
                    // sees that the description has focus and closes the selector without hiding
                    // the keyboard.
                    if (_roseClicker.getVisibility() == View.VISIBLE) {
                        // 如果是第一次编辑的时候直接输入描述
                        hideRoseSelector();
                    }
                } else {
                    _descEdit.setGravity(_descEdit.getLineCount() > 1 ? (Gravity.START | Gravity.CENTER_VERTICAL) : (Gravity.END | Gravity.CENTER_VERTICAL));
                }
            }
        });
    }

    /**
     * All three watchers work in afterTextChanged. Each recounts characters, recolors its counter,
     * resizes its field by line count and copies the trimmed text into EventBuilder; the place
     * watcher also restarts the nearby search unless _placeSetting is on.
     */
    private void watchEditChanged() {
        // 标题
        _titleEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The remaining count may go negative: with a maximum of 30 and 33 counted
                // characters, the counter reads -3 in red. Otherwise the color is -1, the ARGB int
                // for opaque white.
                int length = CommonUtils.calculateChar(s.toString());
                int maxLength = getResources().getInteger(R.integer.date_title_max_length);
                _titleCounter.setText(String.valueOf(maxLength - length));
                _titleCounter.setTextColor(length > maxLength ? CommonUtils.getColor(R.color.afs_counter_red) : -1);
                _titleCounterSplit.setTextColor(length > maxLength ? CommonUtils.getColor(R.color.afs_counter_red) : -1);
                _titleCounterMax.setTextColor(length > maxLength ? CommonUtils.getColor(R.color.afs_counter_red) : -1);

                // change edit view height while input text
                int lines = _titleEdit.getLineCount() == 0 ? 1 : _titleEdit.getLineCount();
                if (lines > 3) {
                    lines = 3;
                }// cannot more than 3
                // Height is 40 dp plus one line height per extra line, capped at three lines. With
                // 120 px for 40 dp and 60 px lines, five lines give 120 + 60 × 2 = 240 px.
                int height = LocalDisplay.dp2px(40) + _titleEdit.getLineHeight() * (lines - 1);
                // The cast requires the field's parent to be a FrameLayout; any other parent
                // layout throws ClassCastException here.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) _titleEdit.getLayoutParams();
                params.height = height;
                _titleEdit.setLayoutParams(params);

                EventBuilder.get().setTitle(_titleEdit.getText().toString().trim());
            }
        });

        _placeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = CommonUtils.calculateChar(s.toString());
                // The place goes to the builder before the search logic, so the builder follows
                // every keystroke as well as picked results.
                EventBuilder.get().setPlace(s.toString().trim());
                int maxLength = getResources().getInteger(R.integer.date_location_max_length);
                _placeCurrentNumber.setText(String.valueOf(maxLength - length));
                _placeCurrentNumber.setTextColor(length > maxLength
                        ? CommonUtils.getColor(R.color.afs_counter_red)
                        : CommonUtils.getColor(R.color.afs_gray_hint_font));
                _placeCounterSplit.setTextColor(length > maxLength
                        ? CommonUtils.getColor(R.color.afs_counter_red)
                        : CommonUtils.getColor(R.color.afs_gray_hint_font));
                _placeCounterMax.setTextColor(length > maxLength
                        ? CommonUtils.getColor(R.color.afs_counter_red)
                        : CommonUtils.getColor(R.color.afs_gray_hint_font));

                // change edit view height while input text
                int lines = _placeEdit.getLineCount() == 0 ? 1 : _placeEdit.getLineCount();
                // Same height rule as the title but without the three-line cap, so the place field
                // grows with each wrapped line.
                int height = LocalDisplay.dp2px(40) + _placeEdit.getLineHeight() * (lines - 1);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) _placeEdit.getLayoutParams();
                params.height = height;
                _placeEdit.setLayoutParams(params);

                _clearPlace.setVisibility(_placeEdit.hasFocus() && (length > 0) ? View.VISIBLE : View.GONE);
                // With _placeSetting off, the text was typed by hand and the old address and
                // coordinates no longer match it. They are reset to the empty values set in
                // onCreate, and a new search starts. Picked results set the flag around setText to
                // keep their coordinates.
                if (!_placeSetting) {
                    locationSearchStart();

                    _address.setText("");
                    EventBuilder.get().setLatitude(0);
                    EventBuilder.get().setLongitude(0);
                    EventBuilder.get().setPlaceDetail("");
                }
            }
        });

        _descEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = CommonUtils.calculateChar(s.toString());
                // The description is stored trimmed, while the counter counts the untrimmed text.
                EventBuilder.get().setDescription(s.toString().trim());
                int maxLength = getResources().getInteger(R.integer.date_description_max_length);
                _descIndexView.setText(String.valueOf(maxLength - length));
                _descIndexView.setTextColor(length > maxLength
                        ? CommonUtils.getColor(R.color.afs_counter_red)
                        : CommonUtils.getColor(R.color.afs_gray_hint_font));
                _descCounterSplit.setTextColor(length > maxLength
                        ? CommonUtils.getColor(R.color.afs_counter_red)
                        : CommonUtils.getColor(R.color.afs_gray_hint_font));
                _descCounterMax.setTextColor(length > maxLength
                        ? CommonUtils.getColor(R.color.afs_counter_red)
                        : CommonUtils.getColor(R.color.afs_gray_hint_font));

                // change edit view height while input text
                int lines = _descEdit.getLineCount() == 0 ? 1 : _descEdit.getLineCount();
                int height = LocalDisplay.dp2px(40) + _descEdit.getLineHeight() * (lines - 1);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) _descEdit.getLayoutParams();
                params.height = height;
                _descEdit.setLayoutParams(params);

                // The clear button needs both focus and text, the same rule the focus handler
                // applies.
                _clearDesc.setVisibility(_descEdit.hasFocus() && (length > 0) ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void handleActivityCreated() {
        /**
         * 气泡引导显示条件：
         -已显示次数不超过2时才显示，
         -两次显示间隔超过6小时，
         -每显示一次计数加1*/
        ThreadHelper.runDelay(1000, new Runnable() {
            @Override
            public void run() {
                // 气泡框显示
                if (SettingProxy.get().getCreateEventBubbleCount() <= 2) {
                    long beginMills = SettingProxy.get().getCreateEventBubbleTime();
                    // Elapsed seconds must exceed 21600, or 6 hours. A last show five hours ago
                    // gives 18000 s, so nothing shows; seven hours gives 25200 s, so the bubbles
                    // show, the time is stored and the count goes up.
                    if (((System.currentTimeMillis() - beginMills) / 1000) > (6 * 3600)) {
                        showBubbles();
                        SettingProxy.get().setCreateEventBubbleTime(System.currentTimeMillis());
                        SettingProxy.get().incrementCreateEventBubbleCount();
                    }
                }
            }
        });
    }

    /**
     * 点击屏幕任意位置时隐藏引导气泡框
     */
    private void createFullScreenTouchEvent() {
        // Returning false leaves the touch to normal dispatch, so hiding the bubbles never
        // swallows a tap.
        getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideBubbles();
                return false;
            }
        });
    }

    // 点击封面项
    @Event(type = AdapterView.OnItemClickListener.class, value = R.id.create_date_cover_list)
    private void onCoverItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 starts the camera and position 1 the album, both through
        // startActivityForResult. Any other position applies that row's downloaded image at once.
        Bundle data = posterAdapter.getItem(position);
        switch (position) {
            case 0: // 拍照
                // The photograph flag is set on PermissionController before the check runs.
                PermissionController.get().setPhotograph(true);
                PermissionController.get().startCheck(CreateEventActivity.this, false, new int[]{3002}, new IPermission() {
                    @Override
                    public void onGranted() {
                        Intent intent = new Intent(CreateEventActivity.this, CameraActivity.class);
                        intent.putExtra("MODE", AlbumProxy.ALBUM_MODE.COVER.ordinal());
                        // The result returns to onActivityResult under 1000, where code 1002 marks
                        // a new cover.
                        startActivityForResult(intent, 1000);
                    }

                    @Override
                    public void onDenied() {
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;
            case 1: // 相册
                Intent intent = new Intent(this, LocalAlbumActivity.class);
                intent.putExtra("MODE", AlbumProxy.ALBUM_MODE.COVER.ordinal());
                startActivityForResult(intent, ALBUM_CODE);
                break;
            default: // 网络图片
                // The row's "path" may still be null, or point to no file, while it downloads.
                // BitmapFactory.decodeFile then returns null and the frame gets an empty drawable,
                // while setCover still records the row's url.
                String path = data.getString("path");
                String url = data.getString("url");
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                _frameCover.setBackground(new BitmapDrawable(this.getResources(), bitmap));

                EventBuilder.get().setCover(url, "", path);
                break;
        }
    }

    /**
     * Fills the whole form from the tapped topic (time, gender, cover, title, place and
     * description), then redraws the list to mark the row.
     */
    @Event(type = AdapterView.OnItemClickListener.class, value = R.id.create_date_subject_list)
    private void onItemClickTopic(AdapterView<?> parent, View view, int position, long id) {
        _eventCurPos = position;
        Bundle data = eventAdapter.getItem(position);
        String title = data.getString("topic");
        String thumb = data.getString("path");
        String url = data.getString("url");
        String desc = data.getString("desc");
        String place = data.getString("place");

        // durationview设定 begin
        // 使用随机事件推荐时间
        if (data.containsKey("recommended_hours")) { // 如果已有推荐时间
            // A topic with "recommended_hours" takes its day and hour from that string. Otherwise
            // "duration" is converted, and Bundle.getInt returns 0 when that key is missing.
            int[] dayAndTime = EventTimeController.get().getTheRecommendedDayAndHours(data.getString("recommended_hours"));
            EventBuilder.get().setDayOffset(dayAndTime[0]);
            EventBuilder.get().setHourAbs(dayAndTime[1]);
            _durationView.setText(EventTimeController.get().getTheDayStringAfterDayAndHours(dayAndTime[0], dayAndTime[1]));
            LogUtil.d("event recommended_hours :" + data.getString("recommended_hours"));
        } else {
            int duration = data.getInt("duration");
            int[] dayAndTime = EventTimeController.get().getTheDayAndHoursAfterFewTimes(duration);
            EventBuilder.get().setDayOffset(dayAndTime[0]);
            EventBuilder.get().setHourAbs(dayAndTime[1]);
            _durationView.setText(EventTimeController.get().getTheDayStringAfterDayAndHours(dayAndTime[0], dayAndTime[1]));
            LogUtil.e("event duration has no recommended_hours");
        }
        // durationview设定 end

        Gender sexual = Gender.findByValue(data.getInt("sexual"));
        // Unknown or missing gender codes become UNSET.
        if (sexual == null) sexual = Gender.UNSET;
        // The builder gets the gender before updateSexual runs, so updateSexual finds no change
        // and skips the shake animation for topic picks.
        switch (sexual) {
            case UNSET:
                EventBuilder.get().setSexual(Gender.UNSET);
                break;
            case MALE:
                EventBuilder.get().setSexual(Gender.MALE);
                break;
            case FEMALE:
                EventBuilder.get().setSexual(Gender.FEMALE);
                break;
            default:
                break;
        }
        EventBuilder.get().setCover(url, "", thumb);
        EventBuilder.get().setDescription(desc);
        EventBuilder.get().setTitle(title == null ? "" : title.trim());
        updateSexual(sexual);

        Bitmap bitmap = BitmapFactory.decodeFile(thumb);
        _frameCover.setBackground(new BitmapDrawable(this.getResources(), bitmap));
        // Once the watchers are attached, these setText calls run them. The title and description
        // go back into the builder trimmed, and the place change clears the coordinates and
        // address and starts a new search.
        _titleEdit.setText(title);
        _placeEdit.setText(place);
        _descEdit.setText(desc);

        // The topic's time becomes the new reference, so the recommended tip shows until the user
        // picks a different time.
        _defaultTimeString = _durationView.getText().toString();
        _recommendedTips.setVisibility(View.VISIBLE);
        // Redraws the list so the check mark moves to _eventCurPos.
        eventAdapter.notifyDataSetChanged();
    }

    @Event(value = R.id.create_date_random_cover_open)
    private void onTapChangeCover(View v) {
        hideBubbles();
        //隐藏气泡
        if (_randomCoverLayout.getVisibility() != View.VISIBLE) {
            // Clearing focus runs the blur handlers, which restore the sections the place field
            // hid. The refresh button stays off until onRandomPosterChanged gets a non-empty list.
            _descEdit.clearFocus();
            _titleEdit.clearFocus();
            _placeEdit.clearFocus();
            _optionLayout.setVisibility(View.GONE);
            _randomEventLayout.setVisibility(View.GONE);
            _randomCoverLayout.setVisibility(View.VISIBLE);
            randomPosterBtn.setClickable(false);
            CreateEventVM.get().fetchCoverData();
            KeyboardHelper.get(this).hide(_titleEdit);
        }
    }

    @Event(R.id.create_date_random_cover)
    private void onTapRandomCover(View v) {
        // A refresh ignores further taps until new covers arrive; an empty result leaves the
        // button unclickable.
        randomPosterBtn.setClickable(false);
        CreateEventVM.get().fetchCoverData();
    }

    @Event(R.id.create_date_change_done)
    private void onTapChangeCoverDone(View v) {
        _randomCoverLayout.setVisibility(View.GONE);
        _randomEventLayout.setVisibility(View.GONE);
        _optionLayout.setVisibility(View.VISIBLE);
    }


    @Event(R.id.create_date_random_subject)
    private void onTapRandomTopic(View v) {
        // Resetting the position clears the check mark before a new list is loaded.
        _eventCurPos = -1;
        v.setClickable(false);
        CreateEventVM.get().findEventData();
    }

    /**
     * The picker starts at the builder's current day offset and hour, and its listener maps the
     * picked indexes back to absolute values.
     */
    @Event(R.id.config_date_period_layout)
    private void onTapDurationOption(View v) {
        hideBubbles();
        //隐藏气泡
        KeyboardHelper.get(this).hide(_titleEdit);
        _descEdit.clearFocus();
        _titleEdit.clearFocus();
        _placeEdit.clearFocus();
        final OptionsPickerView<String> pickerView = EventTimeController.get().getPickerView(this, EventBuilder.get().getDayOffset(), EventBuilder.get().getHourAbs());
        pickerView.show();
        pickerView.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int option1, int option2, int option3) {
                int day;
                int hour;
                // If the day list is shorter than getCanSelectedDayCount, its first day was left
                // out and indexes shift by one, so option1 = 0 then means day offset 1.
                day = pickerView.getOptions_1().size() == EventTimeController.get().getCanSelectedDayCount() ? option1 : option1 + 1;
                // The formula puts the last entry of each day's hour list at hour 23. With five
                // hours listed, index 0 gives 24 + 0 − 5 = 19 and index 4 gives 23.
                hour = 24 + option2 - ((ArrayList) pickerView.getOptions_2().get(option1)).size();
                EventBuilder.get().setDayOffset(day);
                EventBuilder.get().setHourAbs(hour);

                _durationView.setText(EventTimeController.get().getTheDayStringAfterDayAndHours(day, hour));
                // The recommended tip shows only while the label text equals _defaultTimeString.
                _recommendedTips.setVisibility(_defaultTimeString.equals(_durationView.getText().toString()) ? View.VISIBLE : View.GONE);
            }
        });
    }


    @Event(R.id.create_date_random_subject_entry)
    private void onTapRandomEventEntry(View v) {
        hideBubbles();
        //隐藏气泡
        if (_randomEventLayout.getVisibility() != View.VISIBLE) {
            // Opening the topic panel hides the cover panel and the options, clears the selection
            // and fetches a fresh list. The refresh view stays off until onRandomEventChanged gets
            // a non-empty list.
            _randomEventLayout.setVisibility(View.VISIBLE);
            _optionLayout.setVisibility(View.GONE);
            _randomCoverLayout.setVisibility(View.GONE);
            _descEdit.clearFocus();
            _titleEdit.clearFocus();
            _placeEdit.clearFocus();
            _randomEventView.setClickable(false);
            _eventCurPos = -1;
            eventAdapter.notifyDataSetChanged();
            // 拉取新数据
            CreateEventVM.get().findEventData();
            KeyboardHelper.get(this).hide(_titleEdit);
        }
    }

    @Event(R.id.create_date_subject_done)
    private void onTapRandomEventDone(View v) {
        // Both done buttons close both random panels and bring back the options.
        _randomCoverLayout.setVisibility(View.GONE);
        _randomEventLayout.setVisibility(View.GONE);
        _optionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Only an existing file replaces the background; a missing path leaves the current cover in
     * place.
     */
    public void updateCover(String cover) {
        File file = new File(cover);
        if (file.exists()) {
            Bitmap coverBitmap = BitmapFactory.decodeFile(cover);
            _frameCover.setBackground(new BitmapDrawable(this.getResources(), coverBitmap));
        }
    }

    /**
     * Fills the form from a stored event. Missing gender codes become UNSET before updateSexual
     * runs.
     */
    public void notifyDataChanged(MyEventEntity data) {
        Gender sexual = Gender.findByValue(data.getSexual());
        updateSexual(sexual == null ? Gender.UNSET : sexual);
        Bitmap bmp = BitmapFactory.decodeFile(data.getPosterThumbnail());
        _frameCover.setBackground(new BitmapDrawable(this.getResources(), bmp));
        _titleEdit.setText(data.getTitle());
        _placeEdit.setText(data.getPlace());
        // _address is set after the place text, so the shown detail survives the place watcher,
        // which blanks this view once it is attached.
        _address.setText(data.getPlaceDetail());
        _descEdit.setText(data.getDescription());
        // getDurationMax is passed as seconds to getTheDayStringAfterSomeSeconds; this method does
        // not change EventBuilder's day or hour.
        _durationView.setText(EventTimeController.get().getTheDayStringAfterSomeSeconds(data.getDurationMax()));
    }

    /**
     * An empty list changes nothing: the old covers stay and the refresh button remains
     * unclickable.
     */
    public void onRandomPosterChanged(List<Bundle> list) {
        if (!list.isEmpty()) {
            posterAdapter.getDataList().clear();
            posterAdapter.getDataList().addAll(list);
            posterAdapter.notifyDataSetChanged();
            randomPosterBtn.setClickable(true);
        }
    }

    /**
     * As with covers, an empty list keeps the old topics and leaves the refresh view disabled.
     */
    public void onRandomEventChanged(List<Bundle> list) {
        if (!list.isEmpty()) {
            eventAdapter.getDataList().clear();
            eventAdapter.getDataList().addAll(list);
            eventAdapter.notifyDataSetChanged();
            _randomEventView.setClickable(true);
        }
    }


    /**
     * A new dialog is built on each call and replaces the reference; the outcome methods dismiss
     * whichever dialog is current.
     */
    public void notifyShowProgress() {
        _publishDialog = new EventPublishedDialog(this, null);
        _publishDialog.setCanceledOnTouchOutside(false);
        _publishDialog.show();
    }

    /**
     * The progress dialog reference is dismissed and cleared if it is set. The screen then closes,
     * and the published event is opened by its ID under "eID".
     */
    public void notifyPublishOkay(MyEventEntity data) {
        if (_progress != null) {
            _progress.dismiss();
            _progress = null;
        }
        _publishDialog.dismiss();
        finish();
        Intent intent = new Intent(CreateEventActivity.this, MyPublishedEventActivity.class);
        intent.putExtra("eID", data.getEventID());
        intent.putExtra("publish", "");
        startActivity(intent);
    }

    public void notifyPublishFail() {
        if (_progress != null) {
            _progress.dismiss();
            _progress = null;
        }
        _publishDialog.dismiss();

        //已发布数达到3个时提示超过限制
        if (MyEventManager.get().getPublishedCount() >= 3) {
            // With three or more published events, the failure is reported as the limit and
            // confirming closes the screen. Otherwise a connection-failure message leaves the form
            // open so the user can try again.
            final MyDialog myDialog = new MyDialog(this);
            myDialog.setTitle(getString(R.string.event_check_exceeds_limit));
            myDialog.setGravity(Gravity.CENTER);
            myDialog.setBlueBtnText(getString(R.string.common_confirm));
            myDialog.setBlueBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myDialog.dismiss();
                    finish();
                }
            });
            myDialog.show();
        } else {
            MyDialog.showSimpleDialogBlueBtn(this, getString(R.string.common_connect_failure), getString(R.string.common_confirm), false);
        }

    }

    /**
     * 创建气泡
     */
    private void buildBubbles() {
        // The cover bubble and the random-topic bubble differ only in their text and last flag;
        // showBubbles anchors each to its own button.
        _bbCover = new HelpBubble(this,
                CreateEventActivity.this.getString(R.string.event_bubble_create_tip_1),
                false);
        _bbRandom = new HelpBubble(this,
                CreateEventActivity.this.getString(R.string.event_bubble_create_tip_2),
                true);
    }

    /**
     * 显示气泡
     */
    private void showBubbles() {
        // Called only from the delayed check in handleActivityCreated.
        _bbCover.showByAnchor(_openRandomCover, -1);
        _bbRandom.showByAnchor(_openRandomEvent, -1);
    }

    /**
     * 隐藏气泡
     */
    private void hideBubbles() {
        // The null checks allow calls before buildBubbles has run; every hide path uses
        // hideImmediately.
        if (_bbCover != null) {
            _bbCover.hideImmediately();
        }
        if (_bbRandom != null) {
            _bbRandom.hideImmediately();
        }
    }

    private void initScrollView() {
        // y < oldy means the content moved toward the top. The place field then loses focus and
        // the keyboard hides, unless a programmatic scroll is running (_placeShowing). Failing
        // that, an open rose selector closes unless _roseShowing marks a programmatic scroll.
        // Bubbles hide on any scroll.
        _scrollView.setScrollViewListener(new MyScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(MyScrollView scrollView, int x, int y, int oldx, int oldy) {
                if (y < oldy) {
                    // 向下滚 只要动了就收起获去焦点，实际上是在收键盘
                    if (_placeEdit.hasFocus() && !_placeShowing) {
                        _placeEdit.clearFocus();
                        KeyboardHelper.get(CreateEventActivity.this).hide(_placeEdit);
                    } else if (_rosesSelectView.getVisibility() == View.VISIBLE && !_roseShowing) {
                        hideRoseSelector();
                    }
                }
                hideBubbles();
            }
        });

    }

    /**
     * True only while picked-place text is being written, so the place watcher keeps the
     * coordinates and skips the search.
     */
    private boolean _placeSetting = false;
    /**
     * True from gaining place focus until the delayed scroll is issued, so that scroll does not
     * clear focus through the scroll listener.
     */
    private boolean _placeShowing = false;
    /**
     * Set when the user closes the no-permission notice; showLocationSearchView then skips the
     * search area while permission is missing.
     */
    private boolean _doNotShowNoPermissionView = false;

    /**
     * Hands the current place text to LocationSearchActivity. A result under 20001 with code 1
     * goes to setPlaceAndAddress.
     */
    @Event(R.id.create_date_how_to_meet_more)
    private void onTapMore(View v) {
        _placeEdit.clearFocus();
        Intent intent = new Intent(this, LocationSearchActivity.class);
        intent.putExtra("EXTRA_PLACE", _placeEdit.getText().toString());

        startActivityForResult(intent, 20001);
    }

    /**
     * The list and the scroll view hold references to each other. The top layout and the location
     * container each clear place focus on touch.
     */
    private void initLocationListView() {
        _locationSearchAdapter = new LocationSearchAdapter();
        _locationListView.setAdapter(_locationSearchAdapter);
        _locationListView.setVisibility(View.GONE);
        _scrollView.setLocationListView(_locationListView);
        _locationListView.myScrollView = _scrollView;

        _locationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Focus is cleared first, so the blur handler restores the layout before the
                // picked values are applied.
                _placeEdit.clearFocus();
                KeyboardHelper.get(CreateEventActivity.this).hide(_placeEdit);
                _address.setText(_locationSearchAdapter.getAddress(position));

                // 存储data数据到EventBuilder
                EventBuilder.get().setPlace(_locationSearchAdapter.getName(position));
                EventBuilder.get().setLatitude(_locationSearchAdapter.getLatitude(position));
                EventBuilder.get().setLongitude(_locationSearchAdapter.getLongitude(position));
                EventBuilder.get().setPlaceDetail(_locationSearchAdapter.getAddress(position));

                // The flag wraps setText so the place watcher keeps the coordinates just stored
                // and does not start a search for the picked name.
                _placeSetting = true;
                _placeEdit.setText(_locationSearchAdapter.getName(position));
                _placeSetting = false;
            }
        });
        _topLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                _placeEdit.clearFocus();
                KeyboardHelper.get(CreateEventActivity.this).hide(_placeEdit);
                hideBubbles();
                return false;
            }
        });
        _locationContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                _placeEdit.clearFocus();
                KeyboardHelper.get(CreateEventActivity.this).hide(_placeEdit);
                hideBubbles();
                return false;
            }
        });

        LocationSearchProxy.get().initWebView(_webView);
    }

    /**
     * Applies a place picked elsewhere. The address view is shown, the place text is set with
     * _placeSetting on so the watcher keeps the data, and the four builder fields are written
     * afterwards.
     */
    public void setPlaceAndAddress(String place, String address, double latitude, double longitude) {
        _address.setVisibility(View.VISIBLE);
        _address.setText(address);
        _placeSetting = true;
        _placeEdit.setText(place);
        _placeSetting = false;

        EventBuilder.get().setPlace(place);
        EventBuilder.get().setPlaceDetail(address);
        EventBuilder.get().setLatitude(latitude);
        EventBuilder.get().setLongitude(longitude);
    }

    /**
     * Last text sent to searchNearby; null until the first search.
     */
    private String lastSearchLocationKeyboard;

    private void locationSearchStart() {
        // The page is reset on every call, even when the search is skipped because the text equals
        // the last query. Leaving and refocusing the field with the same text therefore does not
        // query again.
        LocationSearchProxy.get().setCurrentPage(0);
        if (lastSearchLocationKeyboard == null || !lastSearchLocationKeyboard.equals(_placeEdit.getText().toString())) {
            PlayerGPS.get().searchNearby(_placeEdit.getText().toString());
            _locationSearchProgress.setVisibility(View.VISIBLE);
            _locationListView.setVisibility(View.GONE);
            _locationNone.setVisibility(View.GONE);
            lastSearchLocationKeyboard = _placeEdit.getText().toString();
        }
    }

    private LocationSearchAdapter _locationSearchAdapter;

    /**
     * Acts only while the search area is visible. Blank input or no results show the empty view;
     * otherwise the list shows. In both cases the adapter refreshes and the list scrolls to its
     * first row.
     */
    public void refreshLocations() {
        boolean isInputEmpty = _placeEdit.getText().toString().trim().isEmpty();
        if (_locationSearchLayout.getVisibility() == View.VISIBLE) {
            _locationSearchProgress.setVisibility(View.GONE);
            if (isInputEmpty || LocationSearchProxy.get().getPoiInfoList() == null || LocationSearchProxy.get().getPoiInfoList().size() == 0) {
                _locationListView.setVisibility(View.GONE);
                _locationNone.setVisibility(View.VISIBLE);
            } else {
                _locationListView.setVisibility(View.VISIBLE);
                _locationNone.setVisibility(View.GONE);
            }
            _locationSearchAdapter.refresh();
            _locationListView.smoothScrollToPosition(0);
        }
    }

    // 开启位置服务
    @Event(value = R.id.location_search_to_setting)
    private void onTapOpenSetting(View v) {
        // With the network provider off, the system location settings open. With it on, a
        // permission check starts whose callbacks do nothing.
        LocationManager manager = (LocationManager) x.app().getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            PermissionController.get().startCheck(CreateEventActivity.this, false, new int[]{3001}, new IPermission() {
                @Override
                public void onGranted() {
                }

                @Override
                public void onDenied() {
                    // 这里失败的时候不要弹框了
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    // 关闭权限提示
    @Event(value = R.id.location_search_no_permission_close)
    private void onTapCloseNoPermissionView(View v) {
        // Stays set for the life of this activity instance, so the notice does not show again.
        _doNotShowNoPermissionView = true;
        _locationSearchLayout.setVisibility(View.GONE);
        _locationNoPermissionLayout.setVisibility(View.GONE);
        _descLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Without location permission only the notice shows, unless it was closed earlier. With
     * permission a search starts, and the list area replaces the description and scrolls into
     * view.
     */
    private void showLocationSearchView() {
        hideBubbles();
        // 如果没有权限
        if (!PermissionController.get().hasLocationPermission(this)) {
            if (!_doNotShowNoPermissionView) {
                _locationSearchLayout.setVisibility(View.VISIBLE);
                _locationNoPermissionLayout.setVisibility(View.VISIBLE);
                _descLayout.setVisibility(View.GONE);
                _scrollView.smoothScrollTo(0, _scrollView.getBottom());
            }
        } else {
            locationSearchStart();
            _locationNoPermissionLayout.setVisibility(View.GONE);
            _locationSearchLayout.setVisibility(View.VISIBLE);
            _descLayout.setVisibility(View.GONE);
            // 滚到底显示地点搜索列表
            _scrollView.smoothScrollTo(0, _scrollView.getBottom());
        }
    }

    // 点击任意性别选择
    @Event({R.id.config_date_sexual_female, R.id.config_date_sexual_male, R.id.config_date_sexual_any})
    private void onTapSexualFemale(View v) {
        // Handles all three gender views; any view that is neither the female nor the male one
        // counts as any, i.e. UNSET.
        hideBubbles();
        KeyboardHelper.get(this).hide(_titleEdit);
        _descEdit.clearFocus();
        _titleEdit.clearFocus();
        _placeEdit.clearFocus();
        if (v == _sexualViewFemale) {
            updateSexual(Gender.FEMALE);
        } else if (v == _sexualViewMale) {
            updateSexual(Gender.MALE);
        } else {
            updateSexual(Gender.UNSET);
        }
    }

    /**
     * Resets all three views, then bolds the chosen one and stores the choice. The shake runs only
     * when the builder held a different gender, so repeated taps do not animate. gender must not
     * be null, because a switch on null throws; callers map null to UNSET.
     */
    public void updateSexual(Gender gender) {
        // 清除所有样式
        _sexualViewFemale.setTextColor(CommonUtils.getColor(R.color.afs_gray_hint_font));
        _sexualViewMale.setTextColor(CommonUtils.getColor(R.color.afs_gray_hint_font));
        _sexualViewAny.setTextColor(CommonUtils.getColor(R.color.afs_gray_hint_font));
        _sexualViewFemale.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        _sexualViewMale.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        _sexualViewAny.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

        switch (gender) {
            case MALE:
                if (EventBuilder.get().getSexual() != gender) {
                    MyAnimatorSetHelper.shake(_sexualViewMale, 1.15f, 0.9f, 350L, null);
                }
                EventBuilder.get().setSexual(Gender.MALE);
                _sexualViewMale.setTextColor(CommonUtils.getColor(R.color.afs_black_font));
                _sexualViewMale.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                break;
            case FEMALE:
                if (EventBuilder.get().getSexual() != gender) {
                    MyAnimatorSetHelper.shake(_sexualViewFemale, 1.15f, 0.9f, 350L, null);
                }
                EventBuilder.get().setSexual(Gender.FEMALE);
                _sexualViewFemale.setTextColor(CommonUtils.getColor(R.color.afs_black_font));
                _sexualViewFemale.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                break;
            default:
                if (EventBuilder.get().getSexual() != gender) {
                    MyAnimatorSetHelper.shake(_sexualViewAny, 1.15f, 0.9f, 350L, null);
                }
                EventBuilder.get().setSexual(Gender.UNSET);
                _sexualViewAny.setTextColor(CommonUtils.getColor(R.color.afs_black_font));
                _sexualViewAny.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                break;
        }
    }

    @Event({R.id.roses_select_1_layout, R.id.roses_select_2_layout, R.id.roses_select_3_layout, R.id.roses_select_4_layout})
    private void onTapRoseSelect(View v) {
        // Setting the text runs the rose watcher and so checkRoses, which validates the preset and
        // highlights its tile; the selector then closes.
        if (v == _roseSelectView_1_layout) {
            // 免费
            _roseEdit.setText(String.valueOf(getResources().getInteger(R.integer.rose_can_selected_count_1)));
        } else if (v == _roseSelectView_2_layout) {
            _roseEdit.setText(String.valueOf(getResources().getInteger(R.integer.rose_can_selected_count_2)));
        } else if (v == _roseSelectView_3_layout) {
            _roseEdit.setText(String.valueOf(getResources().getInteger(R.integer.rose_can_selected_count_3)));
        } else if (v == _roseSelectView_4_layout) {
            _roseEdit.setText(String.valueOf(getResources().getInteger(R.integer.rose_can_selected_count_4)));
        }
        hideRoseSelector();
    }

    /*检查玫瑰是否是合法数据并且进行相应的提示*/
    private void checkRoses() {
        // The flag stops the rose watcher from calling back into this method while it rewrites
        // _roseEdit.
        _roseChecking = true;
        // 这里roses自动校准
        int rose = 0;
        // Parsing normalises the text: "007" becomes 7 and is written back as "7". An empty field
        // or "0" becomes 0, and the field is left empty.
        String roseString = _roseEdit.getText().toString();
        if (roseString.length() == 0) rose = 0;
        else {
            // Digits past the int range count as over rose_limit_highest and are clamped below.
            try { rose = Integer.valueOf(roseString); } catch (NumberFormatException e) { rose = Integer.MAX_VALUE; }
        }
        _roseEdit.setText(rose == 0 ? "" : String.valueOf(rose));

        // Above rose_limit_highest, the field is clamped to that limit with a red warning and the
        // check runs again after 3 seconds. The clamped value then falls into a later branch, and
        // the warning changes to match.
        if (rose > getResources().getInteger(R.integer.rose_limit_highest)) {
            _roseWarn.setTextColor(CommonUtils.getColor(R.color.afs_counter_red));
            _roseEdit.setText(String.valueOf(getResources().getInteger(R.integer.rose_limit_highest)));
            _roseWarn.setText(R.string.rose_warn_out_of_range);
            _roseWarn.setVisibility(View.VISIBLE);
            _rechargeNow.setVisibility(View.GONE);
            rose = getResources().getInteger(R.integer.rose_limit_highest);
            // 延迟恢复
            ThreadHelper.runDelay(3000, new Runnable() {
                @Override
                public void run() {
                    checkRoses();
                }
            });
        } else if (rose < getResources().getInteger(R.integer.rose_limit_minimum) && rose != 0) {
            // Non-zero counts below rose_limit_minimum get a warning but are not clamped;
            // onTapPublish rejects them later.
            _roseWarn.setTextColor(CommonUtils.getColor(R.color.afs_counter_red));
            _roseWarn.setText(R.string.rose_warn_too_low);
            _roseWarn.setVisibility(View.VISIBLE);
            _rechargeNow.setVisibility(View.GONE);
        } else if (rose > PlayerProxy.get().getCoinsNumber()) {
            // In-range counts above the coin balance show the not-enough text and the recharge
            // link.
            _roseWarn.setTextColor(CommonUtils.getColor(R.color.afs_counter_red));
            _roseWarn.setText(getString(R.string.rose_warn_not_enough) + " ");
            _roseWarn.setVisibility(View.VISIBLE);
            _rechargeNow.setVisibility(View.VISIBLE);
        } else if (rose != 0) {
            // A valid non-zero count shows its coin cost in gray.
            _roseWarn.setTextColor(CommonUtils.getColor(R.color.colorGray1));
            _roseWarn.setText(String.format(getString(R.string.rose_will_cost_coins), rose));
            _roseWarn.setVisibility(View.VISIBLE);
            _rechargeNow.setVisibility(View.GONE);
        } else {
            _rechargeNow.setVisibility(View.GONE);
            _roseWarn.setVisibility(View.GONE);
        }

        // The builder keeps the normalised, possibly clamped count.
        EventBuilder.get().setRose(rose);
        _roseEdit.setSelection(_roseEdit.getText().length());  // 末尾设置焦点

        // All tiles reset to plain images and colors. At most one tile, the first whose preset
        // equals the count, is then highlighted.
        _roseSelectView_1.setImageResource(R.drawable.ic_rose_follow_0);
        _roseSelectView_2.setImageResource(R.drawable.ic_rose_follow_99);
        _roseSelectView_3.setImageResource(R.drawable.ic_rose_follow_666);
        _roseSelectView_4.setImageResource(R.drawable.ic_rose_follow_999);

        _roseSelectView_1_count.setTextColor(CommonUtils.getColor(R.color.rose_coins_text_color));
        _roseSelectView_2_count.setTextColor(CommonUtils.getColor(R.color.rose_coins_text_color));
        _roseSelectView_3_count.setTextColor(CommonUtils.getColor(R.color.rose_coins_text_color));
        _roseSelectView_4_count.setTextColor(CommonUtils.getColor(R.color.rose_coins_text_color));

        if (rose == getResources().getInteger(R.integer.rose_can_selected_count_1)) {
            _roseSelectView_1.setImageResource(R.drawable.ic_rose_follow_0_selected);
            _roseSelectView_1_count.setTextColor(CommonUtils.getColor(R.color.rose_yellow));
        } else if (rose == getResources().getInteger(R.integer.rose_can_selected_count_2)) {
            _roseSelectView_2.setImageResource(R.drawable.ic_rose_follow_99_selected);
            _roseSelectView_2_count.setTextColor(CommonUtils.getColor(R.color.rose_yellow));
        } else if (rose == getResources().getInteger(R.integer.rose_can_selected_count_3)) {
            _roseSelectView_3.setImageResource(R.drawable.ic_rose_follow_666_selected);
            _roseSelectView_3_count.setTextColor(CommonUtils.getColor(R.color.rose_yellow));
        } else if (rose == getResources().getInteger(R.integer.rose_can_selected_count_4)) {
            _roseSelectView_4.setImageResource(R.drawable.ic_rose_follow_999_selected);
            _roseSelectView_4_count.setTextColor(CommonUtils.getColor(R.color.rose_yellow));
        }

        _roseChecking = false;
    }

    /**
     * _roseShowing marks programmatic scrolls so the scroll listener does not close the selector.
     * _roseChecking guards checkRoses against re-entry, _roseHandInput is true in keyboard entry
     * mode, and _roseModeChanging stops the blur caused by a mode switch from closing the
     * selector.
     */
    private boolean _roseShowing = false;
    private boolean _roseChecking = false;
    private boolean _roseHandInput = false;
    private boolean _roseModeChanging = false;

    private void initRoseView() {
        // Both link texts are wrapped in <u> and parsed as HTML so they show underlined.
        _howToMeet.setText(Html.fromHtml("<u>" + _howToMeet.getText().toString() + "</u>"));
        _rechargeNow.setText(Html.fromHtml("<u>" + _rechargeNow.getText().toString() + "</u>"));
        _roseEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Edits that checkRoses makes itself are skipped through _roseChecking.
                if (!_roseChecking) {
                    checkRoses();
                }
            }
        });
        _roseEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Focus opens the selector and scrolls near the bottom after 300 ms;
                    // _roseShowing shields that scroll from the scroll listener.
                    _rosesSelectView.setVisibility(View.VISIBLE);
                    _roseShowing = true;
                    _scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int amount = _scrollView.getChildAt(0).getHeight();
                            _scrollView.smoothScrollTo(0, amount - LocalDisplay.dp2px(70));
                            _roseShowing = false;
                        }
                    }, 300);
                    hideBubbles();//隐藏气泡
                    checkRoses();
                } else {
                    // Losing focus closes the selector unless onTapSelectMode is switching modes.
                    if (!_roseModeChanging) hideRoseSelector();
                }
            }
        });
    }

    /**
     * Returns to preset mode and closes the selector. If the description has focus, the panel
     * closes at once and the keyboard stays; otherwise rose focus and the keyboard go, the view
     * scrolls up, and the panel closes 300 ms later.
     */
    private void hideRoseSelector() {
        _roseHandInput = false;
        _roseClicker.setVisibility(View.VISIBLE);
        // 如果还在关注描述，就不用收键盘
        if (_descEdit.hasFocus()) { // 如果第一次编辑就直接进入描述
            _rosesSelectView.setVisibility(View.GONE);
            _roseChooseLayout.setVisibility(View.VISIBLE);
            _roseSelectModeText.setText(getString(R.string.rose_input_by_hand));
            _roseSelectModeIcon.setImageResource(R.drawable.ic_rose_input_by_hand);
            _roseBottomLayout.setBackgroundColor(CommonUtils.getColor(com.welrorel.ui.R.color.colorPrimaryDark));
        } else {
            // 收键盘
            _roseEdit.clearFocus();
            KeyboardHelper.get(this).hide(_roseEdit);
            int amount = _scrollView.getScrollY();
            // Scrolling up gives y < oldy, which the scroll listener would treat as a dismiss;
            // _roseShowing holds it off until the delayed task clears it.
            _roseShowing = true;
            _scrollView.smoothScrollTo(0, amount - LocalDisplay.dp2px(257));
            ThreadHelper.runDelay(300, new Runnable() {
                @Override
                public void run() {
                    _roseShowing = false;
                    _rosesSelectView.setVisibility(View.GONE);
                    _roseChooseLayout.setVisibility(View.VISIBLE);
                    _roseSelectModeText.setText(getString(R.string.rose_input_by_hand));
                    _roseSelectModeIcon.setImageResource(R.drawable.ic_rose_input_by_hand);
                    _roseBottomLayout.setBackgroundColor(CommonUtils.getColor(com.welrorel.ui.R.color.colorPrimaryDark));
                }
            });
        }
    }

    @Event(value = R.id.create_event_rose_clicker)
    private void onTapRoseClicker(View v) {
        // Opens the selector from its clicker. Description focus and the keyboard go, the panel
        // shows, and after 300 ms the view scrolls fully down, with _roseShowing set until then.
        _descEdit.clearFocus();
        KeyboardHelper.get(this).hide(_descEdit);
        _rosesSelectView.setVisibility(View.VISIBLE);
        _roseShowing = true;
        _scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                _scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                _roseShowing = false;
            }
        }, 300);
        hideBubbles();//隐藏气泡
        checkRoses();
    }

    @Event(value = R.id.rose_select_mode)
    private void onTapSelectMode(View v) {
        // _roseModeChanging is on for the whole switch, so clearFocus below does not trigger
        // hideRoseSelector through the focus listener.
        _roseModeChanging = true;
        // From hand input back to presets, the mode text, icon and background reset, the keyboard
        // hides and the view scrolls down. From presets to hand input, the clicker and choice
        // layout hide and the field takes focus with the keyboard shown.
        if (_roseHandInput) {
            _roseBottomLayout.setBackgroundColor(CommonUtils.getColor(com.welrorel.ui.R.color.colorPrimaryDark));
            _roseSelectModeText.setText(getString(R.string.rose_input_by_hand));
            _roseSelectModeIcon.setImageResource(R.drawable.ic_rose_input_by_hand);
            _roseHandInput = false;
            _roseClicker.setVisibility(View.VISIBLE);
            _roseChooseLayout.setVisibility(View.VISIBLE);
            _roseEdit.clearFocus();
            KeyboardHelper.get(this).hide(_roseEdit);
            _roseShowing = true;
            _scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    _roseShowing = false;
                }
            }, 300);
        } else {
            _roseBottomLayout.setBackgroundResource(R.drawable.bg_rose_select_view_hand_input);
            _roseSelectModeText.setText(getString(R.string.rose_input_by_package));
            _roseSelectModeIcon.setImageResource(R.drawable.ic_rose_input_by_package);
            _roseHandInput = true;
            _roseClicker.setVisibility(View.GONE);
            _roseShowing = true;
            _roseChooseLayout.setVisibility(View.GONE);
            _roseEdit.requestFocus();
            KeyboardHelper.get(CreateEventActivity.this).show(_roseEdit);
        }
        _roseModeChanging = false;
    }

    @Event(R.id.create_date_how_to_meet)
    private void onTapHowToMeet(View v) {
        startActivity(new Intent(this, HowToMeetActivity.class));
    }

    @Event({R.id.create_date_recharge_now, R.id.rose_recharge_service})
    private void onTapRechargeNow(View v) {
        // If the rose field had focus, clearing it closes the selector through the focus listener
        // before the recharge screen opens.
        _roseEdit.clearFocus();
        Intent intent = new Intent(this, CoinRechargeActivity.class);
        intent.putExtra("EXTRA_CE", true);
        startActivity(intent);
    }

    /**
     * Draws cover rows by position. Row 0 is the camera entry with its cached thumbnail and row 1
     * the album entry; later rows show a progress bar until their "path" file exists.
     */
    private class CoverViewHolder extends ViewHolderBase<Bundle> {
        @ViewInject(R.id.item_cover_src)
        private ImageView _srcView;
        @ViewInject(R.id.item_cover_mask)
        private ImageView _maskView;
        @ViewInject(R.id.item_cover_type)
        private ImageView _typeView;
        @ViewInject(R.id.item_cover_progress)
        private ProgressBar _progressBar;

        @Override
        public View createView(LayoutInflater inflater) {
            View view = inflater.inflate(R.layout.item_cover, null);
            x.view().inject(this, view);
            return view;
        }

        @Override
        public void showData(int position, Bundle data) {
            String path = data.getString("path");

            switch (position) {
                case 0:
                    _srcView.setVisibility(View.VISIBLE);
                    // The camera cache thumbnail shows when it exists; a missing file leaves an
                    // empty image over the primary color.
                    File camera = new File(ImageDirectory.MY_CAMERA_CACHE_DIR, "thumbnail.jpg");
                    if (!camera.exists()) {
                        _srcView.setImageBitmap(null);
                    } else {
                        Bitmap bmp = BitmapFactory.decodeFile(camera.getAbsolutePath());
                        _srcView.setImageBitmap(bmp);
                    }

                    _srcView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    _maskView.setVisibility(View.VISIBLE);
                    _typeView.setVisibility(View.VISIBLE);
                    _typeView.setImageResource(R.drawable.ic_cover_camera_entry);
                    _progressBar.setVisibility(View.GONE);
                    break;
                case 1:
                    _srcView.setVisibility(View.VISIBLE);
                    File album = new File(ImageDirectory.MY_ALBUM_CACHE_DIR, "thumbnail.jpg");
                    if (!album.exists()) {
                        _srcView.setImageBitmap(null);
                    } else {
                        Bitmap bmp = BitmapFactory.decodeFile(album.getAbsolutePath());
                        _srcView.setImageBitmap(bmp);
                    }


                    _srcView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    _maskView.setVisibility(View.VISIBLE);
                    _typeView.setVisibility(View.VISIBLE);
                    _typeView.setImageResource(R.drawable.ic_cover_album_entry);
                    _progressBar.setVisibility(View.GONE);
                    break;
                default:
                    // For downloaded rows, a null path means loading has not started and a path
                    // with no file means it is still loading; both cases show only the progress
                    // bar.
                    _maskView.setVisibility(View.INVISIBLE);
                    _typeView.setVisibility(View.GONE);
                    if (path == null) {// 未开始加载
                        _progressBar.setVisibility(View.VISIBLE);
                        _srcView.setVisibility(View.GONE);
                    } else {
                        File file = new File(path);
                        if (!file.exists()) {// 加载中
                            _progressBar.setVisibility(View.VISIBLE);
                            _srcView.setVisibility(View.GONE);
                        } else {// 加载成功
                            _progressBar.setVisibility(View.GONE);
                            Bitmap bitmap = BitmapFactory.decodeFile(path);
                            _srcView.setVisibility(View.VISIBLE);
                            _srcView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            _srcView.setImageBitmap(bitmap);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Draws topic rows: the title and description first, then a spinning progress icon until the
     * "path" file exists, and the image with the check mark once it does.
     */
    private class EventViewHolder extends ViewHolderBase<Bundle> {
        @ViewInject(R.id.item_random_selected)
        private ImageView _selectView;
        @ViewInject(R.id.item_random_image)
        private ImageView _imageView;
        @ViewInject(R.id.item_random_progress)
        private ImageView _progressView;
        @ViewInject(R.id.item_random_title)
        private TextView _titleView;
        @ViewInject(R.id.item_random_desc)
        private TextView _descView;

        @Override
        public View createView(LayoutInflater inflater) {
            View view = inflater.inflate(R.layout.item_subject, null);
            x.view().inject(this, view);
            return view;
        }

        @Override
        public void showData(int position, Bundle data) {
            String title = data.getString("topic");
            String thumb = data.getString("path");
            String desc = data.getString("desc");
            String place = data.getString("place");
            String url = data.getString("url");

            _titleView.setText(title);
            _descView.setText(desc);

            if (thumb == null) {
                // The rotation is loaded and started only when none is attached, so rebinding a
                // row that is still loading does not restart it.
                Animation rotate = _progressView.getAnimation();
                if (rotate == null) {
                    rotate = AnimationUtils.loadAnimation(CreateEventActivity.this, R.anim.downloading);
                    rotate.setInterpolator(new LinearInterpolator());
                    _progressView.startAnimation(rotate);
                }
                _progressView.setVisibility(View.VISIBLE);
                _imageView.setImageBitmap(null);
            } else {
                File file = new File(thumb);
                if (!file.exists()) { // 加载中
                    Animation rotate = _progressView.getAnimation();
                    if (rotate == null) {
                        rotate = AnimationUtils.loadAnimation(CreateEventActivity.this, R.anim.downloading);
                        rotate.setInterpolator(new LinearInterpolator());
                        _progressView.startAnimation(rotate);
                    }
                    _progressView.setVisibility(View.VISIBLE);
                    _imageView.setImageBitmap(null);
                } else {// 加载成功
                    _progressView.clearAnimation();
                    _progressView.setVisibility(View.GONE);
                    Bitmap bitmap = BitmapFactory.decodeFile(thumb);
                    _imageView.setImageBitmap(bitmap);
                    // The check mark is set only in the loaded branch, so a row that is still
                    // loading keeps whatever mark visibility it had.
                    _selectView.setVisibility(_eventCurPos != position ? View.GONE : View.VISIBLE);
                }
            }
        }
    }
}
