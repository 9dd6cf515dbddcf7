/*
 * Shows one user's profile: avatar, cover, name, age, constellation, likes, bio, charm and
 * sincerity scores, and a two-page pager holding that user's photo wall and dates, with actions to
 * call, report, hide from and block them. onCreate reads the uid and optional name, thumbnail
 * path, call flag and event id from the intent, then starts a network fetch. If the person is
 * already cached it draws at once; otherwise a progress dialog waits for fetchPeopleSuccess or
 * fetchPeopleFailure. refreshView reads the selected person back from PeopleAccessor and redraws,
 * and refreshLayout sizes the pager to the current page's content. The activity registers with
 * PeopleDetailVM in onResume and unregisters in finish, and the hide and block menu actions go
 * through it.
 */
package com.welrorel.home.activities;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welrorel.album.model.AlbumItem;
import com.welrorel.album.model.AlbumProxy;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.coredata.entities.UserScoresEntity;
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
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.host.states.SendCallState;
import com.welrorel.host.states.StateHandler;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.permissions.IPermission;
import com.welrorel.permissions.PermissionController;
import com.welrorel.string.StringTool;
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

public class PeopleDetailActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate. A missing CAN_CALL extra counts as false, which hides
     * the bottom layout and makes onTapCall do nothing.
     */
    public static final String EXTRA_CAN_CALL = "CAN_CALL";
    public static final String EXTRA_EVENT_ID = "EVENT_ID";

    @ViewInject(R.id.people_detail_view_pager)
    private MyViewPager _vp;
    @ViewInject(R.id.people_detail_cover)
    private ImageView _cover;
    @ViewInject(R.id.people_detail_loading)
    private View _loadingView;
    @ViewInject(R.id.people_detail_photo)
    private CircleImageView _photo;
    @ViewInject(R.id.people_detail_name)
    private TextView _name;
    @ViewInject(R.id.people_detail_constellation)
    private TextView _constellation;
    @ViewInject(R.id.people_detail_age)
    private TextView _age;
    @ViewInject(R.id.people_detail_likes_img)
    private ImageView _likesImg;
    @ViewInject(R.id.people_detail_likes_count)
    private TextView _likesCount;
    @ViewInject(R.id.people_detail_bio)
    private TextView _bio;
    @ViewInject(R.id.people_detail_scrollView)
    private ScrollView _scrollView;
    @ViewInject(R.id.people_detail_gender)
    private ImageView _gender;
    @ViewInject(R.id.people_detail_bottom_layout)
    private View _bottomLayout;
    @ViewInject(R.id.people_detail_age_and_gender_layout)
    private View _agLayout;
    @ViewInject(R.id.people_detail_view_pager_tab_date_line)
    private View _viewPagerDate_Line;
    @ViewInject(R.id.people_detail_view_pager_tab_photo_line)
    private View _viewPagerPhoto_Line;
    @ViewInject(R.id.people_detail_view_pager_tab_date)
    private TextView _viewPagerDate;
    @ViewInject(R.id.people_detail_view_pager_tab_photo)
    private TextView _viewPagerPhoto;
    @ViewInject(R.id.people_detail_charm)
    private TextView _charm;
    @ViewInject(R.id.people_detail_sincerity)
    private TextView _sincerity;


    /**
     * Shown in onCreate only when no cached person exists; each fetch callback dismisses it.
     */
    private MyProgressDialog _networkProgressView;
    /**
     * Stays null until a cached or fetched person is selected. refreshLayout,
     * refreshUserScoresView and the photo, tab and menu handlers use it without a null check, so
     * they rely on a person having been loaded first.
     */
    private HumanEntity _people;
    private List<Fragment> _fragments = new ArrayList<>();
    private PhotoWallFragment _photoWallFragment;
    private SubDateListFragment _subDateListFragment;
    /**
     * 0 is the photo wall and 1 is the date list, matching the order refreshView adds the
     * fragments to the adapter; the page listener keeps it current.
     */
    private int currentPage = 0;
    private String _uid;
    private boolean _canCall = false;
    private String _eventID;
    /**
     * Set when the caller's thumbnail was decoded, so refreshView leaves that avatar in place
     * instead of replacing it from storage.
     */
    private boolean alreadyHavePhoto = false;
    /**
     * Separates the first fetch result, which decides whether to show the person or close, from
     * later results, which only redraw.
     */
    private boolean firstFetch = true;
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Falls back to the intent's uid while no person is loaded yet.
        outState.putInt("page", currentPage);
        outState.putString("ID", this._people != null ? this._people.getUid() : _uid);
        outState.putBoolean("canCall", this._canCall);
        outState.putString("eventID", _eventID);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_people_detail);
        x.view().inject(this);
        MyFacade.setContext(this);

        // The uid key is a literal here, unlike the two EXTRA_ constants.
        _uid = getIntent().getStringExtra("uid");
        _canCall = getIntent().getBooleanExtra(EXTRA_CAN_CALL, false);
        _eventID = getIntent().getStringExtra(EXTRA_EVENT_ID);

        // The fetch starts whether or not the cache lookup below finds the person.
        PeopleDownloader.get().fetchPeople(_uid);

        _networkProgressView = new MyProgressDialog(this);

        String photoThumbPath = getIntent().getStringExtra("photoThumbPath");
        String name = getIntent().getStringExtra("name");

        // The caller's name and thumbnail fill the header early so it isn't blank while the fetch
        // runs.
        if (name != null && !name.isEmpty()) {
            _name.setText(name);
        }
        if (photoThumbPath != null && !photoThumbPath.isEmpty())
        {
            File photoFile = new File(photoThumbPath);
            if (photoFile.exists()) {
                Bitmap img = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                _photo.setImageBitmap(img);
                alreadyHavePhoto = true;
            }
        }

        // selectPeople must come before refreshView, because refreshView reads the person back
        // through getSelectPeople rather than from a parameter.
        if (PeopleAccessor.get().find(_uid) != null) {
            PeopleAccessor.get().selectPeople(PeopleAccessor.get().find(_uid));
            _people = PeopleAccessor.get().getSelectPeople();


            // Gender 2 gets the male default cover and any other value the female one.
            if (_people.getGender() == 2) {
                _cover.setImageResource(R.drawable.ic_default_cover_male);
            } else {
                _cover.setImageResource(R.drawable.ic_default_cover_female);
            }
            refreshView();
            refreshUserScoresView();
            // The cached scores are drawn first, and the server fetch is requested after them.
            UserScoresManager.get().fetchScoresFromServer(_people.getUid());
        } else {
            // Without a cached person only the dialog shows; the pager and its fragments are built
            // on the first successful fetch.
            _networkProgressView.show();
        }

        // GONE rather than INVISIBLE, so the hidden bar takes no space.
        _bottomLayout.setVisibility(_canCall ? View.VISIBLE : View.GONE);
    }

    public void refreshUserScoresView() {
        // Needs _people set; it is called only after a person has been selected.
        UserScoresEntity entity = UserScoresManager.get().getUserScores(_people.getUid());
        _charm.setText(UserScoresManager.get().getCharmString(entity.getCharm()));
        _sincerity.setText(UserScoresManager.get().getSincerityString(entity.getSincerity()));
    }

    public void refreshView() {
        // Re-reading the selection lets fetchPeopleSuccess just select the person and call this
        // method.
        this._people = PeopleAccessor.get().getSelectPeople();

        // The fragments and the page listener are created only on the first call (onCreate with a
        // cached person, or the first fetch), so a repeat call never adds a second adapter or
        // listener, nor pages that the adapter would leave unattached.
        if (_subDateListFragment == null) {
            _fragments.clear();

            _photoWallFragment = new PhotoWallFragment();
            // Both fragments are told they show another user's data, keyed by this uid.
            _photoWallFragment.setIsLocal(false);
            _photoWallFragment.setUid(_people.getUid());

            _subDateListFragment = new SubDateListFragment();
            _subDateListFragment.setIsLocal(false);
            _subDateListFragment.setUid(_people.getUid());

            _fragments.add(_photoWallFragment);
            _fragments.add(_subDateListFragment);
            // The list order sets the page indexes: photo wall is 0 and date list is 1.
            _vp.setAdapter(new PagerAdapter(getSupportFragmentManager(), _fragments));
            _vp.setCanFlipping(false);
            _vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // This also fires for the setCurrentItem calls made by the tab handlers, so
                    // currentPage and the pager height follow those taps too.
                    currentPage = position;
                    refreshLayout();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }

        // Gender 2 gets male icons and 1 female icons; any other value leaves whatever icons the
        // views already had.
        if (_people.getGender() == 2) {
            _likesImg.setImageResource(R.drawable.ic_likes_male);
            _gender.setImageResource(R.drawable.ic_gender_male);
        } else if (_people.getGender() == 1) {
            _likesImg.setImageResource(R.drawable.ic_likes_female);
            _gender.setImageResource(R.drawable.ic_gender_female);
        }
        // The stored large avatar is preferred. Otherwise the small one is requested with
        // auto-download, and if no file exists yet the avatar stays unchanged for now.
        if (!alreadyHavePhoto)
        {
            File photoFileLarge = ImageStorageProxy.get().getUserPhotoFile(_people.getAvatar(), ImageStorageProxy.ImageSize.LARGE);
            if (photoFileLarge != null && photoFileLarge.exists()) {
                Bitmap img = BitmapFactory.decodeFile(photoFileLarge.getAbsolutePath());
                _photo.setImageBitmap(img);
            } else {
                File photoFile = ImageStorageProxy.get().getUserPhotoAndAutoDownload(_people.getAvatar(), "PEOPLE_FETCH_SUCCESS", ImageStorageProxy.ImageSize.SMALL);
                if (photoFile != null && photoFile.exists()) {
                    Bitmap img = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                    _photo.setImageBitmap(img);
                }
            }
        }

        // Cover
        File coverFileLarge = ImageStorageProxy.get().getUserPhotoFile(_people.getCover(), ImageStorageProxy.ImageSize.LARGE);
        // The cover follows the same large-then-small order but falls back to a gender default
        // drawable while neither file is on disk.
        if (coverFileLarge != null && coverFileLarge.exists()) {
            Bitmap img = BitmapFactory.decodeFile(coverFileLarge.getAbsolutePath());
            _cover.setImageBitmap(img);
        } else {
            File coverFile = ImageStorageProxy.get().getUserPhotoAndAutoDownload(_people.getCover(), "PEOPLE_FETCH_SUCCESS", ImageStorageProxy.ImageSize.SMALL);
            if (coverFile != null && coverFile.exists()) {
                Bitmap img = BitmapFactory.decodeFile(coverFile.getAbsolutePath());
                _cover.setImageBitmap(img);
            } else if (_people.getGender() == 2) {
                _cover.setImageResource(R.drawable.ic_default_cover_male);
            } else {
                _cover.setImageResource(R.drawable.ic_default_cover_female);
            }
        }

        PlayerProxy player = PlayerProxy.get();
        _name.setText(_people.getNickname());
        _bio.setText(_people.getBio());
        // Ages of zero or less hide the age view instead of showing the number.
        int age = player.getAge(_people.getBirthday());
        if (age <= 0) _age.setVisibility(View.GONE);
        else
            _age.setText(String.valueOf(age));
        _constellation.setText(player.getConstellation(_people.getBirthday()));
        // Zero likes shows an empty label instead of "0"; for example, 12 likes shows "12".
        _likesCount.setText(_people.getEverLikes() == 0 ? "" :  ("" + _people.getEverLikes()));

        refreshLayout();
    }

    /**
     * Sets the pager height to fit at most three rows of the current page's content, because the
     * pager sits inside a ScrollView.
     */
    public void refreshLayout() {
        PhotoWallProxy photoWallProxy = PhotoWallProxy.get();
        if(currentPage == 0) {
            int photoCount = photoWallProxy.getPhotoWallEntities(_people.getUid()).size();
            ViewGroup.LayoutParams param = _vp.getLayoutParams();
            // The cast needs the pager's parent to be a LinearLayout; with any other parent it
            // throws ClassCastException.
            LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams)param;
            // Photos are laid out three per row, rounded up and capped at three rows. For example,
            // 7 photos give 7/3 = 2 plus 1 for the remainder, so 3 rows, and 4 photos give 2 rows.
            int lineCount = photoCount / 3 + (photoCount % 3 != 0 ? 1 : 0);
            lineCount = lineCount > 3 ? 3 : lineCount;
            if (lineCount == 0) {
                // An empty wall still gets 160 dp of height.
                layoutParam.height = (int)(160 * DeviceHelper.SCREEN_DENSITY);
            } else {
                // Each row is a third of the screen width tall, so rows are square cells. On a
                // 1080 px screen, 2 rows give 360 × 2 = 720 px.
                layoutParam.height = DeviceHelper.SCREEN_WIDTH_PIXELS / 3 * lineCount;
            }
            _vp.setLayoutParams(layoutParam);
        } else {
            // Each ongoing event of this user is one row on the date page.
            int lineCount = DateByUserProxy.get().getOngoingEvents(_people.getUid()).size();
            ViewGroup.LayoutParams param = _vp.getLayoutParams();
            LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams)param;
            lineCount = lineCount > 3 ? 3 : lineCount;
            if (lineCount > 0) {
                // The density product is truncated before it is multiplied. At density 3, two
                // events give 210 × 2 = 420 px.
                layoutParam.height = (int)(70 * DeviceHelper.SCREEN_DENSITY) * lineCount;
                _vp.setLayoutParams(layoutParam);
            } else {
                // With no events the page gets a fixed 225 dp.
                layoutParam.height = (int)(225 * DeviceHelper.SCREEN_DENSITY);
                _vp.setLayoutParams(layoutParam);
            }
        }
    }

    @Event({R.id.people_detail_photo, R.id.people_detail_cover})
    private void onTapPhotoOrCover(View v) {
        ArrayList<AlbumItem> albumItems = new ArrayList<>();

        AlbumItem albumItem = new AlbumItem();
        // The tapped view is compared by identity; any view other than the avatar opens the cover.
        if (v == _photo) {
            albumItem.url = _people.getAvatar();
        } else {
            albumItem.url = _people.getCover();
        }
        albumItems.add(albumItem);
        // An empty or missing URL returns before the list is published or the preview is started.
        if (albumItem.url == null || albumItem.url.isEmpty())
            return;
        // The photo list goes to PhotoPreviewProxy rather than into the intent; the extras only
        // choose single mode at index 0.
        PhotoPreviewProxy.get().setAlbumItems(albumItems);
        Intent intent = new Intent(PeopleDetailActivity.this, PhotoPreviewActivity.class);
        intent.putExtra("MODE", AlbumProxy.PREVIEW_MODE.SINGLE.ordinal());
        intent.putExtra("EXTRA_IS_USER_PHOTO", true);
        intent.putExtra("INDEX", 0);
        startActivity(intent);
    }

    @Event(R.id.people_detail_call_btn)
    private void onTapCall(View v) {
        // _people is null until a person loads, so taps before then are ignored.
        if (_canCall && _people != null) {
            // The listener runs once the permission answer arrives, which
            // onRequestPermissionsResult forwards to PermissionController.
            PermissionController.get().startCheck(this, false, new int[] {3002, 3003}, new IPermission(){
                @Override
                public void onGranted() {
                    PeopleAccessor peopleAccessor = PeopleAccessor.get();
                    HumanEntity humanEntity = peopleAccessor.find(_people.getUid());
                    // The read flag is set on the stored entity and saved before the call state
                    // starts.
                    humanEntity.setReadFlags(1);

                    // One of two values goes to the call state, chosen by whether this user is a
                    // friend.
                    int times = peopleAccessor.checkIsFriend(_people.getUid()) ? 0xFC : 0xFD;
                    peopleAccessor.saveSQL(humanEntity);
                    // The state must be set before start is called, because start is called on
                    // whatever StateHandler.get returns.
                    StateHandler.set(new SendCallState(_people.getUid(), _eventID, times));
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
    }

    @Event(R.id.people_detail_back)
    private void onTapBack(View v) {
        finish();
    }

    @Event(R.id.people_detail_scores)
    private void onTapScores(View v) {
        startActivity(new Intent(this, CharmAndSincerityUsefulActivity.class));
    }

    @Event(R.id.people_detail_view_pager_tab_photo)
    private void onTapTabPhoto(View v) {
        // The photo tab's own text turns black only after the animation ends.
        _viewPagerDate.setTextColor(Color.GRAY);

        // Over 125 ms, the date underline slides by the distance between the two underlines, so it
        // ends exactly under the photo tab.
        new MyAnimatorSetHelper()
                .refresh()
                .setDuration(125)
                .play(ObjectAnimator.ofFloat(_viewPagerDate_Line, "translationX",
                        CommonUtils.getRealX(_viewPagerPhoto_Line) - CommonUtils.getRealX(_viewPagerDate_Line)))
                .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        _viewPagerPhoto.setTextColor(Color.BLACK);
                        _viewPagerPhoto_Line.setVisibility(View.VISIBLE);
                        _viewPagerDate_Line.setVisibility(View.INVISIBLE);
                        // The translation is reset once the line is hidden, so the next date-tab
                        // tap starts from the line's resting place.
                        _viewPagerDate_Line.setTranslationX(0);
                        // The page switches without smooth scrolling; the page listener then
                        // updates currentPage and the pager height.
                        _vp.setCurrentItem(0, false);
                    }
                }).start();
    }

    @Event(R.id.people_detail_view_pager_tab_date)
    private void onTapTabDate(View v) {
        _viewPagerPhoto.setTextColor(Color.GRAY);

        new MyAnimatorSetHelper()
                .refresh()
                .setDuration(125)
                .play(ObjectAnimator.ofFloat(_viewPagerPhoto_Line, "translationX",
                        (CommonUtils.getRealX(_viewPagerDate_Line)) - (CommonUtils.getRealX(_viewPagerPhoto_Line))))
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

        // The download notification is sent at once, not after the animation. The view argument is
        // never read, which is what lets refreshExpectState pass null.
        MyFacade.get().sendAsyncNotification("DownloadDatesByUser", _people.getUid());
    }

    @Event(R.id.people_detail_more)
    private void onTapMore(View v) {
        // The sheet has three buttons: report, hide-from or undo, and block or undo.
        final SheetAction action = new SheetAction(v.getContext());
        action.addButton(x.app().getString(R.string.event_report), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.dismiss();
                // Each button first closes the sheet, and users who are not in player mode get the
                // login prompt instead of the action.
                if (PlayerProxy.get().getPlayerMode() != PlayerProxy.PlayerMode.PLAYER)
                {
                    MyFacade.get().sendUINotification("UIShowPleaseLoginDialog", PeopleDetailActivity.this);
                    return;
                }

                Intent intent = new Intent(PeopleDetailActivity.this, ReportActivity.class);
                intent.putExtra("IS_USER", true);
                intent.putExtra("ID", _people.getUid());
                startActivity(intent);
            }
        });
        // The label is chosen when the sheet opens, but the click checks the hidden state again
        // before choosing which call to make.
        action.addButton(BlockedUserManager.get().checkAlreadyHiddenFrom(_people.getUid()) ? StringTool.get().getCancelEventHideMeFrom(_people.getGender()) : StringTool.get().getEventHideMeFrom(_people.getGender()), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.dismiss();
                if (PlayerProxy.get().getPlayerMode() != PlayerProxy.PlayerMode.PLAYER)
                {
                    MyFacade.get().sendUINotification("UIShowPleaseLoginDialog", PeopleDetailActivity.this);
                    return;
                }

                if (BlockedUserManager.get().checkAlreadyHiddenFrom(_people.getUid()))
                    PeopleDetailVM.get().cancelHideMeFrom();
                else
                    PeopleDetailVM.get().hideMeFrom();
            }
        });
        // Same pattern as hiding: the label comes from the state when the sheet opens, and the
        // click re-checks before blocking or unblocking.
        action.addButton(BlockedUserManager.get().checkAlreadyBlocked(_people.getUid()) ? StringTool.get().getCancelEventBlock(_people.getGender()) : StringTool.get().getEventBlock(_people.getGender()), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.dismiss();
                if (PlayerProxy.get().getPlayerMode() != PlayerProxy.PlayerMode.PLAYER)
                {
                    MyFacade.get().sendUINotification("UIShowPleaseLoginDialog", PeopleDetailActivity.this);
                    return;
                }

                if (BlockedUserManager.get().checkAlreadyBlocked(_people.getUid()))
                    PeopleDetailVM.get().cancelBlock();
                else
                    PeopleDetailVM.get().block();

            }
        });
        action.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The facade context is set again on each resume, as in onCreate.
        MyFacade.setContext(PeopleDetailActivity.this);
        // Registration repeats on every resume; it is removed only in finish.
        PeopleDetailVM.register(this);
        MyFacade.get().sendNotification("PlayerCheckAccount");
        // The blocked list is refreshed only when a person is shown, since the menu labels depend
        // on it.
        if (_people != null)
            BlockedUserManager.get().fetchFromServer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /** The permission check of the call buttons waits for this answer. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result so the pending permission check in onTapCall can finish.
        PermissionController.get().checkRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void finish() {
        super.finish();
        // This also runs when fetchPeopleSuccess or the failure dialog closes the screen, so the
        // VM registration never outlives the activity.
        PeopleDetailVM.remove();
    }

    public void fetchPeopleSuccess() {

        // Later fetch results only redraw the person who is already selected.
        if (!firstFetch) {
            refreshView();
        } else {
            // On the first result the person must now be in the cache; if so, it is selected
            // before refreshView reads it.
            if (PeopleAccessor.get().find(_uid) != null) {
                PeopleAccessor.get().selectPeople(PeopleAccessor.get().find(_uid));
                refreshView();
                _loadingView.setVisibility(View.GONE);
                _networkProgressView.dismiss();
            } else {
                // If the fetch succeeded but no person is stored under this uid, the screen
                // closes.
                _networkProgressView.dismiss();
                finish();
            }
            // This flag is cleared only after the first result is handled.
            firstFetch = false;
        }
    }

    public void fetchPeopleFailure() {
        _networkProgressView.dismiss();
        // The failure dialog appears only when there is nothing to show. With a cached person, a
        // failed fetch only dismisses the progress dialog and keeps the cached data.
        if (_uid == null || PeopleAccessor.get().find(_uid) == null) {
            MyDialog.showSimpleDialogBlueBtn(this, getString(R.string.common_connect_failure), getString(R.string.common_confirm), false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PeopleDetailActivity.this.finish();
                }
            });
        }
    }

    public void refreshDateByUser() {
        // The fragments exist only after the first refreshView, so earlier calls do nothing.
        if (_subDateListFragment != null) {
            _subDateListFragment.refreshData();
        }
    }

    /**
     * Same guard as refreshDateByUser; the photo wall fragment is null until the first
     * refreshView.
     */
    public void refreshPhotos() {
        if (_photoWallFragment != null) {
            _photoWallFragment.refreshPhotos();
        }
    }

    public void refreshExpectState() {
        // When this user is not expected and has no ongoing events, the date tab is selected after
        // a 100 ms delay through the same path as a tap.
        if (!ExpectingUserManager.get().isExpecting(_uid) &&
                DateByUserProxy.get().getOngoingEvents(_uid).size() == 0) {
            ThreadHelper.runDelay(100, new Runnable() {
                @Override
                public void run() {
                    onTapTabDate(null);
                }
            });
        }
    }
}
