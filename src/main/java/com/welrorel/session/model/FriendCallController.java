/*
 * Times an ongoing friend call with no limit. Registering sets the friend call state and starts a
 * thread that waits for the remote picture, or one second for audio. It then counts up in 200 ms
 * steps, and each second it passes the total in milliseconds to the statistics, the message data
 * and the UI. A hangup from either side or a failed reconnection calls close(), which removes the
 * mediator; onRemove clears _running and the timer ends. Interrupts here have no enable guard, and
 * a failed reconnection closes the call without sound or a server request.
 */
package com.welrorel.session.model;

import android.os.ConditionVariable;

import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.host.states.CallFriendState;
import com.welrorel.host.states.StateHandler;
import com.welrorel.model.stat.StatUtils;
import com.welrorel.session.model.receiver.CallStarter;
import com.welrorel.session.sound.SoundPlayer;
import com.welrorel.statistics.StatAccessor;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.CallHangupRequest;
import com.melnedor.ThreadHelper;

import java.util.HashMap;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

/**
 * friend模式下
 * 主要负责
 * - 计算通话时间
 * - 停止通话
 *
 */
public class FriendCallController extends Mediator implements Runnable
{
	/**
	 * Facade key; register() ignores repeat calls while one is registered.
	 */
	public static final String NAME = "FriendLinkController";

	private ConditionVariable	rendererCV	= new ConditionVariable();
	private boolean				_running;
	private boolean				_pause;
	private boolean				_interruptCD;
	/**
	 * When true, a video call starts voice mode with false instead of true; EventCallController
	 * passes true when it hands over.
	 */
	private boolean				_smooth;

	// ----------------构造,注册,清除--------------//
	public FriendCallController(boolean smooth)
	{
		super(NAME, null);
		this._smooth = smooth;
	}

	public static void register(boolean shooth)
	{
		if (MyFacade.get().hasMediator(NAME) == false)
		{
			MyFacade.get().registerMediator(new FriendCallController(shooth));
		}
	}

	public static void remove()
	{
		MyFacade.get().removeMediator(NAME);
	}

	public static FriendCallController get()
	{
		return (FriendCallController) MyFacade.get().retrieveMediator(NAME);
	}

	@Override
	public void onRegister()
	{
		LogUtil.d("注册");
		StatAccessor.get().setConnectStatus(3);
		StateHandler.set(new CallFriendState());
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
		// Clearing the flags ends the timer loop and any reconnect thread at their next check.
		LogUtil.w("注销");
		SoundPlayer.get().stopVoiceMode();
		_running = false;
		_interruptCD = false;
	}

	// ------------- 消息接收-----------//
	@Override
	public String[] listNotificationInterests()
	{
		return new String[] { "CallUiLinkInterrupt", "CallUiConnected", "CallSendHangup", "CallReceiveHangup", "CallRemoteRendererStarted" };
	}

	@Override
	public void handleNotification(INotification notification)
	{
		switch (notification.getName())
		{

			case "CallRemoteRendererStarted":
				rendererCV.open();
				break;
			case "CallUiLinkInterrupt":
				handleCallInterrupt();
				break;
			case "CallUiConnected":
				_pause = false;
				_interruptCD = false;
				StatAccessor.get().setConnectStatus(3);
				break;
			case "CallSendHangup":
				sendHangup();
				break;
			case "CallReceiveHangup":
				handleHangup();
				break;

		}
	}

	// ------------消息处理--------------//
	/**
	 * 等待远端画面开始后计时
	 * 1. 线程每次休眠200毫秒, 记录总计时
	 * 2. 当休眠时间达到1秒时发送MVC消息更新时间
	 *
	 */
	@Override
	public void run()
	{
		try
		{
			// ------------初始化状态---------------//
			_running = true;
			_pause = false;
			rendererCV.close();
			MyFacade.get().sendUINotification("CallUiRemoteWillStart");
			// Block for up to 5000 ms on the renderer signal, or wait one second for an audio
			// call.
			if (VideoRoom.get().isVideo())
			{
				SoundPlayer.get().openSpeaker();
				SoundPlayer.get().startVoiceMode(_smooth ? false : true);
				rendererCV.block(5000);
			}
			else
			{
				SoundPlayer.get().closeSpeaker();
				ThreadHelper.sleep(1000);
			}

			StatAccessor.get().setCallDuration(0);
			MyFacade.get().sendUINotification("CallUiInstallFriendFrame");

			// 每200毫秒进行一个计时周期，统计通话时间
			final long spec = 200;
			// total counts unpaused milliseconds since timing began; e.g. after ten steps it is
			// 2000, which is the value sent at the second tick.
			long elapse = 0, total = 0;
			while (_running)
			{
				ThreadHelper.sleep(spec);
				// 暂停时跳过计时器的计算
				if (_pause)
				{
					continue;
				}

				elapse += spec;
				total += spec;
				if (elapse >= 1000)
				{
					elapse = 0;
					// 累计通话统计时长
					StatAccessor.get().increaseCallDuration(1);
					// 更新RTC时长
					MessageDataProxy.get().refreshRTCTime(total);
					// 发送显示通知
					MyFacade.get().sendUINotification("UiVideoTick", total);
				}
			}
		}
		catch (Exception e)
		{
			LogUtil.e(e.getMessage());
		}
	}

	private void close()
	{
		remove();
		StateHandler.reset();
		CallStarter.remove();
	}

	/**
	 * Every interrupt starts a new reconnect thread; "CallUiConnected" and onRemove end it by
	 * clearing _interruptCD.
	 */
	private void handleCallInterrupt()
	{
		StatAccessor.get().setConnectStatus(4);
		_interruptCD = true;

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				ThreadHelper.sleep(1000);
				long spec = 200;
				// Local countdown in milliseconds; when it reaches zero the UI is dismissed and
				// the call closes.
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
						// 发送显示网络连接倒计时
						MyFacade.get().sendUINotification("UiCallLinkReconnectCD", duration);
					}
					if (duration > 0)
					{
						continue;
					}

					// 通话被中断，等待时也未能恢复连接
					StatUtils.callEnd();
					// 网络恢复失败,直接退出
					MyFacade.get().sendUINotification("CallUiKill");
					MyFacade.get().sendUINotification("CallUiKillParent");
					FriendCallController.this.close();
					break;
				}
			}
		}).start();
	}

	/**
	 * Local hangup: the UI is dismissed and the mediator removed before the server request, so a
	 * failed request leaves the call closed.
	 */
	private void sendHangup()
	{
		// 中止当前通话
		StatUtils.callEnd();
		MyFacade.get().sendUINotification("CallUiKill");
		MyFacade.get().sendUINotification("CallUiKillParent");
		close();

		// 向服务器服务发送关闭通话命令
		PlayerProxy player = PlayerProxy.get();
		LogUtil.d("发送挂断命令...");
		CallHangupRequest request = new CallHangupRequest(player.getUID(), player.getToken(), VideoRoom.get().getTargetID(), VideoRoom.get().getSID(), new RequestBase.OnResultListener()
		{
			@Override
			public void onSuccess(HashMap<String, Object> data)
			{
				LogUtil.i("发送挂断命令...OK");
			}

			@Override
			public void onFailure(ReturnCode code)
			{
				LogUtil.d("发送挂断命令..." + code);
			}
		});
		request.run();
	}

	/**
	 * Remote hangup; the message is not validated here, unlike the event controller.
	 */
	private void handleHangup()
	{
		StatUtils.callEnd();
		MyFacade.get().sendUINotification("CallUiKill");
		MyFacade.get().sendUINotification("CallUiKillParent");
		close();
	}
}
