/*
 * Pulls pending push messages from the server on a background thread when a PullPushMessage
 * notification arrives. Each message goes to PushReceiver, and handled messages are then deleted
 * on the server and locally. startPull starts a thread running run unless the running flag is set.
 * run keeps issuing MessageFetchRequest with the player's UID and token until a fetch succeeds
 * with a batch size other than 50 or fails with InvalidParam, sleeping 3 s after other failures.
 * Message IDs are saved through PushMessageProxy before handling, and local rows are dropped only
 * after the server confirms their deletion.
 */
package com.welrorel.host.model;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.PushMessageEntity;
import com.welrorel.coredata.model.push.PushMessageProxy;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.host.push.PushReceiver;
import com.welrorel.thrift.Msg;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.MessageDeleteRequest;
import com.welrorel.thrift.requests.MessageFetchRequest;
import com.melnedor.AppUtils;
import com.melnedor.ThreadHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

/**
 * 从服务器拉取push消息
 *
 */
public class MessageUpdater extends Mediator implements Runnable
{
	public static final String NAME = "MessageUpdater";	
	
	public static void register()
	{
		if ( !MyFacade.get().hasMediator(MessageUpdater.NAME))
			MyFacade.get().registerMediator(new MessageUpdater());
		
	}
	
	public static void remove()
	{
		MyFacade.get().removeMediator(MessageUpdater.NAME);
	}

	public static MessageUpdater get()
	{
		return (MessageUpdater)MyFacade.get().retrieveMediator(MessageUpdater.NAME);
	}
	
	public MessageUpdater()
	{
		super(NAME, null);		
	}

	
	@Override
	public String[] listNotificationInterests()
	{
		return new String[]{
				"PullPushMessage",
			};
	}
	
	@Override
	public void handleNotification( INotification notification )
	{
		switch(notification.getName())
		{
		case "PullPushMessage":
			this.startPull();
			break;
		}
	}
	
	@Override
	public void onRegister()
	{
	    LogUtil.d("注册");
		// Registering PushMessageProxy here ensures it exists before any pull saves or deletes
		// message IDs.
		PushMessageProxy.register();
	}
	
	
	@Override
	public void onRemove()
	{
	    LogUtil.w("注销");
	}
	
	@Override
	public void run()
	{
		setRunning(true);

		// These are arrays so the anonymous listener can write to them. The loop reads them right
		// after request.run returns, so it relies on the listener having been called by then.
		final boolean[] params = new boolean[] { 
				false,
    			false //是否还需要再拉?						
		}; //params[0]: 是否拉取完毕 

		while ( 
				(params[0] == false)
				||(params[1] == true)
				)
		{	
		    // The flag is reset so that a failed fetch does not repeat only because the previous
		    // batch was full.
		    params[1] = false;
		    
		    final PlayerProxy player = PlayerProxy.get();
			MessageFetchRequest request = new MessageFetchRequest(
					player.getUID(),  
					player.getToken(), 
					new RequestBase.OnResultListener() {
					
					@Override
					public void onSuccess(HashMap<String, Object> map)
					{ 
						params[0] = true;
											
						//解析获取的消息列表
						List<Msg> msgList = (List<Msg>)map.get("msg_list");
						long now = (Long)map.get("now");
						PushMessageProxy pushMessageProxy = PushMessageProxy.get();
						
						if (!msgList.isEmpty())
						{
							for (Msg msg : msgList)
							{
								//先将msgID保存到本地
								LogUtil.v("主动拉取msgID:" + msg.msg_id);		
								// The ID is saved before handling so that removeMsgOnServer can
								// find it later.
								pushMessageProxy.saveMsgID(msg.msg_id);
								
								//处理消息
								PushReceiver.handle( x.app(), msg, AppUtils.checkState(x.app()), now);
								
								// The 500 ms pause per message means a full batch of 50 takes
								// about 25 s to handle.
								ThreadHelper.sleep(500);
							}
							
							//然后从服务器和本地数据库删除已处理的消息
							removeMsgOnServer(msgList.size());
							
							LogUtil.i("主动拉取Push消息成功...OK");
						}
						else
						{
							LogUtil.w("主动拉取Push消息成功, 但是消息列表为空...");
						}
						
						//需要再拉?
						params[1] = (msgList.size() == 50 ? true : false);						
					}
					
					// InvalidParam sets the done flag and ends the loop. Any other code leaves it
					// false, so run sleeps 3000 ms and fetches again.
					@Override
					public void onFailure(ReturnCode returnCode)
					{
					    //无效的参数, 直接退出
						params[0] = ReturnCode.InvalidParam.equals(returnCode);
                        //拉取Push消息失败
						LogUtil.d("");
						
					}
				});
			request.run();
				
			// The pause comes only after a failed fetch; after a full batch the next fetch starts
			// at once.
			if (params[0] == false)
				ThreadHelper.sleep(3000);
		}	
		
		setRunning(false);
	}
	

	/**
	 * Guards the running flag, which is written by the pull thread and read by the thread that
	 * calls startPull.
	 */
	private final Object runLock = new Object();
	private boolean running; 
	private void setRunning(boolean param)
	{
		synchronized(runLock)
		{
			this.running = param;
		};
	}
	
	private boolean isRunning()
	{	
		synchronized(runLock)
		{
			return this.running;
		}
	}
	
	//外部触发
	public void startPull()
	{
		// While a pull is marked running, the request is only logged and no second thread starts.
		if (isRunning())
		{
			LogUtil.w("MessageUpdater正在运行...");
		}
		else
		{
			Thread sendThread = new Thread(this);
			sendThread.start();
		}	
	}
	
	
	//从本地数据库里面删除前一批数据
	private void removeMsgOnServer(int max)
	{
	    // Takes up to max stored rows at a time, asks the server to delete those IDs, and removes
	    // the rows locally only after success, repeating until the store is empty. A failed delete
	    // ends the method and keeps the rows, so they are retried after the next successful pull
	    // rather than looped on.
	    final PushMessageProxy pushMessageProxy = PushMessageProxy.get();
		final PlayerProxy player = PlayerProxy.get();
		while(true)
		{
			final List<PushMessageEntity> pushMessageEntityList = pushMessageProxy.getPushMsg(max);
			if (pushMessageEntityList.isEmpty())
			{
				//消息为空
				return;
			}
			else
			{
				//发送服务器，删除消息
				List<Long> msgIDList = new ArrayList<>();
				for (PushMessageEntity entity : pushMessageEntityList)
				{
					msgIDList.add(entity.getMsgID());
				}
				
				LogUtil.d("删除push消息...");
				// The listener writes this array, and the check after request.run relies on that
				// call having completed synchronously.
				final boolean[] deleted = new boolean[] { false };
				MessageDeleteRequest request = new MessageDeleteRequest(
						player.getUID(),  
						player.getToken(),
						msgIDList, 
						new RequestBase.OnResultListener() {
						
						@Override
						public void onSuccess(HashMap<String, Object> map)
						{ 
							LogUtil.i("删除push消息...OK");
							//再删除本地数据库中的消息
							pushMessageProxy.delete(pushMessageEntityList);
							deleted[0] = true;
						}
						
						@Override
						public void onFailure(ReturnCode returnCode)
						{
							LogUtil.e("删除push消息..." + returnCode);
						}
					});
				request.run();
				if (!deleted[0])
				{
					//删除失败, 本地消息保留, 下次再删
					return;
				}
			}
		}
		
		
	}


}
