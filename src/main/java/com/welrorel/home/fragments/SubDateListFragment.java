/*
 * Shows the ongoing events of one user (`_uid`) in a list and, when that list is empty, one of
 * several empty-state panels. In the player's own view (`_isLocal`) the panel is either a blank
 * placeholder or a strip of avatars of users expecting the player to publish. For another user's
 * page, the panel lets the player register that they expect that user to publish. After xUtils
 * injects the views, `onCreateView` registers with `SubDateListVM` (unless `isLocalDetail`), fills
 * the list from `DateByUserProxy`, and requests a download. Public callbacks such as `startEvent`,
 * `refreshData` and `refreshOthersExpectingSuccess` are entry points for results that arrive
 * later.
 */
package com.welrorel.home.fragments;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrorel.branch.Branch;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.DateByUserEntity;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.event.activity.EventDetailActivity;
import com.welrorel.event.activity.MyPublishedEventActivity;
import com.welrorel.event.controller.DateByUserDownloader;
import com.welrorel.event.model.DateByUserProxy;
import com.welrorel.event.model.ExpectingUserManager;
import com.welrorel.home.activities.FriendDetailActivity;
import com.welrorel.home.activities.LocalDetailActivity;
import com.welrorel.home.activities.PeopleDetailActivity;
import com.welrorel.home.adapters.ExpectedAdapter;
import com.welrorel.home.adapters.SubDateListAdapter;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.string.StringTool;
import com.welrorel.ui.HorizontalListView;
import com.welrorel.ui.MyAnimatorSetHelper;
import com.welrorel.ui.MyDialog;
import com.welrorel.ui.MyProgressDialog;

import in.srain.cube.util.LocalDisplay;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class SubDateListFragment extends Fragment {

    @ViewInject(R.id.my_publish_event_list)
    private ListView listView;

    @ViewInject(R.id.sub_dates_list_none_local)
    private View _noneLocal;

    @ViewInject(R.id.sub_dates_list_none_friend)
    private View _noneFriend;

    @ViewInject(R.id.sub_dates_list_want_you)
    private View _wantYouLayout;

    @ViewInject(R.id.want_you_list)
    private HorizontalListView _wantYouList;

    @ViewInject(R.id.want_you_badge)
    private TextView _wantYouBadge;

    @ViewInject(R.id.want_others_to_publish_layout)
    private View _wantOthersLayout;

    @ViewInject(R.id.want_others_to_publish_icon)
    private View _wantOthersIcon;

    @ViewInject(R.id.want_others_to_publish_icon_already)
    private View _wantOthersIconAlready;

    @ViewInject(R.id.want_others_to_publish_text)
    private TextView _wantOthersText;

    @ViewInject(R.id.want_others_to_publish_text_counter)
    private TextView _wantOthersTextCounter;

    @ViewInject(R.id.want_you_list_layout)
    private View _wantYouListLayout;

    @ViewInject(R.id.want_you_badge_sum)
    private TextView _wantYouBadgeSum;

    /**
     * Created only when a tapped event must be fetched first; `startEvent` and `fetchEventFailure`
     * dismiss it, and both null-check it because either may run without one having been shown.
     */
    private MyProgressDialog _progressDialog;
    /**
     * Created in `onCreateView`, so it stays null until the view exists; `refreshData` uses that
     * null as its signal to do nothing.
     */
    private SubDateListAdapter listViewAdapter;
    /**
     * Built lazily the first time the expecting-users strip is shown and then reused, so the
     * `HorizontalListView` keeps one adapter across refreshes.
     */
    private ExpectedAdapter expectedAdapter;
    /**
     * The user whose events are listed; it keys the `SubDateListVM` registration, the download
     * request and every `ExpectingUserManager` lookup, and is saved in the instance state.
     */
    private String _uid;
    /**
     * True for the player's own page: tapping an event opens `MyPublishedEventActivity`, and the
     * empty state shows who expects the player instead of the expect-this-user panel.
     */
    private boolean _isLocal = false;
    /**
     * When true, the fragment never registers with or removes itself from `SubDateListVM` and
     * skips `refreshExpectingState`; unlike the other two settings it is not written to the saved
     * state.
     */
    private boolean isLocalDetail = false;

    /**
     * Must be called before the view is created, because `onCreateView` and `refreshData` read
     * this flag to choose the click target and empty-state panel.
     */
    public void setIsLocal(boolean b) {
        _isLocal = b;
    }
    /**
     * Must be set before `onCreateView` runs, since that method decides from it whether to
     * register with `SubDateListVM`.
     */
    public void setLocalDetail(boolean b) {
        isLocalDetail = b;
    }

    public void setUid(String uid) {
        this._uid = uid;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only these two keys are saved; both `onCreateView` and `onViewStateRestored` read them
        // back under the same names.
        outState.putBoolean("isLocal", _isLocal);
        outState.putString("uid", _uid);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A null bundle means a fresh creation, in which case the values given through the setters
        // are kept.
        if(savedInstanceState != null) {
            _uid = savedInstanceState.getString("uid");
            _isLocal = savedInstanceState.getBoolean("isLocal");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sub_date_list, container, false);
        // Binds every `@ViewInject` field and `@Event` method against the inflated layout;
        // everything below touches those views, so this must come first.
        x.view().inject(SubDateListFragment.this, rootView);
        // Restored here as well as in `onViewStateRestored`, because the lifecycle calls that
        // method only after `onCreateView`, while the registration, download and refresh below
        // already need `_uid`.
        if(savedInstanceState != null) {
            _uid = savedInstanceState.getString("uid");
            _isLocal = savedInstanceState.getBoolean("isLocal");
        }
        // Registers this fragment under `_uid`; `onResume` registers it again and `onDestroyView`
        // removes it, so results for this user reach the current instance.
        if(!isLocalDetail) {
            SubDateListVM.register(this, _uid);
        }
        listViewAdapter = new SubDateListAdapter(getContext());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item may be null, in which case the tap is ignored.
                final DateByUserEntity entity = listViewAdapter.getItem(position);
                if (entity != null) {
                    if (_isLocal) {
                        // 我自己发布活动的详情
                        Intent intent = new Intent(getContext(), MyPublishedEventActivity.class);
                        intent.putExtra("eID", entity.getDateID());
                        getActivity().startActivity(intent);
                    } else {
                        // Opens the detail at once when the event is already held for this user;
                        // otherwise a progress dialog covers the fetch, and the outcome arrives
                        // through `startEvent` or `fetchEventFailure`.
                        if(SubDateListVM.get(_uid).existEvent(entity.getDateID())) {
                            startEvent(entity.getDateID());
                        } else {
                            _progressDialog = new MyProgressDialog(getContext());
                            _progressDialog.show();
                            SubDateListVM.get(_uid).fetchEvent(entity.getDateID());
                        }
                    }
                }
            }
        });
        // The adapter is attached empty, and `refreshData` fills it straight after from
        // `DateByUserProxy`.
        listView.setAdapter(listViewAdapter);
        // Shows whatever is already stored locally before the download requested just below can
        // finish.
        refreshData();
        // The downloader is registered before the `DownloadDatesByUser` notification is posted
        // with `_uid` as its argument.
        DateByUserDownloader.register();
        MyFacade.get().sendAsyncNotification("DownloadDatesByUser", _uid);
        // Only a fragment that registered with `SubDateListVM` asks it to refresh the expecting
        // state, matching the guard used for `register`.
        if(!isLocalDetail) {
            SubDateListVM.get(_uid).refreshExpectingState(_uid);
        }
        return rootView;
    }

    /**
     * Public so a completed fetch can open the event; it first dismisses any progress dialog left
     * from the item tap.
     */
    public void startEvent(String aid) {
        if(_progressDialog != null) {
            _progressDialog.dismiss();
        }
        Intent intent = new Intent(getContext(), EventDetailActivity.class);
        intent.putExtra("eID", aid);
        // Marks the detail screen as opened for a single event; the activity's own code decides
        // what that changes.
        intent.putExtra("single", true);
        getActivity().startActivity(intent);
    }

    /**
     * Closes the fetch progress dialog and shows a plain connection-failure dialog, since the
     * event could not be opened.
     */
    public void fetchEventFailure() {
        if(_progressDialog != null) {
            _progressDialog.dismiss();
        }
        MyDialog.showSimpleDialogBlueBtn(getContext(), getString(R.string.common_connect_failure), getString(R.string.common_confirm), false);
    }

    /**
     * Rebuilds the list and exactly one empty-state panel from current data; it can be called
     * again at any time and does nothing before `onCreateView` has created the adapter.
     */
    public void refreshData() {
        if(listViewAdapter != null) {
            // 刷新页面
            listViewAdapter.setData(DateByUserProxy.get().getOngoingEvents(_uid));
            listViewAdapter.notifyDataSetChanged();
            // All four panels are hidden first, so each call starts clean and shows at most one of
            // them; with a non-empty list all stay hidden.
            _noneLocal.setVisibility(View.GONE);
            _noneFriend.setVisibility(View.GONE);
            _wantYouLayout.setVisibility(View.GONE);
            _wantOthersLayout.setVisibility(View.GONE);
            // The panels are only considered when the user has no ongoing events.
            if(listViewAdapter.getCount() == 0) {
                if(_isLocal) {
                    // 自己的页面
                    if(ExpectingUserManager.get().getExpectingUsersFromMemoryOrSQL().size() == 0) {
                        // 还没有人期待
                        _noneLocal.setVisibility(View.VISIBLE);
                    } else {
                        // 显示别人期待你发活动的页面
                        _wantYouLayout.setVisibility(View.VISIBLE);
                        // The strip's adapter is attached once; later refreshes only update its
                        // data through `refreshExpectedPhoto`.
                        if(expectedAdapter == null) {
                            expectedAdapter = new ExpectedAdapter();
                            _wantYouList.setAdapter(expectedAdapter);
                        }
                        // 显示得下多少个头像，计算出来
                        int maxWidthCount = (_wantYouListLayout.getWidth() - LocalDisplay.dp2px(76)) / LocalDisplay.dp2px(36);
                        int widthCount = ExpectingUserManager.get().getExpectingUsersFromMemoryOrSQL().size();
                        // The badge shows the full count capped in text, e.g. 150 expecting users
                        // shows "99+" while 42 shows "42".
                        _wantYouBadge.setText(widthCount > 99 ? "99+" : String.valueOf(widthCount));
                        // Only the number of avatars drawn is clamped, e.g. 10 users with room for
                        // 6 draws 6 while the badge still reads 10.
                        widthCount = widthCount > maxWidthCount ? maxWidthCount : widthCount;
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _wantYouList.getLayoutParams();
                        // Sizes the strip to exactly the drawn avatars, e.g. 6 × 36 = 216 dp; the
                        // listener set just below replaces any listener set by an earlier refresh.
                        layoutParams.width = LocalDisplay.dp2px(widthCount * 36);
                        _wantYouList.setLayoutParams(layoutParams);
                        // 刷新页面
                        refreshExpectedPhoto();
                        //listview头像点击事件
                        _wantYouList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // A tapped avatar opens the player's own detail if it is the
                                // player, the friend detail if the user is a friend, and otherwise
                                // the people detail.
                                if (expectedAdapter.getItem(position).getUid().equals(PlayerProxy.get().getUID())) {
                                        Intent intent = new Intent(getActivity(), LocalDetailActivity.class);
                                        startActivity(intent);
                                }
                                else if (PeopleAccessor.get().findFriendEntity(expectedAdapter.getItem(position).getUid()) != null) {
                                    //直接跳转到好友详情界面
                                    PeopleAccessor.get().selectFriend(PeopleAccessor.get().findFriendEntity(expectedAdapter.getItem(position).getUid()));
                                    // `FriendDetailActivity` receives no extras, so `selectFriend`
                                    // has to run before it starts.
                                    Intent intent = new Intent(getActivity(), FriendDetailActivity.class);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(getActivity(), PeopleDetailActivity.class);
                                    intent.putExtra("uid", expectedAdapter.getItem(position).getUid());
                                    intent.putExtra("name", expectedAdapter.getItem(position).getNickname());
                                    startActivity(intent);
                                }
                                // 取消显示数字
                                ExpectingUserManager.get().read(expectedAdapter.getItem(position));
                                // After the user is marked read, this notification is posted so
                                // that listeners can redraw the strip and its unread badge.
                                MyFacade.get().sendUINotification("UiRefreshExpectedPhoto");
                            }
                        });
                    }
                } else {
                    // 使用别人的页面
                    _wantOthersLayout.setVisibility(View.VISIBLE);
                    // The already-expecting state needs both `isExpecting` and a count above zero;
                    // otherwise the panel offers to expect this user.
                    if(ExpectingUserManager.get().isExpecting(_uid) && ExpectingUserManager.get().getExpectingUserCount(_uid) > 0) {
                        // 已经期待过了，一点进来就是已经期待状态图标
                        _wantOthersText.setText(CommonUtils.getString(R.string.expecting_others_text_already));
                        // Here and in the branch below an unknown user gets an empty pronoun
                        // (himOrHer), as onTapWantOthers and refreshOthersExpectingFailure also
                        // allow for a null find.
                        _wantOthersTextCounter.setText(String.format(CommonUtils.getString(R.string.expecting_others_text_counter), ExpectingUserManager.get().getExpectingUserCount(_uid), himOrHer()));
                        // Never hidden here, because the branch above has already required a count
                        // above zero.
                        _wantOthersTextCounter.setVisibility(ExpectingUserManager.get().getExpectingUserCount(_uid) > 0 ? View.VISIBLE : View.GONE);
                        _wantOthersIcon.setVisibility(View.INVISIBLE);
                        _wantOthersIconAlready.setVisibility(View.VISIBLE);
                    } else {
                        // 还没有期待，可以期待
                        _wantOthersText.setText(String.format(CommonUtils.getString(R.string.expecting_others_text), himOrHer()));
                        // The counter is hidden and only the plain icon shows until the player
                        // expects this user.
                        _wantOthersTextCounter.setVisibility(View.GONE);
                        _wantOthersIcon.setVisibility(View.VISIBLE);
                        _wantOthersIconAlready.setVisibility(View.GONE);
                    }
                }
            }
            // 刷新照片墙
            MyFacade.get().sendUINotification("UiRefreshPhotoWallLayout");
        }
    }

    @Event({R.id.local_head_publish_event_with_color, R.id.local_head_publish_event_with_bg})
    private void onTapPublishNow(View v) {
        // Posts a notification to open the publish form; this fragment does nothing more with the
        // tap.
        MyFacade.get().sendUINotification("EventUiPublishFormSetting");
    }

    /** "him" or "her" for the user of this page; empty when the user is not stored. */
    private String himOrHer() {
        HumanEntity person = PeopleAccessor.get().find(_uid);
        return person == null ? "" : StringTool.get().getHimOrHer(person.getGender());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the page resumes, the expectations the player has made are fetched again.
        ExpectingUserManager.get().fetchMyExpectings();
        if(!isLocalDetail) {
            // Registration is repeated on every resume, not only in `onCreateView`, so the
            // instance returning to the foreground is the one registered for `_uid`.
            SubDateListVM.register(this, _uid);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(!isLocalDetail) {
            // Paired with the `register` calls; it is skipped under the same `isLocalDetail` guard
            // so that registration and removal always match.
            SubDateListVM.remove(_uid);
        }
    }

    @Event(R.id.want_others_to_publish_layout)
    private void onTapWantOthers(View v) {
        // The player counts as logged in only with a non-null, non-empty UID and `isPlayer()`;
        // otherwise a login prompt is shown.
        if(PlayerProxy.get().getUID() != null && PlayerProxy.get().getUID().length() != 0 && PlayerProxy.get().isPlayer()) {
            // 已登陆，期待别人
            if(PlayerProxy.get().isApprovedAudit()) {
                // The icon keeps shaking until `refreshOthersExpectingSuccess` or
                // `refreshOthersExpectingFailure` calls `endShaking` for this uid.
                MyAnimatorSetHelper.startShaking(_wantOthersIcon);
                SubDateListVM.get(_uid).expectOthersToPublishEvent(_uid);
            } else {
                // If the page's user is not stored, the generic rejection text is used; otherwise
                // the text is chosen by that user's gender.
                String content = getString(R.string.expecting_profile_reject);
                HumanEntity entity = PeopleAccessor.get().find(_uid);
                if(entity != null) {
                    content = StringTool.get().getExpectingProfileRejectText(entity.getGender());
                }
                MyDialog.showSimpleDialogYellowBtn(getActivity(), getString(R.string.common_tips), content, getString(R.string.common_confirm));
            }
        } else {
            // The dialog can only be closed with its two buttons, since both cancel-on-back and
            // cancel-on-outside-touch are off.
            final MyDialog dialog = new MyDialog(getContext());
            dialog.setBlueOnTheLeft();
            dialog.setContent(getString(R.string.login_to_create_event));
            dialog.setBlueBtnText(getString(R.string.login_now));
            dialog.setYellowBtnText(getString(R.string.common_cancel));
            dialog.setGravity(Gravity.CENTER);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setBlueBtnListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Branch.get().loginNow(getActivity());
                    dialog.dismiss();
                }
            });
            dialog.setYellowBtnListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    public void refreshOthersExpectingSuccess(String uid) {
        // Results carry a uid, and only the fragment showing that same user reacts, so one result
        // never animates another user's page.
        if(uid != null && uid.equals(_uid)) {
            MyAnimatorSetHelper.endShaking(_wantOthersIcon);
            // The icon first briefly pops up by 6 dp with a slight scale and half fade, then the
            // three 270 ms animators fade it out and shrink it to half size.
            new MyAnimatorSetHelper().refresh().setDuration(300).setTimeInterpolator(new AccelerateInterpolator())
                    .play(ObjectAnimator.ofFloat(_wantOthersIcon, "alpha", 1.0f, 0.5f).setDuration(30))
                    .play(ObjectAnimator.ofFloat(_wantOthersIcon, "scaleX", 1.1f).setDuration(30))
                    .play(ObjectAnimator.ofFloat(_wantOthersIcon, "translationY", -LocalDisplay.dp2px(6)).setDuration(30))
                    .play(ObjectAnimator.ofFloat(_wantOthersIcon, "scaleY", 1.1f).setDuration(30))
                    .playWith3AfterTheLast(
                            ObjectAnimator.ofFloat(_wantOthersIcon, "alpha", 0.0f).setDuration(270),
                            ObjectAnimator.ofFloat(_wantOthersIcon, "scaleX", 0.5f).setDuration(270),
                            ObjectAnimator.ofFloat(_wantOthersIcon, "scaleY", 0.5f).setDuration(270))
                            .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {
                                @Override
                                public void onAnimationEnd() {
                                    // When the pop-out ends, the plain icon is swapped for the
                                    // already-expecting icon, and the text and counter switch to
                                    // the expecting state with the refreshed count.
                                    _wantOthersIcon.setVisibility(View.INVISIBLE);
                                    _wantOthersIconAlready.setVisibility(View.VISIBLE);
                                    new MyAnimatorSetHelper().refresh().setDuration(300).setTimeInterpolator(new DecelerateInterpolator())
                                            .play(ObjectAnimator.ofFloat(_wantOthersIcon, "alpha", 0.0f, 1.0f))
                                            .play(ObjectAnimator.ofFloat(_wantOthersIcon, "scaleX", 0.0f, 1.0f))
                                            .play(ObjectAnimator.ofFloat(_wantOthersIcon, "scaleY", 0.0f, 1.0f)).start();
                                    _wantOthersText.setText(CommonUtils.getString(R.string.expecting_others_text_already));
                                    _wantOthersTextCounter.setVisibility(ExpectingUserManager.get().getExpectingUserCount(_uid) > 0 ? View.VISIBLE : View.GONE);
                                    _wantOthersTextCounter.setText(String.format(CommonUtils.getString(R.string.expecting_others_text_counter), ExpectingUserManager.get().getExpectingUserCount(_uid), himOrHer()));
                                }
                            }).start();
        }
    }

    public void refreshOthersExpectingFailure(String uid) {
        // Ignores results for other users, for the same reason as the success callback.
        if(uid != null && uid.equals(_uid)) {
            MyAnimatorSetHelper.endShaking(_wantOthersIcon);
            HumanEntity entity = PeopleAccessor.get().find(_uid);
            // The nickname-based message needs the stored user; without it, the generic
            // connection-failure message is shown.
            if(entity == null) {
                MyDialog.showSimpleDialogBlueBtn(getActivity(), getString(R.string.common_connect_failure), getString(R.string.common_confirm), false);
            } else {
                MyDialog.showSimpleDialogBlueBtn(getActivity(), String.format(getString(R.string.expecting_network_fail), entity.getNickname()), getString(R.string.common_confirm), false);
            }
        }
    }

    // 刷新期待你发活动的头像列表和未读数
    public void refreshExpectedPhoto() {
        if(expectedAdapter != null) {
            // The unread total comes from `ExpectingUserManager`, not from the strip size, so it
            // can differ from the number of avatars drawn.
            int unreadCount = ExpectingUserManager.get().getUnreadExpectingUsersCount();
            _wantYouBadgeSum.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
            // The unread badge reads "+N", capped at "+99", e.g. 7 unread shows "+7"; at zero it
            // is hidden.
            _wantYouBadgeSum.setText(unreadCount > 99 ? "+99" : "+" + unreadCount);
            expectedAdapter.refresh();
        }
    }

    @Event(R.id.want_you_list_layout)
    private void onTapBadge(View v) {
        // 全部标记已读
        ExpectingUserManager.get().readAll();
        // Marks every expecting user as read, then posts the same notification that a single
        // avatar tap posts.
        MyFacade.get().sendUINotification("UiRefreshExpectedPhoto");
    }
}
