/*
 * Waits for an incoming call's media link to connect, then hands the call to a controller.
 * onRegister starts a thread that starts the VideoRoom session and polls every 200 ms. Each second
 * it adds to the connect-duration stats and sends a UI tick, until the connection notification
 * arrives or the configured wait is exceeded. "CallUiConnected" removes this mediator, which stops
 * the loop through onRemove, and registers the controller for the call type. "CallKill" and
 * "CallRejectTarget" tear the call down; the latter first sends a reject request to the server.
 */
package com.welrorel.session.model.receiver;

import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.host.states.StateHandler;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.model.stat.StatUtils;
import com.welrorel.session.model.CallLossMgr;
import com.welrorel.session.model.EventCallController;
import com.welrorel.session.model.FriendCallController;
import com.welrorel.session.model.VideoRoom;
import com.welrorel.statistics.StatAccessor;
import com.welrorel.thrift.MType;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.CallRejectRequest;
import com.melnedor.ThreadHelper;

import java.util.HashMap;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class CallConnector extends Mediator implements Runnable {
	static public final String NAME = CallConnector.class.getSimpleName();

	/**
	 * Loop flag for run: onRegister sets it, and onRemove and release clear it, which ends the
	 * loop at its next check.
	 */
	private boolean turnOn;

	public static void register()
	{
		MyFacade facade = MyFacade.get();
		if(!facade.hasMediator(CallConnector.NAME))
		{			
			facade.registerMediator(new CallConnector());
		}
	}

	public static void remove()
	{
		MyFacade.get().removeMediator(CallConnector.NAME);
	}

	public static CallConnector get()
	{
		CallConnector mdr = (CallConnector) MyFacade.get().retrieveMediator(CallConnector.NAME);
		return mdr;
	}

	public CallConnector()
	{
		super(NAME, null);
	}

	@Override
	public String[] listNotificationInterests()
	{
		return new String[] {"CallUiConnected", "CallKill", "CallRejectTarget"};
	}

	@Override
	public void handleNotification(INotification notification)
	{
		switch(notification.getName()){
		case "CallUiConnected":
			handleCallConnected();
			break;
			
		case "CallKill":
			// Both teardown cases release first and then ask the UI to close the parent screen;
			// "CallRejectTarget" also sends the refusal before releasing.
			release();
			MyFacade.get().sendUINotification("CallUiKillParent");
			break;
		case "CallRejectTarget":
			sendRejectCall();
			release();
			MyFacade.get().sendUINotification("CallUiKillParent");
			break;
		default:
			break;	
		}
	}

	@Override
	public void onRegister()
	{
		LogUtil.d("注册");
		turnOn = true;
		// The loop runs on its own thread so it does not block the thread that registered the
		// mediator.
		new Thread(this).start();
	}

	@Override
	public void onRemove()
	{
		LogUtil.w("注销");
		turnOn = false;
	}

	@Override
	public void run()
	{
		// Starts the session built earlier by VideoRoom.initialRoom; if none exists,
		// VideoRoom.start only logs an error.
		VideoRoom.get().start();
		// Compared below with a difference of currentTimeMillis values, so the resource is read as
		// milliseconds.
		long waitTime = x.app().getResources().getInteger(R.integer.call_receive_connect);
		long calc 		= 0;
		long sleepTime = 0;

		long start = System.currentTimeMillis();
		StatAccessor.get().setConnectStatus(1);//等待通道连接成功
		MyFacade.get().sendUINotification("EventDetailUiInstall");
		while(turnOn){
			long fetch = System.currentTimeMillis();
			// calc is taken before the sleep, so the timeout fires up to 200 ms late. With 30000,
			// the first pass that starts after 30000 ms sleeps once more and then times out.
			calc = fetch - start;

			ThreadHelper.sleep(200);//0.2秒检测一次
			sleepTime += 200;
			// sleepTime counts sleeps, not wall time: 200, 400, 600, 800, 1000 gives a tick and a
			// reset every fifth pass.
			if(sleepTime >= 1*1000){//1秒跳动一次
				sleepTime = 0;
				StatAccessor.get().increaseConnectDuration(1);
				LogUtil.v("等待视频链接..." + calc/1000);
				//跳动
				MyFacade.get().sendUINotification("UiVideoUpdateTick",1,VideoRoom.get().getTargetID());	
			}

			if(calc > waitTime){
				// The break makes sure handleTimeout runs only once, on this thread.
				handleTimeout();
				break;
			}
		}
	}

	/**
	 * 回收
	 */
	private void release(){
		// Clearing turnOn first stops the loop even when release is reached from a notification on
		// another thread.
		turnOn = false;

		CallConnector.remove();
		StateHandler.reset();
		CallStarter.remove();
		MyFacade.get().sendUINotification("CallUiKill");
	}

	/**
	 * 超时
	 */
	private void handleTimeout(){//请求失败
		StatAccessor.get().setConnectStatus(2);//等待通道连接超时
		// 通话统计 -- 中途断开、超时、对方拒绝
		StatUtils.callEnd();
		// 连接失败
		MessageDataProxy.get().setCallType(MessageDataProxy.RTCType.kNOT_CONNECTED);

		// The ids are read before release so the loss manager records the interrupt for this event
		// and peer. "CallUiKillParent" is sent only when checkIsReplayCall is true for the event.
		String targetId = VideoRoom.get().getTargetID();
		String eventId = VideoRoom.get().getEventID();
		//超时
		CallLossMgr.get().handleInterrupt(eventId, targetId);

		//超时
		release();
		if(CallLossMgr.get().checkIsReplayCall(eventId)){
			MyFacade.get().sendUINotification("CallUiKillParent");
		}
	}

	/**
	 * 连接成功
	 */
	private void handleCallConnected(){
		// Blocks the notifying thread for one second. remove then ends the wait loop through
		// onRemove, so a later timeout cannot tear down the connected call.
		ThreadHelper.sleep(1000);
		
		remove();

		MType type = VideoRoom.get().getCallType();
		// MSG_CALL always goes to the friend controller. MSG_DATE_CALL reports the connection to
		// the loss manager and then picks the friend or event controller by friendship. Other
		// types only remove the connector.
		switch(type){
		case MSG_CALL:
			FriendCallController.register(false);
			break;
		case MSG_DATE_CALL:
			String targetId = VideoRoom.get().getTargetID();//user-id拨打
			String eventId = VideoRoom.get().getEventID();//拨打by eid
			MType callType = VideoRoom.get().getCallType();

			CallLossMgr.get().handleConnected(eventId, targetId, callType);
			if(PeopleAccessor.get().checkIsFriend(targetId)){
				FriendCallController.register(false);
			}else{
				EventCallController.register(targetId, eventId);
			}
			break;
		default:
			break;
		}
	}

	private void sendRejectCall() {
		// The refusal is recorded before the request goes out. The request runs on its own thread
		// and its outcome is only logged, so release does not wait for it.
		MessageDataProxy.get().setCallType(MessageDataProxy.RTCType.kREFUSED);
		PlayerProxy pp = PlayerProxy.get();
		CallRejectRequest request = new CallRejectRequest(pp.getUID(), pp.getToken(), VideoRoom.get().getTargetID(), VideoRoom.get().getSID(), "", new RequestBase.OnResultListener(){
			
			@Override
			public void onSuccess(HashMap<String, Object> map) {
				LogUtil.i("拒绝呼入...OK");	
			}
			
			@Override
			public void onFailure(ReturnCode code) {
				LogUtil.e("拒绝呼入..." + code);	
			}
		});
		new Thread(request).start();	
	}
}
