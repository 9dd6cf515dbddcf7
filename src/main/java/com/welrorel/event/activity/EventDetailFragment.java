/*
 * Fragment that shows one event's detail screen and handles the follow, rose-meet, share, options,
 * block, report and missed-call reply actions on it. The event entity comes in through setEntity
 * or, after recreation, is looked up again by the date ID saved in the instance state.
 * onActivityCreated registers an EventDetailFragmentVM for the entity and this fragment, and
 * nearly every later action looks that view model up by the same date ID until onDestroyView
 * removes it. Public methods such as notifyDataChanged, the favorite success and fail handlers and
 * the block notifications are how results come back to fill the views, reset the follow button and
 * close the shared progress dialog.
 */
package com.welrorel.event.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.CallLossEntity;
import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.coredata.entities.HomeEventEntity;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.event.controller.AccessNumber;
import com.welrorel.event.controller.EventBuilder;
import com.welrorel.event.model.BlockedUserManager;
import com.welrorel.event.model.EventTimeController;
import com.welrorel.event.model.FollowEventManager;
import com.welrorel.event.model.GhostEventManager;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.giftshop.activities.CoinRechargeActivity;
import com.welrorel.home.activities.FriendDetailActivity;
import com.welrorel.home.activities.LocalDetailActivity;
import com.welrorel.home.activities.PeopleDetailActivity;
import com.welrorel.home.activities.ReportActivity;
import com.welrorel.home.model.PeopleDownloader;
import com.welrorel.host.R;
import com.welrorel.host.ShareUtil;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.host.states.SendCallState;
import com.welrorel.host.states.StateHandler;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.permissions.IPermission;
import com.welrorel.permissions.PermissionController;
import com.welrorel.rose.views.RoseFollowDialog;
import com.welrorel.rose.views.RoseMatchDialog;
import com.welrorel.session.model.CallLossProxy;
import com.welrorel.string.StringTool;
import com.welrorel.thrift.ActivityState;
import com.welrorel.thrift.Gender;
import com.welrorel.ui.MyDialog;
import com.welrorel.ui.MyProgressDialog;
import com.welrorel.ui.SheetAction;
import com.umeng.analytics.MobclickAgent;
import com.melnedor.ThreadHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class EventDetailFragment extends Fragment {

	@ViewInject(R.id.event_detail_rose_panel)
	private LinearLayout llRose;

	@ViewInject(R.id.event_detail_rose_give)
	private TextView tvRoseGive;

	@ViewInject(R.id.event_detail_rose_give_detail)
	private TextView tvRoseGiveDetail;

	@ViewInject(R.id.event_detail_rose_reward)
	private TextView tvRoseReward;

	@ViewInject(R.id.event_detail_rose_reward_detail)
	private TextView tvRoseRewardDetail;

	@ViewInject(R.id.rose_meet_button)
	private ImageView buttonRoseMeet;

	@ViewInject(R.id.date_detail_title)
	private TextView _titleView;

	@ViewInject(R.id.date_detail_name)
	private TextView _nameView;

	@ViewInject(R.id.date_detail_love)
	private TextView _loveView;

	@ViewInject(R.id.date_detail_interest)
	private TextView _interestView;
	
	@ViewInject(R.id.date_detail_love_icon)
	private ImageView _loveIcon;

	@ViewInject(R.id.date_detail_interest_icon)
	private ImageView _interestIcon;

	@ViewInject(R.id.date_detail_split)
	private TextView _splitView;

	@ViewInject(R.id.date_detail_photo)
	private CircleImageView _photoView;

	@ViewInject(R.id.date_detail_state)
	private ImageView _stateView;

	@ViewInject(R.id.date_detail_interest_layout)
	private RelativeLayout _interestButton;

	@ViewInject(R.id.date_detail_time)
	private TextView _durationView;

	@ViewInject(R.id.date_detail_description)
	private TextView _descriptionView;

	@ViewInject(R.id.date_detail_sexual)
	private TextView _sexualView;

	@ViewInject(R.id.date_detail_place)
	private TextView _placeView;

	@ViewInject(R.id.date_detail_super_place)
	private TextView _fullPlaceView;

	@ViewInject(R.id.date_detail_miss_frame)
	private LinearLayout _missFrame;

	@ViewInject(R.id.date_detail_miss_content)
	private TextView _missContent;

	@ViewInject(R.id.date_detail_miss_replay)
	private TextView _missReplyBtn;

	@ViewInject(R.id.date_detail_cover)
	private FrameLayout _coverView;

	@ViewInject(R.id.date_detail_profile_panel)
	private LinearLayout profilePanel;

	@ViewInject(R.id.date_detail_interest_btn_icon)
	private ImageView followICView;
	@ViewInject(R.id.date_detail_interest_btn_text)
	private TextView followTextView;

	/**
	 * _progress is shared by the favorite and block flows. Only notifyWillBlockOrCancel creates
	 * it, and each handler that finishes or dismisses it sets it back to null so the next flow
	 * starts fresh. _optionsOpeningProgress only covers the profile fetch in onTapOptions.
	 */
	private MyProgressDialog _progress, _optionsOpeningProgress;

	/**
	 * Event shown by this screen. Nearly every handler dereferences it, and notifyDataChanged and
	 * state restoration replace it.
	 */
	private GhostEventEntity eventObject;
	/**
	 * Read through isFirstView(); showTutorialBubble sends the follow tutorial notification only
	 * when this is true.
	 */
	private boolean _isFirstView = false;

	/**
	 * Local follow flag. onActivityCreated seeds it from FollowEventManager, onTapFollow clears it
	 * before asking to unfollow, and the rose popup's onYes sets it before following.
	 * notifyDataChanged reads it to choose the pressed or normal look of the follow button and
	 * whether the meet button shows.
	 */
	private boolean isFollow  ;
	/**
	 * Holds -1 until setIndex is called. It is only saved to and restored from the instance state
	 * here.
	 */
	private int _index = -1;
	/**
	 * One popup instance is reused for every follow. buildRosePopup wires its callback once, and
	 * onTapFollow refreshes the coin count before each show.
	 */
	private RoseFollowDialog popup = new RoseFollowDialog();

	/**
	 * Both sets are built once in buildAnimSet and scale the follow icon. onTapFollow cancels both
	 * before starting either, so a tap during a running animation starts from the first frame
	 * instead of overlapping it.
	 */
	private AnimatorSet cancelFollowAnimatorSet = new AnimatorSet();
	private AnimatorSet followAnimatorSet = new AnimatorSet();

	/**
	 * Looks the full entity up in GhostEventManager's cache by the home entity's event ID. Any
	 * exception is logged and leaves eventObject as it was.
	 */
	public void setEntity(HomeEventEntity entity) {
		try {
			eventObject = GhostEventManager.get().cache.get(entity.getEventID());
		} catch (Exception e) {
			LogUtil.e("出现异常啦！",e);
		}
	}

	public void setEntity(GhostEventEntity entity) {
		eventObject = entity;
	}

	public void setIndex(int index) {
		_index = index;
	}

	public void setIsFirstView(boolean isFirstView) {
		_isFirstView = isFirstView;
	}

	public boolean isFirstView() {
		return _isFirstView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without attaching it to the container; the fragment manager
		// attaches the returned view.
		View rootView = inflater.inflate(R.layout.fragment_date_detail, container, false);

		x.view().inject(this, rootView);

		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The instance state stores the date ID under the key "eventID", so this lookup relies on
		// onSaveInstanceState writing that same value.
		if (savedInstanceState != null) {
			eventObject = GhostEventManager.get().findEntity(savedInstanceState.getString("eventID"));
		}

		if (eventObject != null) {
			// The view model is registered with the entity and this fragment, then looked up by
			// the entity's date ID, the same key the tap handlers and onDestroyView use.
			EventDetailFragmentVM.register(eventObject, this);
			EventDetailFragmentVM.get(eventObject.getDateID()).fetchData();
			isFollow = FollowEventManager.get().checkIsFollow(eventObject);
			PeopleDownloader.get().fetchPeople(eventObject.getUserID());
		}

		// buildAnimSet targets followICView, so it runs here after the view exists. Both builders
		// run even with no entity; buildRosePopup dereferences eventObject inside its try block,
		// so in that case only an error is logged and the popup gets no callback.
		buildAnimSet();
		buildRosePopup();
	}

	

	@Override
	public void onResume() {
		super.onResume();
		// This refreshes the missed-call strip each time the fragment returns, for example after a
		// reply call, and it runs only when eventObject is non-null.
		if (eventObject != null) {
			updateMissCall(eventObject);
			// Refreshes the blocked-user list that showOptionsSheet reads through
			// checkAlreadyBlocked to choose between the block and unblock label.
			BlockedUserManager.get().fetchFromServer();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These three keys must match those read back in onActivityCreated and
		// onViewStateRestored.
		outState.putString("eventID", eventObject.getDateID());
		outState.putInt("index", _index);
		outState.putBoolean("firstView", _isFirstView);
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// This callback comes after onActivityCreated in the fragment lifecycle, so eventObject is
		// looked up again here and _index gets its saved value, which is 0 when the key is
		// missing.
		if (savedInstanceState != null) {
			_index = savedInstanceState.getInt("index");
			eventObject = GhostEventManager.get().findEntity(savedInstanceState.getString("eventID"));
			_isFirstView = savedInstanceState.getBoolean("firstView", false);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Pairs with the register call in onActivityCreated and uses the same date-ID key.
		EventDetailFragmentVM.remove(eventObject.getDateID());
	}

	@Event(2131559344)
	private void onTapBack(View v) {
		getActivity().finish();
	}

	@Event(2131559367)
	private void onTapPhoto(View v) {
		// Three cases: the player's own event opens LocalDetailActivity; a friend selects the
		// friend entity and opens FriendDetailActivity; anyone else opens PeopleDetailActivity. In
		// the last two cases, if a mediator with the matching detail name is already registered,
		// the host activity is finished instead of opening another detail screen.
		if (eventObject.getUserID().equals(PlayerProxy.get().getUID())) {
			Intent intent = new Intent(getActivity(), LocalDetailActivity.class);
			startActivity(intent);
		} else if (PeopleAccessor.get().findFriendEntity(eventObject.getUserID()) != null) {
			// 好友
			if (!MyFacade.get().hasMediator("FriendDetailVM")) {
				PeopleAccessor.get().selectFriend(PeopleAccessor.get().findFriendEntity(eventObject.getUserID()));

				Intent intent = new Intent(getActivity(), FriendDetailActivity.class);
				startActivity(intent);
			} else {
				getActivity().finish();
			}
		} else {
			if (!MyFacade.get().hasMediator("PeopleDetailVM")) {
				// 普通用户
				Intent intent = new Intent(getActivity(), PeopleDetailActivity.class);
				// The user ID, thumbnail path and name are passed as extras so the people detail
				// screen has something to show before it loads the profile.
				intent.putExtra("uid", eventObject.getUserID());
				intent.putExtra("photoThumbPath", eventObject.getPhotoThumbPath());
				intent.putExtra("name", eventObject.getName());
				startActivity(intent);
			} else {
				getActivity().finish();
			}
		}
	}

	@Event(R.id.date_detail_share)
	private void onTapShare(View v) {
		new ShareUtil().showDialog(getActivity(), eventObject);
	}

	@Event(R.id.rose_meet_button)
	private void onTapMeet(View v) {
		// The meet flag is set on the shared PermissionController before the check starts. The
		// result then reaches the IPermission callbacks through onRequestPermissionsResult, and
		// only onGranted does anything.
		PermissionController.get().setMeet(true);
		PermissionController.get().startCheck(getActivity(), false, new int[]{
				3001,}, new IPermission() {
			@Override
			public void onGranted() {
				RoseMatchDialog dialog = new RoseMatchDialog();
				dialog.setPublisher(false);
				dialog.setEventID(eventObject.getDateID());
				// getFollowRose is a long, narrowed here to the int that setPayRose takes.
				dialog.setPayRose((int)eventObject.getFollowRose());
				dialog.show(getFragmentManager(), "match");
			}

			@Override
			public void onDenied() {

			}

			@Override
			public void onCancel() {

			}
		});

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		// Passes the system's permission results on to PermissionController, which started the
		// checks in onTapMeet and handleFollow.
		PermissionController.get().checkRequestPermissionsResult(requestCode,
				permissions,
				grantResults);
	}

	private void buildAnimSet(){
		// The unfollow effect shrinks the icon from twice its size to normal, and the follow
		// effect grows it from half size. Each runs for 300 ms with an overshoot, so the icon
		// briefly passes its normal scale before settling.
		ObjectAnimator cancelX = ObjectAnimator.ofFloat(followICView, "scaleX", 2.0f, 1.0f);
		ObjectAnimator cancelY = ObjectAnimator.ofFloat(followICView, "scaleY", 2.0f, 1.0f);
		cancelFollowAnimatorSet.playTogether(cancelX, cancelY);
		cancelFollowAnimatorSet.setDuration(300);
		cancelFollowAnimatorSet.setInterpolator(new OvershootInterpolator());

		ObjectAnimator followX = ObjectAnimator.ofFloat(followICView, "scaleX", 0.5f, 1.0f);
		ObjectAnimator followY = ObjectAnimator.ofFloat(followICView, "scaleY", 0.5f, 1.0f);
		followAnimatorSet.playTogether(followX, followY);
		followAnimatorSet.setDuration(300);
		followAnimatorSet.setInterpolator(new OvershootInterpolator());
	}

	private void buildRosePopup() {
		try {
			// The popup gets the publisher's profile and the player's current coin balance. The
			// balance is read again before each show in onTapFollow, because it can change between
			// follows.
			HumanEntity human = PeopleAccessor.get().find(eventObject.getUserID());
			long roses = PlayerProxy.get().getCoinsNumber();
			popup.setHumanEntity(human);
			popup.setCoins(roses);
			popup.setCallback(new RoseFollowDialog.OnCallback() {
				@Override
				public void onYes(long roses) {
					// The flag is set before handleFollow runs, and the chosen rose amount goes to
					// the view model through setUseRose, ahead of the follow request that
					// handleFollow makes.
					isFollow = true;
					EventDetailFragmentVM.get(eventObject.getDateID()).setUseRose(roses);
					handleFollow();
				}

				@Override
				public void onBuy() {
					// The popup is closed before the recharge screen opens. On return, onTapFollow
					// reads the coin balance again before showing the popup.
					popup.dismiss();
					startActivity(new Intent(getActivity(), CoinRechargeActivity.class));
				}
			});
		} catch (Exception e) {
			LogUtil.e("Error");
		}
	}

	@Event({R.id.date_detail_interest_btn_container,
			R.id.date_detail_interest_btn_icon,
			R.id.date_detail_interest_btn_text})
	private void onTapFollow(View v) {
		// Guests are sent to the sign-in prompt, and nothing further happens when the view model's
		// checkEvent rejects the tap.
		if (!PlayerProxy.get().isPlayer()) {
			notifySignIn();
			return;
		}

		if (!EventDetailFragmentVM.get(eventObject.getDateID()).checkEvent(followICView)) {
			LogUtil.e("onTapFollow");
			return;
		}

		// Both animations are stopped before either branch starts one, so only the animation for
		// the new state plays.
		cancelFollowAnimatorSet.cancel();
		followAnimatorSet.cancel();

		if (isFollow) {
			try {
				// Unfollowing updates the flag and the button look before any result arrives;
				// onCancelFavoriteFail puts the pressed look back if the request fails.
				isFollow = false;
				EventDetailFragmentVM.get(eventObject.getDateID()).cancelFavoriteEvent();
				followTextView.setTextColor(ContextCompat.getColor(x.app(), R.color.date_detail_bottom_color));
				followICView.setImageResource(R.drawable.ic_date_detail_interest_normal);
				cancelFollowAnimatorSet.start();
			} catch (Exception e) {
				LogUtil.e("error",e);
			}

		}  else {

			// A player whose profile is not approved gets an informational dialog with a single
			// confirm button that only closes it.
			if (!PlayerProxy.get().isApprovedAudit()) {
				final MyDialog myDialog = new MyDialog(getActivity());
				myDialog.setGravity(Gravity.CENTER);
				myDialog.setTitle(getActivity().getString(R.string.common_tips));
				myDialog.setContent(getActivity().getString(R.string.profile_not_approved_on_like_tips));
				myDialog.setYellowBtnListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						myDialog.dismiss();
					}
				});
				myDialog.setYellowBtnText(getActivity().getString(R.string.common_confirm));
				myDialog.show();
			} else {
				int mySex = PlayerProxy.get().getGender();
				int yourSex = eventObject.getSexual();
				// The popup opens only if the event accepts any gender (UNSET) or the player's own
				// gender. For example, an event set to FEMALE viewed by a MALE player does nothing
				// here.
				boolean sexMatch = yourSex == Gender.UNSET.getValue() || yourSex == mySex;
				if (sexMatch) {
					try {
						popup.setCoins(PlayerProxy.get().getCoinsNumber());
						popup.show(getFragmentManager(), "rose_follow");
					} catch (Exception e) {
						LogUtil.e("Error");
					}
				}
			}
		}
	}

	private void handleFollow() {
		// Runs after the user confirms in the rose popup. The icon becomes clickable again, then
		// permissions 3002 and 3003 are checked with the follow flag set on the controller.
		followICView.setClickable(true);
		PermissionController.get().setFollow(true);
		PermissionController.get().startCheck(getActivity(), false, new int[]{
				3002,
				3003}, new IPermission() {
			@Override
			public void onGranted() {
				try {
					// Only on grant does the follow animation play, the pressed look apply and the
					// view model's follow request go out, along with one "event_follow" analytics
					// count.
					followAnimatorSet.start();
					followTextView.setTextColor(ContextCompat.getColor(x.app(), R.color.colorAccent));
					followICView.setImageResource(R.drawable.ic_date_detail_interest_pressed);
					EventDetailFragmentVM.get(eventObject.getDateID()).follow(followICView);
					MobclickAgent.onEventValue(getActivity(), "event_follow", null, 1);
				} catch (Exception e) {
					LogUtil.e("error",e);
				}
			}

			@Override
			public void onDenied() {
				// On denial only the normal look comes back.
				followTextView.setTextColor(ContextCompat.getColor(x.app(), R.color.date_detail_bottom_color));
				followICView.setImageResource(R.drawable.ic_date_detail_interest_normal);
			}

			@Override
			public void onCancel() {

			}
		});
	}

	@Event(R.id.date_detail_options)
	private void onTapOptions(View v) {
		// For the player's own event, the sheet has a single button that opens
		// LocalDetailActivity.
		if (eventObject.getUserID().equals(PlayerProxy.get().getUID())) {
			_sheet = new SheetAction(getActivity());
			_sheet.addButton(StringTool.get().getEventPublisherDetail(StringTool.get().getHisOrHer(PlayerProxy.get().getGender())), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_sheet.dismiss();

					Intent intent = new Intent(getActivity(), LocalDetailActivity.class);
					startActivity(intent);
				}
			});
			_sheet.show();
		} else {
			// For someone else's event, the sheet needs the publisher's profile. If it is not
			// cached yet, a progress dialog covers the fetch.
			final HumanEntity humanEntity = PeopleAccessor.get().find(eventObject.getUserID());
			if (humanEntity != null) {
				showOptionsSheet(humanEntity);
			} else {
				_optionsOpeningProgress = new MyProgressDialog(getContext());
				_optionsOpeningProgress.show();

				// The Runnable passed to the task runner calls fetchPeopleData, then the follow-up
				// Runnable given to ThreadHelper.run looks the profile up again to decide between
				// the sheet and a connection-failure dialog.
				x.task().run(new Runnable() {
					@Override
					public void run() {
						EventDetailFragmentVM.get(eventObject.getDateID()).fetchPeopleData(eventObject.getUserID());

						ThreadHelper.run(new Runnable() {
							@Override
							public void run() {
								final HumanEntity humanEntity = PeopleAccessor.get().find(eventObject.getUserID());
								if (humanEntity != null) {
									showOptionsSheet(humanEntity);
								} else {
									MyDialog.showSimpleDialogYellowBtn(MyFacade.getContext(),
											MyFacade.getContext().getString(R.string.common_connect_failure),
											MyFacade.getContext().getString(R.string.okay));
								}

								// The progress dialog is dismissed whether or not the profile was
								// found.
								_optionsOpeningProgress.dismiss();
							}
						});
					}
				});
			}
		}
	}

	private void showOptionsSheet(final HumanEntity humanEntity) {
		// The first label uses the event's name when the publisher's gender is UNSET, and a his or
		// her word otherwise.
		long sex = humanEntity.getGender();
		_sheet = new SheetAction(getActivity());
		_sheet.addButton(StringTool.get().getEventPublisherDetail(sex == Gender.UNSET.getValue() ? eventObject.getName() : StringTool.get().getHisOrHer(sex)), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_sheet.dismiss();

				// The friend, mediator and finish rules here are the same as in onTapPhoto, but
				// the PeopleDetailActivity intent carries only the user ID.
				if (PeopleAccessor.get().findFriendEntity(eventObject.getUserID()) != null) {
					// 好友
					if (!MyFacade.get().hasMediator("FriendDetailVM")) {

						PeopleAccessor.get().selectFriend(PeopleAccessor.get().findFriendEntity(eventObject.getUserID()));
						startActivity(new Intent(getActivity(), FriendDetailActivity.class));
					} else {
						getActivity().finish();
					}
				} else {
					if (!MyFacade.get().hasMediator("PeopleDetailVM")) {
						Intent intent = new Intent(getActivity(), PeopleDetailActivity.class);
						intent.putExtra("uid", eventObject.getUserID());
						startActivity(intent);
					} else {
						getActivity().finish();
					}
				}
			}
		});
		// The label reflects the block state when the sheet is built. The click handler checks
		// again at tap time, so it blocks or unblocks based on the current state.
		_sheet.addButton(BlockedUserManager.get().checkAlreadyBlocked(eventObject.getUserID()) ? StringTool.get().getCancelEventBlock(sex) : StringTool.get().getEventBlock(sex), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_sheet.dismiss();

				// Blocking and reporting are only for signed-in players; any other player mode
				// gets the login notification instead.
				if (PlayerProxy.get().getPlayerMode() == PlayerProxy.PlayerMode.PLAYER) {
					if (BlockedUserManager.get().checkAlreadyBlocked(eventObject.getUserID())) {
						EventDetailFragmentVM.get(eventObject.getDateID()).cancelBlockUser();
					} else {
						EventDetailFragmentVM.get(eventObject.getDateID()).blockUser();
					}
				} else {
					MyFacade.get().sendUINotification("UIShowPleaseLoginDialog", getContext());
				}
			}
		});
		_sheet.addButton(x.app().getString(R.string.event_report), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_sheet.dismiss();

				if (PlayerProxy.get().getPlayerMode() == PlayerProxy.PlayerMode.PLAYER) {
					Intent intent = new Intent(getActivity(), ReportActivity.class);
					// IS_USER false marks the report as being about an event, identified by its
					// date ID.
					intent.putExtra("IS_USER", false);
					intent.putExtra("ID", eventObject.getDateID());
					startActivity(intent);
				} else {
					MyFacade.get().sendUINotification("UIShowPleaseLoginDialog", getContext());
				}
			}
		});
		_sheet.show();
	}

	@Event(R.id.date_detail_miss_replay)
	private void onTapReplay(View v) {
		MobclickAgent.onEvent(getActivity(), "event_reply_call");

		// A new SendCallState is installed for the publisher and this event, then started. The
		// reply button that triggers this is enabled only for the missed-call states
		// updateMissCall marks as replyable.
		StateHandler.set(new SendCallState(eventObject.getUserID(), eventObject.getDateID(), 254));
		StateHandler.get().start();
	}

	/**
	 * The current action sheet, kept in a field so its click listeners can dismiss it. Each
	 * showing replaces it.
	 */
	private SheetAction _sheet;

	private void showTutorialBubble() {
		try {
			// The tutorial is skipped for events that are deleted, pulled or silently pulled.
			int state = eventObject.getState();
			if ((state != ActivityState.DELETED.getValue())
					&& (state != ActivityState.PULLED.getValue())
					&& (state != ActivityState.SILENTLY_PULLED.getValue())) {
				// A hit in MyEventManager skips the tutorial. The notification also needs the
				// first-view flag, and it passes 500, the follow icon and the publisher ID.
				MyEventEntity myEventEntity = MyEventManager.get().findBySQL(eventObject.getDateID());
				if (myEventEntity == null) {
					String uid = eventObject.getUserID();
					if (isFirstView()) {
						MyFacade.get().sendUINotification(500, "UiBubbleFollowTutorial", followICView, uid);
					}
				}
			}
		}catch (Exception e) {
			LogUtil.e("出现异常啦",e);
		}



	}

	public void updateMissCall(GhostEventEntity entity) {
		// 查询是否有可回复的呼叫，在有的情况下显示
		CallLossEntity callLossEntity = CallLossProxy.get().findLossEntity(entity.getDateID());

		// With no call-loss record for this event, the whole strip is hidden and nothing else is
		// updated.
		_missFrame.setVisibility((callLossEntity != null) ? View.VISIBLE : View.GONE);
		if (callLossEntity != null) {
			Date date = new Date(callLossEntity.getTime());
			SimpleDateFormat sdf;

			// Calls from today use the today format string, and older calls use the date format
			// string.
			if (DateUtils.isToday(callLossEntity.getTime())) {
				sdf = new SimpleDateFormat(x.app().getString(R.string.miss_today_format), Locale.getDefault());
			} else {
				sdf = new SimpleDateFormat(x.app().getString(R.string.miss_date_format), Locale.getDefault());
			}

			String strTime = sdf.format(date);
			String strHe = "";
			// strHe is "she" only when the call target's profile is found and is FEMALE; an
			// unknown target gets "he". Cases 502 and 504 use it.
			HumanEntity t = PeopleAccessor.get().find(callLossEntity.getTargetID());
			if (t != null && t.getGender() == Gender.FEMALE.getValue()) {
				strHe = x.app().getString(R.string.common_she);
			} else {
				strHe = x.app().getString(R.string.common_he);
			}

			String strContent;
			boolean bLoss = true;
			boolean bEnableButton = false;
			// Cases 503, 602 and 603 choose her or him from the event's own gender setting, not
			// from the target's profile. Only 602, 603 and 604 to 606 enable the reply button, and
			// only 601 hides it.
			switch (callLossEntity.getState()) {
				case 503: {
					String s = entity.getSexual() == Gender.FEMALE.getValue() ? x.app().getString(R.string.common_her) : x.app().getString(R.string.common_him);
					strContent = String.format(Locale.getDefault(), x.app().getString(R.string.miss_receive_out_7), s);
					break;
				}
				case 505: {
					strContent = StringTool.get().getMissReceiveOut9(entity.getUserID());
					break;
				}
				case 603: {
					String s = entity.getSexual() == Gender.FEMALE.getValue() ? x.app().getString(R.string.common_her) : x.app().getString(R.string.common_him);
					strContent = String.format(Locale.getDefault(), x.app().getString(R.string.miss_receive_out_5), s);
					bEnableButton = true;
					break;
				}
				case 502: {
					strContent = String.format(Locale.getDefault(), x.app().getString(R.string.miss_receive_out_6), strHe);
					break;
				}
				case 602: {
					String s = entity.getSexual() == Gender.FEMALE.getValue() ? x.app().getString(R.string.common_her) : x.app().getString(R.string.common_him);
					strContent = String.format(Locale.getDefault(), x.app().getString(R.string.miss_receive_out_4), s);
					bEnableButton = true;
					break;
				}
				case 504: {
					strContent = String.format(Locale.getDefault(), x.app().getString(R.string.miss_receive_out_8), strHe);
					break;
				}
				// These three states share one message. For example, getRepeat() of 3 formats
				// miss_receive_out_2 with the pronoun and 3, while 1 or less uses
				// miss_receive_out_1 with the pronoun only.
				case 604:
				case 605:
				case 606: {
					String target;
					if (entity.getSexual() == Gender.FEMALE.getValue()) {
						target = x.app().getResources().getString(R.string.common_she);
					} else {
						target = x.app().getResources().getString(R.string.common_he);
					}
					if (callLossEntity.getRepeat() > 1) {
						strContent = String.format(Locale.getDefault(), x.app().getString(R.string.miss_receive_out_2), target, callLossEntity.getRepeat());
					} else {
						strContent = String.format(Locale.getDefault(), x.app().getString(R.string.miss_receive_out_1), target);
					}

					bEnableButton = true;
					break;
				}
				case 601: {
					bLoss = false;
					strContent = x.app().getString(R.string.miss_receive_out_3);
					break;
				}
				default: {
					strContent = x.app().getString(R.string.miss_receive_out_3);
					break;
				}
			}

			// Every message gets the formatted time and a comma in front of it.
			strContent = strTime + ", "+ strContent;

			_missContent.setText(strContent);
			_missContent.setVisibility(View.VISIBLE);

			_missReplyBtn.setVisibility((bLoss == true ? View.VISIBLE : View.GONE));
			// An enabled button gets the "reply now" text, and a disabled one keeps the plain
			// reply text.
			_missReplyBtn.setText(bEnableButton ? x.app().getString(R.string.miss_replay_imm) : x.app().getString(R.string.miss_replay));
			_missReplyBtn.setEnabled(bEnableButton);
		}
	}

	private void updatePhoto(GhostEventEntity entity) {
		// For an event found in MyEventManager, the player's own local photo is preferred when its
		// file exists. Otherwise the event's thumbnail file is used, and the default avatar when
		// that file does not exist.
		MyEventEntity myEventEntity = MyEventManager.get().findBySQL(entity.getDateID());
		if (myEventEntity != null) {
			File file = new File(PlayerProxy.get().getPhoto());
			if (file.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				_photoView.setImageBitmap(bitmap);
				return;
			}
		}

		File file = new File((entity.getPhotoThumbPath() != null) ? entity.getPhotoThumbPath() : "");
		if (file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			_photoView.setImageBitmap(bitmap);
		} else {
			_photoView.setImageResource(com.welrorel.ui.R.drawable.ic_default_avatar);
		}
	}

	public void notifyDataChanged(GhostEventEntity entity, String state) {
		// The entity is replaced before the views are filled, so later taps act on the new data
		// even if filling stops part way.
		eventObject = entity;

		try {
			// A missing poster file clears the cover background instead of leaving the previous
			// event's image.
			File file = new File(entity.getPosterThumbPath());
			if (file.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

				_coverView.setBackground(new BitmapDrawable(x.app().getResources(), bitmap));
			} else {
				_coverView.setBackground(null);
			}

			updatePhoto(entity);
			updateMissCall(entity);

			AccessNumber accessNumber;
			_nameView.setText(entity.getName());
			_titleView.setText(entity.getTitle());
			// Both counts are formatted through AccessNumber.
			accessNumber = new AccessNumber(entity.getAccessCount());
			_interestView.setText(accessNumber.toString());

			accessNumber = new AccessNumber(entity.getFavoriteCount());
			_loveView.setText(accessNumber.toString());
			// Each count and its icon hide at zero, and the separator shows only when both counts
			// are nonzero. For example, 5 accesses and 0 favorites hide the love count, its icon
			// and the separator.
			_interestView.setVisibility(entity.getAccessCount() == 0 ? View.GONE : View.VISIBLE);
			_interestIcon.setVisibility(entity.getAccessCount() == 0 ? View.GONE : View.VISIBLE);
			_loveIcon.setVisibility(entity.getFavoriteCount() == 0 ? View.GONE : View.VISIBLE);
			_loveView.setVisibility(entity.getFavoriteCount() == 0 ? View.GONE : View.VISIBLE);
			_splitView.setVisibility((entity.getAccessCount() == 0 || entity.getFavoriteCount() == 0) ? View.GONE : View.VISIBLE);

			String strSex;
			Drawable drawableSex;
			// MALE and FEMALE get their own label and icon; any other value, UNSET included, gets
			// the all-genders pair.
			int sexual = entity.getSexual();
			if (sexual == Gender.MALE.getValue()) {
				strSex = x.app().getString(R.string.common_only_male);
				drawableSex = ContextCompat.getDrawable(x.app(), R.drawable.ic_sex_male);
			} else if (sexual == Gender.FEMALE.getValue()) {
				strSex = x.app().getString(R.string.common_only_female);
				drawableSex = ContextCompat.getDrawable(x.app(), R.drawable.ic_sex_female);
			} else {
				strSex = x.app().getString(R.string.common_gender_all);
				drawableSex = ContextCompat.getDrawable(x.app(), R.drawable.ic_sex_all);
			}
			_sexualView.setText(strSex);
			_sexualView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableSex, null, null, null);

			String desc = entity.getDescription();

			// An empty description is replaced by StringTool's placeholder, built from the date
			// and user IDs.
			_descriptionView.setText( desc.isEmpty() ? StringTool.get().getEventEmptyDesc(entity.getDateID(), entity.getUserID()) : desc);

			String place = entity.getPlace();
			String fullPlace = entity.getPlaceDetail();
			// A nonempty place detail is wrapped in parentheses, so "Hall B" shows as "(Hall B)";
			// an empty one shows as blank.
			if (fullPlace.isEmpty()) {
				fullPlace = "";
			} else {
				fullPlace = "(" + fullPlace + ")";
			}
			_fullPlaceView.setText(fullPlace);
			_placeView.setText(place);

			// A state value that ActivityState does not know is shown as CLOSED.
			ActivityState stateVal = ActivityState.findByValue(entity.getState());
			if (stateVal == null) {
				stateVal = ActivityState.CLOSED;
			}

			profilePanel.setVisibility(View.VISIBLE);

			// Expired, closed, pulled and deleted events show the caller's state string and
			// disable the profile panel; the pulled and deleted states also show a badge. Any
			// other state shows the remaining time and enables the panel.
			switch (stateVal) {
				case EXPIRED:
				case CLOSED: {
					_stateView.setVisibility(View.GONE);
					_durationView.setText(state);
					_durationView.setTextColor(ContextCompat.getColor(x.app(), R.color.afs_counter_red));
					profilePanel.setEnabled(false);
					break;
				}

				case SILENTLY_PULLED:
				case PULLED: {
					_durationView.setText(state);
					_durationView.setTextColor(ContextCompat.getColor(x.app(), R.color.colorGray1));
					_stateView.setImageResource(R.drawable.ic_date_pulled);
					_stateView.setVisibility(View.VISIBLE);
					profilePanel.setEnabled(false);
					break;
				}

				case DELETED: {
					_durationView.setText(state);
					_durationView.setTextColor(ContextCompat.getColor(x.app(), R.color.colorGray1));
					_stateView.setImageResource(R.drawable.ic_date_deleted);
					_stateView.setVisibility(View.VISIBLE);
					profilePanel.setEnabled(false);
					break;
				}

				default: {
					_durationView.setTextColor(ContextCompat.getColor(x.app(), R.color.colorGray1));
					_durationView.setText(EventTimeController.get().getTheDayStringAfterSomeSeconds(EventBuilder.get().getEventRemindTime(entity)));
					_stateView.setVisibility(View.GONE);
					profilePanel.setEnabled(true);
					break;
				}
			}
			// The interest button accepts taps only for PUBLISHED events.
			_interestButton.setEnabled(stateVal.equals(ActivityState.PUBLISHED));

			followICView.setClickable(true);
			long followRose = entity.getFollowRose();
			// The meet button and the follow-reward rows appear only once the event is followed,
			// and the reward rows also need a positive follow rose count. Otherwise both rows are
			// hidden and their text is cleared.
			if (isFollow) {
				buttonRoseMeet.setVisibility(View.VISIBLE);
				followTextView.setTextColor(ContextCompat.getColor(x.app(), R.color.colorAccent));
				followICView.setImageResource(R.drawable.ic_date_detail_interest_pressed);

				if (followRose > 0) {
					tvRoseReward.setVisibility(View.VISIBLE);
					tvRoseReward.setText(String.format(Locale.getDefault(), getString(R.string.rose_event_detail_give), followRose) );
					String strFormat = getString(R.string.rose_event_detail_reward_tip);

					tvRoseRewardDetail.setVisibility(View.VISIBLE);
					tvRoseRewardDetail.setText( String.format(Locale.getDefault(), strFormat, followRose));
				} else {
					tvRoseReward.setVisibility(View.GONE);
					tvRoseReward.setText("");
					tvRoseRewardDetail.setVisibility(View.GONE);
					tvRoseRewardDetail.setText("");
				}
			} else {
				buttonRoseMeet.setVisibility(View.GONE);
				followTextView.setTextColor(ContextCompat.getColor(x.app(), R.color.date_detail_bottom_color));
				followICView.setImageResource(R.drawable.ic_date_detail_interest_normal);

				tvRoseReward.setVisibility(View.GONE);
				tvRoseReward.setText("");
				tvRoseRewardDetail.setVisibility(View.GONE);
				tvRoseRewardDetail.setText("");
			}

			// The give rows follow the event's rose count independently of the follow state.
			long rose = entity.getRoses();
			if (rose > 0) {
				tvRoseGive.setVisibility(View.VISIBLE);
				tvRoseGive.setText(String.format(Locale.getDefault(), getString(R.string.rose_reword), rose));
				tvRoseGiveDetail.setVisibility(View.VISIBLE);
				tvRoseGiveDetail.setText(String.format(Locale.getDefault(), getString(R.string.rose_event_detail_give_tip), rose));
			} else {
				tvRoseGive.setVisibility(View.GONE);
				tvRoseGive.setText("");
				tvRoseGiveDetail.setVisibility(View.GONE);
				tvRoseGiveDetail.setText("");
			}

		} catch (Exception e) {
			// Any exception while filling the views is logged, and the views not yet set keep
			// their old content.
			Logger.e("e:" + e);
		}

		// The tutorial check is scheduled with a 300 delay after the views are filled, whether or
		// not filling succeeded.
		ThreadHelper.runDelay(300, new Runnable() {
			@Override
			public void run() {
				showTutorialBubble();
			}
		});
	}

	/**
	 * Keeps the follow icon from taking taps while a follow request is pending; the success and
	 * fail handlers below make it clickable again.
	 */
	public void onWillFavorite() {
		followICView.setClickable(false);
	}

	/**
	 * A pending progress dialog is finished with empty text and released, then the icon takes taps
	 * again.
	 */
	public void onFavoriteSuccess() {
		if (_progress != null) {
			_progress.progressDone("");
			_progress = null;
		}

		followICView.setClickable(true);
	}

	public void onCancelFavoriteSuccess() {
		if (_progress != null) {
			_progress.progressDone("");
			_progress = null;
		}

		followICView.setClickable(true);
	}


	/**
	 * onTapFollow has already shown the unfollowed look, so this puts the pressed look back before
	 * showing the failure dialog.
	 */
	public void onCancelFavoriteFail() {
		if (_progress != null) {
			_progress.progressDone("");
			_progress = null;
		}

		followICView.setClickable(true);
		followTextView.setTextColor(ContextCompat.getColor(x.app(), R.color.colorAccent));
		followICView.setImageResource(R.drawable.ic_date_detail_interest_pressed);

		MyDialog.showSimpleDialogBlueBtn(getActivity(), x.app().getString(R.string.common_operation_fail), x.app().getString(R.string.common_confirm), true);
	}

	/**
	 * Unlike the other handlers, this one dismisses the progress dialog without the done step,
	 * restores the normal look and then shows the failure dialog.
	 */
	public void onFavoriteFail() {
		if (_progress != null ) {
			_progress.dismiss();
			_progress = null;
		}

		followTextView.setTextColor(ContextCompat.getColor(x.app(), R.color.colorDateProfile));
		followICView.setImageResource(R.drawable.ic_date_detail_interest_normal);
		followICView.setClickable(true);

		MyDialog.showSimpleDialogBlueBtn(getActivity(), x.app().getString(R.string.common_operation_fail), x.app().getString(R.string.common_confirm), true);
	}

	/**
	 * Resets the follow button to its normal look before the login notification is sent.
	 */
	public void notifySignIn() {
		_interestButton.setClickable(true);
		followTextView.setTextColor(ContextCompat.getColor(x.app(), R.color.colorDateProfile));
		followICView.setImageResource(R.drawable.ic_date_detail_interest_normal);
		MyFacade.get().sendUINotification("UIShowPleaseLoginDialog", getContext());
	}

	/**
	 * Creates the progress dialog only if none is open, so repeated calls share one dialog.
	 */
	public void notifyWillBlockOrCancel() {
		if (_progress == null) {
			_progress = new MyProgressDialog(getActivity());
			_progress.show();
		}
	}

	/**
	 * The host activity is finished once the success animation completes; the field is cleared
	 * right away so a new flow does not reuse this dialog.
	 */
	public void notifyBlockOrCancelOkay() {
		if (_progress != null) {
			_progress.setOnDoneListener(new MyProgressDialog.OnDoneListener() {
				@Override
				public void onDone() {
					getActivity().finish();
				}
			});
			_progress.progressDone(getActivity().getString(R.string.operation_success));
			_progress = null;
		}
	}

	/**
	 * Dismisses any open progress dialog and releases it before showing the failure dialog.
	 */
	public void notifyBlockFail() {
		if (_progress != null) {
			_progress.dismiss();
			_progress = null;
		}

		MyDialog.showSimpleDialogBlueBtn(getActivity(), x.app().getString(R.string.common_operation_fail), x.app().getString(R.string.common_confirm), true);
	}
}
