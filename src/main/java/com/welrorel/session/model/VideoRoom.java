/*
 * Holds the state of one call and owns its media session. It stores the peer and event ids,
 * session id, call type, caller and video flags, and rose counts, plus the session built by
 * SessionFactory. register either adds the mediator, whose onRegister loads the ICE servers, or
 * reloads the servers on the instance already registered. initialRoom builds a video or voice
 * session from the video flag, start runs it, and close or releaseAudio destroy it under
 * releaseLock. The SessionObserver callbacks store the peer's media states and forward them to the
 * UI as notifications.
 */
package com.welrorel.session.model;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.host.R;
import com.welrorel.thrift.MType;
import com.welrorel.thrift.Msg;

import org.pelrilia.Pelrilia;
import org.pelrilia.Session;
import org.pelrilia.SessionFactory;
import org.pelrilia.SessionObserver;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class VideoRoom extends Mediator implements SessionObserver{
	/**
	 * The facade stores the single instance under this key; register, remove and get all look it
	 * up by it, and get returns null when none is registered.
	 */
	static public final String NAME = VideoRoom.class.getSimpleName();

	private String						targetUID	= "";
	private String						eventID 	= "";
	
	private MType						callType	= MType.MSG_CALL;
	private long						callTime	= 0;
	private boolean						isCaller;
	private boolean						isVideo;
	private long						sessionId;

	/**
	 * Peer media states start disabled and are replaced by the observer callbacks below.
	 */
	private MediaState					_videoState		= MediaState.kDisabled;;
	private MediaState					_audioState		= MediaState.kDisabled;;
	private ConnectionState 			_connectState	= ConnectionState.kDisconnected;;
	
	private long 						rewardRose;
	private long 						sendRose;
	
	/**
	 * Null until initialRoom creates it; close and releaseAudio set it back to null, so the next
	 * initialRoom builds a new session.
	 */
	private	Session						session;
	private	VideoChannel				channel;

	private final Object releaseLock = new Object();
	
	public static void setupICEServer(){
		// Global init runs before the servers are set. When the proxy returns null, only an error
		// is logged and no servers are passed to the library; otherwise each server is logged with
		// its password masked.
		Pelrilia.globalInit(x.app().getApplicationContext());
		Pelrilia.setLogLevel(Pelrilia.LoggingSeverity.LS_INFO);
		
		SettingProxy proxy = SettingProxy.get();
		Pelrilia.IceServer[]	iceServers = proxy.getAllICEServers();
		if(iceServers == null) {
			LogUtil.e("获取视频ICE服务器失败!");
		}else{
			for(Pelrilia.IceServer server : iceServers)
				LogUtil.d(String.format("%s {%s, %s}",server.uri,server.username,"******"));
			
			Pelrilia.setIceServers(iceServers);
		}		
	}
	
	public static void register()
	{
		MyFacade facade = MyFacade.get();
		// A mediator that is already registered gets no second onRegister, so the ICE servers are
		// reloaded here directly.
		if(facade.hasMediator(VideoRoom.NAME))
		{
			VideoRoom.setupICEServer();
		}
		else
		{
			facade.registerMediator(new VideoRoom());
		}
	}
	
	public static void remove()
	{
		MyFacade.get().removeMediator(VideoRoom.NAME);
	}

	public static VideoRoom get()
	{
		VideoRoom mdr = (VideoRoom) MyFacade.get().retrieveMediator(VideoRoom.NAME);
		return mdr;
	}

	public VideoRoom()
	{
		super(NAME, null);
		// One channel per instance, handed to the factory for every session, whether video or
		// voice.
		channel = new VideoChannel(this);
	}

	@Override
	public String[] listNotificationInterests()
	{
		// No interests are listed, so the facade delivers no notifications to handleNotification.
		return new String[] {};
	}

	@Override
	public void handleNotification(INotification notification)
	{
		switch(notification.getName()) {
		default:
			break;
		}
	}

	@Override
	public void onRegister()
	{
		setupICEServer();
	}

	@Override
	public void onRemove()
	{
	}

	@Override
	public void onPeerVideoStateChanged(MediaState state) {
		_videoState = state;
		LogUtil.d("对方视频状态:" + state);
		// Any state other than kEnabled is reported to the UI as disabled.
		MyFacade.get().sendUINotification(state.equals(MediaState.kEnabled) ? "UiCallVideoEnable" : "UiCallVideoDisable");
	}

	@Override
	public void onPeerAudioStateChanged(MediaState state) {
		_audioState = state;
		LogUtil.v("对方音频状态:" + state);
		MyFacade.get().sendUINotification(state.equals(MediaState.kEnabled) ? "UiCallAudioEnable" : "UiCallAudioDisable");
	}

	@Override
	public void onGotPeerVolume(int volume) {
		MyFacade.get().sendUINotification("UiCallVolume",volume); 
	}

	@Override
	public void onConnectionStateChanged(ConnectionState state)
	{
		// The call_csn flag acts as a switch: when false the state is only logged. When true,
		// kConnected is sent as "CallUiConnected" and every other state as "CallUiLinkInterrupt".
		boolean test = x.app().getResources().getBoolean(R.bool.call_csn);
		LogUtil.i("视频连接状态:" + state + " 通知开关(test):" + test);
		
		if(test){
			MyFacade.get().sendUINotification(state.equals(ConnectionState.kConnected) ? "CallUiConnected" : "CallUiLinkInterrupt");	
		}
	}

	public long getCallTime()
	{
		return callTime;
	}

	public boolean initialRoom(String uid){
		boolean		isOK = false;

		// Target and callTime are overwritten on every call. If a session already exists it is
		// kept and true is returned, so the video flag only matters on creation and setVideoType
		// must come first. Returns false only when the factory yields null.
		targetUID = uid;
		callTime = System.currentTimeMillis();
		
		if(session == null) {
		
			session = isVideo() ? SessionFactory.createVideoSession(channel) : SessionFactory.createVoiceSession(channel);			
			if(session == null) {
				LogUtil.e("初始化视频失败...");
			}else{
				// The session is prepared, volume callbacks are enabled and this room is set as
				// observer before start is called.
				session.prepare(false);
				session.enableRemoteAudioVolumeCallback(true);
				session.setObserver(this);
					
				isOK = true;
			}
		}else{
			isOK = true;
		}			

		return isOK;
	}

	public boolean checkValidate(Msg msg){
		// A message counts as part of this call only when both the sender id and the session id
		// match the values stored by setTargetID and setSID.
		return msg.getFrom_uid().equals(targetUID) && msg.getSession_id() == sessionId;	
	}
	
	public Session getSession() {
		return session;
	}

	public VideoChannel getChannel()
	{
		return channel;
	}

	public void close(){
		// Both teardown methods share this lock, so only one destroys the session; the other then
		// sees null and does nothing.
		synchronized(releaseLock){
			//到房间窗口的消息
			MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY_ADD");
			// close sends its UI notification even when there is no session. It passes false to
			// destroySession, while releaseAudio passes true, also closes the microphone and sends
			// no notification.
			if(session != null) {
				session.setRemoteVideoRenderer(null);
				SessionFactory.destroySession(session,false);
				session = null;
			}
		}
	}
	
	public void releaseAudio(){
		synchronized(releaseLock){
			if(session != null) {
				session.setRemoteVideoRenderer(null);
				SessionFactory.destroySession(session,true);
				Pelrilia.closeMicrophone();
				session = null;
			}
		}
	}

	public void releaseVideo(){	
		// Only the camera is closed; the session is left for close or releaseAudio.
		Pelrilia.closeCamera();
	}
	
	public void start(){
		try{
			// If there is no session or start throws, the exception is caught and only logged;
			// callers get no signal.
			session.start();
		}
		catch(Exception e) {
			LogUtil.e("视频库启动失败!");
		}
	}

	public MType getCallType()
	{
		return callType;
	}

	public void setCallType(MType callType)
	{
		this.callType = callType;
	}

	public void setCaller(boolean isCaller)
	{
		this.isCaller = isCaller;
	}

	public boolean isCaller()
	{
		return isCaller;
	}

	public String getTargetID()
	{
		return targetUID;
	}

	public void setTargetID(String targetId)
	{
		this.targetUID = targetId;
	}

	public long getSID()
	{
		return sessionId;
	}

	public void setSID(long sid)
	{
		sessionId = sid;
	}

	public void setVideoType(boolean isV)
	{
		isVideo = isV;
	}

	public boolean isVideo()
	{
		return isVideo;
	}

	public String getEventID()
	{
		return eventID;
	}

	public void setEventID(String eventID)
	{
		this.eventID = eventID;
	}

	/**
	 * 获取通话的奖励玫瑰数
	 */
	public long getRewardRose()
	{
		return rewardRose;
	}

	/**
	 * 设置通话的奖励玫瑰数
	 */
	public void setRewardRose(long rewardRose)
	{
		this.rewardRose = rewardRose;
	}

	/**
	 * 获取通话的消耗玫瑰数
	 */
	public long getSendRose()
	{
		return sendRose;
	}

	/**
	 * 设置通话的消耗玫瑰数
	 */
	public void setSendRose(long sendRose)
	{
		this.sendRose = sendRose;
	}
}
