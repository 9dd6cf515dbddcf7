/*
 * Adapts a list of chat messages with an admin account into the rows of an Android list view, one
 * row layout per combination of sender and content kind. Each time the list is replaced, the
 * messages are re-sorted and each entity is flagged for whether its timestamp and reply tip should
 * show. getView binds those flags, the text or voice content, the send state and the click
 * handlers onto recycled rows. A long press on a message adds a single floating operation overlay
 * to the root layout, offering delete, copy or speaker toggling depending on the content kind. The
 * overlay's actions go through AdminMessageDataProxy and then reload the list.
 */
package com.welrorel.chat.adapters;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrorel.chat.VoiceMessageView;
import com.welrorel.chat.model.AdminMessageDataProxy;
import com.welrorel.chat.model.MessageDataProxy.MsgContentType;
import com.welrorel.chat.model.MessageDataProxy.MsgOwnType;
import com.welrorel.chat.model.MessageDataProxy.SendFlags;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.chat.model.HtmlTagHandler;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.AdminMessageHistoryEntity;
import com.welrorel.home.activities.FriendDetailActivity;
import com.welrorel.home.activities.PlayTutorialActivity;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.session.sound.SoundPlayer;
import com.welrorel.thrift.Gender;
import com.welrorel.ui.MyBubblePhotoView;
import com.welrorel.ui.SheetAction;
import com.melnedor.DeviceHelper;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class AdminMessageListAdapter extends BaseAdapter
{
	/**
	 * Regex handed to Linkify for own text messages: digit runs of 7 to 18 with an optional
	 * plus-prefixed group, or groups of digits separated by dashes or by one or two spaces.
	 */
	private static final String PHONE_NUMBER_PATTERN = "(\\+\\d{1,6}\\s{0,2}){0,1}\\d{7,18}|\\d{4,7}\\-\\d{3,8}\\-\\d{3,8}|\\d{4,7}\\-\\d{3,16}|\\d{4,7}\\s{1,2}\\d{3,8}\\s{1,2}\\d{3,8}|\\d{4,7}\\s{1,2}\\d{3,16}|(\\+\\d{1,6}\\s{0,2}){0,1}\\d{3,7}\\-\\d{3,7}\\-\\d{3,7}|(\\+\\d{1,6}\\s{0,2}){0,1}\\d{3,7}\\-\\d{6,18}";

	/**
	 * Used for inflating, for system services, for starting activities and for owning the resend
	 * sheet.
	 */
	private Activity _activity = null;
	/**
	 * Backing list, always held in the order produced by messageStateRefresh; filled by copying
	 * the caller's list, so replacing it never touches the caller's list.
	 */
	private List<AdminMessageHistoryEntity> _messages = new ArrayList<AdminMessageHistoryEntity>();
	/**
	 * The long-press overlay currently added to _root, or null when none is shown; at most one
	 * exists at a time.
	 */
	private View _messageOperationLayout;
	private RelativeLayout _root; //整个根布局

	private RelativeLayout _chatTop; //聊天内容区域的顶部的集合

	/**
	 * Maps a message id to the position it first received, so a message keeps its place across
	 * refreshes whatever its create time.
	 */
	private HashMap<Integer, Integer> messageSortMap = new HashMap<Integer, Integer>();

	/**
	 * Next position to hand out; it only grows until clearSortMap resets it.
	 */
	private int sortCounter = 0;

	/**
	 * The optional typing entry is appended after the history and then sorted like any other
	 * entry, so its place comes from the sort map or its create time.
	 */
	public AdminMessageListAdapter(Activity activity, List<AdminMessageHistoryEntity> entities, AdminMessageHistoryEntity typing, View relativeLayout)
	{
		super();
		_activity = activity;
		_messages.addAll(entities);
		_root = (RelativeLayout)relativeLayout;
		_chatTop = (RelativeLayout)relativeLayout.findViewById(R.id.chat_layout_top);
		if(typing != null)
			_messages.add(typing);
		messageStateRefresh();
	}

	/**
	 * Replaces the whole list; any open overlay is closed first because it refers to a row of the
	 * old data. The caller still has to call notifyDataSetChanged.
	 */
	public void setEntities(List<AdminMessageHistoryEntity> entities, AdminMessageHistoryEntity typing)
	{
		_messages.clear();
		_messages.addAll(entities);
		closeOperationLayout();
		if(typing != null)
			_messages.add(typing);
		messageStateRefresh();
	}

	/**
	 * Does not re-sort by itself; on the next refresh every id misses the map, all compare equal,
	 * the list falls back to create-time order, and positions are handed out again from zero in
	 * that order.
	 */
	public void clearSortMap(){
		messageSortMap.clear();
		sortCounter = 0;
	}

	private void messageStateRefresh()
	{
		// Ids already in the map sort by their stored position; ids not yet seen get
		// Integer.MAX_VALUE, so they land after all known messages and are ordered among
		// themselves by create time. The subtraction works because stored positions are never
		// negative.
		Collections.sort(_messages, new Comparator<AdminMessageHistoryEntity>() {
			@Override
			public int compare(AdminMessageHistoryEntity o1, AdminMessageHistoryEntity o2) {
				int o1Sort = Integer.MAX_VALUE;
				if(messageSortMap.containsKey(o1.getId())){
					o1Sort = messageSortMap.get(o1.getId());
				}
				int o2Sort = Integer.MAX_VALUE;
				if(messageSortMap.containsKey(o2.getId())){
					o2Sort = messageSortMap.get(o2.getId());
				}
				if(o1Sort == o2Sort){
					return Long.compare(o1.getCreateTime(), o2.getCreateTime());
				}
				return o1Sort - o2Sort;
			}
		});
		// Both timestamps start at 0, which forces the first message, and the first own successful
		// message, to show their labels.
		long lastTime = 0L;
		long lastTime_ReplyTips = 0L;
		for(int i=0; i<_messages.size(); i++)
		{
			AdminMessageHistoryEntity entity = _messages.get(i);
			// The gap is measured from the message just before, not from the last shown label. For
			// messages at 10:00, 10:03 and 10:09, the times shown are 10:00 (first), none (3 min <
			// 5 min) and 10:09 (6 min gap).
			entity.setDisplayTime((lastTime == 0L || entity.getCreateTime()-lastTime >= 5L * 60L * 1000L));
			lastTime = entity.getCreateTime();

			// Only own messages that were sent successfully take part in the reply tip. The tip
			// shows when 60 000 ms have passed since the previous such message, so a burst of
			// sends within a minute shows it only on the first.
			if(entity.getOwn() == MsgOwnType.kME.ordinal() && entity.getSendFlags() == SendFlags.kSUCCESS.ordinal())
			{
				entity.setDisplayReplyTips((lastTime_ReplyTips == 0L || entity.getCreateTime()-lastTime_ReplyTips >= 60L * 1000L));
				lastTime_ReplyTips = entity.getCreateTime();
			}
			// Positions are assigned after the sort, in the sorted order, so new messages keep the
			// places they were just given on later refreshes.
			if(!messageSortMap.containsKey(entity.getId())){
				messageSortMap.put(entity.getId(), sortCounter++);
			}
		}
	}

	/**
	 * Caches the child views of one row; which fields are set depends on the layout inflated for
	 * that row, and the others stay null.
	 */
	private class ViewHolder
	{
		MyBubblePhotoView contentLayout;
		TextView contentText;
		ImageView contentImage;
		ImageView vmv_play, vmv_stop;
		TextView  vmv_time, time;
		ImageView photo, failure;
		VoiceMessageView vmv_line;
		TextView replyTips;
		View progressBar;
	}

	/**
	 * Calling this again while no overlay is shown does nothing.
	 */
	public void closeOperationLayout()
	{
		if(_messageOperationLayout != null)
		{
			_root.removeView(_messageOperationLayout);
			_messageOperationLayout = null;
		}
	}

	@Override
	public int getCount() 
	{
		return _messages.size();
	}

	/**
	 * Gives each sender and content combination its own type: with N content kinds, the type is
	 * own ordinal * N + content ordinal. This keeps a recycled convertView always of the same
	 * layout, so the cached holder fields match.
	 */
	@Override
	public int getItemViewType(int position)
	{
		AdminMessageHistoryEntity entity = _messages.get(position);
		return entity.getOwn() * MsgContentType.values().length + entity.getType();
	}

	/**
	 * Must cover every value getItemViewType can return, which is at most (sender kinds × content
	 * kinds) − 1.
	 */
	@Override
	public int getViewTypeCount()
	{
		return MsgOwnType.values().length * MsgContentType.values().length;
	}

	@Override
	public long getItemId(int position) 
	{
		// The id is the row position, so it changes whenever the list is re-sorted or an entry is
		// deleted.
		return position;
	}

	@Override
	public Object getItem(int position) 
	{
		return _messages.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflater = (LayoutInflater)_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewHolder holder;

		final  AdminMessageHistoryEntity entity = _messages.get(position);

		// Built per bind because the overlay it opens depends on the content kind of this row.
		OnLongClickListener longClickListener = getMessageLongClickListener(parent, MsgContentType.values()[entity.getType()]);

		// A plain tap on a row or bubble broadcasts a request to close the chat's sub fragment.
		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyFacade.get().sendNotification("CHAT_UI_CLOSE_SUB_FRAGMENT");
			}
		};

		// Inflation happens only for a new row. Only own text and voice and remote text, voice,
		// typing and tutorial are given a layout here; for any other combination convertView stays
		// null.
		if(convertView == null)
		{
			holder = new ViewHolder();

			switch(MsgOwnType.values()[entity.getOwn()])
			{
				case kME://我的消息
					switch(MsgContentType.values()[entity.getType()])
					{
						case kTEXT:
							convertView = inflater.inflate(R.layout.chat_msg_local_text, parent, false);

							holder.contentLayout = (MyBubblePhotoView)convertView.findViewById(R.id.chat_msg_local_text_content_layout);
							holder.contentText = (TextView)convertView.findViewById(R.id.chat_msg_local_text_content);
							holder.progressBar = convertView.findViewById(R.id.chat_msg_local_text_progress);
							holder.failure = (ImageView)convertView.findViewById(R.id.chat_msg_local_text_failure);
							holder.time = (TextView)convertView.findViewById(R.id.chat_msg_local_text_time);
							holder.replyTips = (TextView)convertView.findViewById(R.id.admin_reply_tips);
							break;
						case kVOICE:
							convertView = inflater.inflate(R.layout.chat_msg_local_voice, parent, false);

							holder.contentLayout = (MyBubblePhotoView)convertView.findViewById(R.id.chat_msg_local_voice_content_layout);

							holder.vmv_line = (VoiceMessageView)convertView.findViewById(R.id.chat_msg_local_voice_msg_line);

							holder.progressBar = convertView.findViewById(R.id.chat_msg_local_voice_msg_progress);
							holder.vmv_play = (ImageView)convertView.findViewById(R.id.chat_msg_local_voice_msg_play);
							holder.vmv_stop = (ImageView)convertView.findViewById(R.id.chat_msg_local_voice_msg_stop);
							holder.vmv_time = (TextView)convertView.findViewById(R.id.chat_msg_local_voice_msg_time);
							holder.time = (TextView)convertView.findViewById(R.id.chat_msg_local_voice_time);
							holder.failure = (ImageView)convertView.findViewById(R.id.chat_msg_local_voice_failure);
							holder.replyTips = (TextView)convertView.findViewById(R.id.admin_reply_tips);
							break;
					}
					if(convertView != null)
						convertView.setOnClickListener(clickListener);
					break;
				case kTARGET://对方消息
					switch(MsgContentType.values()[entity.getType()])
					{
						case kTEXT:
							convertView = inflater.inflate(R.layout.chat_msg_remote_text, parent, false);

							// The remote text bubble id comes from the ui module's R, not the host
							// R.
							holder.contentLayout = (MyBubblePhotoView)convertView.findViewById(com.welrorel.ui.R.id.chat_remote_text_content_layout);
							holder.contentText = (TextView)convertView.findViewById(R.id.chat_remote_text_content);
							holder.photo = (ImageView)convertView.findViewById(R.id.chat_remote_text_photo_admin);
							holder.time = (TextView)convertView.findViewById(R.id.chat_remote_text_time);
							break;
						case kVOICE:
							convertView = inflater.inflate(R.layout.chat_msg_remote_voice, parent, false);

							holder.contentLayout = (MyBubblePhotoView)convertView.findViewById(R.id.chat_remote_voice_content_layout);

							holder.vmv_line = (VoiceMessageView)convertView.findViewById(R.id.chat_msg_remote_voice_msg_line);

							holder.vmv_play = (ImageView)convertView.findViewById(R.id.chat_msg_remote_voice_msg_play);
							holder.vmv_stop = (ImageView)convertView.findViewById(R.id.chat_msg_remote_voice_msg_stop);
							holder.vmv_time = (TextView)convertView.findViewById(R.id.chat_msg_remote_voice_msg_time);
							holder.time = (TextView)convertView.findViewById(R.id.chat_msg_remote_voice_time);
							holder.photo = (ImageView)convertView.findViewById(R.id.chat_remote_voice_photo_admin);
							break;
						case kTYPING:
							// The typing row's layout and photo id come from the ui module's R.
							convertView = inflater.inflate(com.welrorel.ui.R.layout.chat_msg_remote_typing, parent, false);

							holder.photo = (ImageView)convertView.findViewById(com.welrorel.ui.R.id.chat_remote_typing_photo);

							break;
						case kTUTORIAL:
							convertView = inflater.inflate(R.layout.chat_msg_admin_how_to_play, parent, false);
							holder.contentLayout = (MyBubblePhotoView)convertView.findViewById(R.id.chat_admin_how_to_play_content_layout);
							holder.time = (TextView)convertView.findViewById(R.id.chat_admin_how_to_play_time);
							holder.photo = (ImageView)convertView.findViewById(R.id.chat_admin_how_to_play_photo_admin);

					}
					if(convertView != null)
						convertView.setOnClickListener(clickListener);
					break;
			}

			// Stores the holder so a later bind of this row can skip the findViewById calls.
			if(convertView != null)
				convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}

		// Typing rows inflate no time view, so the null check lets them skip the timestamp.
		if(holder.time != null){
			holder.time.setVisibility(entity.isDisplayTime() ? View.VISIBLE : View.GONE);

			if(entity.isDisplayTime())
			{
				Date date = new Date(entity.getCreateTime());
				holder.time.setText(CommonUtils.getDayString(date));
		}
	}

		// Every listener and tag is set again on each bind, because a recycled row still carries
		// those of the message it showed before.
		switch(MsgOwnType.values()[entity.getOwn()])
		{
			case kME:
				switch(MsgContentType.values()[entity.getType()])
				{
					case kTEXT:
						holder.contentText.setText(entity.getMessage());
						Pattern phoneNumber = Pattern.compile(PHONE_NUMBER_PATTERN);
						// Web and email links are added first; the second call adds phone links
						// using the regex above, prefixing the matched text with the given scheme
						// string.
						Linkify.addLinks(holder.contentText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
						Linkify.addLinks(holder.contentText, phoneNumber, "afscnpn:");
						// The long-click listener reads the message back from this tag.
						holder.contentLayout.setTag(entity);
						holder.contentLayout.setOnLongClickListener(longClickListener);
						holder.contentLayout.setOnClickListener(clickListener);
						break;
					case kVOICE:
						// The voice line view is wired to this row's bubble, buttons and duration
						// text before initActions, so its playback controls act on the views of
						// this row.
						holder.vmv_line.setProgressView(holder.contentLayout);
						holder.vmv_line.setPlayView(holder.vmv_play);
						holder.vmv_line.setStopView(holder.vmv_stop);
						holder.vmv_line.setTimeView(holder.vmv_time);
						holder.vmv_line.setVoiceEntity(entity);
						holder.vmv_line.initActions();

						// Each part of the voice bubble carries the entity and the same long-click
						// listener, so a long press anywhere on it opens the same overlay.
						holder.contentLayout.setTag(entity);
						holder.contentLayout.setOnLongClickListener(longClickListener);
						holder.vmv_line.setTag(entity);
						holder.vmv_stop.setTag(entity);
						holder.vmv_play.setTag(entity);
						holder.vmv_time.setTag(entity);
						holder.vmv_line.setOnLongClickListener(longClickListener);
						holder.vmv_stop.setOnLongClickListener(longClickListener);
						holder.vmv_play.setOnLongClickListener(longClickListener);
						holder.vmv_time.setOnLongClickListener(longClickListener);
						break;
				}
				/**
				 * 由于只有我的消息存在重新发送，所以在我的消息上进行处理
				 */
				holder.failure.setTag(entity);
				// Send state decides between spinner and failure icon. Only a failed message gets
				// the tap handler, which opens a sheet to resend the entity stored in the icon's
				// tag.
				switch(SendFlags.values()[entity.getSendFlags()])
				{
					case kSENDING:
						holder.failure.setVisibility(View.GONE);
						holder.progressBar.setVisibility(View.VISIBLE);
						break;
					case kSUCCESS:
						holder.failure.setVisibility(View.GONE);
						holder.progressBar.setVisibility(View.GONE);
						break;
					case kFAILURE:
						holder.failure.setVisibility(View.VISIBLE);
						holder.progressBar.setVisibility(View.GONE);
						holder.failure.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The message is read from the tag rather than captured, so the
								// handler acts on whatever message the icon was last bound to.
								final   AdminMessageHistoryEntity item = (AdminMessageHistoryEntity)v.getTag();
								final  SheetAction sheetAction =new SheetAction(_activity);
						  sheetAction.setTitle(_activity.getString(R.string.chat_msg_resend_title));
						  sheetAction.addButton(_activity.getString(R.string.chat_msg_resend), new View.OnClickListener() {
							  @Override
							  public void onClick(View v) {
									AdminMessageDataProxy.simpleReSendMessages(item);
								  sheetAction.dismiss();
							  }
						  });
							sheetAction.show();

							}
						});
						break;
				}
				
				// The flag was computed in messageStateRefresh; messages that are not own or not
				// sent keep whatever value the entity already holds.
				holder.replyTips.setVisibility(entity.isDisplayReplyTips() ? View.VISIBLE : View.GONE);
				break;
			case kTARGET:
				holder.photo.setVisibility(View.VISIBLE);

				// The admin avatar follows the player's gender: a female player sees the male
				// icon, and any other value shows the female icon.
				if(PlayerProxy.get().getGender() == Gender.FEMALE.getValue()){
					holder.photo.setImageResource(R.drawable.ic_admin_male);
				}else{
					holder.photo.setImageResource(R.drawable.ic_admin_female);
				}

				// Tapping the avatar opens FriendDetailActivity without any extras.
				holder.photo.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(_activity, FriendDetailActivity.class);
						_activity.startActivity(intent);
					}
					
				});
				
				switch(MsgContentType.values()[entity.getType()])
				{
					case kVOICE:
						holder.vmv_line.setProgressView(holder.contentLayout);
						holder.vmv_line.setPlayView(holder.vmv_play);
						holder.vmv_line.setStopView(holder.vmv_stop);
						holder.vmv_line.setTimeView(holder.vmv_time);
						holder.vmv_line.setVoiceEntity(entity);
						holder.vmv_line.initActions();
						
						holder.contentLayout.setTag(entity);
						holder.contentLayout.setOnLongClickListener(longClickListener);

						holder.vmv_line.setTag(entity);
						holder.vmv_stop.setTag(entity);
						holder.vmv_play.setTag(entity);
						holder.vmv_time.setTag(entity);
						holder.vmv_line.setOnLongClickListener(longClickListener);
						holder.vmv_stop.setOnLongClickListener(longClickListener);
						holder.vmv_play.setOnLongClickListener(longClickListener);
						holder.vmv_time.setOnLongClickListener(longClickListener);

						break;
					case kTYPING:
						// The animation is started only if the content image exists and has an
						// AnimationDrawable background.
						AnimationDrawable anim = holder.contentImage != null ? (AnimationDrawable)holder.contentImage.getBackground() : null;
						if (anim != null)
						{
							anim.start();
						}
						break;
					// A tap on the tutorial bubble starts PlayTutorialActivity; this row has no
					// long-click handler.
					case kTUTORIAL:
						holder.contentLayout.setTag(entity);
						holder.contentLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								_activity.startActivity(new Intent(_activity, PlayTutorialActivity.class));
							}
						});
						break;
					// Any remote content kind not matched above is treated as HTML text.
					default://kTEXT:
						String content = entity.getMessage();
						// Paragraph tags are stripped before parsing, so the text is not wrapped
						// in paragraph spacing; other tags go to Html.fromHtml with the custom tag
						// handler.
						content = content.replaceAll("<p>", "").replaceAll("</p>", "");
						Spanned span = Html.fromHtml(content, null, new HtmlTagHandler());
						holder.contentText.setText(span);
						holder.contentLayout.setTag(entity);
						holder.contentLayout.setOnLongClickListener(longClickListener);
						holder.contentLayout.setOnClickListener(clickListener);
						break;
				}
				break;
		}
		
		return convertView;
	}
	
	/**
	 * The returned listener consumes every long press. When an overlay is already open it does
	 * nothing more, so only one overlay exists at a time.
	 */
	private OnLongClickListener getMessageLongClickListener(final ViewGroup parent, final MsgContentType type)
	{
		OnLongClickListener clickListener = new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view)
			{
				if(_messageOperationLayout == null)
				{
					LayoutInflater inflater = (LayoutInflater)_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// The message comes from the long-pressed view's tag, set during getView.
					final AdminMessageHistoryEntity afem = (AdminMessageHistoryEntity)view.getTag();
					_messageOperationLayout = inflater.inflate(R.layout.message_operation, parent, false);
					
					if (type == MsgContentType.kVOICE)
					{
						final View operationLayoutVoice = _messageOperationLayout.findViewById(R.id.voice_message_operation_layout);
						
						// Kept invisible until the posted runnable runs after layout, when the
						// overlay has a measured width and height to place it with.
						operationLayoutVoice.setVisibility(View.INVISIBLE);
						
						operationLayoutVoice.post(new Runnable() {
							@Override
							public void run()
							{
								// Centres the overlay horizontally over the pressed view, then
								// keeps a 5 dp right margin: on a 1080 px screen with a 300 px
								// overlay and a 5 dp margin of 15 px, any x above 765 becomes 765.
								float x = CommonUtils.getRealX(view) - operationLayoutVoice.getWidth() / 2.0f + view.getWidth() / 2.0f;
								if(x+operationLayoutVoice.getWidth() + LocalDisplay.dp2px(5) > DeviceHelper.SCREEN_WIDTH_PIXELS)
								{
									x = DeviceHelper.SCREEN_WIDTH_PIXELS - operationLayoutVoice.getWidth() - LocalDisplay.dp2px(5);
								}

								// Real coordinates are converted into the root's space by
								// subtracting the chat top's y, and the overlay is lifted by its
								// own height to sit just above the message.
								operationLayoutVoice.setY(CommonUtils.getRealY(view) - CommonUtils.getRealY(_chatTop) - operationLayoutVoice.getHeight());
								operationLayoutVoice.setX(x);
								operationLayoutVoice.setVisibility(View.VISIBLE);
							}
						});

						View operationDelete = _messageOperationLayout.findViewById(R.id.voice_message_operation_delete);
						// Deletes through the proxy, then reloads the full list without a typing
						// entry and redraws; the second close is a no-op because setEntities
						// already removed the overlay.
						operationDelete.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								AdminMessageDataProxy msgProxy = AdminMessageDataProxy.get();
								msgProxy.delMsg(afem);
								List<AdminMessageHistoryEntity> entities = msgProxy.getMessage();

								setEntities(entities, null);
								notifyDataSetChanged();
								closeOperationLayout();
							}
						});

						final TextView operationMode = (TextView)_messageOperationLayout.findViewById(R.id.voice_message_operation_mode);
						
						// The label offers the opposite of the current speaker state, and a tap
						// toggles it, shows the speaker tip and closes the overlay.
						boolean speakerOn = SoundPlayer.get().isSpeakerOn();
						
						if(speakerOn)
						{
							operationMode.setText(R.string.chat_activity_speaker_off);
						}
						else
						{
							operationMode.setText(R.string.chat_activity_speaker_on);
						}
						
						operationMode.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								
								if(SoundPlayer.get().isSpeakerOn())
								{
									SoundPlayer.get().closeSpeaker();
								}
								else
								{
									SoundPlayer.get().openSpeaker();
								}
								MyFacade.get().sendUINotification("UiSHOW_SPEAKER_TIPS");
								closeOperationLayout();
							}
						});

						
					}
					else if (type == MsgContentType.kTEXT)
					{
						boolean isbelow = false;
						View operationLayoutDC = null;
						// A message whose top is in the upper quarter of the screen would push an
						// overlay above it off the top, so the "down" variant is placed below it
						// instead. On a 1920 px tall screen the threshold is 480 px.
						if(CommonUtils.getRealY(view) < DeviceHelper.SCREEN_HEIGHT_PIXELS / 4.0f)
						{
							isbelow = true;
							operationLayoutDC = _messageOperationLayout.findViewById(R.id.message_operation_layout_dc_down);
						}
						else{
							operationLayoutDC = _messageOperationLayout.findViewById(R.id.message_operation_layout_dc);
						}
						operationLayoutDC.setVisibility(View.INVISIBLE);


						final boolean finalIsbelow = isbelow;
						final  View finalOperationLayoutDC = operationLayoutDC;
						operationLayoutDC.post(new Runnable() {
							@Override
							public void run() {
								if(finalIsbelow)
								{
									// Below: the overlay's top is set at the message's bottom
									// edge, in the root's coordinate space.
									finalOperationLayoutDC.setY(CommonUtils.getRealY(view) + view.getHeight() - CommonUtils.getRealY(_chatTop));
								}
								else{
									finalOperationLayoutDC.setY(CommonUtils.getRealY(view) - CommonUtils.getRealY(_chatTop) - finalOperationLayoutDC.getHeight());
								}
								// Centred on the message with no clamping at the screen edges,
								// unlike the voice overlay.
								finalOperationLayoutDC.setX(CommonUtils.getRealX(view) - finalOperationLayoutDC.getWidth() / 2.0f + view.getWidth() / 2.0f);

								finalOperationLayoutDC.setVisibility(View.VISIBLE);

							}
						});

						// The delete and copy buttons must come from the same variant, above or
						// below, as the layout that was made visible.
						final   View   operationDelete = _messageOperationLayout.findViewById(isbelow?R.id.message_operation_delete_down : R.id.message_operation_delete);
						operationDelete.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								AdminMessageDataProxy msgProxy = AdminMessageDataProxy.get();
								msgProxy.delMsg(afem);
								List<AdminMessageHistoryEntity> entities = msgProxy.getMessage();
								setEntities(entities, null);
								notifyDataSetChanged();
								closeOperationLayout();
							}
						});


						View operationCopy = _messageOperationLayout.findViewById(isbelow?R.id.message_operation_copy_down : R.id.message_operation_copy);
						operationCopy.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								ClipboardManager cm = (ClipboardManager)_activity.getSystemService(Context.CLIPBOARD_SERVICE);
								// Copies the raw stored message text, not the linkified or
								// HTML-rendered text shown in the row.
								ClipData clipData = ClipData.newPlainText("COPY", afem.getMessage());
								cm.setPrimaryClip(clipData);
								closeOperationLayout();
							}
						});

					}
					else
					{
						// Other content kinds get only a delete option, placed above or below by
						// the same quarter-screen rule as text.
						boolean isbelow = false;
						View operationLayoutDC = null;

						if(CommonUtils.getRealY(view) < DeviceHelper.SCREEN_HEIGHT_PIXELS / 4.0f)
						{
							isbelow = true;
							operationLayoutDC = _messageOperationLayout.findViewById(R.id.message_operation_layout_delete_down);
						}
						else{
							operationLayoutDC = _messageOperationLayout.findViewById(R.id.message_operation_layout_delete);
						}
						operationLayoutDC.setVisibility(View.INVISIBLE);


						final boolean finalIsbelow = isbelow;
						final  View finalOperationLayoutDC = operationLayoutDC;
						operationLayoutDC.post(new Runnable() {
							@Override
							public void run() {
								if(finalIsbelow)
								{
									finalOperationLayoutDC.setY(CommonUtils.getRealY(view) + view.getHeight() - CommonUtils.getRealY(_chatTop));
								}
								else{
									finalOperationLayoutDC.setY(CommonUtils.getRealY(view) - CommonUtils.getRealY(_chatTop) - finalOperationLayoutDC.getHeight());
								}
								finalOperationLayoutDC.setX(CommonUtils.getRealX(view) - finalOperationLayoutDC.getWidth() / 2.0f + view.getWidth() / 2.0f);

								finalOperationLayoutDC.setVisibility(View.VISIBLE);

							}
						});
						// Here the whole delete layout acts as the delete button.
						operationLayoutDC.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								AdminMessageDataProxy msgProxy = AdminMessageDataProxy.get();
								msgProxy.delMsg(afem);
								List<AdminMessageHistoryEntity> entities = msgProxy.getMessage();
								setEntities(entities, null);
								notifyDataSetChanged();
								closeOperationLayout();
							}
						});
					}
					
					// A tap on any part of the overlay not handled by a button above closes it.
					_messageOperationLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							closeOperationLayout();
						}
					});
					// The overlay is added over the whole chat root, not inside the list row, so
					// closeOperationLayout removes it from _root.
					_root.addView(_messageOperationLayout);
				}
				return true;
			}
		};
		return clickListener;
	}
}
