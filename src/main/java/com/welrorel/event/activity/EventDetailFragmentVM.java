/*
 * Backs the event detail screen for a single event, one mediator per event, registered under
 * "detail" plus the event's date ID. fetchData first shows the cached GhostEventEntity, then
 * refreshes it from the server on a background task, saves it locally and redraws the fragment.
 * Along the way it derives the status text kept in _state. checkEvent gates the follow
 * ("interested") action before follow sends the like request. The other actions are cancelling a
 * follow, blocking or unblocking the author and loading the author's profile. Every request
 * callback writes to the shared entity and then reaches the fragment through ThreadHelper.run.
 */
package com.welrorel.event.activity;

import android.view.View;

import com.orhanobut.logger.Logger;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.event.controller.EventBuilder;
import com.welrorel.event.model.BlockedUserManager;
import com.welrorel.event.model.FollowEventManager;
import com.welrorel.event.model.GhostEventManager;
import com.welrorel.event.model.HomeEventManager;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.home.model.ImageStorageProxy;
import com.welrorel.home.model.PeopleDownloader;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.model.stat.StatUtils;
import com.welrorel.session.model.CallLossProxy;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.ActivityState;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.User;
import com.welrorel.thrift.requests.DateDisLikeRequest;
import com.welrorel.thrift.requests.DateGetRequest;
import com.welrorel.thrift.requests.DateLikeRequest;
import com.welrorel.thrift.requests.PeopleFetchRequest;
import com.melnedor.ThreadHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class EventDetailFragmentVM extends Mediator {

	/**
	 * Prefix of every mediator name, so each date ID gets its own instance in the facade.
	 */
	private static String TAG = "detail";

	private EventDetailFragment fragment;

	private GhostEventEntity entity;

	/**
	 * Status label from createStateText, passed with the entity to every notifyDataChanged call;
	 * it is empty for states that have no label.
	 */
	private String _state;

	/**
	 * Roses to spend on the next follow; set it through setUseRose before calling follow.
	 */
	private long useRose;

	/**
	 * Reuses the existing mediator for this date ID and only rebinds it to the new fragment, so
	 * entity and timer state survive a recreated fragment.
	 */
	public static void register(GhostEventEntity e, EventDetailFragment f) {
		if (MyFacade.get().hasMediator(TAG + e.getDateID())) {
			get(e.getDateID()).fragment = f;
		} else {
			MyFacade.get().registerMediator(new EventDetailFragmentVM(e, f));
		}
	}

	public static void remove(String dateID) {
		MyFacade.get().removeMediator(TAG + dateID);
	}

	public static EventDetailFragmentVM get(String dateID) {
		return (EventDetailFragmentVM) MyFacade.get().retrieveMediator(
				TAG + dateID);
	}

	/**
	 * Callers should go through register, which avoids a second registration under the same name.
	 */
	public EventDetailFragmentVM(GhostEventEntity e, EventDetailFragment f) {
		super(TAG + e.getDateID(), null);

		this.fragment = f;
		this.entity = e;
	}

	@Override
	public void handleNotification(INotification pNote) {
		switch (pNote.getName()) {
		// Any "LossUiRefresh" notification redraws the missed-call view for this event.
		case "LossUiRefresh":
			fragment.updateMissCall(entity);
			break;
		}
	}

	@Override
	public String[] listNotificationInterests() {
		return new String[] { "LossUiRefresh" };
	}

	@Override
	public void onRegister() {
	}

	@Override
	public void onRemove() {
		// Cancels any pending timer so nothing fires after the mediator leaves the facade.
		cancelTimer();
	}

	public void setUseRose(long n) {
		this.useRose = n;
	}

	/**
	 * 检查是否可感兴趣
	 * 
	 * @return true可感兴趣
	 */
	public boolean checkEvent(View view) {

		// Stays false on every path that posts a warning bubble; the view is the bubble's anchor.
		boolean ret = false;

		MyEventEntity my = MyEventManager.get().findEventFromCache(
				entity.getDateID());
		// An event found in the user's own event cache cannot be followed, whatever its state.
		if (my != null) {
			MyFacade.get().sendUINotification("UiBubbleFollowWarning",
					view,
					x.app().getString(R.string.event_bubble_cannot_favorite_self));
			return ret;
		}

		ActivityState state = ActivityState.findByValue(entity.getState());
		// An unrecognised state value is treated as closed, so it blocks the follow.
		if (state == null) {
			state = ActivityState.CLOSED;
		}
		switch (state) {
		case DELETED:
			MyFacade.get().sendUINotification("UiBubbleFollowWarning",
					view,
					x.app().getString(R.string.event_bubble_deleted));
			break;
		case SILENTLY_PULLED:
		case PULLED:
			MyFacade.get().sendUINotification("UiBubbleFollowWarning",
					view, x.app().getString(R.string.event_bubble_pulled));
			break;
		case UNKNOWN:
		case EXPIRED:
		case CLOSED:
			MyFacade.get().sendUINotification("UiBubbleFollowWarning",
					view, x.app().getString(R.string.event_bubble_closed));
			break;
		default:
			// Only a mismatched male or female restriction blocks the follow. For example, an
			// event limited to FEMALE and viewed by a MALE player posts the female-only bubble and
			// returns false. UNSET, a matching gender or any other value returns true.
			int sexual = entity.getSexual();
			int current = PlayerProxy.get().getGender();
			if (Gender.UNSET.getValue() == sexual || sexual == current) {
				ret = true;
			} else if (Gender.MALE.getValue() == sexual) {
				MyFacade.get().sendUINotification(
						"UiBubbleFollowWarning", view,
						x.app().getString(R.string.event_bubble_allow_male));
			} else if (Gender.FEMALE.getValue() == sexual) {
				MyFacade.get().sendUINotification(
						"UiBubbleFollowWarning", view,
						x.app().getString(R.string.event_bubble_allow_female));
			} else {
				ret = true;
			}
		}

		return ret;
	}

	private Timer _timer;

	/**
	 * Safe to call repeatedly; nulling the field makes later calls no-ops.
	 */
	private void cancelTimer() {
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
	}

	/**
	 * Renders the cached entity straight away, then starts fetchDataOnServer on an xUtils
	 * background task.
	 */
	public void fetchData() {
		if (entity == null) {
			LogUtil.e("约会详情数据异常, null");
			return;
		}
		ActivityState state = ActivityState.findByValue(entity.getState());
		if (state == null) {
			// A null state maps to UNKNOWN, which createStateText turns into an empty label.
			state = ActivityState.UNKNOWN;
		}
		createStateText(state);

		fragment.notifyDataChanged(entity, _state);

		x.task().run(new Runnable() {

			@Override
			public void run() {
				fetchDataOnServer();
			}
		});
	}

	/** 浏览活动,可延迟操作 **/
	public void viewEvent() {

		// Runs off the calling thread. It stops if HomeEventManager.viewEvent reports the view was
		// not recorded.
		x.task().run(new Runnable() {
			@Override
			public void run() {
				boolean flag = HomeEventManager.get().viewEvent(
						entity.getDateID());
				if (!flag) {
					return;
				}

				// Bumps the view count locally first; a successful server reply then replaces it
				// with the server's count.
				entity.setAccessCount(entity.getAccessCount() + 1);
				// 更新本地实体
				GhostEventManager.get().saveEntity(entity);

				// Differs from the request in fetchDataOnServer only in its third argument. Its
				// success path refreshes just the views, the rose count and the state label.
				DateGetRequest r = new DateGetRequest(entity.getDateID(),
						PlayerProxy.get().getUID(), true,
						new RequestBase.OnResultListener() {

							@Override
							public void onSuccess(HashMap<String, Object> datas) {
								Activity activity = (Activity) datas
										.get("DATE");
								// Server time recalibrates EventBuilder's clock offset before any
								// field is updated.
								long now = (Long) datas.get("NOW");
								int myRose = (Integer) datas
										.get("FOLLOW_ROSES");

								// 校准
								EventBuilder.get().refreshTimeDiff(now);

								entity.setAccessCount(activity.getViews());
								entity.setFollowRose(myRose);
								// 更新本地实体
								GhostEventManager.get().saveEntity(entity);

								ActivityState state = activity.getState();
								createStateText(state);
								ThreadHelper.run(new Runnable() {
									@Override
									public void run() {
										fragment.notifyDataChanged(entity,
												_state);
									}
								});
							}

							@Override
							public void onFailure(ReturnCode code) {
								LogUtil.e("更新活动阅读数..." + code);
							}
						});
				r.run();

			}
		});
	}

	/**
	 * Returns true only if the success callback ran before r.run() returned, since ret[0] is set
	 * nowhere else.
	 */
	private boolean fetchDataOnServer() {
		if (fragment.isFirstView()) {
			// 更新活动阅读数
			viewEvent();
		}
		PlayerProxy mProxy = PlayerProxy.get();
		final boolean[] ret = { false };

		DateGetRequest r = new DateGetRequest(entity.getDateID(), mProxy
				.getUID(), false, new RequestBase.OnResultListener() {
			@Override
			public void onSuccess(HashMap<String, Object> data) {
				ret[0] = true;

				Activity activity = (Activity) data.get("DATE");
				long now = (Long) data.get("NOW");
				// When the server says the user already liked the event, the event is written to
				// the follow table and follow lists are told to refresh.
				boolean wasFavorited = (Boolean) data.get("LIKED");
				int myRose = (Integer) data.get("FOLLOW_ROSES");

				// 校准
				EventBuilder.get().refreshTimeDiff(now);

				entity.setFollowRose(myRose);
				entity.setDuration(activity.getDuration());
				entity.setTitle(activity.getTitle());
				entity.setDescription(activity.getDesc());
				// Copies every server field into the cached entity before saving, so the local
				// copy matches the server's view.
				entity.setSexual(activity.getTarget_gender().getValue());
				entity.setAccessCount(activity.getViews());
				entity.setFavoriteCount(activity.getLikes());
				entity.setLatitude(activity.getLatitude());
				entity.setLongitude(activity.getLongitude());
				entity.setState(activity.getState().getValue());

				if (wasFavorited) {
					FollowEventManager.get().addEventInSQL(entity);
					MyFacade.get().sendUINotification(
							"FollowEventUiChanged");
				}

				// 更新本地实体
				GhostEventManager.get().saveEntity(entity);

				ActivityState state = activity.getState();
				createStateText(state);
				ThreadHelper.run(new Runnable() {
					@Override
					public void run() {
						fragment.notifyDataChanged(entity, _state);
					}
				});
			}

			@Override
			public void onFailure(ReturnCode code) {
				LogUtil.e("获取服务器约会数据..." + code);
			}
		});
		r.run();

		return ret[0];
	}

	/**
	 * Only EXPIRED, CLOSED, PULLED and DELETED get a label and stop the timer. Every other state,
	 * SILENTLY_PULLED included, clears the label to an empty string.
	 */
	private void createStateText(ActivityState as) {
		switch (as) {
		case EXPIRED:
			_state = x.app().getString(R.string.event_expired);
			cancelTimer();
			break;
		case CLOSED:
			_state = x.app().getString(R.string.event_closed);
			cancelTimer();
			break;
		case PULLED:
			_state = x.app().getString(R.string.event_pulled);
			cancelTimer();
			break;
		case DELETED:
			_state = x.app().getString(R.string.event_deleted);
			cancelTimer();
			break;
		default:
			_state = "";
			break;
		}
	}

	/**
	 * Only a signed-in PLAYER mode sends the request; any other mode asks the fragment to prompt
	 * for sign-in.
	 */
	public void follow(View view) {
		PlayerProxy proxy = PlayerProxy.get();
		switch (proxy.getPlayerMode()) {
		case PLAYER:
			// The fragment is told before the request starts, so it can show progress until
			// onFavoriteSuccess or onFavoriteFail.
			fragment.onWillFavorite();
			sendFollowRequest(view);
			break;
		default:
			fragment.notifySignIn();
			break;
		}
	}

	public void cancelFavoriteEvent() {
		PlayerProxy proxy = PlayerProxy.get();
		switch (proxy.getPlayerMode()) {
		case PLAYER:
			fragment.onWillFavorite();
			sendCancelFollowRequest();
			break;
		default:
			fragment.notifySignIn();
			break;
		}
	}

	/**
	 * 发送感兴趣
	 */
	private void sendFollowRequest(final View view) {
		PlayerProxy proxy = PlayerProxy.get();
		// useRose is narrowed to int for the request, but the full long is stored on the entity on
		// success.
		DateLikeRequest request = new DateLikeRequest(proxy.getUID(), proxy
				.getToken(), entity.getDateID(), (int) useRose,
				new RequestBase.OnResultListener() {
					@Override
					public void onSuccess(HashMap<String, Object> data) {
						LogUtil.i("感兴趣成功!");
						FollowEventManager.get().addEvent(entity);

						// On success the like count is incremented locally rather than fetched
						// again.
						entity.setFollowRose(useRose);
						entity.setFavoriteCount(entity.getFavoriteCount() + 1);
						GhostEventManager.get().saveEntity(entity);

						// 感兴趣成功
						MyFacade.get().sendUINotification(
								"FollowEventUiChangedFast");

						ThreadHelper.run(new Runnable() {
							@Override
							public void run() {
								fragment.onFavoriteSuccess();
								fragment.notifyDataChanged(entity, _state);
							}
						});

						// 统计
						StatUtils.followEvent(entity.getDateID(), entity
								.getUserID(), useRose);
					}

					@Override
					public void onFailure(ReturnCode code) {
						LogUtil.e("发送感兴趣命令..." + code);
						// Only an InvalidState reply adds the "closed" bubble. Every failure still
						// ends with onFavoriteFail.
						if (code.equals(ReturnCode.InvalidState)) {
							MyFacade.get().sendUINotification(
									"UiBubbleFollowWarning", view,
									x.app().getString(
											R.string.event_bubble_closed));
						}
						// 通知界面
						ThreadHelper.run(new Runnable() {
							@Override
							public void run() {
								fragment.onFavoriteFail();
							}
						});
					}
				});

		x.task().run(request);
	}

	/**
	 * 发送取消感兴趣
	 */
	private void sendCancelFollowRequest() {
		LogUtil.d("发送取消感兴趣命令..");
		PlayerProxy proxy = PlayerProxy.get();
		DateDisLikeRequest request = new DateDisLikeRequest(proxy.getUID(),
				proxy.getToken(), entity.getDateID(), new RequestBase.OnResultListener() {
					@Override
					public void onSuccess(HashMap<String, Object> data) {
						LogUtil.i("发送取消感兴趣命令...OK");
						// Clears missed-call records and the follow entry for this event before
						// notifying the lists.
						CallLossProxy.get().removeByEventID(entity.getDateID());
						FollowEventManager.get().remove(entity.getDateID());
						// 取消感兴趣成功
						MyFacade.get().sendUINotification(
								"EventUiChangedForce");
						MyFacade.get().sendUINotification(
								"FollowEventUiChangedFast");

						ThreadHelper.run(new Runnable() {
							@Override
							public void run() {
								fragment.onCancelFavoriteSuccess();
								// Decrements the like count inside the UI runnable, before saving
								// and redrawing.
								entity
										.setFavoriteCount(entity
												.getFavoriteCount() - 1);
								GhostEventManager.get().saveEntity(entity);
								fragment.notifyDataChanged(entity, _state);
							}
						});

						// 统计
						StatUtils.cancelFollowEvent(entity.getDateID());
					}

					@Override
					public void onFailure(ReturnCode code) {
						LogUtil.e("发送取消感兴趣命令..." + code);
						// 通知界面
						ThreadHelper.run(new Runnable() {
							@Override
							public void run() {
								fragment.onCancelFavoriteFail();
							}
						});
					}
				});
		x.task().run(request);
	}

	/**
	 * 不再查看他的活动
	 */
	public void blockUser() {
		fragment.notifyWillBlockOrCancel();
		LogUtil.d(String.format("不再查看%s的活动..", entity.getUserID()));
		// On success the author's events are dropped from the home list, then the main and fan
		// lists are refreshed.
		BlockedUserManager.get().blockUser(entity.getUserID(),
				new BlockedUserManager.OnResultListener() {
					@Override
					public void onSuccess(HashMap<String, Object> data) {
						LogUtil.i(String.format("不再查看%s的活动...OK", entity.getUserID()));
						HomeEventManager.get().removeByAuthorID(
								entity.getUserID());
						// 显示已加入黑名单
						ThreadHelper.run(new Runnable() {
							@Override
							public void run() {
								fragment.notifyBlockOrCancelOkay();
							}
						});

						// 通知主列表更新
						MyFacade.get().sendUINotification(
								"EventUiChangedForce");
						// 通知粉丝列表更新
						MyFacade.get().sendUINotification(
								"FanUiUpdate");
					}

					@Override
					public void onFailure(ReturnCode code) {
						LogUtil.e(String.format("不再查看%s的活动...%s", entity.getUserID(),
								code));
						// 显示加入失败
						ThreadHelper.run(new Runnable() {
							@Override
							public void run() {
								fragment.notifyBlockFail();
							}
						});
					}
				});
	}

	/**
	 * Mirrors blockUser, but leaves the home list untouched and logs nothing.
	 */
	public void cancelBlockUser() {
		fragment.notifyWillBlockOrCancel();
		BlockedUserManager.get().cancelBlockUser(entity.getUserID(),
				new BlockedUserManager.OnResultListener() {
					@Override
					public void onSuccess(HashMap<String, Object> data) {
						ThreadHelper.run(new Runnable() {
							@Override
							public void run() {
								fragment.notifyBlockOrCancelOkay();
							}
						});

						// 通知主列表更新
						MyFacade.get().sendUINotification(
								"EventUiChangedForce");
						// 通知粉丝列表更新
						MyFacade.get().sendUINotification(
								"FanUiUpdate");
					}

					@Override
					public void onFailure(ReturnCode code) {
						ThreadHelper.run(new Runnable() {
							@Override
							public void run() {
								fragment.notifyBlockFail();
							}
						});
					}
				});
	}

	/**
	 * 获取他人People数据
	 */
	public boolean fetchPeopleData(String uid) {
		// Like fetchDataOnServer, the result is true only when onSuccess ran before r.run()
		// returned.
		final int[] ret = { 0 };
		PeopleFetchRequest r = new PeopleFetchRequest(uid,
				new RequestBase.OnResultListener() {

					@Override
					public void onSuccess(HashMap<String, Object> data) {
						// 存入本地数据库
						User u = (User) data
								.get("PEOPLE_INFO");
						// 对方People将更新到数据库
						PeopleAccessor peopleAccessor = PeopleAccessor.get();
						// The profile is upserted first, because the image preloads read the
						// avatar and cover from the stored entity.
						HumanEntity humanEntity = peopleAccessor
								.updateOrCreate(u);

						// 预加载数据
						ImageStorageProxy
								.get()
								.getUserPhotoAndAutoDownload(
										humanEntity.getAvatar(),
										null,
										ImageStorageProxy.ImageSize.SMALL);
						ImageStorageProxy
								.get()
								.getUserPhotoAndAutoDownload(
										humanEntity.getCover(),
										null,
										ImageStorageProxy.ImageSize.SMALL);
						// The photo wall is copied into a new list and cached under the uid passed
						// in.
						PeopleDownloader.get().getPhotoWall()
								.put(uid, new ArrayList<String>(u.getPhotowall()));

						LogUtil.i("获取服务器People数据...OK");
						ret[0] = 1;
					}

					@Override
					public void onFailure(ReturnCode code) {
						LogUtil.e("获取服务器People数据..." + code);
						ret[0] = 0;
					}
				});
		r.run();
		return ret[0] == 1;
	}

	/**
	 * 获取约会发起人性别称呼,一般为他和她
	 */
	public String getEventMasterGender() {
		try {
			if (entity == null) {
				return fragment.getString(R.string.common_he);
			}
			String uid = entity.getUserID();
			HumanEntity humanEntity = PeopleAccessor.get().find(uid);
			int gender = Gender.UNSET.getValue();
			if (humanEntity != null) {
				gender = (int) humanEntity.getGender();
			}
			if (gender == Gender.FEMALE.getValue()) {
				return fragment.getString(R.string.common_she);
			}
		} catch (Exception e) {
			Logger.e("e: " + e);
		}
		return fragment.getString(R.string.common_he);
	}
}
