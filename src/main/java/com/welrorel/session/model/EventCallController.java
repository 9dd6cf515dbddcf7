/*
 * Runs a time-limited call tied to an event as a PureMVC mediator. Registering it sets the call
 * state and starts a thread that waits for the remote picture, or one second for audio. The thread
 * then counts the configured limit down in 200 ms steps and sends a tick each second. When time
 * runs out, bought time held in buyTimes is swapped in; if there is none, a timeout is announced
 * and, after a three-second countdown, a hangup sound plays and the call closes. Facade
 * notifications drive like, pass, stop, remote pass or hangup, link interrupts and the switch to a
 * friend call, and several of them end in close().
 */
package com.welrorel.session.model;

import android.os.ConditionVariable;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.home.HomeVM;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.host.states.CallEventState;
import com.welrorel.host.states.StateHandler;
import com.welrorel.model.accessor.FanAccessor;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.model.stat.StatUtils;
import com.welrorel.session.model.receiver.CallStarter;
import com.welrorel.session.sound.ISoundListener;
import com.welrorel.session.sound.SoundPlayer;
import com.welrorel.statistics.StatAccessor;
import com.welrorel.thrift.Msg;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.CallHangupRequest;
import com.welrorel.thrift.requests.VideoLikeRequest;
import com.welrorel.thrift.requests.VideoPassRequest;
import com.melnedor.ThreadHelper;

import java.util.HashMap;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

/**
 * Event模式下
 *   - 管理视频时长
 *   - 传递Like,Pass,stop等指令
 *   - 管理视频通话接听拒绝
 *
 */
public class EventCallController extends Mediator implements Runnable
{
	/**
	 * Key under which the facade stores the mediator; register() and get() look it up by this
	 * name, so only one EventCallController is registered at a time.
	 */
	public static final String NAME = "EventCallController";

	/**
	 * Opened by "CallRemoteRendererStarted"; the video path of run() blocks on it for at most 5000
	 * ms before the countdown starts.
	 */
	private ConditionVariable	rendererCV	= new ConditionVariable();
	private String				eventID;
	private String				targetID;
	/**
	 * Bought time in the same milliseconds as duration, set by handleTimeAdd and consumed when
	 * duration reaches zero: it is copied into duration and reset to 0.
	 */
	private long				buyTimes;

	/**
	 * True while the timer loop runs; onRemove clears it so the loop exits on its next 200 ms
	 * check.
	 */
	private boolean				_running;
	/**
	 * While true, the timer loop skips its step without counting; "CallUiConnected" clears it.
	 */
	private boolean				_pause;
	private boolean				_closeCD;			// true时关闭流程才会执行,false时关闭流程停止
	/**
	 * Keeps a reconnect countdown thread alive; "CallUiConnected" and onRemove clear it, which
	 * ends that thread without closing the call.
	 */
	private boolean				_interruptCD;
	/**
	 * Read and written under _interruptLock; set on registration and cleared once the remote side
	 * passes or hangs up, so later interrupts start no reconnect countdown.
	 */
	private boolean				_interruptEnable;
	private final Object		_interruptLock	= new Object();
	/**
	 * Milliseconds: each second of counting subtracts 1000, and the closing countdown reuses it as
	 * 3000.
	 */
	private long				duration;			// 剩余的时间

	// ----------------构造,注册,清除--------------//
	public EventCallController(String uid, String eventID)
	{
		super(NAME, null);
		this.eventID = eventID;
		this.targetID = uid;
	}

	/**
	 * Does nothing if a controller is already registered, so a second call keeps the first call's
	 * eventID and targetID.
	 */
	public static void register(String uid, String eventID)
	{
		if (MyFacade.get().hasMediator(NAME) == false)
		{
			MyFacade.get().registerMediator(new EventCallController(uid, eventID));
		}
	}

	/**
	 * The facade calls onRemove during removal, which stops both countdowns.
	 */
	public static void remove()
	{
		MyFacade.get().removeMediator(NAME);
	}

	public static EventCallController get()
	{
		return (EventCallController) MyFacade.get().retrieveMediator(NAME);
	}

	/**
	 * Runs when the facade registers the mediator; interrupts are enabled before the timer thread
	 * starts.
	 */
	@Override
	public void onRegister()
	{
		_interruptEnable = true;
		StatAccessor.get().setConnectStatus(3);

		StateHandler.set(new CallEventState());

		// 启动时间计算监听线程
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * 执行的时候是Mediator销毁,资源释放
	 */
	@Override
	public void onRemove()
	{
		// Clearing the flags ends the timer loop, the closing countdown and any reconnect thread
		// at their next check, without the hangup sound.
		SoundPlayer.get().stopVoiceMode();
		_running = false;
		_closeCD = false;
		_interruptCD = false;
	}

	// ------------- 消息接收-----------//
	@Override
	public String[] listNotificationInterests()
	{
		// Only these names reach handleNotification.
		return new String[] { "VideoLike", "VideoStop", "VideoPass", "CallUiLinkInterrupt", "CreateNewFriend",
				"CallUiConnected", "CallReceivePassed", "CallReceiveHangup", "CallRemoteRendererStarted", "VideoTimeAdded" };
	}

	@Override
	public void handleNotification(INotification notification)
	{
		switch (notification.getName())
		{
			case "CallRemoteRendererStarted":
				rendererCV.open();
				break;

			case "VideoLike":
				handleLike();
				break;

			case "VideoStop":
				handleStop();
				break;

			case "VideoPass":
				handlePass();
				break;

			case "CallReceivePassed":
				// The body must be a Msg for this and the two following casts.
				handleReceivePassed((Msg) notification.getBody());
				break;

			case "CallReceiveHangup":
				handleReceiveHangup((Msg) notification.getBody());
				break;

			case "CallUiLinkInterrupt":
				handleCallInterrupt();
				break;
			case "CallUiConnected":
				_pause = false;
				_interruptCD = false;
				StatAccessor.get().setConnectStatus(3);
				break;
			case "CreateNewFriend":
				handleNewFriend((Msg) notification.getBody());
				break;
			case "VideoTimeAdded":
				// The body must be a Long; a null body would fail on unboxing.
				handleTimeAdd((Long) notification.getBody());
				break;
		}
	}

	// ------------消息处理--------------//
	/**
	 * 等待远端画面开始后计时
	 * 1. 线程每次休眠200毫秒, 记录已经休眠的总时间, 当休眠时间达到1秒时计时器减去该时间并发送MVC消息更新时间
	 *
	 * 如果已经超时了
	 * 1.如果购买时间不够,发送超时事件通知监听方, 倒计时结束后播放挂断音效并销毁流程
	 * 2.如果有购买时间, 自动追加购买时间, 并且重新设置计时器时间
	 *
	 */
	@Override
	public void run()
	{
		try
		{
			// ------------初始化状态---------------//
			StatAccessor.get().setCallDuration(0);
			// Runs on the thread started in onRegister.
			_running = true;
			_closeCD = true;
			_pause = false;
			rendererCV.close();

			// ----------协调打开互动界面-----------//
			MyFacade.get().sendUINotification("CallUiRemoteWillStart");
			if (VideoRoom.get().isVideo())
			{
				SoundPlayer.get().openSpeaker();
				SoundPlayer.get().startVoiceMode(true);
				// Returns on the renderer signal or after 5000 ms, whichever comes first.
				rendererCV.block(5000);
			}
			else
			{
				SoundPlayer.get().closeSpeaker();
				ThreadHelper.sleep(1000);
			}

			// ------------计时控制------------------//
			StatAccessor.get().setCallDuration(0);
			MyFacade.get().sendUINotification("CallUiInstallEventFrame");

			final long spec = 200;
			// Example: a limit of 60000 gives 60 ticks reporting 59000 down to 0.
			duration = x.app().getResources().getInteger(R.integer.call_limit_duration);
			long elapse = 0;
			while (_running)
			{
				ThreadHelper.sleep(spec);
				// 暂停时跳过计时器的计算
				if (_pause)
				{
					continue;
				}

				// Only unpaused 200 ms steps add to elapse; on the fifth one it reaches 1000 and
				// duration drops by exactly 1000.
				elapse += spec;
				if (elapse >= 1000)
				{
					duration -= elapse;
					elapse = 0;
					// 累计通话统计时长
					StatAccessor.get().increaseCallDuration(1);
					// 发送显示通知
					MyFacade.get().sendUINotification("UiVideoTick", duration);
				}

				// At zero or below: with no bought time the loop breaks with _running still true;
				// otherwise, e.g. buyTimes 30000 becomes the new duration and buyTimes becomes 0.
				if (duration > 0)
				{
					continue;
				}
				else if (buyTimes <= 0)
				{
					StatUtils.call80(2);
					StatUtils.callEnd();
					MyFacade.get().sendUINotification("UiVideoLinkTimeOut");
					break;
				}
				duration = buyTimes;
				buyTimes = 0;
				MyFacade.get().sendUINotification("UiVideoLinkUseBuyTime");
			}

			// 手动关闭连接时直接退出, 超时后倒计时并播放挂断声音
			if (!_running)
			{
				return;
			}

			// Three-second close countdown: 15 steps of 200 ms, three decrements of 1000, which
			// stops early if onRemove clears _closeCD.
			duration = 3000;
			elapse = 0;
			while (true)
			{
				if (!_closeCD)
				{
					return;
				}
				ThreadHelper.sleep(spec);
				elapse += spec;
				if (elapse >= 1000)
				{
					duration -= elapse;
					elapse = 0;
				}
				if (duration > 0)
				{
					continue;
				}
				break;
			}
			// After playback and a 500 ms pause the UI is dismissed and close() removes the
			// mediator.
			SoundPlayer.get().play(R.raw.call_hangup, false, false, new ISoundListener()
			{
				@Override
				public void onFinished()
				{
					ThreadHelper.sleep(500);
					MyFacade.get().sendUINotification("CallUiKill");
					MyFacade.get().sendUINotification("CallUiKillParent");
					close();
				}
			});
		}
		catch (Exception e)
		{
			LogUtil.e(e.getMessage());
		}
	}

	/**
	 * remove() triggers onRemove, StateHandler.reset undoes the state set in onRegister, and
	 * CallStarter.remove runs last.
	 */
	private void close()
	{
		remove();
		StateHandler.reset();
		CallStarter.remove();
	}

	/**
	 * 规则:
	 * 1.新数据覆盖老数据
	 */
	private void handleTimeAdd(long durations)
	{
		// Overwrites: two additions before duration reaches zero leave only the last amount.
		this.buyTimes = durations;
		LogUtil.i("收到玫瑰，增加视频时间:" + durations);
	}

	/**
	 * Connect status 4 is set even when interrupts are disabled; each accepted notification starts
	 * its own reconnect thread.
	 */
	private void handleCallInterrupt()
	{
		StatAccessor.get().setConnectStatus(4);
		synchronized (_interruptLock)
		{
			if (!_interruptEnable)
			{
				return;
			}
		}
		_interruptCD = true;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				ThreadHelper.sleep(1000);
				long spec = 200;
				// This local shadows the field, so the call's remaining time is untouched.
				long duration = x.app().getResources().getInteger(R.integer.call_limit_reconnect);
				long elapse = 0;
				while (_interruptCD)
				{
					ThreadHelper.sleep(spec);
					elapse += spec;
					if (elapse >= 1000)
					{
						duration -= elapse;
						elapse = 0;
						// 发送显示通知
						MyFacade.get().sendUINotification("UiCallLinkReconnectCD", duration);
					}
					if (duration > 0)
					{
						continue;
					}
					// Reconnect wait ran out: audio is released now, and video only after the
					// sound plus two seconds.
					StatAccessor.get().setConnectStatus(4);
					// 通话被中断，等待时也未能恢复连接
					StatUtils.callEnd();
					MyFacade.get().sendUINotification("UiCallLinkReconnectFail");
					MyFacade.get().sendUINotification("UiToastCallQuit");
					VideoRoom.get().releaseAudio();
					SoundPlayer.get().play(R.raw.call_hangup, false, false, new ISoundListener()
					{

						@Override
						public void onFinished()
						{
							ThreadHelper.sleep(2000);
							close();
							VideoRoom.get().releaseVideo();
							MyFacade.get().sendUINotification("CallUiKill");
							MyFacade.get().sendUINotification("CallUiKillParent");
						}
					});
					break;
				}
			}
		}).start();
	}

	/**
	 * 向服务器发送Like命令
	 */
	private void handleLike()
	{
		LogUtil.d("发送Like命令...");
		StatUtils.call80(0);
		MyFacade.get().sendUINotification("UiVideoLiking");
		PlayerProxy player = PlayerProxy.get();

		VideoLikeRequest request = new VideoLikeRequest(player.getUID(), player.getToken(), eventID, VideoRoom.get().getTargetID(), VideoRoom.get().getSID(), new RequestBase.OnResultListener()
		{
			@Override
			public void onSuccess(HashMap<String, Object> data)
			{
				LogUtil.i("发送Like命令...OK");
				MyFacade.get().sendUINotification("UiVideoLikeSuccess");
			}

			@Override
			public void onFailure(ReturnCode code)
			{
				LogUtil.e("发送Like命令..." + code);
				MyFacade.get().sendUINotification("UiVideoLikeFail");
			}
		});
		request.run();
	}

	/**
	 * Local teardown happens before the hangup request, so its result is only logged.
	 */
	private void handleStop()
	{
		LogUtil.d("发送stop命令...");
		StatUtils.call80(3);
		StatUtils.callEnd();
		close();
		MyFacade.get().sendUINotification("CallUiKill");
		MyFacade.get().sendUINotification("CallUiKillParent");

		PlayerProxy player = PlayerProxy.get();
		CallHangupRequest request = new CallHangupRequest(player.getUID(), player.getToken(), VideoRoom.get().getTargetID(), VideoRoom.get().getSID(), new RequestBase.OnResultListener()
		{
			@Override
			public void onSuccess(HashMap<String, Object> data)
			{
				LogUtil.i("发送stop命令...OK");
			}

			@Override
			public void onFailure(ReturnCode code)
			{
				LogUtil.e("发送stop命令..." + code);
			}
		});
		request.run();
	}

	/**
	 * 1.必要时设置对方为不可视频状态
	 * 2.关闭通话
	 * 3.向服务器发送Pass命令
	 */
	private void handlePass()
	{
		StatUtils.call80(1);
		StatUtils.callEnd();

		MyEventEntity event = MyEventManager.get().findBySQL(eventID);
		if (VideoRoom.get().isCaller() || event != null)
		{
			FanAccessor.get().setFanCallable(eventID, targetID, false);
			LogUtil.i("如果本机用户是发送视频邀请的一方或者当前event是自己创建的, 设置当前聊天的对象为不可视频状态.");
		}

		// 同步的做如下操作
		// 1.关闭通话管理消息监听,释放有关资源
		// 2.收起对应的帧
		close();
		MyFacade.get().sendUINotification("CallUiKill");
		MyFacade.get().sendUINotification("CallUiKillParent");
		MyFacade.get().sendUINotification("FanUiUpdate");

		PlayerProxy player = PlayerProxy.get();
		VideoPassRequest request = new VideoPassRequest(player.getUID(), player.getToken(), eventID, VideoRoom.get().getTargetID(), VideoRoom.get().getSID(), new RequestBase.OnResultListener()
		{
			@Override
			public void onSuccess(HashMap<String, Object> data)
			{
				LogUtil.i("发送Pass命令...OK");
			}

			@Override
			public void onFailure(ReturnCode code)
			{
				LogUtil.e("发送Pass命令..." + code);
			}
		});
		request.run();
	}

	/**
	 * Messages that fail checkValidate are ignored.
	 */
	private void handleReceivePassed(Msg msg)
	{
		if (VideoRoom.get().checkValidate(msg) == false)
		{
			return;
		}
		// 关闭中断监听
		synchronized (_interruptLock)
		{
			// Disabling interrupts stops the link drop that follows a remote pass from starting a
			// reconnect countdown.
			_interruptEnable = false;
		}

		StatUtils.callEnd();
		FanAccessor.get().setFanCallable(eventID, targetID, false);
		MyFacade.get().sendUINotification("FanUiUpdate");
		MyFacade.get().sendUINotification("UiCallReceivePassed");
		VideoRoom.get().releaseAudio();
		SoundPlayer.get().play(R.raw.call_hangup, false, false, new ISoundListener()
		{

			@Override
			public void onFinished()
			{
				ThreadHelper.sleep(2000);
				close();
				VideoRoom.get().releaseVideo();
				MyFacade.get().sendUINotification("CallUiKill");
				MyFacade.get().sendUINotification("CallUiKillParent");
			}
		});
	}

	/**
	 * Messages that fail checkValidate are ignored.
	 */
	private void handleReceiveHangup(Msg msg)
	{
		if (VideoRoom.get().checkValidate(msg) == false)
		{
			return;
		}
		// 关闭中断监听
		synchronized (_interruptLock)
		{
			_interruptEnable = false;
		}

		StatUtils.callEnd();
		MyFacade.get().sendUINotification("UiCallReceiveHangup");
		// Sleeps two seconds on the notifying thread before closing.
		ThreadHelper.sleep(2000);
		close();
		MyFacade.get().sendUINotification("CallUiKill");
		MyFacade.get().sendUINotification("CallUiKillParent");
	}

	/**
	 * 登记新的朋友
	 * 1.更新本地数据, 刷新UI
	 * 2.同步玫瑰数据
	 * 3.切换为朋友通话
	 */
	private void handleNewFriend(Msg msg)
	{
		StatUtils.call80(4);
		remove();
		PeopleAccessor accessor = PeopleAccessor.get();
		accessor.becomeFriend(msg.getFrom_uid());
		MyFacade.get().sendUINotification("UiUpdateFriend");
		ThreadHelper.sleep(1000);
		HomeVM.get().syncRose();

		// ------------显示新朋友界面,启动切换FriendCallController模式-------------//
		MyFacade.get().sendUINotification("UiCallBecomeFriend");
		FriendCallController.register(true);
	}
}
