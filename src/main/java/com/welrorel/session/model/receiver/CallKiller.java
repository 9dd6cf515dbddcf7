package com.welrorel.session.model.receiver;

import com.welrorel.coredata.MyFacade;
import com.welrorel.thrift.Msg;
import com.melnedor.ThreadHelper;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

/**
 * Holds an early cancel message for up to 30 seconds, then removes itself.
 */
public class CallKiller extends Mediator implements Runnable{
	static public final String NAME = CallKiller.class.getSimpleName();

	private Msg msg;
	private volatile boolean turnOn;

	public static void register(Msg msg)
	{
		MyFacade facade = MyFacade.get();
		if(!facade.hasMediator(CallKiller.NAME))
		{			
			facade.registerMediator(new CallKiller(msg));
		}
	}

	public static void remove()
	{
		MyFacade.get().removeMediator(CallKiller.NAME);
	}

	public static CallKiller get()
	{
		CallKiller mdr = (CallKiller) MyFacade.get().retrieveMediator(CallKiller.NAME);
		return mdr;
	}

	public CallKiller(Msg msg){
		super(NAME, null);
		this.msg = msg;
	}

	@Override
	public String[] listNotificationInterests()
	{
		return new String[] {};
	}

	@Override
	public void handleNotification(INotification notification)
	{
	}

	@Override
	public void onRegister()
	{
		// run is started on its own thread, so the 30-second loop does not block the thread
		// that registered it, which is the dispatcher's handler thread. turnOn is set here, so a
		// remove that comes before the thread runs still ends the loop.
		turnOn = true;
		new Thread(this).start();
	}

	@Override
	public void onRemove()
	{
		turnOn = false;
	}

	@Override
	public void run() {
		long calc 		= 0;
		long sleepTime = 0;

		long start = System.currentTimeMillis();
		while(turnOn){
			long fetch = System.currentTimeMillis();
			calc = fetch - start;

			ThreadHelper.sleep(200);
			sleepTime += 200;
			if(sleepTime >= 1*1000){
				sleepTime = 0;
			}

			// After 30 000 ms have passed, the kill entry expires and a later start with the same
			// ids is accepted.
			if(calc > 30*1000){//30秒销毁
				break;
			}
		}

		//销毁, unless a later killer has taken the name meanwhile
		if (get() == this)
			remove();
	}

	/**
	 * This matches on the same sender and session id as VideoRoom.checkValidate, but compares
	 * against the stored cancel message.
	 */
	public boolean checkValidate(Msg msg){
		return msg.getFrom_uid().equals(this.msg.from_uid) && msg.getSession_id() == this.msg.session_id;	
	}
}
