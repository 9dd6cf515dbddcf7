/*
 * Shows the signed-in user's own profile screen: cover, avatar, name, bio, age, constellation,
 * likes, charm and sincerity scores, profile review status, and a two-page pager with a photo wall
 * and a date list. onCreate builds the pager only when PlayerProxy reports a player; otherwise
 * only the guest layout is shown. LocalDetailVM is registered on create and on resume. It routes
 * facade notifications into the public refresh and photo-wall methods here, which read player data
 * from singletons and resize the pager to fit the active page. currentPage is shared by the page
 * listener, the saved-state hooks and refreshLayout.
 */
package com.welrorel.home.activities;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lorronix.apngview.assist.MyApngHelper;
import com.welrorel.branch.Branch;
import com.welrorel.chat.MyScrollView;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.chat.model.HtmlTagHandler;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.UserScoresEntity;
import com.welrorel.event.model.DateByUserProxy;
import com.welrorel.event.model.ExpectingUserManager;
import com.welrorel.giftshop.model.UserScoresManager;
import com.welrorel.home.activities.account.MyAccountActivity;
import com.welrorel.home.adapters.PagerAdapter;
import com.welrorel.home.fragments.PhotoWallFragment;
import com.welrorel.home.fragments.SubDateListFragment;
import com.welrorel.home.model.ImageStorageProxy;
import com.welrorel.home.model.PhotoWallProxy;
import com.welrorel.host.R;
import com.welrorel.host.model.DefaultRegister;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.permissions.PermissionController;
import com.welrorel.thrift.Gender;
import com.welrorel.ui.MyAnimatorSetHelper;
import com.welrorel.ui.MyDialog;
import com.welrorel.ui.MyViewPager;
import com.melnedor.DeviceHelper;
import com.melnedor.ThreadHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class LocalDetailActivity extends AppCompatActivity {

    @ViewInject(R.id.setting_back)
    private View _back;

    @ViewInject(R.id.setting_cover)
    private ImageView _cover;

    @ViewInject(R.id.setting_charm)
    private TextView _charm;

    @ViewInject(R.id.setting_sincerity)
    private TextView _sincerity;

    @ViewInject(R.id.setting_likes_count)
    private TextView _likesCount;

    @ViewInject(R.id.setting_photo)
    private CircleImageView _photo;

    @ViewInject(R.id.setting_likes_img)
    private ImageView _likesImg;

    @ViewInject(R.id.setting_gender)
    private ImageView _gender;

    @ViewInject(R.id.setting_name)
    private TextView _name;

    @ViewInject(R.id.setting_age)
    private TextView _age;

    @ViewInject(R.id.setting_bio)
    private TextView _bio;

    @ViewInject(R.id.setting_constellation)
    private TextView _constellation;

    @ViewInject(R.id.setting_examine_title)
    private TextView _examineTitle;

    @ViewInject(R.id.setting_examine_open)
    private TextView _examineTitleOpen;

    @ViewInject(R.id.setting_likes_layout)
    private View _likesLayout;

    @ViewInject(R.id.setting_examine_content)
    private TextView _examineContent;

    @ViewInject(R.id.setting_examine_update)
    private View _examineUpdate;

    @ViewInject(R.id.setting_examine_layout_opened)
    private View _examineLayoutOpened;

    @ViewInject(R.id.setting_examine_layout_closed)
    private View _examineLayoutClosed;

    @ViewInject(R.id.guest_layout)
    private View _guestLayout;

    @ViewInject(R.id.setting_view_pager)
    private MyViewPager _vp;

    @ViewInject(R.id.setting_view_pager_tab_date)
    private TextView _viewPagerDate;
    @ViewInject(R.id.setting_view_pager_tab_date_line)
    private View _viewPagerDate_Line;

    @ViewInject(R.id.setting_view_pager_tab_photo)
    private TextView _viewPagerPhoto;
    @ViewInject(R.id.setting_view_pager_tab_photo_line)
    private View _viewPagerPhoto_Line;

    @ViewInject(R.id.setting_scrollView)
    private MyScrollView _scrollView;
    /**
     * Time a photo-wall update began, in milliseconds; updatePhotoWallSuccess uses it to keep the
     * progress indicator up for at least one second.
     */
    private long progressTime;
    /**
     * Index of the page the pager is sized for: 0 is the photo wall and 1 the date list, following
     * the order the fragments are added in onCreate.
     */
    private int currentPage = 0;
    private PhotoWallFragment _photoWallFragment;
    private SubDateListFragment _subDateListFragment;
    /**
     * Pages handed to the pager adapter; the order of this list sets the page indices used by
     * refreshLayout and the tab handlers.
     */
    private List<Fragment> _fragments = new ArrayList<>();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "cur_page" so onCreate and onRestoreInstanceState can read the page back
        // after the activity is recreated.
        outState.putInt("cur_page", currentPage);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so it sets currentPage again from the same saved key.
        currentPage = savedInstanceState.getInt("cur_page");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_setting);

        // Injection has to come before any use of the annotated view fields and before the @Event
        // handlers can fire.
        x.view().inject(this);
        DefaultRegister.registerAll(this);
        // Attaches the mediator to this instance, or repoints an existing one, so that
        // notifications reach this screen.
        LocalDetailVM.register(this);
        MyFacade.setContext(this);
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt("cur_page");
        }
        PlayerProxy playerDataProxy = PlayerProxy.get();

        // In the guest branch no fragments are created, so _photoWallFragment and
        // _subDateListFragment stay null.
        if (playerDataProxy.isPlayer()) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _cover.getLayoutParams();
            // Cover height is nine sixteenths of the screen width, e.g. 1080 px wide gives 607 px.
            layoutParams.height = (int) (DeviceHelper.SCREEN_WIDTH_PIXELS * 9 / 16);
            _cover.setLayoutParams(layoutParams);
            _photoWallFragment = new PhotoWallFragment();
            _photoWallFragment.setUid(playerDataProxy.getUID());
            _photoWallFragment.setScrollView(_scrollView);
            _photoWallFragment.setIsLocal(true);
            _photoWallFragment.setLocalDetail(true);


            _subDateListFragment = new SubDateListFragment();
            _subDateListFragment.setIsLocal(true);
            _subDateListFragment.setUid(playerDataProxy.getUID());


            // Clearing first keeps the list at exactly the two pages added next.
            _fragments.clear();
            _fragments.add(_photoWallFragment);
            _fragments.add(_subDateListFragment);

            _vp.setAdapter(new PagerAdapter(getSupportFragmentManager(), _fragments));
            // Page changes come from the tab handlers below, which call setCurrentItem.
            _vp.setCanFlipping(false);
            _vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Records the new page before refreshLayout reads it to size the pager.
                    currentPage = position;
                    refreshLayout();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            _back.setVisibility(View.VISIBLE);
            // refreshView also calls refreshLayout, so the pager gets its first height here.
            refreshView();
            refreshUserScoresView();
        } else {
            _guestLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the cached scores for the player and formats charm and sincerity through
     * UserScoresManager; runs from onCreate and on the "UiRoseRefreshScores" notification.
     */
    public void refreshUserScoresView() {
        UserScoresEntity entity = UserScoresManager.get().getUserScores(PlayerProxy.get().getUID());
        _charm.setText(UserScoresManager.get().getCharmString(entity.getCharm()));
        _sincerity.setText(UserScoresManager.get().getSincerityString(entity.getSincerity()));
    }

    /**
     * Sizes the pager to the content of the current page, capped at three rows in both cases.
     */
    public void refreshLayout() {
        PlayerProxy playerDataProXY = PlayerProxy.get();
        PhotoWallProxy photoWallProxy = PhotoWallProxy.get();
        if (currentPage == 0) {
            int photoCount = photoWallProxy.getPhotoWallEntities(playerDataProXY.getUID()).size();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) _vp.getLayoutParams();
            // Counts one cell more than the photos and divides by three, rounding up: 4 photos
            // give 5 cells, so 1 + 1 = 2 rows; 5 photos give 6 cells, so exactly 2 rows.
            int lineCount = (photoCount + 1) / 3 + ((photoCount + 1) % 3 == 0 ? 0 : 1);
            if (lineCount > 3) {
                lineCount = 3;
            }
            // Each row is a third of the screen width tall, e.g. 1080 px wide with 2 rows gives
            // 360 * 2 = 720 px.
            layoutParams.height = DeviceHelper.SCREEN_WIDTH_PIXELS / 3 * lineCount;
            _vp.setLayoutParams(layoutParams);
        } else {
            // The date page uses one row per ongoing event of the player.
            int lineCount = DateByUserProxy.get().getOngoingEvents(playerDataProXY.getUID()).size();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) _vp.getLayoutParams();
            if (lineCount > 3) {
                lineCount = 3;
            }
            if (lineCount > 0) {
                // Each row is 70 dp converted by density, truncated before multiplying, e.g.
                // density 3.0 with 2 events gives 210 * 2 = 420 px.
                layoutParams.height = (int) (70 * DeviceHelper.SCREEN_DENSITY) * lineCount;
                _vp.setLayoutParams(layoutParams);
            } else {
                // With no events, the height is 160 dp when there are no expecting users and 120
                // dp otherwise.
                if (ExpectingUserManager.get().getExpectingUsersFromMemoryOrSQL().size() == 0) {
                    layoutParams.height = (int) (160 * DeviceHelper.SCREEN_DENSITY);
                } else {
                    layoutParams.height = (int) (120 * DeviceHelper.SCREEN_DENSITY);
                }
                _vp.setLayoutParams(layoutParams);
            }
        }

    }

    /**
     * Shows the like count, blank when it is zero, and shakes the likes layout; triggered by
     * "UI_REFRESH_SETTING_LIKES_COUNT".
     */
    public void refreshEverLikes() {
        _likesCount.setText(PlayerProxy.get().getEverLikes() == 0 ? "" : "" + PlayerProxy.get().getEverLikes());
        MyAnimatorSetHelper.shake(_likesLayout, 1.2f, 0.9f, 600, null);
    }

    /**
     * Fills the profile widgets from PlayerProxy. Gender icons change only for the male and female
     * values; any other value leaves the current images.
     */
    public void refreshView() {
        refreshLayout();
        PlayerProxy player = PlayerProxy.get();
        if (player.getGender() == Gender.MALE.getValue()) {
            _likesImg.setImageResource(R.drawable.ic_likes_male);
            _gender.setImageResource(R.drawable.ic_gender_male);
        } else if (player.getGender() == Gender.FEMALE.getValue()) {
            _likesImg.setImageResource(R.drawable.ic_likes_female);
            _gender.setImageResource(R.drawable.ic_gender_female);
        }
        // The "UiRefreshSetting" tag matches the notification the mediator maps to refreshView.
        // The avatar is decoded only if the file exists on disk at this moment.
        File photoFile = ImageStorageProxy.get().getUserPhotoAndAutoDownload(player.getPhotoUrl(), "UiRefreshSetting", ImageStorageProxy.ImageSize.SMALL);
        if (photoFile != null && photoFile.exists()) {
            _photo.setImageBitmap(BitmapFactory.decodeFile(photoFile.getAbsolutePath()));
        }

        // The cover prefers a large cached file, then a small one requested with auto-download,
        // then a default drawable. The default is the female one for every non-male gender value.
        File coverFileLarge = ImageStorageProxy.get().getUserPhotoFile(player.getCoverUrl(), ImageStorageProxy.ImageSize.LARGE);
        if (coverFileLarge != null && coverFileLarge.exists()) {
            _cover.setImageBitmap(BitmapFactory.decodeFile(coverFileLarge.getAbsolutePath()));
        } else {
            File coverFile = ImageStorageProxy.get().getUserPhotoAndAutoDownload(player.getCoverUrl(), "UiRefreshSetting", ImageStorageProxy.ImageSize.SMALL);
            if (coverFile != null && coverFile.exists()) {
                _cover.setImageBitmap(BitmapFactory.decodeFile(coverFile.getAbsolutePath()));
            } else {
                if (PlayerProxy.get().getGender() == Gender.MALE.getValue()) {
                    _cover.setImageResource(R.drawable.ic_default_cover_male);
                } else {
                    _cover.setImageResource(R.drawable.ic_default_cover_female);
                }
            }
        }
        _name.setText(player.getName());
        // A null or empty bio shows the edit prompt string instead.
        if (player.getBio() == null || player.getBio().isEmpty()) {
            _bio.setText(getResources().getString(R.string.setting_edit_bio));
        } else {
            _bio.setText(player.getBio());
        }
        int age = player.getAge(player.getBirthday());
        // An age of zero or less hides the age field.
        if (age <= 0) {
            _age.setVisibility(View.GONE);
        } else {
            _age.setText(String.valueOf(age));
        }

        _constellation.setText(player.getConstellation(player.getBirthday()));
        _likesCount.setText(player.getEverLikes() == 0 ? "" : "" + player.getEverLikes());
        // REJECTED shows the collapsed banner and the reason text. UNREVIEWED shows the update
        // button without the reason. APPROVED and PENDING_AUDIT hide all banner parts.
        switch (player.getProfileStatus()) {
            case REJECTED:
                _examineLayoutClosed.setVisibility(View.VISIBLE);
                _examineLayoutOpened.setVisibility(View.GONE);
                _examineUpdate.setVisibility(View.GONE);
                _examineContent.setVisibility(View.VISIBLE);
                _examineTitle.setText(R.string.audit_did_not_pass);
                _examineTitleOpen.setText(R.string.audit_did_not_pass);
                break;
            case UNREVIEWED:
                _examineLayoutClosed.setVisibility(View.VISIBLE);
                _examineLayoutOpened.setVisibility(View.GONE);
                _examineUpdate.setVisibility(View.VISIBLE);
                _examineContent.setVisibility(View.GONE);
                _examineTitle.setText(R.string.auditing);
                _examineTitleOpen.setText(R.string.auditing);
                break;
            case APPROVED:
            case PENDING_AUDIT:
                _examineLayoutClosed.setVisibility(View.GONE);
                _examineLayoutOpened.setVisibility(View.GONE);
                _examineUpdate.setVisibility(View.GONE);
                _examineContent.setVisibility(View.GONE);
                break;
        }
        if (player.getProfileReason() != null) {
            // Paragraph tags are stripped so Html.fromHtml adds no paragraph breaks; other tags go
            // through HtmlTagHandler.
            String htmlString = player.getProfileReason()
                    .replaceAll("<p>", "")
                    .replaceAll("</p>", "");
            Spanned html = Html.fromHtml(htmlString, null, new HtmlTagHandler());
            _examineContent.setText(html);
        }

    }

    @Event(R.id.setting_guest_login_now)
    private void OnTapLoginNow(View v) {
        Branch.get().loginNow(this);
    }

    /**
     * Turns the date tab grey and slides its underline to the photo underline over 125 ms. When
     * the animation ends it swaps the visible underline and shows page 0 without animation, which
     * fires onPageSelected.
     */
    @Event(R.id.setting_view_pager_tab_photo)
    private void onTapPhotoWall(View v) {
        _viewPagerDate.setTextColor(Color.GRAY);
        // The slide distance is the difference between the on-screen x positions of the two
        // underlines.
        new MyAnimatorSetHelper().refresh()
                .setDuration(125)
                .play(ObjectAnimator.ofFloat(_viewPagerDate_Line, "translationX", CommonUtils.getRealX(_viewPagerPhoto_Line) - CommonUtils.getRealX(_viewPagerDate_Line)))
                .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        _viewPagerPhoto.setTextColor(Color.BLACK);
                        _viewPagerPhoto_Line.setVisibility(View.VISIBLE);
                        _viewPagerDate_Line.setVisibility(View.INVISIBLE);
                        // Resetting the translation puts the now hidden underline back under its
                        // own tab for the next switch.
                        _viewPagerDate_Line.setTranslationX(0);
                        _vp.setCurrentItem(0, false);
                    }
                })
                .start();
    }

    @Event(R.id.setting_charm_sincerity_useful)
    private void onTapScores(View v) {
        this.startActivity(new Intent(this, CharmAndSincerityUsefulActivity.class));
    }

    /**
     * Sends an asynchronous "DownloadDatesByUser" notification with the player's uid, then runs
     * the mirror of the photo-tab animation and ends on page 1.
     */
    @Event(R.id.setting_view_pager_tab_date)
    private void onTapDates(View v) {
        MyFacade.get().sendAsyncNotification("DownloadDatesByUser", PlayerProxy.get().getUID());
        _viewPagerPhoto.setTextColor(Color.GRAY);
        new MyAnimatorSetHelper().refresh()
                .setDuration(125)
                .play(ObjectAnimator.ofFloat(_viewPagerPhoto_Line, "translationX", CommonUtils.getRealX(_viewPagerDate_Line) - CommonUtils.getRealX(_viewPagerPhoto_Line)))
                .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        _viewPagerDate.setTextColor(Color.BLACK);
                        _viewPagerDate_Line.setVisibility(View.VISIBLE);
                        _viewPagerPhoto_Line.setVisibility(View.INVISIBLE);
                        _viewPagerPhoto_Line.setTranslationX(0);
                        _vp.setCurrentItem(1, false);
                    }
                })
                .start();
    }

    @Event(R.id.setting_more)
    private void onTapMyAccount(View v) {
        this.startActivity(new Intent(this, MyAccountActivity.class));
    }

    @Event({2131559455, R.id.setting_likes_layout})
    private void onTapMore(View v) {
        this.startActivity(new Intent(this, SettingMoreActivity.class));
    }

    @Event({R.id.setting_photo_layout})
    private void onTapClick(View v) {
        this.startActivity(new Intent(this, ChangeAvatarActivity.class));
    }

    @Event({R.id.setting_params, R.id.setting_examine_update, R.id.setting_bio})
    private void onInfoEdit(View v) {
        this.startActivity(new Intent(this, UserInfoEditActivity.class));
    }

    @Event(R.id.setting_cover)
    private void onTapCover(View v) {
        this.startActivity(new Intent(this, ChangeCoverActivity.class));
    }


    /**
     * Collapses the review banner; onTapExamineOpen below does the reverse.
     */
    @Event(R.id.tv_examine_close)
    private void onTapExamineClose(View v) {
        _examineLayoutClosed.setVisibility(View.VISIBLE);
        _examineLayoutOpened.setVisibility(View.GONE);
    }

    @Event(R.id.tv_examine_open)
    private void onTapExamineOpen(View v) {
        _examineLayoutOpened.setVisibility(View.VISIBLE);
        _examineLayoutClosed.setVisibility(View.GONE);
    }

    @Event(R.id.setting_back)
    private void onTapBack(View v) {
        this.finish();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Points the facade context and the mediator back at this instance on each return to the
        // foreground.
        MyFacade.setContext(this);
        LocalDetailVM.register(this);

        // Asks the server for fresh scores each time the screen resumes.
        UserScoresManager.get().fetchScoresFromServer(PlayerProxy.get().getUID());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The mediator is dropped in finish, not onDestroy, so it stops receiving updates as soon
        // as the activity begins closing; one that a newer screen took over stays.
        super.finish();
        if (LocalDetailVM.get() != null && LocalDetailVM.get()._activity == this) {
            LocalDetailVM.remove();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called on "PHOTO_WALL_UPDATING"; stamps the start time, then shows the fragment's progress
     * indicator.
     */
    public void updatePhotoWallBegin() {
        progressTime = System.currentTimeMillis();
        _photoWallFragment.showProgress();
    }


    public void updatePhotoWallSuccess() {
        // Keeps the progress visible for at least 1000 ms: a success at 300 ms is delayed by 1000
        // - 300 = 700 ms, and a success after 1000 ms dismisses at once.
        if (System.currentTimeMillis() - progressTime < 1000) {
            ThreadHelper.runDelay((int) (1000 - System.currentTimeMillis() + progressTime), new Runnable() {
                @Override
                public void run() {
                    _photoWallFragment.dismissProgress();
                    _photoWallFragment.refreshPhotos();
                }
            });
        } else {
            _photoWallFragment.dismissProgress();
            _photoWallFragment.refreshPhotos();
        }
    }

    public void updatePhotoWallFailure() {
        // The dialog uses the facade context, which onCreate and onResume set to this activity.
        MyDialog.showSimpleDialogYellowBtn(MyFacade.getContext(), MyFacade.getContext().getString(R.string.common_connect_failure), MyFacade.getContext().getString(R.string.okay));
        _photoWallFragment.dismissProgress();
        _photoWallFragment.refreshPhotos();
    }


    public void refreshPhotos() {
        _photoWallFragment.refreshPhotos();
    }

    /**
     * The null check covers guest mode, where the date fragment is never created.
     */
    public void refreshDateByUser() {
        if (_subDateListFragment != null) {
            _subDateListFragment.refreshData();
        }
    }

    /**
     * While a photo is dragged, shows the block view if this layout has one and pauses APNG
     * initialisation; notifyPhotoWallDraggingEnd reverses both.
     */
    public void notifyPhotoWallDraggingStart() {
        View v = this.findViewById(R.id.home_block_view);
        if (v != null)
            v.setVisibility(View.VISIBLE);
        MyApngHelper.getInstance().pauseInitApngs();
    }

    public void notifyPhotoWallDraggingEnd() {
        View v = this.findViewById(R.id.home_block_view);
        if (v != null)
            v.setVisibility(View.GONE);
        MyApngHelper.getInstance().continueInitApngs();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results are handed to PermissionController.
        PermissionController.get().checkRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
