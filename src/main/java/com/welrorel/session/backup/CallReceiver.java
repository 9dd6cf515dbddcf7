/*
 * Runs the callee side of one incoming call, from registration until it is connected, rejected,
 * cancelled, timed out or interrupted. onRegister stores the incoming Msg, sets up sound, the
 * video peers and the room, and starts a worker thread that runs run(). That thread loads the
 * caller's avatar, waits for the call UI, checks permissions, rings until accepted or timed out,
 * then waits for the video link. Notifications arriving on other threads steer the worker through
 * the shared _running, _waiting and _needWaitTime fields and two condition variables. The ending
 * paths remove this mediator, which the worker detects through get() != this.
 */
package com.welrorel.session.backup;

import android.os.ConditionVariable;

import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.host.R;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.host.model.picture.ImageDownloader;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.host.states.StateHandler;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.permissions.IPermission;
import com.welrorel.permissions.PermissionController;
import com.welrorel.session.model.CallLossProxy;
import com.welrorel.session.model.EventCallController;
import com.welrorel.session.model.FriendCallController;
import com.welrorel.session.model.VideoPeerReceiver;
import com.welrorel.session.model.VideoPeerSender;
import com.welrorel.session.model.VideoRoom;
import com.welrorel.session.sound.SoundPlayer;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.MType;
import com.welrorel.thrift.Msg;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.CallAcceptRequest;
import com.welrorel.thrift.requests.CallRejectRequest;
import com.melnedor.ThreadHelper;

import java.io.File;
import java.util.HashMap;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

/**
 * Only one instance is registered at a time, under NAME; it acts as both the notification handler
 * and the worker thread's body.
 */
public class CallReceiver extends Mediator implements Runnable {
	public static final String NAME = "CallReceiver";

	/**
	 * Incoming call message; it supplies the caller uid, session id, activity, aid and call type.
	 */
	private Msg _msg;

	/**
	 * Becomes true once ringing starts; onRemove clears it so the ringing loop exits.
	 */
	private boolean _running;
	/**
	 * Set by handleAcceptOkay and cleared by handleVideoLinkOkay; the connect-wait loop in run()
	 * spins while it is true.
	 */
	private boolean _waiting;
	/**
	 * Ring timeout in milliseconds, compared against elapsed wall time; zero is the signal for the
	 * ringing loop to stop.
	 */
	private int _needWaitTime;
	
	/**
	 * Written by the permission callback and read by the worker once permissionCV opens.
	 */
	private boolean hasPermission = false;
	private ConditionVariable permissionCV = new ConditionVariable();
	
	/**
	 * Gates the worker until the UI reports that the call's main body exists.
	 */
	private ConditionVariable mainBodyCV = new ConditionVariable();
	
	public CallReceiver(Msg m){
		super(NAME, null);
		
		_msg = m;
	}
	
	/**
	 * If a CallReceiver is already registered, this does nothing and the new msg is dropped, so a
	 * second call cannot replace the current one.
	 */
	public static void register(Msg msg){
		if(!MyFacade.get().hasMediator(NAME))
			MyFacade.get().registerMediator(new CallReceiver(msg));
	}
	
	public static void remove(){
		MyFacade.get().removeMediator(NAME);
	}
	
	/**
	 * Returns null when none is registered.
	 */
	public static CallReceiver get(){
		return (CallReceiver)MyFacade.get().retrieveMediator(NAME);
	}
	
	public String getTargetUID(){
		// Falls back to an empty string when no message is held.
		return _msg != null ? _msg.getFrom_uid() : "";
	}
	
	public String getDateTitle(){
		return _msg.getActivity().getTitle();
	}

	public MType getType(){
		return _msg.type;
	}
	
	/**
	 * True only for MSG_DATE_CALL messages whose aid finds a stored event entity; the database
	 * lookup runs for any type.
	 */
	public static boolean isMissReply(Msg msg){
		MyEventEntity entityFromDB = MyEventManager.get().findBySQL(msg.getAid());
		return msg.type.equals(MType.MSG_DATE_CALL) && entityFromDB != null;
	}
	
	@Override
	public String[] listNotificationInterests() {
		return new String[] {
				"CallMainBodyCreated",
				"CallUiConnected",
				"CallRCancel",
				"CallRejectTarget",
				"CallAcceptTarget",
				"CallBusy"
		};
	}

	@Override
	public void handleNotification(INotification notification) {
		// Runs on the notifying thread. An accept stops the ring before sending the accept
		// request, and a reject tears down the UI before sending the reject.
		switch(notification.getName()){
		case "CallMainBodyCreated":
			mainBodyCV.open();
			break;
		case "CallUiConnected":
			handleVideoLinkOkay();
			break;
		case "CallRCancel":
			handleReceiveCancelCall((Msg)notification.getBody());
			break;
		case "CallAcceptTarget":
			SoundPlayer.get().stopPlay();
			acceptCall();
			break;
		case "CallRejectTarget":
			close();
			rejectCall();
			break;
		case "CallBusy":
			handleBusy((Msg) notification.getBody());
			break;
		}
	}
	
	@Override
	public void onRegister(){
		LogUtil.d("注册");

		// Flags are reset before the worker starts so that the loops in run() begin from a known
		// state.
		_running = false;
		_waiting = false;
		
		SoundPlayer.register();
		
		VideoPeerSender.register();
		VideoPeerReceiver.register();
		
		VideoRoom.register();
		VideoRoom.get().setCaller(false);
		VideoRoom.get().setTargetID(_msg.getFrom_uid());
		VideoRoom.get().setSID(_msg.getSession_id());
		// The call counts as video for date calls, or when the message marks it as a video call.
		VideoRoom.get().setVideoType(_msg.type == MType.MSG_DATE_CALL || _msg.is_video_call == true);

		LogUtil.d("接收到呼入: " + _msg.toString());
		new Thread(this).start();
	}
	
	@Override
	public void onRemove(){
		// Opening mainBodyCV wakes a worker blocked on it; the worker then sees get() != this and
		// returns.
		_running = false;
		mainBodyCV.open();
		LogUtil.w("注销");
	}
	
	@Override
	public void run(){
		try	{
			Activity avtivity = _msg.getActivity();
			// Uses the activity's author when there is one, otherwise looks up the caller by uid;
			// any exception here goes to the catch below.
			HumanEntity entity = avtivity != null 
					? PeopleAccessor.get().updateOrCreate(avtivity.getAuthor())
					: PeopleAccessor.get().find(_msg.getFrom_uid());
			
			//下载头像
			File destFile = new File(entity.getCoverThumbnail());
			// The avatar is fetched only when the local thumbnail file is missing, from the image
			// base URL plus the avatar plus "/small.jpg".
			if(!destFile.exists()){
				String urlBack = SettingProxy.get().getImageUrlBase();
				String url = urlBack + entity.getAvatar() + "/small.jpg";
				ImageDownloader.get().download(url, destFile);
			}
			
			// The worker thread blocks here until "CallMainBodyCreated" or onRemove opens mainBodyCV; closing
			// first means an earlier open cannot let this call through before the UI for this call
			// exists.
			mainBodyCV.close();
			if(get() != this)
				return;
			MyFacade.get().sendUINotification("CallUiMainBodyWillCreate");
			mainBodyCV.block();
			if(get() != this)
				return;
			
			_running = true;
			SoundPlayer.get().play(R.raw.call_in, true, true);
			MyFacade.get().sendUINotification("CallUiInstallReceiveFrame", entity);
			
			//先判断权限
			int perms[];
			// The permission list depends on whether the room is in video mode.
			if(VideoRoom.get().isVideo()){
				perms = new int[]{
					 3002,
					 3003,
				};
			}else{
				perms = new int[]{ 
						3003,
				};
			}
			
			hasPermission = true;
			
			//权限
			permissionCV.close();
			PermissionController.get().startCheck((android.app.Activity) MyFacade.getContext(), false, perms, new IPermission(){
				@Override
				public void onGranted() {
					hasPermission = true;
					permissionCV.open();
				}
				@Override
				public void onDenied() {
					hasPermission = false;
					permissionCV.open();
				}				
			});
			permissionCV.block();
			if(!hasPermission){
				close();
				rejectCall();
				return;
			}
			
			MyFacade.get().sendUINotification("CallUiOpenCamera");
			
			// If the room cannot be set up, the call is closed and rejected.
			if(!VideoRoom.get().initialRoom(_msg.getFrom_uid())){
				close();
				rejectCall();
				return;
			}
			
			_needWaitTime = x.app().getResources().getInteger(R.integer.call_sending_duration);
			long tickTimer = 0;
			long begin = System.currentTimeMillis();
			String target = getTargetUID();
			// A call record is created only when the caller is already known locally.
			if(PeopleAccessor.get().find(target) != null){
				String utoken = PlayerProxy.get().getUID();
				long ctime = System.currentTimeMillis();
				MessageDataProxy.get().createCall(utoken, target, ctime, _msg.is_video_call, MessageDataProxy.MsgOwnType.kTARGET);
			}
			// Each pass sleeps 200 ms, and every fifth pass sends a tick. Because elapsed is read
			// before the sleep, a timeout of 30000 ms is noticed on the first pass whose start
			// time exceeds 30000, up to about 200 ms late.
			while(_running){
				long elapsed = System.currentTimeMillis() - begin;
				ThreadHelper.sleep(200);
				tickTimer += 200;
				if(tickTimer >= 1000) {
					tickTimer = 0;
					LogUtil.v("有个呼入在等待..." + (elapsed/1000));
					MyFacade.get().sendUINotification("UiVideoUpdateTick", 6, _msg.from_uid);
				}
				
				// A zero wait time means the call was accepted or cancelled, so ringing ends
				// without a timeout.
				if(_needWaitTime == 0)
					break;
				
				if(elapsed > _needWaitTime){
					handleTimeout();
					close();
					return;
				}
			}
			// Stops here if the mediator was removed while ringing.
			if(!_running)
				return;

			// The room starts only after ringing ends while this mediator is still registered.
			VideoRoom.get().start();
			
			begin = System.currentTimeMillis();
			tickTimer = 0;
			int waitTime = x.app().getResources().getInteger(R.integer.call_receive_connect);
			while(_waiting){
				long elapsed = System.currentTimeMillis() - begin;
				ThreadHelper.sleep(200);
				tickTimer += 200;
				if(tickTimer >= 1000) {
					tickTimer = 0;
					LogUtil.v("正在等待视频链接..." + (elapsed/1000));
					MyFacade.get().sendUINotification("UiVideoUpdateTick", 1, _msg.from_uid);
				}
				
				// If the video link is not reported within call_receive_connect milliseconds, the
				// call is marked not connected and recorded as interrupted.
				if(elapsed > waitTime){
					MessageDataProxy.get().setCallType(MessageDataProxy.RTCType.kNOT_CONNECTED);
					
					handleInterrupt();
					close();
					return;
				}
			}
		}catch(Exception e){
			LogUtil.e("", e);
			// Close and reject only while this instance is still registered, so a call that has
			// already ended is not torn down twice.
			if(get() == this){
				close();
				rejectCall();
			}
		}finally{
			// Runs on every exit path, so the ringtone never outlives the worker.
			SoundPlayer.get().stopPlay();	
		}
	}

	private void handleBusy(Msg msg){
		LogUtil.i("当前正忙，拒绝呼入...");
		
		// This rejects the other, incoming msg, not _msg, using the reason "user-busy", and the
		// request runs on the notifying thread.
		String uid = PlayerProxy.get().getUID();
		String token = PlayerProxy.get().getToken();
		CallRejectRequest req = new CallRejectRequest(uid, token, msg.from_uid, msg.session_id, "user-busy", new RequestBase.OnResultListener(){
			
			@Override
			public void onSuccess(HashMap<String, Object> desc) {
				LogUtil.i("当前正忙，拒绝呼入...");
			}
			
			@Override
			public void onFailure(ReturnCode ret) {
				LogUtil.e("当前正忙, 拒绝呼入..." + ret);
			}
		});
		req.run();
			
		boolean isReply = CallReceiver.isMissReply(msg);
		// The two codes are chosen by isMissReply; for a busy reject, a miss reply gives 400 and
		// 405, otherwise 600 and 604.
		int hostSide = isReply ? 400 : 600;
		int status = isReply ? 405 : 604;
		CallLossProxy.get().updateOrCreate(msg.aid, msg.from_uid, hostSide, status, 2);
		MyFacade.get().sendUINotification("LossUiRefresh");
	}
	
	
	private void handleInterrupt(){
		// Records the call as interrupted, with 403 or 603 as the status.
		boolean isReply = CallReceiver.isMissReply(_msg);
		int hostSide = isReply ? 400 : 600;
		int status = isReply ? 403 : 603;
		CallLossProxy.get().updateOrCreate(_msg.aid, _msg.from_uid, hostSide, status, 2);
		MyFacade.get().sendUINotification("LossUiRefresh");
	}
	
	private void handleTimeout(){
		// Records the call as timed out, with 404 or 605 as the status.
		boolean isReply = CallReceiver.isMissReply(_msg);
		int hostSide = isReply ? 400 : 600;
		int status = isReply ? 404 : 605;
		CallLossProxy.get().updateOrCreate(_msg.aid, _msg.from_uid, hostSide, status, 2);
		MyFacade.get().sendUINotification("LossUiRefresh");
	}
	
	private void handleReceiveCancelCall(Msg recv){
		// A cancel that VideoRoom.checkValidate does not accept for this call is ignored.
		if(!VideoRoom.get().checkValidate(recv))
			return;
		
		// Zeroing the wait time breaks the ringing loop, and close() then removes the mediator.
		_needWaitTime = 0;
		close();
		
		boolean isReply = CallReceiver.isMissReply(_msg);
		int hostSide = isReply ? 400 : 600;
		int status = isReply ? 406 : 606;
		CallLossProxy.get().updateOrCreate(_msg.aid, recv.from_uid, hostSide, status, 2);
		MyFacade.get().sendUINotification("LossUiRefresh");
	}
	
	//退出链接
	private void close(){
		// The UI is told to close before removal, so onRemove runs and any blocked worker is
		// woken.
		MyFacade.get().sendUINotification("CallUiKill");
		
		remove();
		StateHandler.reset();
	}
	
	//拒绝
	private void rejectCall(){
		// Marks the call record as refused, then sends the reject request on its own thread with
		// an empty reason.
		MessageDataProxy.get().setCallType(MessageDataProxy.RTCType.kREFUSED);
		LogUtil.d("拒绝呼入..");
		
		PlayerProxy player = PlayerProxy.get();
		CallRejectRequest req = new CallRejectRequest(player.getUID(), player.getToken(), _msg.getFrom_uid(), _msg.getSession_id(), "", new RequestBase.OnResultListener(){

			@Override
			public void onSuccess(HashMap<String, Object> desc) {
				LogUtil.i("拒绝呼入...OK");
			}

			@Override
			public void onFailure(ReturnCode ret) {
				LogUtil.e("拒绝呼入..." + ret);
			}
		});
		Thread t = new Thread(req);
		t.start();
	}
	
	//接受
	private void acceptCall(){
		LogUtil.d("同意呼入..");
		
		PlayerProxy player = PlayerProxy.get();
		// handleAcceptOkay runs only on success, on the request thread; a failure is only logged,
		// so the ringing loop goes on until it times out.
		CallAcceptRequest req = new CallAcceptRequest(player.getUID(), player.getToken(), _msg.getFrom_uid(), _msg.getSession_id(), new RequestBase.OnResultListener(){

			@Override
			public void onSuccess(HashMap<String, Object> desc) {
				LogUtil.i("同意呼入...OK");
				handleAcceptOkay();
			}

			@Override
			public void onFailure(ReturnCode ret) {
				LogUtil.e("同意呼入..." + ret);
			}
		});
		Thread t = new Thread(req);
		t.start();
	}
	
	//处理接受呼入
	private void handleAcceptOkay(){
		MyFacade.get().sendUINotification("CallUiAcceptTarget");
		
		// Zero ends the ringing loop, and _waiting then keeps the worker in the connect-wait loop.
		_needWaitTime = 0;
		_waiting = true;
	}

	//处理视频链接成功
	private void handleVideoLinkOkay(){
		// Clearing _waiting ends the worker's connect-wait loop. The one-second sleep blocks the
		// notifying thread before this mediator is removed.
		_waiting = false;
		
		VideoPeerSender.remove();
		VideoPeerReceiver.remove();
		
		ThreadHelper.sleep(1000);
		remove();
		
		switch(_msg.getType()){
		case MSG_DATE_CALL:{
			// Date calls record a loss entry with status 401 or 601 and 0 as the last argument,
			// then hand off to the friend controller or, for non-friends, the event controller.
			boolean isReply = CallReceiver.isMissReply(_msg);
			int hostSide = isReply ? 400 : 600;
			int status = isReply ? 401 : 601;
			CallLossProxy.get().updateOrCreate(_msg.aid, _msg.from_uid, hostSide, status, 0);
			MyFacade.get().sendUINotification("LossUiRefresh");
			
			if(PeopleAccessor.get().checkIsFriend(_msg.getFrom_uid())){
				FriendCallController.register();
			}else{
				EventCallController.register(_msg.getFrom_uid(), _msg.getAid());
			}
			
			break;
		}
		case MSG_CALL:
			FriendCallController.register();
			break;
		default:
			break;
		}
	}
}
