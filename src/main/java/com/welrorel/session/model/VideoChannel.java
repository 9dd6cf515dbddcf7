/*
 * Connects a PeerChannel to the app's "Session" channel engine: outgoing peer data is queued as a
 * SendPeerTask, and incoming data is passed to the observer set through setObserver.
 */
package com.welrorel.session.model;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.model.tasks.session.SendPeerTask;

import org.pelrilia.PeerChannel;
import org.xutils.common.util.LogUtil;

/**
 * 通过Session通道发送视频连接数据
 *
 */
public class VideoChannel extends PeerChannel
{
	private Observer	_observer;
	private VideoRoom	_room;

	public VideoChannel(VideoRoom room)
	{
		_room = room;
	}

	@Override
	public void setObserver(Observer observer)
	{
		_observer = observer;
	}

	/**
	 * 发送数据
	 */
	@Override
	public void sendPeerMessage(String data)
	{
		LogUtil.i("发送视频连接数据.");
		// Without a "Session" engine the data is dropped.
		ChannelEngine engine = ChannelEngine.find("Session");
		if (engine != null)
		{
			engine.execute(new SendPeerTask(data));
		}
	}

	/**
	 * Returns false when no observer is set, so the caller knows the data was not delivered.
	 */
	public boolean handlePeerMessage(String data)
	{
		if (_observer == null)
		{
			return false;
		}
		_observer.onPeerMessageReceived(data);
		return true;
	}
}
