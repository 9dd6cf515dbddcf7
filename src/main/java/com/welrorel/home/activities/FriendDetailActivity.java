/*
 * Shows one friend's profile: avatar, cover, bio, age, constellation, intimacy, charm and
 * sincerity scores, plus a pager with a photo wall page and a page of the friend's ongoing dates.
 * onCreate finds the friend through PeopleAccessor (by selection, or by the uid and admin flag
 * saved in the Bundle), builds both fragments, fills the views from cached data and, for non-admin
 * friends, asks PeopleDownloader and UserScoresManager to fetch fresh data. FriendDetailVM is
 * registered with this instance, and public methods such as fetchFriendSuccess,
 * deleteFriendSuccess, refreshPhotos and refreshExpectState redraw parts of the screen.
 * currentPage is shared by the pager listener, refreshLayout and the saved state, and
 * refreshLayout sizes the pager to the current page's content.
 */
package com.welrorel.home.activities;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrorel.album.model.AlbumItem;
import com.welrorel.album.model.AlbumProxy;
import com.welrorel.chat.ChatActivity;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.coredata.entities.UserScoresEntity;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.event.controller.CommonHelper;
import com.welrorel.event.model.BlockedUserManager;
import com.welrorel.event.model.DateByUserProxy;
import com.welrorel.event.model.ExpectingUserManager;
import com.welrorel.giftshop.model.UserScoresManager;
import com.welrorel.home.adapters.PagerAdapter;
import com.welrorel.home.fragments.PhotoWallFragment;
import com.welrorel.home.fragments.SubDateListFragment;
import com.welrorel.home.model.ImageStorageProxy;
import com.welrorel.home.model.PeopleDownloader;
import com.welrorel.home.model.PhotoPreviewProxy;
import com.welrorel.home.model.PhotoWallProxy;
import com.welrorel.host.R;
import com.welrorel.host.model.DefaultRegister;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.host.states.SendCallState;
import com.welrorel.host.states.StateHandler;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.permissions.IPermission;
import com.welrorel.permissions.PermissionController;
import com.welrorel.string.StringTool;
import com.welrorel.thrift.Gender;
import com.welrorel.ui.IntimacyProgressView;
import com.welrorel.ui.MyAnimatorSetHelper;
import com.welrorel.ui.MyDialog;
import com.welrorel.ui.MyProgressDialog;
import com.welrorel.ui.MyViewPager;
import com.welrorel.ui.SheetAction;
import com.melnedor.DeviceHelper;
import com.melnedor.ThreadHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class FriendDetailActivity extends AppCompatActivity {
    @ViewInject(R.id.friend_detail_cover)
    private ImageView _cover;

    @ViewInject(R.id.friend_detail_photo)
    private CircleImageView _photo;

    @ViewInject(R.id.friend_detail_admin_photo)
    private ImageView _adminPhoto;

    @ViewInject(R.id.friend_detail_likes_img)
    private ImageView _likesImg;

    @ViewInject(R.id.friend_detail_likes_count)
    private TextView _likesCount;

    @ViewInject(R.id.friend_detail_name)
    private TextView _name;

    @ViewInject(R.id.friend_detail_gender)
    private ImageView _gender;

    @ViewInject(R.id.friend_detail_bio)
    private TextView _bio;

    @ViewInject(R.id.friend_detail_age)
    private TextView _age;

    @ViewInject(R.id.friend_detail_constellation)
    private TextView _constellation;

    @ViewInject(R.id.friend_detail_intimacy)
    private TextView _intimacy;

    @ViewInject(R.id.friend_detail_intimacy_progress)
    private IntimacyProgressView _intimacyProgress;

    @ViewInject(R.id.friend_detail_sincerity)
    private TextView _sincerity;

    @ViewInject(R.id.friend_detail_charm)
    private TextView _charm;

    @ViewInject(R.id.friend_detail_view_pager_tab_photo)
    private TextView _viewPagerPhoto;

    @ViewInject(R.id.friend_detail_view_pager_tab_date)
    private TextView _viewPagerDate;

    @ViewInject(R.id.friend_detail_view_pager_tab_photo_line)
    private View _viewPagerPhoto_Line;

    @ViewInject(R.id.friend_detail_view_pager_tab_date_line)
    private View _viewPagerDate_Line;

    @ViewInject(R.id.friend_detail_view_pager)
    private MyViewPager _vp;

    @ViewInject(R.id.friend_detail_more)
    private View _more;

    @ViewInject(R.id.friend_detail_space)
    private View _space;

    @ViewInject(R.id.friend_detail_video)
    private View _video;

    @ViewInject(R.id.friend_detail_sincerity_and_charm)
    private View _scoresLayout;


    /**
     * The profile being shown, resolved once in onCreate; when it resolves to null the activity
     * finishes before any view is filled.
     */
    private HumanEntity _friend;
    /**
     * Page order matters: index 0 is the photo wall and index 1 the date list, matching
     * currentPage values and the setCurrentItem(0)/setCurrentItem(1) calls in the tab handlers.
     */
    private List<Fragment> _fragments = new ArrayList<>();
    /**
     * Created in onCreate and dismissed by both fetchFriendSuccess and fetchFriendFailure.
     */
    private MyProgressDialog _networkProgressView;
    private PhotoWallFragment _photoWallFragment;
    private SubDateListFragment _subDateListFragment;

    /**
     * Index of the visible pager page, 0 for photos and 1 for dates; updated in onPageSelected and
     * saved under "cur_page".
     */
    private int currentPage = 0;

    /**
     * Only the uid, an admin flag and the page are saved; onCreate looks the entity up again from
     * PeopleAccessor with these keys instead of restoring it from the Bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("friendID", _friend.getUid());
        outState.putBoolean("isAdmin", _friend.getType() == 3);
        outState.putInt("cur_page", currentPage);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_detail);
        // Fills the @ViewInject fields and binds the @Event handlers, so it must run before any
        // view field is touched below.
        x.view().inject(this);
        DefaultRegister.registerAll(this);
        MyFacade.setContext(this);
        // Registers the view model against this instance; finish() removes it again.
        FriendDetailVM.register(this);
        if (savedInstanceState != null) {
            // On recreation the people data is reloaded before the lookup, so selectAdmin or
            // selectFriend can find the entity by the saved keys.
            PeopleAccessor.get().readFriendFromSQLAndInitAdmin();
            if (savedInstanceState.getBoolean("isAdmin")) {
                _friend = PeopleAccessor.get().selectAdmin();
            } else {
                _friend = PeopleAccessor.get().selectFriend(savedInstanceState.getString("friendID"));
            }

            currentPage = savedInstanceState.getInt("cur_page");

        } else {
            // On a fresh launch the caller is expected to have selected the friend in
            // PeopleAccessor beforehand; onTapChat uses the same selection mechanism for
            // ChatActivity.
            _friend = PeopleAccessor.get().getSelectFriend();
        }

        if (_friend == null) {
            finish();
            return;
        }

        _fragments.clear();
        // Both fragments get setIsLocal(false) and the friend's uid, so each one works on this
        // friend's photos and dates.
        _photoWallFragment = new PhotoWallFragment();
        _photoWallFragment.setIsLocal(false);
        _photoWallFragment.setUid(_friend.getUid());
        _subDateListFragment = new SubDateListFragment();
        _subDateListFragment.setIsLocal(false);
        _subDateListFragment.setUid(_friend.getUid());
        _fragments.add(_photoWallFragment);
        _fragments.add(_subDateListFragment);

        _vp.setAdapter(new PagerAdapter(getSupportFragmentManager(), _fragments));
        _vp.setCanFlipping(false);

        _vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                // Each page switch resizes the pager, because the photo grid and the date list
                // need different heights.
                refreshLayout();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Views are drawn from cached data first; the fetches below can bring newer data later.
        refreshView();
        refreshUserScoresView();
        if (_friend.getType() != 3) {
            PeopleDownloader.get().fetchFriend(_friend.getUid());
            UserScoresManager.get().fetchScoresFromServer(_friend.getUid());
        } else {
            // Type 3 is the admin account: no scores, menu or video call
            _scoresLayout.setVisibility(View.GONE);
            _more.setVisibility(View.GONE);
            _space.setVisibility(View.GONE);
            _video.setVisibility(View.GONE);
            _adminPhoto.setVisibility(View.VISIBLE);
            _adminPhoto.setImageResource(_friend.getGender() == 1 ? R.drawable.ic_admin_female_big : R.drawable.ic_admin_male_big);
        }
        _networkProgressView = new MyProgressDialog(this);

        // A restored page of 1 differs from the pager's starting item, so the date tab handler
        // runs to move the underline and switch pages; it also sends the DownloadDatesByUser
        // notification.
        if (currentPage != _vp.getCurrentItem()) {
            onTapTabDate(_viewPagerDate);
        }
    }

    /**
     * The admin account shows the strings for a score of 0; any other friend shows the charm and
     * sincerity values cached in UserScoresManager under the friend's uid.
     */
    public void refreshUserScoresView() {
        if (_friend.getType() == 3) {
            _charm.setText(UserScoresManager.get().getCharmString(0L));
            _sincerity.setText(UserScoresManager.get().getSincerityString(0L));
        } else {
            UserScoresEntity scoresEntity = UserScoresManager.get().getUserScores(_friend.getUid());
            _charm.setText(UserScoresManager.get().getCharmString(scoresEntity.getCharm()));
            _sincerity.setText(UserScoresManager.get().getSincerityString(scoresEntity.getSincerity()));
        }
    }

    public void refreshView() {
        // Gender 2 gets the male icons and gender 1 the female ones; any other value leaves both
        // images as the layout set them.
        if (_friend.getGender() == 2) {
            _likesImg.setImageResource(R.drawable.ic_likes_male);
            _gender.setImageResource(R.drawable.ic_gender_male);
        } else if (_friend.getGender() == 1) {
            _likesImg.setImageResource(R.drawable.ic_likes_female);
            _gender.setImageResource(R.drawable.ic_gender_female);
        }

        PlayerProxy playerProxy = PlayerProxy.get();
        // The admin shows fixed name, bio, constellation and cover resources, age 0 and full
        // intimacy of 100, without loading any file.
        _name.setText(_friend.getType() == 3 ? CommonUtils.getString(R.string.xiao_a_name) : _friend.getNickname());
        if (_friend.getType() == 3) {
            _bio.setText(R.string.xiao_a_bio);
            _age.setText(String.valueOf(0));
            _constellation.setText(R.string.xiao_a_constellation);
            _cover.setImageResource(R.drawable.ic_admin_cover);
            _intimacy.setText(String.valueOf(100));
            _intimacyProgress.setProgress(100, SettingProxy.get().getIntimacyEndangerLimit());
        } else {
            // Avatar lookup: a cached LARGE file wins; otherwise a download is requested with the
            // "PEOPLE_FETCH_SUCCESS" name, and a SMALL file is shown only if it already exists on
            // disk.
            File file = ImageStorageProxy.get().getUserPhotoFile(_friend.getAvatar(), ImageStorageProxy.ImageSize.LARGE);
            if (file != null && file.exists()) {
                _photo.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            } else {
                file = ImageStorageProxy.get().getUserPhotoAndAutoDownload(_friend.getAvatar(), "PEOPLE_FETCH_SUCCESS", ImageStorageProxy.ImageSize.SMALL);
                if (file != null && file.exists()) {
                    _photo.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                }
            }

            // The cover follows the same LARGE-then-SMALL order, and falls back to a default cover
            // chosen by Gender.MALE versus any other gender when neither file exists.
            file = ImageStorageProxy.get().getUserPhotoFile(_friend.getCover(), ImageStorageProxy.ImageSize.LARGE);
            if (file != null && file.exists()) {
                _cover.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            } else {
                file = ImageStorageProxy.get().getUserPhotoAndAutoDownload(_friend.getCover(), "PEOPLE_FETCH_SUCCESS", ImageStorageProxy.ImageSize.SMALL);
                if (file != null && file.exists()) {
                    _cover.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                } else {
                    if (_friend.getGender() == Gender.MALE.getValue()) {
                        _cover.setImageResource(R.drawable.ic_default_cover_male);
                    } else {
                        _cover.setImageResource(R.drawable.ic_default_cover_female);
                    }
                }
            }

            _bio.setText(_friend.getBio());
            int age = playerProxy.getAge(_friend.getBirthday());
            // An age of 0 or less, as getAge returns it from the birthday, hides the age label
            // instead of showing a number.
            if (age <= 0) {
                _age.setVisibility(View.GONE);
            } else {
                _age.setText(String.valueOf(age));
            }
            _constellation.setText(playerProxy.getConstellation(_friend.getBirthday()));
            // Intimacy is capped at 100 for both the label and the progress bar, e.g. 130 shows as
            // 100 while 45 stays 45; the second setProgress argument is the limit from
            // SettingProxy.
            _intimacy.setText(
                    String.format(getResources().getString(R.string.friend_detail_intimacy), _friend.getIntimacy() > 100 ? 100 : _friend.getIntimacy()));
            _intimacyProgress.setProgress(_friend.getIntimacy() <= 100 ? _friend.getIntimacy() : 100, SettingProxy.get().getIntimacyEndangerLimit());
        }

        // A like count of 0 is shown as empty text rather than "0".
        _likesCount.setText(_friend.getEverLikes() == 0 ? "" : _friend.getEverLikes() + "");

        // Redraws end with a pager resize, since the photo wall or date count may have changed
        // with the friend data.
        refreshLayout();
    }


    /**
     * Sets the pager height from the current page's content so the pager has a fixed size in its
     * LinearLayout.
     */
    public void refreshLayout() {
        PhotoWallProxy proxy = PhotoWallProxy.get();
        if (currentPage == 0) {
            int tempCount = proxy.getPhotoWallEntities(_friend.getUid()).size();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) _vp.getLayoutParams();
            // Photos are laid out three per row, so the row count rounds up: 7 photos give 7 / 3 =
            // 2 plus 1 for the remainder, 3 rows.
            int line = tempCount / 3 + (tempCount % 3 != 0 ? 1 : 0);
            if (line > 3) {
                line = 3;
            }

            if (_friend.getType() == 3) {
                // The admin always gets two rows, whatever the photo count, and even when no rows
                // were counted.
                line = 2;
            }

            // No photos gives a fixed 160dp; otherwise each row is a square a third of the screen
            // width, e.g. 3 rows on a 1080px screen give 360 * 3 = 1080px.
            if (line == 0) {
                params.height = (int) (160 * DeviceHelper.SCREEN_DENSITY);
            } else {
                params.height = (DeviceHelper.SCREEN_WIDTH_PIXELS / 3) * line;
            }

            _vp.setLayoutParams(params);
        } else {
            int events = DateByUserProxy.get().getOngoingEvents(_friend.getUid()).size();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) _vp.getLayoutParams();
            if (events > 3) {
                events = 3;
            }
            if (events > 0) {
                // Up to three ongoing dates at 70dp each; the dp value is cast to int before
                // multiplying, so at density 2.75 two events give 192 * 2 = 384px. With no events
                // a 225dp height is used.
                params.height = (int) (70 * DeviceHelper.SCREEN_DENSITY) * events;
                _vp.setLayoutParams(params);
            } else {
                params.height = (int) (225 * DeviceHelper.SCREEN_DENSITY);
                _vp.setLayoutParams(params);
            }
        }
    }

    @Event({R.id.friend_detail_photo, R.id.friend_detail_cover, R.id.friend_detail_admin_photo})
    private void onTapPhotoOrCover(View view) {
        ArrayList<AlbumItem> list = new ArrayList<>();
        AlbumItem item = new AlbumItem();
        if (view == _photo || view == _adminPhoto) {
            item.url = _friend.getAvatar();
        } else {
            item.url = _friend.getCover();
        }
        // An empty or null url cancels the preview, except for uid "-1", which is also sent as
        // ADMIN_PHOTOS so the preview can use the drawable passed as ADMIN_PHOTO_ID.
        if (!_friend.getUid().equals("-1") && (item.url == null || item.url.isEmpty())) {
            return;
        }
        list.add(item);
        // The album list is stored in PhotoPreviewProxy before the activity starts; the intent
        // only carries the mode, flags and index 0.
        PhotoPreviewProxy.get().setAlbumItems(list);
        Intent intent = new Intent(FriendDetailActivity.this, PhotoPreviewActivity.class);
        intent.putExtra("EXTRA_IS_USER_PHOTO", true);
        intent.putExtra("MODE", AlbumProxy.PREVIEW_MODE.SINGLE.ordinal());
        intent.putExtra("ADMIN_PHOTOS", _friend.getUid().equals("-1"));
        if (view == _photo || view == _adminPhoto) {
            intent.putExtra("ADMIN_PHOTO_ID", _friend.getGender() == 1 ? R.drawable.ic_admin_female_big : R.drawable.ic_admin_male_big);
        } else {
            intent.putExtra("ADMIN_PHOTO_ID", R.drawable.ic_admin_cover);
        }
        intent.putExtra("INDEX", 0);
        startActivity(intent);
    }

    @Event(R.id.friend_detail_back)
    private void onTapBack(View view) {
        finish();
    }

    @Event(R.id.friend_detail_view_pager_tab_photo)
    private void onTapTabPhoto(View view) {
        _viewPagerDate.setTextColor(Color.GRAY);
        new MyAnimatorSetHelper().refresh().setDuration(125L).play(ObjectAnimator.ofFloat(_viewPagerDate_Line, "translationX", CommonUtils.getRealX(_viewPagerPhoto_Line) - CommonUtils.getRealX(_viewPagerDate_Line)))
                .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        _viewPagerPhoto.setTextColor(Color.BLACK);
                        _viewPagerPhoto_Line.setVisibility(View.VISIBLE);
                        _viewPagerDate_Line.setVisibility(View.INVISIBLE);
                        _viewPagerDate_Line.setTranslationX(0);
                        _vp.setCurrentItem(0, false);
                    }
                }).start();
    }

    @Event(R.id.friend_detail_view_pager_tab_date)
    private void onTapTabDate(View view) {
        _viewPagerPhoto.setTextColor(Color.GRAY);
        new MyAnimatorSetHelper().refresh().setDuration(125L)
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
                }).start();
        // Sent on every call, right after the animation starts rather than when it ends, asking
        // for the friend's dates by uid.
        MyFacade.get().sendAsyncNotification("DownloadDatesByUser", _friend.getUid());
    }


    @Event(R.id.friend_detail_sincerity_and_charm)
    private void onTapScores(View view) {
        startActivity(new Intent(this, CharmAndSincerityUsefulActivity.class));
    }

    @Event(R.id.friend_detail_more)
    private void onTapMore(final View view) {
        final SheetAction action = new SheetAction(view.getContext());
        action.addButton(getString(R.string.people_detail_more_clear_message_history), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Messages between the player and the friend are deleted, a done message shows for
                // 800ms and MESSAGE_UI_DISPLAY tells other screens to redraw.
                MyProgressDialog dialog = new MyProgressDialog(FriendDetailActivity.this);
                dialog.show();
                dialog.forceShowDelay();
                MessageDataProxy.get().deleteMessages(PlayerProxy.get().getUID(), _friend.getUid());
                dialog.progressDone(getString(R.string.clear_messages_done), 800L);
                MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY");
                action.dismiss();
            }
        });
        action.addButton(getString(R.string.people_detail_more_delete_friend), new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Deletion asks for confirmation first; only the blue "yes" button calls
                // FriendDetailVM.deleteFriend, and "no" just closes the dialog.
                final MyDialog dialog = new MyDialog(v.getContext());
                dialog.setBlueOnTheLeft();
                dialog.setTitleBold(true);
                dialog.setTitle(getString(R.string.confirm_delete_friend));
                dialog.setBlueBtnText(v.getResources().getString(R.string.common_yes));
                dialog.setYellowBtnText(v.getResources().getString(R.string.common_no));
                dialog.setBlueBtnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FriendDetailVM.get().deleteFriend();
                        dialog.dismiss();
                    }
                });
                dialog.setYellowBtnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                action.dismiss();
            }
        });
        action.addButton(getString(R.string.people_detail_more_report_friend), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FriendDetailActivity.this, ReportActivity.class);
                intent.putExtra("IS_USER", true);
                intent.putExtra("ID", _friend.getUid());
                FriendDetailActivity.this.startActivity(intent);
                action.dismiss();
            }
        });
        // Labels for hide and block reflect the state when the sheet was built, while the click
        // handlers check the state again, so the toggle follows the current state.
        action.addButton(BlockedUserManager.get().checkAlreadyHiddenFrom(_friend.getUid()) ? StringTool.get().getCancelEventHideMeFrom(_friend.getGender()) : StringTool.get().getEventHideMeFrom(_friend.getGender()), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BlockedUserManager.get().checkAlreadyHiddenFrom(_friend.getUid())) {
                    FriendDetailVM.get().cancelHideMeFrom();
                } else {
                    FriendDetailVM.get().hideMeFrom();
                }
                action.dismiss();
            }
        });
        action.addButton(BlockedUserManager.get().checkAlreadyBlocked(_friend.getUid()) ? StringTool.get().getCancelEventBlock(_friend.getGender()) : StringTool.get().getEventBlock(_friend.getGender()), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BlockedUserManager.get().checkAlreadyBlocked(_friend.getUid())) {
                    FriendDetailVM.get().cancelBlock();
                } else {
                    FriendDetailVM.get().block();
                }
                action.dismiss();
            }
        });
        action.show();
    }

    @Event(R.id.friend_detail_chat)
    private void onTapChat(View view) {
        if (!MyFacade.get().hasMediator("ChatVM")) {
            PeopleAccessor.get().selectFriend(_friend);
            startActivity(new Intent(FriendDetailActivity.this, ChatActivity.class));
        } else {
            finish();
        }
    }

    @Event(R.id.friend_detail_video)
    private void onTapVideo(View view) {
        // The call state is set and started only in onGranted; a denied or cancelled check does
        // nothing.
        PermissionController.get().startCheck(this, false, new int[]{3002, 3003}, new IPermission() {
            @Override
            public void onGranted() {
                StateHandler.set(new SendCallState(_friend.getUid(), 252));
                StateHandler.get().start();
            }

            @Override
            public void onDenied() {

            }

            @Override
            public void onCancel() {

            }
        });

    }

    @Event(R.id.friend_detail_intimacy)
    private void onTapIntimacy(View view) {
        startActivity(new Intent(this, IntimacyActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyFacade.setContext(this);
        FriendDetailVM.register(this);
        MyFacade.get().sendNotification("PlayerCheckAccount");
        CommonHelper.resumed();

        // _friend can be null here when onCreate finished early, so the check comes before
        // getType.
        if (_friend != null && _friend.getType() != 3) {
            BlockedUserManager.get().fetchFromServer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sends UiVideoPause and tells CommonHelper the screen paused, pairing with resumed() in
        // onResume.
        MyFacade.get().sendNotification("UiVideoPause");
        CommonHelper.paused();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /** The permission check of the call buttons waits for this answer. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionController.get().checkRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void finish() {
        super.finish();
        FriendDetailVM.remove();
    }

    /**
     * Redraws profile and photo wall from the freshly fetched data, then closes the progress
     * dialog.
     */
    public void fetchFriendSuccess() {
        refreshView();
        _photoWallFragment.refreshPhotos();
        _networkProgressView.dismiss();
    }

    public void fetchFriendFailure() {
        _networkProgressView.dismiss();
    }

    /**
     * Local cleanup after a deletion: the conversation and the friend entry are removed, other
     * screens are told to redraw messages, and the screen closes.
     */
    public void deleteFriendSuccess() {
        MessageDataProxy.get().deleteMessages(PlayerProxy.get().getUID(), _friend.getUid());
        PeopleAccessor.get().removeFriend(_friend.getUid());
        MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY");
        finish();
    }

    public void deleteFriendFailure() {
        MyDialog.showSimpleDialogYellowBtn(this, getString(R.string.delete_friend_failure), getString(R.string.common_confirm));
    }

    public void refreshDateByUser() {
        _subDateListFragment.refreshData();
    }

    public void refreshPhotos() {
        _photoWallFragment.refreshPhotos();
    }

    public void refreshExpectState() {
        // Applies only to non-admin friends who are not expected and have no ongoing dates; then
        // the date tab is opened after a 100ms delay.
        if (_friend.getType() != 3 && ExpectingUserManager.get().isExpecting(_friend.getUid()) == false && DateByUserProxy.get().getOngoingEvents(_friend.getUid()).size() == 0) {
            ThreadHelper.runDelay(100, new Runnable() {
                @Override
                public void run() {
                    onTapTabDate(null);
                }
            });
        }
    }
}
