/*
 * Keeps the current player's chat history with the admin account. It stores rows in the xUtils
 * database and holds a window of them in memory, in _messages, for the UI. Outgoing messages are
 * saved as kPENDING. simpleSendMessages later marks each one kSENDING and registers a sender
 * mediator for it, and setSendMessageState records the outcome. addMessage turns incoming Msg
 * objects into rows and drops duplicates through a long taken from an MD5 over the UID and the
 * payload plus time. fetchMessages puts older rows at the front of the window, fetchNewerMessages
 * adds newer rows at the end, and both skip md5 values the window already holds.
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
import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.AdminMessageHistoryEntity;
import com.welrorel.coredata.entities.MessageHistoryEntity;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.thrift.Msg;
import com.melnedor.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.DbManager;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;

/**
 * Registered in MyFacade under NAME. Several methods lock on this instance, so saves, updates and
 * changes to the window made under that lock run one at a time.
 */
public class AdminMessageDataProxy extends Proxy {

	/**
	 * Page size that fetchMessages() asks the database for on each call.
	 */
	public static final int PULL_REFRESH_COUNT = 10;
	public static final String NAME = "admin_msg_history";

	/**
	 * Kept oldest first. fetchMessages reads index 0 as the oldest createTime and
	 * fetchNewerMessages reads the last index as the newest, so any appends must keep that order.
	 */
	private List<AdminMessageHistoryEntity> _messages;
	/**
	 * Null until onRegister runs, so methods that use it need the proxy registered first, which
	 * get() ensures.
	 */
	private DbManager _db;
	/**
	 * Makes getLatestMessage reset kSENDING rows to kFAILURE only once per proxy instance.
	 */
	private boolean clearSendingAlready;

	public AdminMessageDataProxy() {
		super(NAME, null);
		_messages = new ArrayList<>();
		clearSendingAlready= false;
	}

	public static void register() {
		MyFacade.get().registerProxy(new AdminMessageDataProxy());
	}

	/**
	 * The first call creates and registers the instance, and every later call returns that same
	 * registered proxy.
	 */
	public static AdminMessageDataProxy get() {
		if (!MyFacade.get().hasProxy(NAME)) {
			register();
		}
		return (AdminMessageDataProxy) MyFacade.get().retrieveProxy(NAME);
	}

	public void onRegister() {
		super.onRegister();
		_db = MyFacade.getDB();
	}

	public void onRemove() {
		super.onRemove();
	}

	/**
	 * The hex digest is parsed as an unsigned BigInteger and longValue keeps only its low 64 bits,
	 * so the result can be negative. For example, a digest ending in "0000000000000005" gives 5.
	 * An empty digest string gives -1.
	 */
	private long generateMD5(String uid, String content) {
		long md5;
		String md5Content = uid + content;
		String md5Code = CommonUtils.generateMD5(md5Content);
		if (md5Code.isEmpty())
			md5 = -1;
		else {
			BigInteger bi = new BigInteger(md5Code, 16);
			md5 = bi.longValue();
		}
		return md5;
	}

	/**
	 * Queues a picture message. Large or unknown-size images that are not marked nondestructive
	 * are re-encoded into the album cache first. Then the JSON's thumb and image paths point at
	 * the cached JPEG; if the image cannot be decoded, the original paths are kept.
	 */
	public void addPendingMessage(MessageDataProxy.MsgContentType type, AlbumItem content) {
		String uid = PlayerProxy.get().getUID();
		JSONObject json = new JSONObject();
		try {
			json.put("thumb", content.thumbPath);
			json.put("image", content.imagePath);
		} catch (JSONException e) {
			LogUtil.e(e.getMessage());
		}
		// Integer division sets the threshold. A size of 204800 gives 200, which is not over 200,
		// so the file is kept as it is. A size of 205824 gives 201, so it is compressed. A size of
		// 0 is treated as unknown and is also compressed.
		if (!content.nondestructive && (content.size / 1024 > 200 || content.size == 0)) {
			float w = content.width;
			float h = content.height;
			Bitmap compressBitmap;
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inJustDecodeBounds = true;
			// Very long or very wide images (ratio at most 0.3 or at least 3) and images already
			// within 960x1280 are decoded at full size. Example: 500x2000 has ratio 0.25. A zero
			// height gives an infinite ratio, and 0x0 gives NaN, which fails both ratio tests but
			// passes the size test.
			if (w / h <= 0.3 || w / h >= 3 ||
				(w <= 960.0F && h <= 1280.0F)) {
				option.inJustDecodeBounds = false;
				compressBitmap = BitmapFactory.decodeFile(content.imagePath, option);
			} else {
				// Fit into 960x1280 for portrait pictures, 1280x960 otherwise
				float MAX_WIDTH = 960.0F;
				float MAX_HEIGHT = 1280.0F;
				// For portrait images only the dimension that needs it shrinks, so the box keeps
				// the image's aspect. Example: 800x2000 takes the first branch, MAX_WIDTH =
				// 1280*800/2000 = 512, giving a 512x1280 box.
				if (h > w) {
					if (w <= 960.0F && h > 1280.0F) {
						MAX_WIDTH = 1280.0F * w / h;
					} else if (w > 960.0F && h <= 1280.0F) {
						MAX_HEIGHT = 960.0F * h / w;
					} else if (w > 960.0F && h > 1280.0F) {
						// Example: 1200x1600 gives w/1280 = 0.94, which is not above h/960 = 1.67,
						// so MAX_HEIGHT = 960*1600/1200 = 1280.
						if (w / MAX_HEIGHT > h / MAX_WIDTH)
							MAX_WIDTH = 1280.0F * w / h;
						else
							MAX_HEIGHT = 960.0F * h / w;
					}
				} else {
					// Landscape and square images use a 1280x960 box. Example: 1600x1000 gives
					// 1600/960 = 1.67, which is above 1000/1280 = 0.78, so MAX_WIDTH =
					// 960*1600/1000 = 1536, giving a 1536x960 box.
					MAX_WIDTH = 1280.0F;
					MAX_HEIGHT = 960.0F;
					if (w <= 1280.0F && h > 960.0F) {
						MAX_WIDTH = 960.0F * w / h;
					} else if (w > 1280.0F && h <= 960.0F) {
						MAX_HEIGHT = 1280.0F * h / w;
					} else if (w > 1280.0F && h > 960.0F) {
						if (w / MAX_HEIGHT > h / MAX_WIDTH)
							MAX_WIDTH = 960.0F * w / h;
						else
							MAX_HEIGHT = 1280.0F * h / w;
					}
				}
				option.inJustDecodeBounds = false;
				option.inSampleSize = calculateInSampleSize(option, (int)MAX_WIDTH, (int)MAX_HEIGHT);
				// Universal Image Loader decodes at the target size with power-of-two subsampling
				// and applies the EXIF orientation.
				compressBitmap = ImageLoader.getInstance().loadImageSync(Uri.fromFile(new File(content.imagePath)).toString(),
						new ImageSize((int)MAX_WIDTH, (int)MAX_HEIGHT),
						new DisplayImageOptions.Builder().considerExifParams(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build());
				// If the loader gives no bitmap, the file is decoded directly and center-cropped
				// to the box. OPTIONS_RECYCLE_INPUT frees the intermediate bitmap.
				if (null == compressBitmap)
					compressBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(content.imagePath, option), (int)MAX_WIDTH, (int)MAX_HEIGHT, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			}
			// When no bitmap could be produced, the JSON keeps the original thumb and image paths.
			if (null != compressBitmap) {
				// The name hashes the uid and the JSON that still holds the original paths.
				// Sending the same picture twice therefore maps to the same cache file, and the
				// second write overwrites the first.
				File f = new File(ImageDirectory.MY_ALBUM_CACHE_DIR, generateMD5(uid, json.toString()) + ".jpg");
				String cachePath = f.getAbsolutePath();
				try {
					json.put("thumb", cachePath);
					json.put("image", cachePath);
				} catch (JSONException e) {
					LogUtil.e(e.getMessage());
				}
				try {
					FileOutputStream out = new FileOutputStream(f);
					// JPEG quality is 60. The bitmap is recycled only after the stream has been
					// written and closed.
					compressBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
					out.flush();
					out.close();
					compressBitmap.recycle();
				} catch (IOException e) {
					LogUtil.e(e.getMessage(), e);
				}
			}
		}
		// The JSON string becomes the message text, with the current time as createTime.
		addPendingMessage(uid, type.code, json.toString(), System.currentTimeMillis());
	}

	/**
	 * Each ratio is rounded, and the smaller one is used so that the decoded image stays near the
	 * request on its tighter side. Example: 4000x3000 against 1280x960 gives round(3.125) = 3 for
	 * both, so the result is 3. If neither side exceeds the request, the result is 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	/**
	 * The content string is stored unchanged as the message text.
	 */
	public void addPendingMessage(MessageDataProxy.MsgContentType type, String content) {
		String uid = PlayerProxy.get().getUID();
		addPendingMessage(uid, type.code, content, System.currentTimeMillis());
	}

	/**
	 * The voice bytes are stored raw in voice and also decoded as UTF-8 into the message text.
	 * Unlike the private overload, the md5 here leaves out the time, so identical data always gets
	 * the same md5. If decoding throws, the text stays empty.
	 */
	public void addPendingMessage(MessageDataProxy.MsgContentType type, byte[] voiceDatas) {
		String uid = PlayerProxy.get().getUID();
		String content = "";
		try {
			content = new String(voiceDatas, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.d(e.getMessage());
		}
		long time = System.currentTimeMillis();
		long md5 = generateMD5(uid, content);
		AdminMessageHistoryEntity entity = new AdminMessageHistoryEntity();
		entity.setUID(uid);
		entity.setType(type.code);
		entity.setMessage(content);
		entity.setCreateTime(time);
		// The user's own voice message starts as already played.
		entity.setPlayFlags(1);
		entity.setMd5(md5);
		entity.setVoice(voiceDatas);
		entity.setAppState(0);
		entity.setRecvFlags(MessageDataProxy.RecvFlags.kSUCCESS.ordinal());
		entity.setSendFlags(MessageDataProxy.SendFlags.kPENDING.ordinal());
		entity.setOwn(MessageDataProxy.MsgOwnType.kME.ordinal());
		entity.setReadFlags(1);
		// Taking the proxy lock serialises this save with the other locked database writes and
		// window changes.
		synchronized (this) {
			try {
				_db.save(entity);
			} catch (DbException e) {
				LogUtil.e(e.getMessage(), e);
			}
		}
		LogUtil.d("sendMessage: add message in SQL");
	}

	/**
	 * The md5 covers content plus time, so the same text sent in different milliseconds gets
	 * different md5 values. The row is not added to _messages; it appears there through
	 * beginSendMessage or a fetch.
	 */
	private void addPendingMessage(String uid, int type, String content, long time) {
		long md5 = generateMD5(uid, content + time);
		AdminMessageHistoryEntity entity = new AdminMessageHistoryEntity();
		entity.setUID(uid);
		entity.setType(type);
		entity.setMessage(content);
		entity.setCreateTime(time);
		entity.setMd5(md5);
		entity.setAppState(0);
		// kSUCCESS for recvFlags lets the fetch queries, which skip kPENDING rows, include the
		// user's own messages.
		entity.setRecvFlags(MessageDataProxy.RecvFlags.kSUCCESS.ordinal());
		entity.setSendFlags(MessageDataProxy.SendFlags.kPENDING.ordinal());
		entity.setOwn(MessageDataProxy.MsgOwnType.kME.ordinal());
		// The user's own messages are stored as read, so getUnreadMessage never counts them.
		entity.setReadFlags(1);
		synchronized (this) {
			try {
				_db.save(entity);
			} catch (DbException e) {
				LogUtil.e(e.getMessage(), e);
			}
		}
		LogUtil.d("sendMessage: add message in SQL");
	}

	/**
	 * Appends at the end without checking md5, so the caller keeps the window in createTime order.
	 */
	public void addEntityToMemory(AdminMessageHistoryEntity entity) {
		synchronized (this) {
			_messages.add(entity);
		}
	}

	/**
	 * Returns null if the query throws, so callers test for null.
	 */
	public List<AdminMessageHistoryEntity> getNeedSendMessage() {
		List<AdminMessageHistoryEntity> list = null;
		String uid = PlayerProxy.get().getUID();
		synchronized (this) {
			try {
				list = _db.selector(AdminMessageHistoryEntity.class)
						.where("UID", "==", uid)
						.and("sendFlags", "==", MessageDataProxy.SendFlags.kPENDING.ordinal())
						.and("own", "==", MessageDataProxy.MsgOwnType.kME.ordinal())
						.findAll();
			} catch (DbException e) {
				LogUtil.e(e.getMessage());
			}
		}
		return list;
	}

	/**
	 * The entity is appended to the window only after the update succeeds. A DbException leaves
	 * the window unchanged, although the in-memory flag is already kSENDING.
	 */
	public void beginSendMessage(AdminMessageHistoryEntity entity) {
		entity.setSendFlags(MessageDataProxy.SendFlags.kSENDING.ordinal());
		synchronized (this) {
			try {
				_db.update(entity);
				_messages.add(entity);
			} catch (DbException e) {
				LogUtil.e(e.getMessage());
			}
		}
	}

	/**
	 * Unlike beginSendMessage, this leaves _messages untouched.
	 */
	public void resendMessage(AdminMessageHistoryEntity entity) {
		entity.setSendFlags(MessageDataProxy.SendFlags.kSENDING.ordinal());
		try {
			_db.update(entity);
		} catch (DbException e) {
			LogUtil.e(e.getMessage(), e);
		}
	}


	/**
	 * Static synchronized, so it shares the class lock with simpleSendMessages. Voice messages get
	 * an AdminVoiceMessageSender. Others get an AdminMessageSender created with true, where
	 * simpleSendMessages passes false.
	 */
	public static synchronized void simpleReSendMessages(AdminMessageHistoryEntity messageHistoryEntity){
		AdminMessageDataProxy proxyMessage = AdminMessageDataProxy.get();
		proxyMessage.resendMessage(messageHistoryEntity);
		MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY");
		if (MessageDataProxy.MsgContentType.getType(messageHistoryEntity.getType()) == MessageDataProxy.MsgContentType.kVOICE) {
			AdminVoiceMessageSender sender = new AdminVoiceMessageSender(messageHistoryEntity);
			MyFacade.get().registerMediator(sender);
		} else {
			AdminMessageSender sender = new AdminMessageSender(messageHistoryEntity,true);
			MyFacade.get().registerMediator(sender);
		}
	}

	/**
	 * A null entity is ignored. The new state is logged against the entity's md5.
	 */
	public void setSendMessageState(AdminMessageHistoryEntity entity, MessageDataProxy.SendFlags state) {
		if (entity != null) {
			LogUtil.v("setSendMessageState " + entity.getMd5() + " { " + state + " }");
			entity.setSendFlags(state.ordinal());
			try {
				_db.update(entity);
			} catch (DbException e) {
				LogUtil.e(e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns null in two cases. One is when obtain finds a row with the same md5 and the same
	 * createTime, meaning the message was already stored. The other is when saving fails.
	 */
	public AdminMessageHistoryEntity addMessage(Msg msg, MessageDataProxy.RecvFlags flags, int appState, String preview) {
		AdminMessageHistoryEntity entity;
		AdminMessageHistoryEntity messageHistoryEntity = obtain(msg);
		if (messageHistoryEntity != null && messageHistoryEntity.getCreateTime() == msg.getSend_time() / 1000) {
			entity = null;
		} else {
			int type = 0;
			String content = "";
			// For MSG_USER_PROFILE_APPROVED, an empty payload is replaced with a string resource.
			// MSG_ADMIN_CHAT payloads are JSON. Every other kind keeps the raw payload with type
			// 0.
			switch (msg.getAdmin_msg_type()) {
				case MSG_USER_PROFILE_APPROVED:
					if (msg.getPayload().isEmpty()) content = MyFacade.getContext().getString(R.string.profile_approve);
					else content = msg.getPayload();
					break;
				case MSG_ADMIN_CHAT:
					try {
						JSONObject json = new JSONObject(msg.getPayload());
						type = json.getInt("type");
						// kEMOTION, kPICTURE and kTEXT keep the content field. Any other type
						// leaves content empty.
						switch (MessageDataProxy.MsgContentType.getType(type)) {
							case kEMOTION:
							case kPICTURE:
							case kTEXT:
								content = json.getString("content");
								break;
							// The color string becomes an int through Color.parseColor ("#FF0000"
							// gives -65536), and the content field is renamed text. Bad JSON or a
							// bad color leaves content empty, while type keeps whatever was
							// already read.
							case kYO:
								String font = json.getString("font");
								String text = json.getString("content");
								String strColor = json.getString("color");
								int color = Color.parseColor(strColor);
								JSONObject newJs = new JSONObject();
								newJs.put("font", font);
								newJs.put("color", color);
								newJs.put("text", text);
								content = newJs.toString();
								break;
						}
					} catch (JSONException | IllegalArgumentException e) {
						LogUtil.e(e.getMessage(), e);
					}
					break;
				default:
					content = msg.getPayload();
					break;
			}
			// Uses the same formula as obtain, so a stored row can be found again from a repeat of
			// the same Msg.
			long md5 = generateMD5(PlayerProxy.get().getUID(), msg.getPayload() + msg.getSend_time());
			// createTime is send_time (microseconds) divided by 1000, the milliseconds that locally
			// created messages use.
			long sendTime = msg.getSend_time() / 1000;
			entity = new AdminMessageHistoryEntity();
			entity.setUID(PlayerProxy.get().getUID());
			entity.setType(type);
			entity.setMessage(content);
			entity.setPreview(preview);
			entity.setCreateTime(sendTime);
			entity.setMd5(md5);
			entity.setRecvFlags(flags.ordinal());
			// Incoming rows are marked as sent and unread, and are owned by kTARGET.
			entity.setSendFlags(MessageDataProxy.SendFlags.kSUCCESS.ordinal());
			entity.setOwn(MessageDataProxy.MsgOwnType.kTARGET.ordinal());
			entity.setAppState(appState);
			entity.setReadFlags(0);
			try {
				// saveBindingId writes the generated id back onto the entity, so later update
				// calls can match the row.
				_db.saveBindingId(entity);
			} catch (DbException e) {
				LogUtil.e(e.getMessage(), e);
				entity = null;
			}
		}
		return entity;
	}

	/**
	 * Stores two incoming, unread rows: the welcome text and a kTUTORIAL entry. Both are appended
	 * to the window, and the UI is notified at the end.
	 */
	public void addWelcomeMessage() {
		AdminMessageHistoryEntity welcomeEntity = new AdminMessageHistoryEntity();
		welcomeEntity.setUID(PlayerProxy.get().getUID());
		welcomeEntity.setType(MessageDataProxy.MsgContentType.kTEXT.ordinal());
		welcomeEntity.setMessage(MyFacade.getContext().getResources().getString(R.string.welcom_to_yijian));
		welcomeEntity.setCreateTime(System.currentTimeMillis());
		// currentTimeMillis is read again here, so the md5 and createTime may differ by a
		// millisecond. Only the md5 needs to be unique.
		long welcommd5 = generateMD5(PlayerProxy.get().getUID(), MyFacade.getContext().getResources().getString(R.string.welcom_to_yijian) + System.currentTimeMillis());
		welcomeEntity.setMd5(welcommd5);
		welcomeEntity.setRecvFlags(MessageDataProxy.RecvFlags.kSUCCESS.ordinal());
		welcomeEntity.setSendFlags(MessageDataProxy.SendFlags.kSUCCESS.ordinal());
		welcomeEntity.setOwn(MessageDataProxy.MsgOwnType.kTARGET.ordinal());
		welcomeEntity.setAppState(AppUtils.State.FOREGROUND.ordinal());
		welcomeEntity.setReadFlags(0);
		try {
			_db.saveBindingId(welcomeEntity);
		} catch (DbException e) {
			LogUtil.e(e.getMessage(), e);
		}

		AdminMessageHistoryEntity entity = new AdminMessageHistoryEntity();
		entity.setUID(PlayerProxy.get().getUID());
		entity.setType(MessageDataProxy.MsgContentType.kTUTORIAL.ordinal());
		entity.setCreateTime(System.currentTimeMillis());
		long md5 = generateMD5(PlayerProxy.get().getUID(), "kTUTORIAL" + System.currentTimeMillis());
		entity.setMd5(md5);
		entity.setRecvFlags(MessageDataProxy.RecvFlags.kSUCCESS.ordinal());
		entity.setSendFlags(MessageDataProxy.SendFlags.kSUCCESS.ordinal());
		entity.setOwn(MessageDataProxy.MsgOwnType.kTARGET.ordinal());
		entity.setAppState(AppUtils.State.FOREGROUND.ordinal());
		entity.setReadFlags(0);
		try {
			_db.saveBindingId(entity);
		} catch (DbException e) {
			LogUtil.e(e.getMessage(), e);
		}
		AdminMessageDataProxy proxy = get();
		PeopleAccessor.get().updateAdminTime();
		proxy.addEntityToMemory(welcomeEntity);
		proxy.addEntityToMemory(entity);
		// When a mediator named ChatVM is registered, both rows are marked read straight away.
		if(MyFacade.get().hasMediator("ChatVM")){
			proxy.readReceiveMessage(welcomeEntity);
			proxy.readReceiveMessage(entity);
		}
		MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY_ADD");
	}

	/**
	 * Returns null when no row has this md5 for the current UID, or when the query throws.
	 */
	public AdminMessageHistoryEntity obtain(Msg message) {
		long md5 = generateMD5(PlayerProxy.get().getUID(), message.getPayload() + message.getSend_time());
		DbManager db = MyFacade.getDB();
		AdminMessageHistoryEntity entity = null;
		try {
			String uid = PlayerProxy.get().getUID();
			entity = (AdminMessageHistoryEntity) db.selector(AdminMessageHistoryEntity.class)
					.where("UID", "==", uid)
					.and("md5", "==", md5)
					.findFirst();
		} catch (DbException e) {
			LogUtil.e(e.getMessage(), e);
		}
		return entity;
	}

	/**
	 * An empty window gives Long.MAX_VALUE, and no createTime exceeds it, so this loads nothing
	 * until fetchMessages has filled the window. Rows come back ascending and are appended
	 * whenever their md5 is not already held.
	 */
	public synchronized void fetchNewerMessages() {
		long time;
		if (_messages.isEmpty())
			time = Long.MAX_VALUE;
		else
			time = _messages.get(_messages.size() - 1).getCreateTime();
		HashSet<Long> set = new HashSet<>();
		for (AdminMessageHistoryEntity entity : _messages) {
			set.add(entity.getMd5());
		}
		DbManager db = MyFacade.getDB();
		List<AdminMessageHistoryEntity> messages;
		try {
			String uid = PlayerProxy.get().getUID();
			messages = db.selector(AdminMessageHistoryEntity.class)
					.where("UID", "==", uid)
					.and("createTime", ">", time)
					.and("recvFlags", "!=", MessageDataProxy.RecvFlags.kPENDING.ordinal())
					.orderBy("createTime", false)
					.findAll();
			if (messages == null)
				messages = new ArrayList<>();
			for (AdminMessageHistoryEntity entity : messages) {
				if (!set.contains(entity.getMd5())) {
					set.add(entity.getMd5());
					_messages.add(entity);
				}
			}
		} catch (DbException e) {
			LogUtil.e(e.getMessage(), e);
		}
	}

	public void fetchMessages() {
		fetchMessages(PULL_REFRESH_COUNT);
	}

	/**
	 * Loads up to count rows older than the window's first entry, newest first, and reverses them
	 * to oldest first before inserting them at index 0. Example: first createTime 5000 and count
	 * 10 give the ten newest rows below 5000. Because the comparison is strict, rows that share
	 * createTime 5000 are skipped. An empty window loads the latest count rows.
	 */
	public synchronized void fetchMessages(int count) {
		long time;
		if (_messages.isEmpty())
			time = Long.MAX_VALUE;
		else
			time = _messages.get(0).getCreateTime();
		HashSet<String> set = new HashSet<>();
		for (AdminMessageHistoryEntity entity : _messages) {
			set.add(String.valueOf(entity.getMd5()));
		}
		DbManager db = MyFacade.getDB();
		List<AdminMessageHistoryEntity> messages;
		try {
			String uid = PlayerProxy.get().getUID();
			messages = db.selector(AdminMessageHistoryEntity.class)
					.where("UID", "==", uid)
					.and("createTime", "<", time)
					.and("recvFlags", "!=", MessageDataProxy.RecvFlags.kPENDING.ordinal())
					.orderBy("createTime", true)
					.limit(count)
					.findAll();
			if (messages == null)
				messages = new ArrayList<>();
			Collections.reverse(messages);
			List<AdminMessageHistoryEntity> newMessages = new ArrayList<>();
			for (AdminMessageHistoryEntity entity : messages) {
				if (!set.contains(String.valueOf(entity.getMd5()))) {
					set.add(String.valueOf(entity.getMd5()));
					newMessages.add(entity);
				}
			}
			_messages.addAll(0, newMessages);
		} catch (DbException e) {
			LogUtil.e(e.getMessage(), e);
		}
	}

	/**
	 * Clearing and fetching happen under separate locks, so another thread can add to the window
	 * between them.
	 */
	public void initialMessage() {
		synchronized (this) {
			_messages.clear();
		}
		fetchMessages();
	}

	/**
	 * Returns the live list itself, so later fetches and appends show up in the caller's
	 * reference.
	 */
	public List<AdminMessageHistoryEntity> getMessage() {
		synchronized (this) {
			return _messages;
		}
	}

	/**
	 * The first call resets the current player's own kSENDING rows to kFAILURE. It then returns
	 * the newest non-pending row for the given uid. The flag is set before the reset, so a
	 * DbException part way through is not retried.
	 */
	public AdminMessageHistoryEntity getLatestMessage(String uid) {
		List<AdminMessageHistoryEntity> messages = null;
		DbManager db = MyFacade.getDB();
		AdminMessageHistoryEntity entity = null;
		try {
			if (!clearSendingAlready) {
				clearSendingAlready = true;
				messages = getSendingMessage();
				if (messages != null)
					for (AdminMessageHistoryEntity message : messages) {
						message.setSendFlags(MessageDataProxy.SendFlags.kFAILURE.ordinal());
						_db.update(message);
					}
			}
			entity = db.selector(AdminMessageHistoryEntity.class)
					.where("UID", "==", uid)
					.and("recvFlags", "!=", MessageDataProxy.RecvFlags.kPENDING.ordinal())
					.orderBy("createTime", true)
					.limit(1)
					.findFirst();
		} catch (DbException e) {
			LogUtil.e(e.getMessage(), e);
		}
		return entity;
	}

	/**
	 * Selects the current player's own rows that are still marked kSENDING. Returns null if the
	 * query throws.
	 */
	public List<AdminMessageHistoryEntity> getSendingMessage(){
		List<AdminMessageHistoryEntity> list= null;
		String uid = PlayerProxy.get().getUID();
		synchronized (this){
			try {
				list = _db.selector(AdminMessageHistoryEntity.class).where("UID", "==", uid).and("sendFlags", "==", MessageDataProxy.SendFlags.kSENDING.ordinal()).and("own", "==", MessageDataProxy.MsgOwnType.kME.ordinal()).findAll();
			} catch (DbException e) {
				LogUtil.e(e.getMessage());
			}
		}
		return list;
	}

	/**
	 * Reads the MessageHistoryEntity table, not the admin table. It returns the newest non-pending
	 * row marked replyTips, or null.
	 */
	public MessageHistoryEntity getLatestReplyTipsMessage(String uid) {
		DbManager db = MyFacade.getDB();
		MessageHistoryEntity entity = null;
		try {
			entity = db.selector(MessageHistoryEntity.class)
					.where("UID", "==", uid)
					.and("recvFlags", "!=", MessageDataProxy.RecvFlags.kPENDING.ordinal())
					.and("replyTips", "==", true)
					.orderBy("createTime", true)
					.limit(1)
					.findFirst();
		} catch (DbException e) {
			LogUtil.e(e.getMessage(), e);
		}
		return entity;
	}

	/**
	 * readFlags 1 removes the row from the count in getUnreadMessage.
	 */
	public void readReceiveMessage(AdminMessageHistoryEntity entity) {
		entity.setReadFlags(1);
		try {
			_db.update(entity);
		} catch (DbException e) {
			LogUtil.e(e.getMessage());
		}
	}

    public void setPlayedReceiveMessage(AdminMessageHistoryEntity entity) {
        entity.setPlayFlags(1);
        try {
            _db.update(entity);
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

	/**
	 * Loads the matching rows and counts them. Returns 0 when the query throws or gives null.
	 */
	public int getUnreadMessage() {
		DbManager db = MyFacade.getDB();
		String uid = PlayerProxy.get().getUID();
		int size = 0;
		try {
			List<AdminMessageHistoryEntity> list = db.selector(AdminMessageHistoryEntity.class)
					.where("UID", "==", uid)
					.and("readFlags", "==", 0)
					.findAll();
			if (list != null)
				size = list.size();
		} catch (DbException e) {
			LogUtil.e(e.getMessage(), e);
		}
		return size;
	}

	/**
	 * Each unread row for the current UID is set to read and written back one at a time.
	 */
	public void readAllMessage() {
		DbManager db = MyFacade.getDB();
		String uid = PlayerProxy.get().getUID();
		try {
			List<AdminMessageHistoryEntity> entities = db.selector(AdminMessageHistoryEntity.class)
					.where("UID", "==", uid)
					.and("readFlags", "==", 0)
					.findAll();
			if (entities != null)
				for (AdminMessageHistoryEntity entity : entities) {
					entity.setReadFlags(1);
					db.saveOrUpdate(entity);
				}
		} catch (DbException e) {
			LogUtil.e(e.getMessage());
		}
	}


	/**
	 * The entity leaves the window only after the database delete succeeds. The removal relies on
	 * the entity's equals.
	 */
	public void delMsg(AdminMessageHistoryEntity msg) {
		try {
			_db.delete(msg);
			_messages.remove(msg);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each pending row it marks the row kSENDING, appends it to the window, notifies the UI
	 * and registers a sender mediator. The class lock keeps two calls from starting the same rows
	 * twice.
	 */
	public static synchronized void simpleSendMessages(){
		List<AdminMessageHistoryEntity> entities = AdminMessageDataProxy.get().getNeedSendMessage();
		if (entities != null && !entities.isEmpty()){
			for (AdminMessageHistoryEntity entity : entities) {
				PeopleAccessor.get().updateAdminTime();
				AdminMessageDataProxy proxyMessage = AdminMessageDataProxy.get();
				proxyMessage.beginSendMessage(entity);
				MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY_ADD");
				if (MessageDataProxy.MsgContentType.getType(entity.getType()) == MessageDataProxy.MsgContentType.kVOICE) {
					AdminVoiceMessageSender sender= new AdminVoiceMessageSender(entity);
					MyFacade.get().registerMediator(sender);
				} else {
					MyFacade.get().registerMediator(new AdminMessageSender(entity,false));
				}
			}
		}
	}

	/**
	 * Filters the in-memory window, not the database, and keeps the window's order.
	 */
	public List<AdminMessageHistoryEntity> getMessageOnlyPicture() {
		List<AdminMessageHistoryEntity> result = new ArrayList<>();
		for (AdminMessageHistoryEntity entity : _messages)
			if (MessageDataProxy.MsgContentType.getType(entity.getType()) == MessageDataProxy.MsgContentType.kPICTURE)
				result.add(entity);
		return result;
	}

}
