/*
 * Keeps the signed-in user's chat history in a database table of MessageHistoryEntity rows and
 * mirrors the conversation with the selected friend in an in-memory list ordered oldest first. The
 * addPendingMessage overloads build outgoing messages and save them as pending. beginSendMessage,
 * resendMessage and setSendMessageState then move them through sending to success or failure.
 * Incoming server messages go through addMessage or addVoiceMessage, which drop duplicates by a
 * content hash. fetchMessages pages older rows into the front of the list and fetchNewerMessages
 * appends newer incoming rows, both skipping hashes already held. A single call record, typing
 * indicators and picture previews are kept as separate instance state, and the proxy is reached
 * through get(), which registers it with the facade on first use.
 */
package com.welrorel.chat.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.welrorel.album.model.AlbumItem;
import com.welrorel.chat.emotion.EmotionItem;
import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.AdminMessageHistoryEntity;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.coredata.entities.MessageHistoryEntity;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.thrift.Msg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.DbManager;
import org.xutils.common.util.LogUtil;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

/**
 * Several methods synchronize on this instance around database saves and around reads and writes
 * of the in-memory message list.
 */
public class MessageDataProxy extends Proxy {

	public static final String NAME = "msg_history";
	/**
	 * Page size for fetchMessages() and therefore for the first page loaded by initialMessage.
	 */
	public static final int PULL_REFRESH_COUNT = 10;
	/**
	 * code is the value written to the type column and read from the incoming payload's "type"
	 * key. For kTEXT through kNULL the ordinal equals the code, so setType(kVOICE.ordinal())
	 * stores 7. kLOCATION has ordinal 12 but code 1000, so it must always be stored through code.
	 */
	public enum MsgContentType {
		kTEXT(0), kYO(1), kPICTURE(2), kEMOTION(3), kDRAFT(4), kVIDEO(5), kAUDIO(
				6), kVOICE(7), kTYPING(8), kDELETE(9), kTUTORIAL(10), kNULL(11), kLOCATION(1000) , ;

		MsgContentType(int type) {
			this.code = type;
		}

		public int code;

		/**
		 * Any unmapped code, including 11, negative values or codes added on the sender side,
		 * falls to kNULL, so callers can test one constant for both unset and unknown types.
		 */
		public static MsgContentType getType(int code) {
			switch (code) {
			case 0:
				return kTEXT;
			case 1:
				return kYO;
			case 2:
				return kPICTURE;
			case 3:
				return kEMOTION;
			case 4:
				return kDRAFT;
			case 5:
				return kVIDEO;
			case 6:
				return kAUDIO;
			case 7:
				return kVOICE;
			case 8:
				return kTYPING;
			case 9:
				return kDELETE;
			case 10:
				return kTUTORIAL;
			case 1000:
				return kLOCATION  ;
			default:
				return kNULL;
			}
		}
	}

	/**
	 * Stored as ordinals in recvFlags, so reordering these constants changes the meaning of rows
	 * already saved. The history queries skip kPENDING rows.
	 */
	public enum RecvFlags {
		kPENDING, kSUCCESS
	};

	/**
	 * Lifecycle stored as ordinals: kPENDING on creation, kSENDING in beginSendMessage or
	 * resendMessage, then kSUCCESS or kFAILURE through setSendMessageState. getLatestMessage also
	 * turns leftover kSENDING rows into kFAILURE.
	 */
	public enum SendFlags {
		kPENDING, kSENDING, kSUCCESS, kFAILURE
	};

	/**
	 * Stored as an ordinal in the own column. kME marks rows created locally and kTARGET marks
	 * rows received from the friend.
	 */
	public enum MsgOwnType {
		kME, kTARGET, sBE_REMOVED
	};

	public enum MsgSpecialType {
		NORMAL, INTIMACY_DANGER
	};

	/**
	 * Stored as an ordinal in rtcType of the call record and used by setCallType and getText to
	 * choose the displayed call text.
	 */
	public enum RTCType {
		kCANCEL, kACCEPTED, kREFUSED, kNoAnswer, kNOT_CONNECTED,
		kCallInNoAnswer,kBusy
	}
	
	/**
	 * Does nothing when a proxy is already registered, so repeated calls keep the existing
	 * instance and its in-memory state.
	 */
	public static void register() {
		if (!MyFacade.get().hasProxy(NAME)) {
			MyFacade.get().registerProxy(new MessageDataProxy());
		}
	}

	/**
	 * Drops the instance with its lists and typing map; the next get() registers a fresh, empty
	 * proxy.
	 */
	public static void remove() {
		MyFacade.get().removeProxy(NAME);
	}

	public static MessageDataProxy get() {
		if (!MyFacade.get().hasProxy(NAME)) {
			register();
		}
		return (MessageDataProxy) MyFacade.get().retrieveProxy(NAME);
	}
	
	/**
	 * sendTime is the time passed in with the typing event; localTime is the device clock when the
	 * event was recorded.
	 */
	public class TypingCase {
		public long sendTime;
		public long localTime;
		
		public TypingCase( long sendTime , long localTime ) {
			this.sendTime = sendTime;
			this.localTime = localTime;
		}
		
	};
	
	/**
	 * Keyed by the typing user's uid; an entry's presence alone means that user is shown as
	 * typing.
	 */
	private HashMap<String,TypingCase> receiveTypingMap = new HashMap<String, MessageDataProxy.TypingCase>();
	/**
	 * Conversation with the selected friend, oldest first. fetchMessages reads the first element
	 * as its cursor and prepends, while fetchNewerMessages reads the last element and appends, so
	 * this order must be kept.
	 */
	private List<MessageHistoryEntity> _messages = new ArrayList<MessageHistoryEntity>();
	/**
	 * Friend uids already handled by getLatestMessage, so its sending-to-failure pass runs once
	 * per friend for the life of this proxy.
	 */
	private HashSet<String> firstReadSet = new HashSet<String>();
	/**
	 * Current call record, replaced by each createCall; the other call methods do nothing with it
	 * while it is null.
	 */
	private MessageHistoryEntity _entityRTC;

	/**
	 * Picture messages for the image viewer, with selectedIndex as the position of the picture to
	 * open first.
	 */
	private List<MessageHistoryEntity> _previews = new ArrayList<MessageHistoryEntity>();
	private int selectedIndex = 0;

	public MessageDataProxy() {
		super(NAME, null);
	}

	@Override
	public void onRegister() {
		super.onRegister();
	}

	@Override
	public void onRemove() {
		super.onRemove();
	}

	/**
	 * Matches on all five columns. A database error yields false, so callers go on to try saving
	 * the row.
	 */
	public boolean checkIfExist(MessageHistoryEntity msg) {
		boolean isExist = false;
		try {
			long count = MyFacade.getDB().selector(MessageHistoryEntity.class)
					.where("UID", "==", msg.getUID())
					.and("friendUID", "==", msg.getFriendUID())
					.and("message", "==", msg.getMessage())
					.and("md5", "==", msg.getMd5())
					.and("createTime", "==", msg.getCreateTime()).count();
			isExist = count != 0;
		} catch (DbException e) {
			LogUtil.e(e.getMessage(), e);
		}
		return isExist;
	}

	/**
	 * The entity is removed from the list only after the database delete succeeds.
	 */
	public void delMsg(MessageHistoryEntity msg) {
		try {
			MyFacade.getDB().delete(msg);
			_messages.remove(msg);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The whole in-memory list is cleared, whatever friendUID is and even when the database delete
	 * throws.
	 */
	public void deleteMessages(String uid, String friendUID) {
		WhereBuilder wb = WhereBuilder.b("UID", "==", uid).and("friendUID",
				"==", friendUID);
		try {
			MyFacade.getDB().delete(MessageHistoryEntity.class, wb);
		} catch (DbException e) {
			e.printStackTrace();
		}
		_messages.clear();
	}

	/**
	 * Hashes uid+friendUID+msg, parses the hex digest as a positive BigInteger and keeps its low
	 * 64 bits via longValue, so the result may be negative. An empty digest gives -1. Equal inputs
	 * always give equal values, which obtain and checkIfExist depend on.
	 */
	private long generateMD5(String uid, String friendUID, String msg) {
		String md5_s = uid + friendUID + msg;
		String md5_ret = CommonUtils.generateMD5(md5_s);
		if (md5_ret.isEmpty()) {
			return -1;
		} else {
			BigInteger hex = new BigInteger(md5_ret, 16);
			return hex.longValue();
		}
	}

	/**
	 * The recipient is the currently selected friend, so a friend must be selected before calling.
	 */
	public void addPendingMessage(MsgContentType type, String msg) {
		String uid = PlayerProxy.get().getUID();
		String friendUID = PeopleAccessor.get().getSelectFriend().getUid();
		addPendingMessage( uid ,friendUID, type.code, msg ,System.currentTimeMillis() );
	}
	
	/**
	 * The JSON starts with the album's thumb and image paths; when the image is recompressed
	 * below, both keys are replaced by the path of the cache file.
	 */
	public void addPendingMessage(MsgContentType type, AlbumItem item) {
		String uid = PlayerProxy.get().getUID();
		String friendUID = PeopleAccessor.get().getSelectFriend().getUid();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("thumb", item.thumbPath);
			jsonObject.put("image", item.imagePath);
		} catch (JSONException e) {
			LogUtil.e(e.getMessage());
		}
		
		// size is in bytes with integer division, so 205824 bytes (201 KB) is recompressed and
		// 204800 bytes (200 KB) is not. A size of 0 is also recompressed, and nondestructive items
		// always keep the original file.
		if( !item.nondestructive && ((item.size / 1024) > 200 || item.size == 0) ) {
			float width = item.width;
			float height = item.height;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			Bitmap bmp = null;
			// Very narrow or wide images, with ratio at most 0.3 or at least 3, and images that
			// already fit 960x1280 are decoded at full size; they are still re-encoded as JPEG at
			// quality 60 below.
			if( width / height <= 0.3 || width / height >= 3 || ( width <= 960 && height <= 1280 ) ){
				options.inJustDecodeBounds = false;
				bmp = BitmapFactory.decodeFile(item.imagePath, options);
			} else {
				// Portrait box is 960x1280. When only one side is too large, that side is pinned
				// and the other is scaled to keep the aspect ratio: 800x2000 gives maxWidth
				// 1280*800/2000 = 512, a 512x1280 box.
				float maxWidth = 960;
				float maxHeight = 1280;
				if( height > width ) {
					if( width <= 960 && height > 1280 ) {
						maxWidth = maxHeight * width / height ;
					} else if( width > 960 && height <= 1280 ) {
						maxHeight = maxWidth * height / width ;
					} else if( width > 960 && height > 1280 ) {
						// Both sides too large: for 2000x3000, 2000/1280 = 1.5625 is not above
						// 3000/960 = 3.125, so maxHeight becomes 960*3000/2000 = 1440 and the box
						// is 960x1440.
						if( ( width / maxHeight > height / maxWidth ) ) {
							maxWidth = maxHeight * width / height ;
						} else {
							maxHeight = maxWidth * height / width ;
						}
					}
				} else {
					// Landscape uses the same rules with the box turned to 1280x960.
					maxWidth = 1280;
					maxHeight = 960;
					if( width <= 1280 && height > 960 ) {
						maxWidth = maxHeight * width / height ;
					} else if( width > 1280 && height <= 960 ) {
						maxHeight = maxWidth * height / width ;
					} else if( width > 1280 && height > 960 ) {
						if( ( width / maxHeight > height / maxWidth ) ) {
							maxWidth = maxHeight * width / height ;
						} else {
							maxHeight = maxWidth * height / width ;
						}
					}
				}
				options.inJustDecodeBounds = false;
				// The sample size travels in options into the BitmapFactory fallback decode below.
				options.inSampleSize = calculateInSampleSize(options, (int) maxWidth, (int) maxHeight);
				
				// Loads with EXIF orientation applied and power-of-two subsampling toward the box.
				// If this returns null, the fallback decodes the file and crops it to exactly the
				// box with extractThumbnail, which recycles the decoded input.
				bmp = ImageLoader.getInstance().loadImageSync(
						Uri.fromFile(new File(item.imagePath)).toString(),
						new ImageSize((int)maxWidth, (int)maxHeight),
						new DisplayImageOptions.Builder()
						.considerExifParams(true)
						.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build());
				if (bmp == null) {
					bmp = ThumbnailUtils
							.extractThumbnail(
									BitmapFactory.decodeFile(
											item.imagePath,
											options), (int)maxWidth,
									(int)maxHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
				}
				
			}
			

			// When no bitmap was produced, the JSON keeps the original album paths and the
			// original file is sent.
			if (bmp != null) {
				// Named from the hash of uid, friend and the JSON still holding the original
				// paths, so the same album image sent to the same friend maps to the same file,
				// which is overwritten.
				File file = new File(ImageDirectory.MY_ALBUM_CACHE_DIR,
						generateMD5(uid, friendUID, jsonObject.toString()) + ".jpg");
				String path = file.getAbsolutePath();
				try {
					jsonObject.put("thumb", path);
					jsonObject.put("image", path);
				} catch (JSONException e1) {
					LogUtil.e(e1.getMessage());
				}
				try {
					FileOutputStream fileOutputStream = new FileOutputStream(file);
					bmp.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream);
					fileOutputStream.flush();
					fileOutputStream.close();
					// The bitmap is recycled only after the JPEG is written and the stream is
					// closed.
					bmp.recycle();
				} catch (IOException e) {
					LogUtil.e(e.getMessage());
				}
			}
		}
		
		addPendingMessage( uid ,friendUID, type.code, jsonObject.toString() , System.currentTimeMillis() );
	}

	/**
	 * Returns 1 when the image fits. Otherwise it takes the smaller of the rounded ratios:
	 * 4000x3000 with a 1280x960 request gives round(3.125) = 3 for both, so 3.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	/**
	 * Stores the raw bytes through setVoice and also their UTF-8 decoding as the message. Unlike
	 * the other overloads, the hash omits the creation time, so identical recordings to one friend
	 * share a hash. playFlags is 1 because the sender's own clip counts as played.
	 */
	public void addPendingMessage(MsgContentType type, byte[] voiceDatas) {
		String uid = PlayerProxy.get().getUID();
		String friendUID = PeopleAccessor.get().getSelectFriend().getUid();
		String msg = "";
		try {
			msg = new String(voiceDatas,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.d(e.getMessage());
		}
		long CreateTime = System.currentTimeMillis();

		long md5 = generateMD5(uid, friendUID, msg);
		MessageHistoryEntity localMessage = new MessageHistoryEntity();
		localMessage.setMsgId(-1);
		localMessage.setUID(uid);
		localMessage.setType(type.code);
		localMessage.setFriendUID(friendUID);
		localMessage.setMessage(msg);
		localMessage.setCreateTime(CreateTime);
		localMessage.setPlayFlags(1);
		localMessage.setMd5(md5);
		localMessage.setVoice(voiceDatas);
		localMessage.setAppState(0);
		localMessage.setRecvFlags(RecvFlags.kSUCCESS.ordinal());
		localMessage.setSendFlags(SendFlags.kPENDING.ordinal());
		localMessage.setOwn(MsgOwnType.kME.ordinal());
		localMessage.setSpecialType(MsgSpecialType.NORMAL.ordinal());
		localMessage.setReadFlags(1);

		synchronized (this) {
			try {
				MyFacade.getDB().save(localMessage);
			} catch (DbException e) {
				LogUtil.e(e.getMessage(), e);
			}
		}
		LogUtil.d("sendMessage: add message in SQL");

	}

	/**
	 * lat and lng are stored as strings, and the recipient is passed in rather than taken from the
	 * selected friend.
	 */
	public void addPendingMessage(String friendUID, MsgContentType type,
			double lat, double lng, String title, String desc, String imageUrl) {

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("lat", String.valueOf(lat));
			jsonObject.put("lng", String.valueOf(lng));
			jsonObject.put("title", title);
			jsonObject.put("desc", desc);
			jsonObject.put("imageUrl", imageUrl);
		} catch (JSONException e) {
			LogUtil.e(e.getMessage());
		}
		String uid = PlayerProxy.get().getUID();
		addPendingMessage(uid, friendUID, type.code, jsonObject.toString(),
				System.currentTimeMillis());
	}
	
	
	/**
	 * Stores the emotion's package, type, key and names so the receiver can locate the same
	 * emotion.
	 */
	public void addPendingMessage(MsgContentType type, EmotionItem emotion) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("package", emotion.packageName);
			jsonObject.put("type", emotion.type);
			jsonObject.put("key", emotion.key);
			jsonObject.put("name", emotion.name);
			jsonObject.put("name_zh", emotion.name_zh);
		} catch (JSONException e) {
			LogUtil.e(e.getMessage());
		}
		String uid = PlayerProxy.get().getUID();
		String friendUID = PeopleAccessor.get().getSelectFriend().getUid();
		addPendingMessage(uid, friendUID, type.code, jsonObject.toString(),
                System.currentTimeMillis());
	}

	/**
	 * color is stored as an int, the same form addMessage writes when it rebuilds an incoming kYO
	 * payload.
	 */
	public void addPendingMessage( String friendUID , MsgContentType type ,int color ,String font) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("color", color);
			jsonObject.put("font", font);
		} catch (JSONException e) {
			LogUtil.e(e.getMessage());
		}
		String uid = PlayerProxy.get().getUID();
		addPendingMessage(uid, friendUID, type.code, jsonObject.toString(),
                System.currentTimeMillis());
	}
	
	/**
	 * The hash covers message plus CreateTime, so sending the same text twice gives two hashes.
	 * msgId -1 means no server id yet, and readFlags 1 keeps own messages out of unread counts.
	 * The row is only saved as kPENDING; it enters the in-memory list in beginSendMessage.
	 */
	private void addPendingMessage(String uid, String friendUID, int type,
			String message, long CreateTime) {
		long md5 = generateMD5(uid, friendUID, message + CreateTime);
		MessageHistoryEntity localMessage = new MessageHistoryEntity();
		localMessage.setMsgId(-1);
		localMessage.setUID(uid);
		localMessage.setType(type);
		localMessage.setFriendUID(friendUID);
		localMessage.setMessage(message);
		localMessage.setCreateTime(CreateTime);
		localMessage.setMd5(md5);
		localMessage.setAppState(0);
		localMessage.setRecvFlags(RecvFlags.kSUCCESS.ordinal());
		localMessage.setSendFlags(SendFlags.kPENDING.ordinal());
		localMessage.setOwn(MsgOwnType.kME.ordinal());
		localMessage.setSpecialType(MsgSpecialType.NORMAL.ordinal());
		localMessage.setReadFlags(1) ;

		synchronized (this) {
			try {
				MyFacade.getDB().save(localMessage);
			} catch (DbException e) {
				LogUtil.e(e.getMessage(), e);
			}
		}
		LogUtil.d("sendMessage: add message in SQL");
	}

	/**
	 * get all messages need to be sent.
	 * 
	 */
	public List<MessageHistoryEntity> getNeedSendMessage() {
		// Covers every friend of the current user. The result is null after a database error, so
		// callers must check for null.
		String uid = PlayerProxy.get().getUID();
		synchronized (this) {
			List<MessageHistoryEntity> _needSends = null;
			try {
				_needSends = MyFacade
						.getDB()
						.selector(MessageHistoryEntity.class)
						.where("UID", "==", uid)
						.and("sendFlags", "==", SendFlags.kPENDING.ordinal())
						.and("own", "==", MsgOwnType.kME.ordinal()).findAll();
			} catch (DbException e) {
				LogUtil.e(e.getMessage());
			}
			return _needSends;
		}
	}
	
	/**
	 * Same query for kSENDING rows; getLatestMessage marks these as failed.
	 */
	public List<MessageHistoryEntity> getSendingMessage() {
		String uid = PlayerProxy.get().getUID();
		synchronized (this) {
			List<MessageHistoryEntity> _needSends = null;
			try {
				_needSends = MyFacade
						.getDB()
						.selector(MessageHistoryEntity.class)
						.where("UID", "==", uid)
						.and("sendFlags", "==", SendFlags.kSENDING.ordinal())
						.and("own", "==", MsgOwnType.kME.ordinal()).findAll();
			} catch (DbException e) {
				LogUtil.e(e.getMessage());
			}
			return _needSends;
		}
	}

	/**
	 * The flag is set on the entity before locking. The entity is appended to the list, in the
	 * newest position, only when the database update succeeds.
	 */
	public void beginSendMessage(MessageHistoryEntity msg) {
		msg.setSendFlags(SendFlags.kSENDING.ordinal());
		synchronized (this) {
			try {
				MyFacade.getDB().update(msg);
				_messages.add(msg);
			} catch (DbException e) {
				LogUtil.e(e.getMessage());
			}
		}
	}

	/**
	 * createTime moves to now so the row sorts as newest, while its md5 keeps the original value.
	 * The entity is not added to the in-memory list here.
	 */
	public void resendMessage(MessageHistoryEntity msg) {
		msg.setCreateTime(System.currentTimeMillis());
		msg.setSendFlags(SendFlags.kSENDING.ordinal());
		try {
			MyFacade.getDB().update(msg);
		} catch (DbException e) {
			LogUtil.e(e.getMessage(), e);
		}
	}

	/**
	 * A null message is ignored.
	 */
	public void setSendMessageState(MessageHistoryEntity msg, SendFlags state) {
		if (msg != null) {
			LogUtil.v("setSendMessageState " + msg.getMd5() + " { " + state
					+ " }");
			msg.setSendFlags(state.ordinal());
			try {
				MyFacade.getDB().update(msg);
			} catch (DbException e) {
				LogUtil.e(e.getMessage(), e);
			}
		}
	}

	// 新增消息
	public MessageHistoryEntity addMessage(Msg msg, RecvFlags recvFlags,
			int appState) {

		MessageHistoryEntity messageEntity = null;

		// A non-retry message is always processed. A retry is skipped when obtain already finds a
		// row with its hash, and checkIfExist below catches other repeats.
		if (!msg.isIs_retry() || obtain(msg) == null) {
			int type = 0;
			String message = "";
			try {
				// The payload carries "type" and "content". On a parse error, type and message
				// keep whatever was read before the failure, for example the parsed type with an
				// empty message when "content" is missing.
				JSONObject json = new JSONObject(msg.getPayload());
				type = json.getInt("type");
				switch (MsgContentType.getType(type)) {
				
				// content is itself a JSON string that is parsed and serialized again. If it
				// doesn't parse, message keeps the raw content string read just before.
				case kLOCATION:
					message = json.getString("content");
					JSONObject jsonObject = new JSONObject(
							message);
					message = jsonObject.toString();
					break;
				case kTEXT:
				case kPICTURE:
				case kEMOTION:
					message = json.getString("content");
					break;
				// The color string becomes an int through Color.parseColor, so "#FF0000" is stored
				// as -65536. An unparsable color throws IllegalArgumentException, is caught, and
				// message stays empty.
				case kYO:
					String font = json.getString("font");
					String content_ = json.getString("content");
					String tColor = json.getString("color");
					int color = Color.parseColor(tColor);
					JSONObject _json = new JSONObject();
					_json.put("font", font);
					_json.put("color", color);
					_json.put("text", content_);
					message = _json.toString();
					break;
				// Every other type, such as video, audio or voice, is saved with an empty message
				// and its parsed type.
				default:
					break;
				}
			} catch (org.json.JSONException | IllegalArgumentException ex) {
				LogUtil.e(ex.getMessage(), ex);
			}

			// Same recipe as obtain, so a later retry of this message finds the saved row.
			long md5 = generateMD5(PlayerProxy.get().getUID(),
					msg.getFrom_uid(), msg.getPayload() + msg.getSend_time());

			// send_time (microseconds) is divided by 1000 before storing, for example
			// 1700000000123456 becomes 1700000000123, the System.currentTimeMillis() scale of
			// locally created messages.
			long createTime = msg.getSend_time() / 1000;

			// Incoming rows are marked as from kTARGET, already sent, and unread through readFlags
			// 0.
			messageEntity = new MessageHistoryEntity();
			messageEntity.setMsgId(msg.getMsg_id());
			messageEntity.setUID(PlayerProxy.get().getUID());
			messageEntity.setFriendUID(msg.getFrom_uid());
			messageEntity.setType(type);
			messageEntity.setMessage(message);
			messageEntity.setCreateTime(createTime);
			messageEntity.setMd5(md5);
			messageEntity.setRecvFlags(recvFlags.ordinal());
			messageEntity.setSendFlags(SendFlags.kSUCCESS.ordinal());
			messageEntity.setOwn(MsgOwnType.kTARGET.ordinal());
			messageEntity.setSpecialType(MsgSpecialType.NORMAL.ordinal());
			messageEntity.setAppState(appState);
			messageEntity.setReadFlags(0) ;

			// A duplicate or a failed save returns null, so null from this method means nothing
			// new was stored.
			if (!checkIfExist(messageEntity)) {
				try {
					MyFacade.getDB().saveBindingId(messageEntity);
				} catch (DbException e) {
					messageEntity = null;
					LogUtil.e(e.getMessage(), e);
				}
			} else {
				messageEntity = null;
			}
		}
		return messageEntity;

	}

	/**
	 * Voice rows take their bytes from the binary payload and store no message text. playFlags 0
	 * marks the clip as unplayed. Hashing and duplicate checks follow addMessage.
	 */
	public MessageHistoryEntity addVoiceMessage(Msg msg, RecvFlags recvFlags,
			int appState) {
		MessageHistoryEntity messageEntity = null;

		if (!msg.isIs_retry() || obtain(msg) == null) {
			long createTime = msg.getSend_time() / 1000;
			messageEntity = new MessageHistoryEntity();
			messageEntity.setMsgId(msg.getMsg_id());
			messageEntity.setUID(PlayerProxy.get().getUID());
			messageEntity.setFriendUID(msg.getFrom_uid());
			messageEntity.setType(MsgContentType.kVOICE.ordinal());
			messageEntity.setCreateTime(createTime);
			messageEntity.setVoice(msg.getBinary_payload());
			long md5 = generateMD5(PlayerProxy.get().getUID(),
					msg.getFrom_uid(), msg.getPayload() + msg.getSend_time());
			messageEntity.setMd5(md5);
			messageEntity.setPlayFlags(0);
			messageEntity.setRecvFlags(recvFlags.ordinal());
			messageEntity.setSendFlags(SendFlags.kSUCCESS.ordinal());
			messageEntity.setOwn(MsgOwnType.kTARGET.ordinal());
			messageEntity.setSpecialType(MsgSpecialType.NORMAL.ordinal());
			messageEntity.setAppState(appState);
			messageEntity.setReadFlags(0) ;

			if (!checkIfExist(messageEntity)) {
				try {
					MyFacade.getDB().saveBindingId(messageEntity);
				} catch (DbException e) {
					messageEntity = null;
					LogUtil.e(e.getMessage(), e);
				}
			} else {
				messageEntity = null;
			}
		}
		return messageEntity;
	}

	/**
	 * Setting kSUCCESS makes the row visible to the fetch and latest-message queries, which skip
	 * kPENDING rows.
	 */
	public void setRecvMessageFlags(MessageHistoryEntity msg,
			RecvFlags recvFlags, int appState) {
		msg.setRecvFlags(recvFlags.ordinal());
		msg.setAppState(appState);
		try {
			MyFacade.getDB().update(msg);
		} catch (DbException e) {
			LogUtil.e(e.getMessage(), e);
		}
	}

	/**
	 * Stop clears the entry and refreshes the display. Otherwise the add notification fires for a
	 * new typer, or when more than 1000 ms have passed since the last typing event from anyone.
	 * With events at 0, 500 and 1700 ms from one user, notifications go out at 0 and at 1700,
	 * since 1700 > 500+1000.
	 */
	public void receiveTypingMessage(String uid , long time , boolean stop) {
		if( stop ) {
			if (receiveTypingMap.containsKey(uid)) {
				receiveTypingMap.remove(uid);
			}
			MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY");
		} else {
			boolean send_notify = false;
			if( receiveTypingMap.containsKey(uid) ) {
				if( System.currentTimeMillis() > _lastRefreshTypingTime + 1000 ) {
					send_notify = true;
				}
			} else {
				send_notify = true;
			}
			_lastRefreshTypingTime = System.currentTimeMillis();
			receiveTypingMap.put(uid, new TypingCase(time, System.currentTimeMillis()));
			if( send_notify ) {
				MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY_ADD");
			}
		}
	}
	
	/**
	 * Shared by all uids and updated on every non-stop event, so typing from one user can hold
	 * back the notification for another.
	 */
	private long _lastRefreshTypingTime = 0;
	
	public boolean isReceivingTyping(String uid) {
		return receiveTypingMap.containsKey(uid);
	}
	
	/**
	 * Returns null when the user isn't typing.
	 */
	public TypingCase getReceivingTyping(String uid) {
		if( receiveTypingMap.containsKey(uid)) {
			return receiveTypingMap.get(uid);
		}
		return null ;
	}

	/**
	 * Recomputes the hash exactly as addMessage does and looks it up for the current user and
	 * sender. It returns null on a miss or a database error.
	 */
	public MessageHistoryEntity obtain(Msg message) {

		long md5 = generateMD5(PlayerProxy.get().getUID(),
				message.getFrom_uid(), message.getPayload()
						+ message.getSend_time());

		LogUtil.d("obtain MD5:" + md5);

		MessageHistoryEntity messageEntity = null;
		DbManager dbManager = MyFacade.getDB();
		try {
			String uid = PlayerProxy.get().getUID();
			messageEntity = dbManager.selector(MessageHistoryEntity.class)
					.where("UID", "==", uid)
					.and("friendUID", "==", message.getFrom_uid())
					.and("md5", "==", md5).findFirst();
		} catch (DbException e) {
			LogUtil.e(e.getMessage(), e);
		}
		return messageEntity;
	}

	/**
	 * Appends unless an entity with the same id is already held. It always appends at the end,
	 * whatever the entity's createTime.
	 */
	public void addEntityToMemory( MessageHistoryEntity msg ) {
		synchronized (this) {
			for( MessageHistoryEntity messageEntity : _messages ) {
				if( messageEntity.getId() == msg.getId() ) {
					return ;
				}
			}
			_messages.add(msg) ;
		}
	}
	
	/**
	 * Does nothing when no friend is selected. The cursor is the last, newest element's
	 * createTime. With an empty list the cursor is Long.MAX_VALUE and nothing is found, so the
	 * first page must come from fetchMessages. Only incoming, non-pending rows are taken, sorted
	 * ascending, and rows whose md5 is already held are skipped.
	 */
	public synchronized void fetchNewerMessages() {
		if( PeopleAccessor.get().getSelectFriend() == null ) {
			return ;
		}
		HashSet<Long> messageSet = new HashSet<Long>();
		for (MessageHistoryEntity message : _messages) {
			messageSet.add(message.getMd5());
		}

		String friendUID = PeopleAccessor.get().getSelectFriend().getUid();

		long createTime = Long.MAX_VALUE;
		if (!_messages.isEmpty()) {
			createTime = _messages.get(_messages.size() - 1).getCreateTime();
		}

		DbManager dbManager = MyFacade.getDB();
		List<MessageHistoryEntity> newMessages = null;
		try {
			String uid = PlayerProxy.get().getUID();
			newMessages = dbManager
					.selector(MessageHistoryEntity.class)
					.where("UID", "==", uid).and("friendUID", "==", friendUID)
					.and("createTime", ">", createTime)
					.and("own", "==", MsgOwnType.kTARGET.ordinal())
					.and("recvFlags", "!=", RecvFlags.kPENDING.ordinal())
					.orderBy("createTime", false).findAll();

			if (newMessages == null) {
				newMessages = new ArrayList<MessageHistoryEntity>();
			}
			for (MessageHistoryEntity message : newMessages) {
				if (messageSet.contains(message.getMd5()) == false) {
					_messages.add(message);
				}
			}
		} catch (DbException e) {
			LogUtil.e(e.getMessage(), e);
		}
	}

	/**
	 * Loads an older page. With the first element at createTime 5000 and count 10, it selects rows
	 * below 5000 newest first, limited to 10, reverses them to oldest first, drops hashes already
	 * held and inserts them at the front. An empty list uses Long.MAX_VALUE and so loads the
	 * newest page.
	 */
	public synchronized void fetchMessages(int count) {
		String friendUID = PeopleAccessor.get().getSelectFriend().getUid();

		long createTime = Long.MAX_VALUE;
		if (!_messages.isEmpty()) {
			createTime = _messages.get(0).getCreateTime();
		}

		HashSet<String> messageSet = new HashSet<String>();
		for (MessageHistoryEntity message : _messages) {
			messageSet.add(String.valueOf(message.getMd5()));
		}

		DbManager dbManager = MyFacade.getDB();
		List<MessageHistoryEntity> newMessages = null;
		try {
			String uid = PlayerProxy.get().getUID();
			newMessages = dbManager
					.selector(MessageHistoryEntity.class)
					.where("UID", "==", uid).and("friendUID", "==", friendUID)
					.and("createTime", "<", createTime)
					.and("recvFlags", "!=", RecvFlags.kPENDING.ordinal())
					.orderBy("createTime", true).limit(count).findAll();

			if (newMessages == null) {
				newMessages = new ArrayList<MessageHistoryEntity>();
			}
			// The query returns newest first; reversing restores the list's oldest-first order
			// before the rows are prepended.
			Collections.reverse(newMessages);

			List<MessageHistoryEntity> resultMessages = new ArrayList<MessageHistoryEntity>();
			for (MessageHistoryEntity message : newMessages) {
				if (messageSet.contains(String.valueOf(message.getMd5())) == false) {
					resultMessages.add(message);
				}
			}
			_messages.addAll(0, resultMessages);
		} catch (DbException e) {
			LogUtil.e(e.getMessage(), e);
		}
	}
	
	
	public void fetchMessages(){
		fetchMessages(PULL_REFRESH_COUNT);
	}

	/**
	 * Clears under the lock and then loads the newest PULL_REFRESH_COUNT rows.
	 */
	public void initialMessage() {
		synchronized (this) {
			_messages.clear();
		}
		fetchMessages();
	}

	/**
	 * Returns the same list object that the fetch and send methods modify, not a copy.
	 */
	public List<MessageHistoryEntity> getMessage() {
		synchronized (this) {
			return _messages;
		}
	}

	/**
	 * Returns the newest non-pending row of the conversation, sorted by createTime descending and
	 * limited to one, or null when there is none or the query fails.
	 */
	public MessageHistoryEntity getLatestMessage(String uid, String friendUID) {
		MessageHistoryEntity entity = null;
		try {
			// 1. on first read, mark messages still sending as failed
			if (!firstReadSet.contains(friendUID)) {
				firstReadSet.add(friendUID);
				// getSendingMessage is not filtered by friend, so the first read for any friend
				// marks every one of the user's sending rows as failed.
				List<MessageHistoryEntity> sendingList = getSendingMessage();
				if (sendingList != null) {
					for (MessageHistoryEntity sending : sendingList) {
						sending.setSendFlags(SendFlags.kFAILURE.ordinal());
						MyFacade.getDB().update(sending);
					}
				}
			}
			// 2. get
			entity = MyFacade
					.getDB()
					.selector(MessageHistoryEntity.class)
					.where("UID", "==", uid)
					.and("friendUID", "==", friendUID)
					.and("recvFlags", "!=", RecvFlags.kPENDING.ordinal())
					.orderBy("createTime", true).limit(1).findFirst();
		} catch (DbException e) {
			LogUtil.e(e.getMessage(), e);
		}

		return entity;
	}

	public void readReceiveMessage(MessageHistoryEntity entity) {
		entity.setReadFlags(1);
		try {
			MyFacade.getDB().update(entity);
		} catch (DbException e) {
			LogUtil.e(e.getMessage());
		}
	}

	public void setPlayedReceiveMessage(MessageHistoryEntity entity) {
		entity.setPlayFlags(1);
		try {
			MyFacade.getDB().update(entity);
		} catch (DbException e) {
			LogUtil.e(e.getMessage());
		}
	}

	/**
	 * Outgoing rows are saved with readFlags 1, so this count only includes incoming rows.
	 */
	public int getUnreadMessage( String friendUID) {
		int count = 0;
		DbManager dbManager = MyFacade.getDB();
		try {
			String uid = PlayerProxy.get().getUID();
			count = (int)dbManager
					.selector(MessageHistoryEntity.class)
					.where("UID", "==", uid)
					.and("friendUID", "==", friendUID)
					.and("readFlags", "==", 0 )
					.count();
		} catch (DbException e) {
			LogUtil.e(e.getMessage(), e);
		}
		return count ;
	}
	
	/**
	 * Counts only unread rows whose friend is in the current friends list: 5 unread rows from two
	 * friends plus 1 from a contact no longer listed gives 5. It returns 0 on a database error.
	 */
	public long getUnreadMessageCount() {
		DbManager dbManager = MyFacade.getDB();
		try {
			String uid = PlayerProxy.get().getUID();
			List<MessageHistoryEntity> messages = dbManager
					.selector(MessageHistoryEntity.class)
					.where("UID", "==", uid)
					.and("readFlags", "==", 0 )
					.findAll();
			if( messages == null ) {
				return 0 ;
			}
			HashSet<String> friendsSet = new HashSet<String>() ;
			for( HumanEntity entity : PeopleAccessor.get().getFriends() ) {
				friendsSet.add(entity.getUid()) ;
			}
			long index = 0 ;
			for( MessageHistoryEntity message : messages ) {
				if( friendsSet.contains(message.getFriendUID())) {
					index += 1 ;
				}
			}
			return index ;
		} catch (DbException e) {
			LogUtil.e(e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * Each unread row is marked read and saved one at a time.
	 */
	public void readAllMessage( String friendUID) {
		DbManager dbManager = MyFacade.getDB();
		try {
			String uid = PlayerProxy.get().getUID();
			List<MessageHistoryEntity> messages = dbManager
					.selector(MessageHistoryEntity.class)
					.where("UID", "==", uid)
					.and("friendUID", "==", friendUID)
					.and("readFlags", "==", 0 )
					.findAll();
			if(messages!=null){
				for (MessageHistoryEntity messageHistoryEntity : messages) {
					messageHistoryEntity.setReadFlags(1);
					dbManager.saveOrUpdate(messageHistoryEntity);
				}
			}
		} catch (DbException e) {
			LogUtil.e(e.getMessage());
		}
	}
	
	
	/**
	 * The friend's time is updated and the display refreshed even when there is no call record.
	 */
	public void updateRTCEntityTime( String friendUID , long timeT  ) {
		if( _entityRTC != null ) {
			_entityRTC.setCreateTime(timeT) ;
			
			try {
				MyFacade.getDB().update(_entityRTC) ;
			} catch (DbException e) {
				LogUtil.e(e.getMessage(),e);
			}
		}
		
		PeopleAccessor.get().updateFriendTime(friendUID, timeT);
		MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY");
	}
	
	/**
	 * Uses kSUCCESS as the state.
	 */
	public MessageHistoryEntity createCall( String uid , String friendUID , long timeT ,boolean isVideo , MsgOwnType ownType) {
		return createCall(uid, friendUID, timeT, isVideo, ownType, SendFlags.kSUCCESS) ; 
	}
	
	/**
	 * Replaces the current call record. The initial text depends on who called, and rtcType starts
	 * as kCANCEL until refreshRTCTime or setCallType changes it. The state argument is stored as
	 * appState, while sendFlags is set to kSUCCESS.
	 */
	public MessageHistoryEntity createCall( String uid , String friendUID , long timeT ,boolean isVideo , MsgOwnType ownType , SendFlags state ) {
		_entityRTC = new MessageHistoryEntity() ;
		String msg = "" ;
		if( ownType.ordinal() == MsgOwnType.kME.ordinal() ) {
			msg = MyFacade.getContext().getString(R.string.chat_call_type_cancelled) ;
		} else {
			msg = MyFacade.getContext().getString(R.string.miss_send_text_9) ;
		}
		// The hash covers the time and the text, so two calls at different times get different
		// hashes.
		long md5 = generateMD5(uid, friendUID, timeT + msg );
		_entityRTC.setMsgId(-1);
		_entityRTC.setUID(uid);
		_entityRTC.setFriendUID(friendUID) ;
		// kVIDEO and kAUDIO ordinals, 5 and 6, equal their codes.
		_entityRTC.setType( isVideo ? MsgContentType.kVIDEO.ordinal() : MsgContentType.kAUDIO.ordinal() ) ;
		_entityRTC.setMessage( msg ) ;
		_entityRTC.setCreateTime(timeT) ;
		_entityRTC.setMd5(md5) ;
		_entityRTC.setSendFlags( SendFlags.kSUCCESS.ordinal() ) ;
		_entityRTC.setRtcType( RTCType.kCANCEL.ordinal() ) ;
		_entityRTC.setRecvFlags(MessageDataProxy.RecvFlags.kSUCCESS.ordinal());
		_entityRTC.setAppState(state.ordinal()) ;
		_entityRTC.setOwn(ownType.ordinal()) ;
		// The record is saved as read only when the ChatVM mediator is registered and the selected
		// friend is this call's friend.
		if( MyFacade.get().hasMediator("ChatVM") && PeopleAccessor.get().getSelectFriend() != null && PeopleAccessor.get().getSelectFriend().getUid().equals(friendUID)){
			_entityRTC.setReadFlags(1);
		}else{
			_entityRTC.setReadFlags(0);
		}
		// saveBindingId runs before the record is appended to the list.
		synchronized (this) {
			try {
				MyFacade.getDB().saveBindingId(_entityRTC);
				_messages.add(_entityRTC) ;
			} catch (DbException e) {
				LogUtil.e(e.getMessage());
			}
		}
		PeopleAccessor.get().updateFriendTime(friendUID, timeT);
		MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY");
		return _entityRTC ;
	}
	
	/**
	 * Only a record still typed kCANCEL or kACCEPTED is changed; after a refused or busy outcome
	 * the duration is not written. Each call rewrites the text with the latest formatted duration.
	 */
	public void refreshRTCTime( long time ) {
		if( _entityRTC != null ) {
			if( _entityRTC.getRtcType() == RTCType.kCANCEL.ordinal() || _entityRTC.getRtcType() == RTCType.kACCEPTED.ordinal() ) {
				String msg_start = MyFacade.getContext().getString(R.string.chat_call_type_duration) ;
				String msg = msg_start + " " + CommonUtils.getStringFromSystemMillis( time ) ;
				_entityRTC.setRtcType( RTCType.kACCEPTED.ordinal() ) ;
				_entityRTC.setMessage( msg ) ;
				try {
					MyFacade.getDB().update(_entityRTC) ;
				} catch (DbException e) {
					LogUtil.e(e.getMessage());
				}
				
				MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY");
			}
		}
	}
	
	/**
	 * kACCEPTED reaches the default branch, so it gets the cancelled or missed text while
	 * kACCEPTED is recorded as the type.
	 */
	public void setCallType( RTCType type ) {
		if( _entityRTC != null ) {
			
			String msg = "" ;
			switch ( type ) {
			case kREFUSED:
				if ( _entityRTC.getOwn() == MsgOwnType.kME.ordinal() ) {
					msg = MyFacade.getContext().getString(R.string.chat_call_type_refused) ;
				} else {
					msg = MyFacade.getContext().getString(R.string.chat_call_type_refused_me) ;
				}
				LogUtil.d("setCallType : kREFUSED");
				break ;
			case kNOT_CONNECTED:
				msg = MyFacade.getContext().getString(R.string.chat_call_type_not_connected) ;
				LogUtil.d("setCallType : kNOT_CONNECTED");
				break ;
			case kNoAnswer:
				msg = MyFacade.getContext().getString(R.string.chat_call_type_no_answer) ;
				LogUtil.d("setCallType : kNoAnswer");
				break ;
			case kCallInNoAnswer:
				msg = MyFacade.getContext().getString(R.string.miss_send_text_8);
				LogUtil.d("setCallType : kCallInNoAnswer");
				break ;
			case kBusy:
				msg = MyFacade.getContext().getString(R.string.miss_send_text_7);
				LogUtil.d("setCallType : kBusy");
				break;
			case kCANCEL:
			default:
				LogUtil.d("setCallType : default");
				if ( _entityRTC.getOwn() == MsgOwnType.kME.ordinal() ) {
					msg = MyFacade.getContext().getString(R.string.chat_call_type_cancelled) ;
				} else {
					msg = MyFacade.getContext().getString(R.string.miss_send_text_9) ;
				}
				break ;
			}
			_entityRTC.setRtcType(type.ordinal()) ;
			_entityRTC.setMessage( msg ) ;
			try {
				LogUtil.d("update "+_entityRTC.getId() );
				MyFacade.getDB().update(_entityRTC) ;
			} catch (DbException e) {
				LogUtil.e(e.getMessage());
			}
			
			MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY");
		}
	}
	
	/**
	 * For kACCEPTED, msg_start is expected to hold duration text; the duration label is swapped
	 * into the current language, and replaceAll treats the label being replaced as a regular
	 * expression.
	 */
	public String getText( String msg_start , RTCType sub_type ,MsgOwnType ownType ) {
		String message = "" ;
		switch (sub_type) {
		case kREFUSED:
			if ( ownType == MsgOwnType.kME ) {
				message = MyFacade.getContext().getString(R.string.chat_call_type_refused) ;
			} else {
				message = MyFacade.getContext().getString(R.string.chat_call_type_refused_me) ;
			}
			break;
		case kNOT_CONNECTED:
			message = MyFacade.getContext().getString(R.string.chat_call_type_not_connected) ;
			break;
		case kNoAnswer:
			message = MyFacade.getContext().getString(R.string.chat_call_type_no_answer) ;
			break;
		case kACCEPTED:
			if( CommonUtils.isZh() ) {
				message = msg_start
						.replaceAll(
								MyFacade.getContext().getString(
										R.string.chat_call_type_duration_en),
								MyFacade.getContext().getString(
										R.string.chat_call_type_duration_zh));
			} else {
				message = msg_start
						.replaceAll(
								MyFacade.getContext().getString(
										R.string.chat_call_type_duration_zh),
								MyFacade.getContext().getString(
										R.string.chat_call_type_duration_en));
			}
			break;
		case kCANCEL:
			if ( ownType == MsgOwnType.kME ) {
				message = MyFacade.getContext().getString(R.string.chat_call_type_cancelled) ;
			} else {
				message = MyFacade.getContext().getString(R.string.miss_send_text_9) ;
			}
			
			break;
		case kCallInNoAnswer:
			message = MyFacade.getContext().getString(R.string.miss_send_text_8) ;
			break;
		case kBusy :
			message = MyFacade.getContext().getString(R.string.miss_send_text_7);
			break;
		}
		return message ;
	}

	/**
	 * Being static and synchronized, this locks the class object, not the proxy instance. Voice
	 * rows are handed to VoiceMessageSender and every other type to MessageSender, both created
	 * with true.
	 */
	public synchronized static void simpleReSendMessages(
			MessageHistoryEntity messageHistoryEntity) {
		MessageDataProxy.get().resendMessage(messageHistoryEntity);
		MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY"); // display
																		// update

		if (MsgContentType.getType(messageHistoryEntity.getType()) == MsgContentType.kVOICE) {
			MyFacade.get().registerMediator(
					new VoiceMessageSender(messageHistoryEntity, true));
		} else {
			MyFacade.get().registerMediator(
					new MessageSender(messageHistoryEntity, true));
		}
	}

	/**
	 * Returns a new list on each call; the entities themselves are shared with the preview list.
	 */
	public List<MessageHistoryEntity> getMessageOnlyPicture() {
		List<MessageHistoryEntity> results = new ArrayList<MessageHistoryEntity>();
		results.addAll(_previews);
		return results;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Keeps only kPICTURE rows in list order and compares the target by identity. For [text,
	 * picture A, text, picture B] with target B, the previews are [A, B] and selectedIndex is 1.
	 * If the target is not among them, selectedIndex keeps its earlier value.
	 */
	public synchronized void setPreviewImages(
			MessageHistoryEntity targetEntity) {
		_previews.clear();
		int index = 0;
		for (MessageHistoryEntity entity : _messages) {
			if (MsgContentType.getType(entity.getType()) == MsgContentType.kPICTURE) {
				_previews.add(entity);
				if (targetEntity == entity) {
					selectedIndex = index;
				}
				index++;

			}
		}
	}
	
	/**
	 * Builds preview entities carrying only own and message from the admin picture list. The
	 * selected index is found by identity against the admin entities.
	 */
	public synchronized void setAdminPreviewImages( AdminMessageHistoryEntity targetEntity) {
		_previews.clear() ;
		int index = 0 ;
		List<AdminMessageHistoryEntity> entities = AdminMessageDataProxy.get().getMessageOnlyPicture() ;
		for( AdminMessageHistoryEntity entity : entities) {
			MessageHistoryEntity previewEntity = new MessageHistoryEntity() ;
			previewEntity.setOwn(entity.getOwn());
			previewEntity.setMessage(entity.getMessage());
			_previews.add(previewEntity);
			if (targetEntity == entity) {
				selectedIndex = index;
			}
			index++;
		}
	}
}
