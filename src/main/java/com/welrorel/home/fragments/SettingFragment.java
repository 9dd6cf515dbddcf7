/*
 * Drives the user's own profile screen. It shows a header with photo, cover, name, bio, age,
 * constellation, likes and charm and sincerity scores, a profile review banner, upgrade and
 * location prompts, and a two-page pager holding the photo wall and the user's dates. onCreateView
 * checks PlayerProxy's mode to choose between this player view and a guest view, then builds the
 * child fragments and fills the header. Data comes from singleton proxies and managers, and the
 * public refresh and notify methods let other code redraw parts of the screen. The fragment
 * registers with SettingVM while its view exists, and several methods act only while
 * SettingVM.get() is non-null.
 */
package com.welrorel.home.fragments;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.event.model.DateByUserProxy;
import com.welrorel.event.model.ExpectingUserManager;
import com.welrorel.giftshop.model.UserScoresManager;
import com.welrorel.home.activities.ChangeAvatarActivity;
import com.welrorel.home.activities.ChangeCoverActivity;
import com.welrorel.home.activities.CharmAndSincerityUsefulActivity;
import com.welrorel.home.activities.PlayTutorialActivity;
import com.welrorel.home.activities.SettingMoreActivity;
import com.welrorel.home.activities.UserInfoEditActivity;
import com.welrorel.home.activities.account.MyAccountActivity;
import com.welrorel.home.adapters.PagerAdapter;
import com.welrorel.home.model.ImageStorageProxy;
import com.welrorel.home.model.PhotoWallProxy;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.login.model.AutoUpdater;
import com.welrorel.permissions.PermissionController;
import com.welrorel.thrift.Gender;
import com.welrorel.ui.MyAnimatorSetHelper;
import com.welrorel.ui.MyDialog;
import com.welrorel.ui.MyViewPager;
import com.melnedor.DeviceHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class SettingFragment extends Fragment {
    @ViewInject(R.id.setting_photo)
    private CircleImageView _photo;
    @ViewInject(R.id.setting_cover)
    private ImageView _cover;
    @ViewInject(R.id.setting_constellation)
    private TextView _constellation;
    @ViewInject(R.id.setting_age)
    private TextView _age;
    @ViewInject(R.id.setting_gender)
    private ImageView _gender;
    @ViewInject(R.id.setting_name)
    private TextView _name;
    @ViewInject(R.id.setting_bio)
    private TextView _bio;
    @ViewInject(R.id.setting_likes_count)
    private TextView _likesCount;
    @ViewInject(R.id.setting_upgrade_frame)
    private RelativeLayout _upgradeFrame;
    @ViewInject(R.id.setting_upgrade_message)
    private TextView _upgradeMessage;
    @ViewInject(R.id.setting_charm)
    private TextView _charm;
    @ViewInject(R.id.setting_sincerity)
    private TextView _sincerity;
    @ViewInject(R.id.setting_location_frame)
    private RelativeLayout _locationFrame;

    @ViewInject(R.id.setting_more_badge)
    private View _moreBadge;

    @ViewInject(R.id.setting_view_pager)
    private MyViewPager _vp;
    @ViewInject(R.id.setting_view_pager_tab_photo)
    private TextView _viewPagerPhoto;
    @ViewInject(R.id.setting_view_pager_tab_photo_line)
    private View _viewPagerPhoto_Line;
    @ViewInject(R.id.setting_view_pager_tab_date)
    private TextView _viewPagerDate;
    @ViewInject(R.id.setting_view_pager_tab_date_line)
    private View _viewPagerDate_Line;

    @ViewInject(R.id.setting_likes_img)
    private ImageView _likesImg;
    @ViewInject(R.id.setting_likes_layout)
    private View _likesLayout;


    @ViewInject(R.id.setting_examine_layout_closed)
    private View _examineLayoutClosed;
    @ViewInject(R.id.setting_examine_layout_opened)
    private View _examineLayoutOpened;
    @ViewInject(R.id.setting_examine_update)
    private View _examineUpdate;
    @ViewInject(R.id.setting_examine_content)
    private TextView _examineContent;
    @ViewInject(R.id.setting_examine_title)
    private TextView _examineTitle;

    @ViewInject(R.id.setting_examine_open)
    private TextView _examineTitleOpen;

    //guest
    @ViewInject(R.id.guest_layout)
    private View _guestLayout;
    @ViewInject(R.id.guest_how_to_play)
    private TextView _howToPlay;

    @ViewInject(R.id.setting_scrollView)
    private MyScrollView _scrollView;

    /**
     * Index of the selected pager page, updated by onPageSelected; refreshLayout reads it to size
     * the pager for the photo wall (0) or the date list (any other value).
     */
    private int currentPage = 0;
    /**
     * Pager pages in index order: the photo wall at 0 and the date list at 1, matching the
     * setCurrentItem indices used by the tab handlers.
     */
    private List<Fragment> _fragments = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setting, container, false);
        // Injection must run before any field is touched, because every @ViewInject field stays
        // null until this call binds it to the inflated root.
        x.view().inject(this, root);
        // Registered before refreshView and onShowUpgradeTip run below, since onShowUpgradeTip
        // does nothing while SettingVM.get() is null.
        SettingVM.register(this);

        // Runs before the layout math below, which reads DeviceHelper.SCREEN_WIDTH_PIXELS and
        // SCREEN_DENSITY.
        DeviceHelper.create(getContext());

        PlayerProxy playerDataProxy = PlayerProxy.get();
        if (playerDataProxy.getPlayerMode() == PlayerProxy.PlayerMode.PLAYER) {
            MyFacade.get().sendAsyncNotification("FetchPlayerInfo");
            //1080 x 607
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _cover.getLayoutParams();
            // Gives the cover a 16:9 height with integer division, so a 720 px wide screen gets
            // 720 * 9 / 16 = 405 px.
            layoutParams.height = DeviceHelper.SCREEN_WIDTH_PIXELS * 9 / 16;
            _cover.setLayoutParams(layoutParams);

            PhotoWallFragment _photoWallFragment = new PhotoWallFragment();
            // Both child fragments are bound to the current player's UID and marked local, so they
            // show this user's own photos and dates.
            _photoWallFragment.setUid(playerDataProxy.getUID());
            _photoWallFragment.setScrollView(_scrollView);
            _photoWallFragment.setIsLocal(true);

            SubDateListFragment _subDateListFragment = new SubDateListFragment();
            _subDateListFragment.setIsLocal(true);
            _subDateListFragment.setUid(playerDataProxy.getUID());

            _fragments.clear();
            _fragments.add(_photoWallFragment);
            _fragments.add(_subDateListFragment);
            // Child fragment manager is used because the pages are nested inside this fragment.
            _vp.setAdapter(new PagerAdapter(getChildFragmentManager(), _fragments));
            _vp.setCanFlipping(false);
            _vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    currentPage = position;
                    // Each page change re-sizes the pager, because the photo grid and the date
                    // list need different heights.
                    refreshLayout();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            refreshView();
            refreshUserScoresView();

            String newVersion = SettingProxy.get().getUpdateVersion();
            // The upgrade tip is shown only when AutoUpdater.checkVersion accepts the stored
            // update version against the installed one.
            if (AutoUpdater.checkVersion(DeviceHelper.getVersion(), newVersion)) {
                onShowUpgradeTip(newVersion);
            }
        } else {
            _guestLayout.setVisibility(View.VISIBLE);
            // Wraps the layout's existing label in <u> tags so the how-to-play link shows
            // underlined; only guests reach this branch.
            _howToPlay.setText(Html.fromHtml("<u>" + _howToPlay.getText().toString() + "</u>"));
        }
        return root;
    }

    /**
     * Reads the locally held scores for the player; onResume asks the server for fresh scores, and
     * this method shows whatever is stored when it runs.
     */
    public void refreshUserScoresView() {
        UserScoresEntity entity = UserScoresManager.get().getUserScores(PlayerProxy.get().getUID());
        _charm.setText(UserScoresManager.get().getCharmString(entity.getCharm()));
        _sincerity.setText(UserScoresManager.get().getSincerityString(entity.getSincerity()));
    }

    public void refreshLayout() {
        int lineCount;
        PlayerProxy playerDataProxy = PlayerProxy.get();
        PhotoWallProxy photoWallProxy = PhotoWallProxy.get();
        if (currentPage == 0) {
            int photoCount = photoWallProxy.getPhotoWallEntities(playerDataProxy.getUID()).size();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) _vp.getLayoutParams();
            // Rounds (photoCount + 1) / 3 up to whole grid rows, counting one cell beyond the
            // photos. With 4 photos: 5 / 3 = 1, 5 % 3 = 2 gives 1 more, so 2 rows; with 0 photos
            // it is 1 row.
            lineCount = (photoCount + 1) / 3 + ((photoCount + 1) % 3 != 0 ? 1 : 0);
            //max 3 lines
            lineCount = lineCount > 3 ? 3 : lineCount;
            // Each row is a third of the screen width, so on a 1080 px screen 2 rows make 360 * 2
            // = 720 px.
            layoutParams.height = DeviceHelper.SCREEN_WIDTH_PIXELS / 3 * lineCount;
            _vp.setLayoutParams(layoutParams);
        } else {
            // On the date page, each ongoing event of the player takes one row.
            lineCount = DateByUserProxy.get().getOngoingEvents(playerDataProxy.getUID()).size();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) _vp.getLayoutParams();
            //max 3 line
            lineCount = lineCount > 3 ? 3 : lineCount;
            if (lineCount > 0) {
                // Each row is 70 dp converted to pixels, so at density 3.0 two events give 210 * 2
                // = 420 px.
                layoutParams.height = (int) (70 * DeviceHelper.SCREEN_DENSITY) * lineCount;
                _vp.setLayoutParams(layoutParams);
            } else {
                // With no ongoing events, the pager keeps a fixed empty-state height: 160 dp when
                // there are no expecting users and 120 dp when there are some.
                if (ExpectingUserManager.get().getExpectingUsersFromMemoryOrSQL().size() == 0) {
                    layoutParams.height = (int) (160 * DeviceHelper.SCREEN_DENSITY);
                } else {
                    layoutParams.height = (int) (120 * DeviceHelper.SCREEN_DENSITY);
                }
                _vp.setLayoutParams(layoutParams);
            }
        }
    }

    public void refreshEverLikes() {
        // A zero count shows as empty text instead of "0".
        _likesCount.setText(PlayerProxy.get().getEverLikes() == 0 ? "" : PlayerProxy.get().getEverLikes() + "");
        // Shakes the likes block on every call, so each refresh gives visible feedback.
        MyAnimatorSetHelper.shake(_likesLayout, 1.2f, 0.9f, 600, null);
    }

    public void refreshView() {
        // Pager height is updated first so it matches the current page before the header is
        // redrawn.
        refreshLayout();
        PlayerProxy player = PlayerProxy.get();
        // Icons change only for MALE or FEMALE; any other gender value leaves the images as they
        // were.
        if (player.getGender() == Gender.MALE.getValue()) {
            _likesImg.setImageResource(R.drawable.ic_likes_male);
            _gender.setImageResource(R.drawable.ic_gender_male);
        } else if (player.getGender() == Gender.FEMALE.getValue()) {
            _likesImg.setImageResource(R.drawable.ic_likes_female);
            _gender.setImageResource(R.drawable.ic_gender_female);
        }

        // Uses the small cached photo and leaves the current image in place when the file is not
        // there yet; the "UiRefreshSetting" tag goes with the download request.
        File photoFile = ImageStorageProxy.get().getUserPhotoAndAutoDownload(player.getPhotoUrl(), "UiRefreshSetting", ImageStorageProxy.ImageSize.SMALL);
        if (photoFile != null && photoFile.exists()) {
            _photo.setImageBitmap(BitmapFactory.decodeFile(photoFile.getAbsolutePath()));
        }

        // Cover lookup has three steps: the large cached file, then the small file with
        // auto-download, then a default drawable. Any non-male gender gets the female default.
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
        // An empty or null bio shows an edit prompt instead; onInfoEdit opens the editor from the
        // bio only in this same case.
        if (player.getBio() == null || player.getBio().isEmpty()) {
            _bio.setText(getResources().getString(R.string.setting_edit_bio));
        } else {
            _bio.setText(player.getBio());
        }

        int age = player.getAge(player.getBirthday());
        // Ages of zero or below hide the age view.
        if (age <= 0) {
            _age.setVisibility(View.GONE);
        } else {
            _age.setText(String.valueOf(age));
        }
        _constellation.setText(player.getConstellation(player.getBirthday()));
        _likesCount.setText(player.getEverLikes() == 0 ? "" : player.getEverLikes() + "");

        // Both APPROVED and PENDING_AUDIT hide all four review views. UNREVIEWED shows the closed
        // banner with the update view, and REJECTED shows the closed banner with the reason text.
        // Statuses not listed here leave visibility as it was.
        switch (player.getProfileStatus()) {
            case APPROVED:
            case PENDING_AUDIT:
                _examineLayoutClosed.setVisibility(View.GONE);
                _examineLayoutOpened.setVisibility(View.GONE);
                _examineUpdate.setVisibility(View.GONE);
                _examineContent.setVisibility(View.GONE);
                break;
            case UNREVIEWED://审核中
                _examineLayoutClosed.setVisibility(View.VISIBLE);
                _examineLayoutOpened.setVisibility(View.GONE);
                _examineUpdate.setVisibility(View.VISIBLE);
                _examineContent.setVisibility(View.GONE);
                _examineTitle.setText(getString(R.string.profile_under_review_title));
                _examineTitleOpen.setText(getString(R.string.profile_under_review_title));
                break;
            case REJECTED:
                _examineLayoutClosed.setVisibility(View.VISIBLE);
                _examineLayoutOpened.setVisibility(View.GONE);
                _examineUpdate.setVisibility(View.GONE);
                _examineContent.setVisibility(View.VISIBLE);
                _examineTitle.setText(getString(R.string.profile_reject));
                _examineTitleOpen.setText(getString(R.string.profile_reject));
                break;
        }
        if (player.getProfileReason() != null) {
            // Paragraph tags are removed before parsing, and HtmlTagHandler handles the remaining
            // markup. The text is set for every status, but the content view is visible only in
            // the REJECTED case.
            String htmlString = player.getProfileReason().replaceAll("<p>", "").replaceAll("</p>", "");
            Spanned html = Html.fromHtml(htmlString, null, new HtmlTagHandler());
            _examineContent.setText(html);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards permission results to PermissionController, which decides how to react to each
        // request code.
        PermissionController.get().checkRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Event(R.id.guest_btn_login_now)
    private void OnTapLoginNow(View v) {
        Branch.get().loginNow(getActivity());
    }

    @Event(R.id.guest_how_to_play)
    private void OnTapHowToPlay(View v) {
        startActivity(new Intent(getActivity(), PlayTutorialActivity.class));
    }

    @Event(R.id.setting_upgrade_btn_upgrade)
    private void onTapUpgrade(View v) {
        Branch.get().gotoUpgrade(getContext());
    }

    @Event(R.id.setting_view_pager_tab_photo)
    private void onTapPhotoWall(View v) {
        _viewPagerDate.setTextColor(Color.GRAY);
        // Slides the date underline across to where the photo underline sits over 125 ms, using
        // the gap between their on-screen X positions.
        new MyAnimatorSetHelper().refresh().setDuration(125)
                .play(ObjectAnimator.ofFloat(_viewPagerDate_Line, "translationX", CommonUtils.getRealX(_viewPagerPhoto_Line) - CommonUtils.getRealX(_viewPagerDate_Line)))
                .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        _viewPagerPhoto.setTextColor(Color.BLACK);
                        _viewPagerPhoto_Line.setVisibility(View.VISIBLE);
                        _viewPagerDate_Line.setVisibility(View.INVISIBLE);
                        // Resetting the translation puts the now hidden line back in place for the
                        // next tap. Switching pages without smooth scroll triggers onPageSelected,
                        // which updates currentPage and the pager height.
                        _viewPagerDate_Line.setTranslationX(0.0f);
                        _vp.setCurrentItem(0, false);
                    }
                }).start();
    }

    @Event(R.id.setting_view_pager_tab_date)
    private void onTapDates(View v) {
        // Starts a download of this player's dates before the tab animation, so the date list can
        // be filled when its page shows.
        MyFacade.get().sendAsyncNotification("DownloadDatesByUser", PlayerProxy.get().getUID());
        _viewPagerPhoto.setTextColor(Color.GRAY);
        new MyAnimatorSetHelper().refresh().setDuration(125)
                .play(ObjectAnimator.ofFloat(_viewPagerPhoto_Line, "translationX", CommonUtils.getRealX(_viewPagerDate_Line) - CommonUtils.getRealX(_viewPagerPhoto_Line)))
                .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        _viewPagerDate.setTextColor(Color.BLACK);
                        _viewPagerDate_Line.setVisibility(View.VISIBLE);
                        _viewPagerPhoto_Line.setVisibility(View.INVISIBLE);
                        _viewPagerPhoto_Line.setTranslationX(0.0f);
                        _vp.setCurrentItem(1, false);
                    }
                }).start();
    }

    @Event(R.id.setting_location)
    private void onTapLocation(View v) {
        LocationManager locationManager = (LocationManager) x.app().getSystemService(Context.LOCATION_SERVICE);
        // Checks only the network location provider. When it is off, the user is sent to the
        // system location settings; otherwise a UI notification asks for the permission check.
        boolean available = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!available) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // NEW_TASK is set so the settings screen opens as a separate task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            MyFacade.get().sendUINotification("UiCheckLocationPermission");
        }
    }

    @Event(R.id.setting_myAccount)
    private void onTapMyAccount(View v) {
        startActivity(new Intent(getActivity(), MyAccountActivity.class));
    }

    @Event({R.id.setting_more, R.id.setting_renzheng})
    private void onTapMore(View v) {
        startActivity(new Intent(getActivity(), SettingMoreActivity.class));
    }

    @Event(R.id.setting_click)
    private void onTapClick(View v) {
        startActivity(new Intent(getActivity(), ChangeAvatarActivity.class));
    }

    @Event({R.id.setting_edit_profile, R.id.setting_bio})
    private void onInfoEdit(View v) {
        // Tapping the bio opens the editor only while the bio is empty; the edit-profile button
        // opens it every time.
        if (v == _bio) {
            if (PlayerProxy.get().getBio() != null && !PlayerProxy.get().getBio().isEmpty()) {
                return;
            }
        }
        startActivity(new Intent(getActivity(), UserInfoEditActivity.class));
    }

    @Event(R.id.setting_cover)
    private void onTapCover(View v) {
        startActivity(new Intent(getActivity(), ChangeCoverActivity.class));
    }

    @Event(R.id.setting_upgrade_btn_close)
    private void onTapExamineClose(View v) {
        // Collapses the review banner back to its closed form.
        _examineLayoutClosed.setVisibility(View.VISIBLE);
        _examineLayoutOpened.setVisibility(View.GONE);
    }

    @Event(R.id.setting_examine_title)
    private void onTapExamineOpen(View v) {
        // Expands the review banner.
        _examineLayoutOpened.setVisibility(View.VISIBLE);
        _examineLayoutClosed.setVisibility(View.GONE);
    }

    @Event(R.id.setting_my_scores)
    private void onTapScores(View v) {
        startActivity(new Intent(getActivity(), CharmAndSincerityUsefulActivity.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume re-checks location availability through SettingVM, and for players requests
        // fresh scores from the server.
        SettingVM.get().checkLocationEnable();
        if (PlayerProxy.get().getPlayerMode() == PlayerProxy.PlayerMode.PLAYER) {
            UserScoresManager.get().fetchScoresFromServer(PlayerProxy.get().getUID());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the SettingVM registration made in onCreateView, after which methods guarded by
        // SettingVM.get() != null do nothing.
        SettingVM.remove();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    //用于更新相册，刷新日期列表
    public void updatePhotoWallBegin() {
        // Reaches the photo wall through PhotoWallVM, keyed by the current player's UID, to show
        // its progress indicator while the wall updates.
        PhotoWallVM.get(PlayerProxy.get().getUID()).getFragment().showProgress();
    }

    public void updatePhotoWallSuccess() {
        // On success the progress is closed before the photos reload from local data.
        PhotoWallVM.get(PlayerProxy.get().getUID()).getFragment().dismissProgress();
        PhotoWallVM.get(PlayerProxy.get().getUID()).getFragment().refreshPhotos();
    }

    public void updatePhotoWallFailure() {
        // On failure a connection error dialog is shown; progress is still dismissed and photos
        // reloaded, so the wall shows what is stored locally.
        MyDialog.showSimpleDialogYellowBtn(MyFacade.getContext()
                , MyFacade.getContext().getString(R.string.common_connect_failure)
                , MyFacade.getContext().getString(R.string.okay)
        );
        PhotoWallVM.get(PlayerProxy.get().getUID()).getFragment().dismissProgress();
        PhotoWallVM.get(PlayerProxy.get().getUID()).getFragment().refreshPhotos();
    }

    public void refreshPhotos() {
        PhotoWallVM.get(PlayerProxy.get().getUID()).getFragment().refreshPhotos();
    }

    public void refreshDateByUser() {
        // The date list is refreshed only when a SubDateListVM exists for this UID.
        if (SubDateListVM.get(PlayerProxy.get().getUID()) != null) {
            SubDateListVM.get(PlayerProxy.get().getUID()).getFragment().refreshData();
        }
    }

    public void notifyPhotoWallDraggingStart() {
        // While a photo is dragged, the host activity's block view is shown and APNG setup pauses;
        // notifyPhotoWallDraggingEnd reverses both, so the two calls must come in pairs.
        View v = getActivity().findViewById(R.id.home_block_view);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
        MyApngHelper.getInstance().pauseInitApngs();
    }

    public void notifyPhotoWallDraggingEnd() {
        View v = getActivity().findViewById(R.id.home_block_view);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        MyApngHelper.getInstance().continueInitApngs();
    }

    public void showSettingLocation() {
        if (SettingVM.get() != null) {
            // Location visibility is stored in SettingVM, and the call does nothing while the view
            // is not registered.
            SettingVM.get().setLocationVisible(true);
        }
    }

    public void hideSettingLocation() {
        if (SettingVM.get() != null) {
            SettingVM.get().setLocationVisible(false);
        }
    }

    public void onShowUpgradeTip(String newVersion) {
        if (SettingVM.get() != null) {
            SettingVM.get().setUpgradeVisible(true);
            // Inserts the new version into the upgrade_message format string, using the default
            // locale.
            String format = getString(R.string.upgrade_message);
            String content = String.format(Locale.getDefault(), format, newVersion);
            SettingVM.get().setNewVersion(content);
        }
    }

    public void onHideUpgradeTip() {
        if (SettingVM.get() != null) {
            SettingVM.get().setUpgradeVisible(false);
        }
    }

    public void notifySettingBadge() {
        boolean upgrade = SettingProxy.get().hasNewVersion();
        // The badge is hidden only when location permission is granted and no new version is
        // pending; either one missing shows it.
        if (PermissionController.get().hasLocationPermission(getActivity()) &&
                !upgrade) {
            _moreBadge.setVisibility(View.GONE);
        } else {
            _moreBadge.setVisibility(View.VISIBLE);
        }
    }
}
