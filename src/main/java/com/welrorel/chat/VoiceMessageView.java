/*
 * Draws a voice-message bubble as a waveform polyline and runs its play, pause, resume and stop
 * controls through play, stop, progress and time views supplied by the caller. Playback state
 * lives in static fields, so one clip plays at a time across all instances. A single background
 * ticker reads that state every 25 ms, updates whichever view holds the playing message, and ends
 * playback at 100 percent. Callers set the views and a message entity, then call initActions,
 * which wires the clicks and restores the shown state if the message is already playing or paused.
 */
package com.welrorel.chat;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrorel.chat.model.AdminMessageDataProxy;
import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.coredata.entities.AdminMessageHistoryEntity;
import com.welrorel.coredata.entities.MessageHistoryEntity;
import com.welrorel.host.R;
import com.welrorel.ui.MyAnimatorSetHelper;
import com.welrorel.ui.MyBubblePhotoView;
import com.melnedor.DeviceHelper;
import com.melnedor.ThreadHelper;

import org.pelrilia.SoundClip;
import org.xutils.common.util.LogUtil;

public class VoiceMessageView extends View {
	private Context mContext;

	private MessageHistoryEntity entity;
	private AdminMessageHistoryEntity adminEntity;
	private ImageView playView, stopView;
	private MyBubblePhotoView progressView;
	private TextView timeView;
	private boolean blocking = false;
	private boolean isLocal = true;
	private boolean isShort = false;
	private int length = 0;

	private byte[] voiceData;
	/**
	 * Taken from the bound entity and compared with the static voiceMD5 to tell whether this view
	 * shows the clip now playing; it stays -1 until an entity is set.
	 */
	private long md5 = -1;

	public VoiceMessageView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setCustomAttributes(attrs);
	}

	public VoiceMessageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setCustomAttributes(attrs);
	}

	/**
	 * Skips setCustomAttributes, so this path keeps isLocal true and isShort false and does not
	 * start the ticker thread.
	 */
	public VoiceMessageView(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * Static playback state shared by every instance. Elapsed play time is now - voiceStartTime -
	 * voiceSubTime, where voiceSubTime is the sum of all paused spans.
	 */
	private static VoiceMessageView lastPlayVoiceMessageView;
	private static VoiceMessageView voicePlayingView;
	private static long voiceMD5 = -1;
	public static boolean voicePlaying = false;
	public static boolean voicePausing = false;
	private static long voicePauseTime;
	private static long voiceStartTime;
	private static long voiceSubTime = 0;
	private static int voiceLength = 0;
	private static Thread animThread;
	private static boolean animThreadRunning = false;
	/**
	 * Starts at -1 so the first setPercentage call always writes the time text; later calls write
	 * it only when the whole-second value changes.
	 */
	private int lastTime = -1;

	/**
	 * 设置自定义属性
	 */
	private void setCustomAttributes(AttributeSet attrs) {
		// The two booleans are read by raw index, so the voiceMessageView styleable must keep
		// isLocal first and isShort second.
		TypedArray array = mContext.obtainStyledAttributes(attrs,
				R.styleable.voiceMessageView);
		// 索引 0: isLocal, 1: isShort
		isLocal = array.getBoolean(0, true);
		isShort = array.getBoolean(1, false);

		// Width is set in a posted runnable because layout params are not yet assigned while the
		// constructor runs; the cast needs a RelativeLayout parent. Short bubbles get 73 dp and
		// long ones 93 dp.
		post(new Runnable() {
			public void run() {
				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) getLayoutParams();
				param.width = (int) (isShort ? 73 * DeviceHelper.SCREEN_DENSITY
						: 93 * DeviceHelper.SCREEN_DENSITY);
				setLayoutParams(param);
			}
		});

		// Only one ticker thread serves all instances. It is checked through the static animThread
		// and running flag. It reads static fields alone, so it keeps no view or screen alive.
		if (animThread == null || !animThreadRunning) {
			animThreadRunning = true;
			animThread = new Thread(() -> {
				while (animThreadRunning) {
					try {
						// Updates only while playing and not paused, and only if the registered
						// view still holds the playing message's md5, so a view rebound to another
						// message is left alone.
						if (voicePlayingView != null && voicePlaying
								&& !voicePausing
								&& voicePlayingView.md5 == voiceMD5) {
							// Example: voiceStartTime 1000, voiceSubTime 500, now 3500 and
							// voiceLength 4000 give (3500-1000-500)*100/4000 = 50 percent.
							// Reaching 100 ends playback without animation.
							ThreadHelper.run(() -> {
								int P = (int) ((System
										.currentTimeMillis()
										- voiceStartTime - voiceSubTime)
										* 100 / voiceLength);

								if (P <= 0)
									P = 0;
								else if (P > 100)
									P = 100;

								voicePlayingView
										.setPercentage(P, false);
								if (P >= 100) {
									voicePlayingView.end(false);
								}
							});

						}
						Thread.sleep(25);
					} catch (InterruptedException e) {
						// An interrupt clears the running flag and ends the loop; the next
						// instance built with attributes then starts a fresh thread.
						animThreadRunning = false;
						LogUtil.e("VoiceMessageView Thread ERROR");
					}
				}
			});
			animThread.start();
		}
	}

	public void setPlayView(ImageView playView) {
		this.playView = playView;
	}

	public void setStopView(ImageView stopView) {
		this.stopView = stopView;
	}

	public void setProgressView(MyBubblePhotoView progressView) {
		this.progressView = progressView;
	}

	public void setTimeView(TextView timeView) {
		this.timeView = timeView;
	}

	/**
	 * Does nothing unless isAlready holds, so setPlayView, setStopView, setTimeView and
	 * setVoiceEntity, which supplies a positive length, must come first; progressView is used here
	 * as well and must also be set.
	 */
	public void initActions() {
		if (isAlready()) {
			OnClickListener clickLis = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// blocking stays true during the animated end, so clicks are ignored until
					// that animation finishes.
					if (blocking)
						return;

					/**
					 * 常规：切换 暂停\继续
					 */
					if (voicePlaying && voiceMD5 == md5) {
						if (voicePausing) {
							go();
						} else {
							pause();
						}

						playView.setVisibility(voicePausing ? View.VISIBLE
								: View.INVISIBLE);
						stopView.setVisibility(!voicePausing ? View.VISIBLE
								: View.INVISIBLE);
						return;
					}

					/**
					 * 播放动作
					 */
					blocking = true;
					stopView.setVisibility(View.VISIBLE);
					stopView.setAlpha(1.0f);
					playView.setVisibility(View.INVISIBLE);
					blocking = false;
					play();
				}
			};

			progressView.setOnClickListener(clickLis);
			playView.setOnClickListener(clickLis);
			stopView.setOnClickListener(clickLis);
			timeView.setOnClickListener(clickLis);
			setOnClickListener(clickLis);

			/**
			 * 如果正在播放
			 */
			if (voiceMD5 == md5 && voicePlaying) {
				if (!voicePausing) {// 如果是播放中，继续播放
					stopView.setVisibility(View.VISIBLE);
					stopView.setAlpha(1.0f);
					playView.setVisibility(View.INVISIBLE);

					int P = (int) ((System.currentTimeMillis() - voiceStartTime - voiceSubTime)
							* 100 / voiceLength);
					setPercentage(P, true);
				} else {// 如果是暂停中，恢复暂停
					stopView.setVisibility(View.INVISIBLE);
					playView.setVisibility(View.VISIBLE);
					playView.setAlpha(1.0f);

					int P = (int) ((voicePauseTime - voiceStartTime - voiceSubTime)
							* 100 / voiceLength);
					setPercentage(P, true);
				}
			} else {
				stopView.setVisibility(View.INVISIBLE);
				// Because && binds tighter than ||, the play icon shows when whichever entity is
				// set is not in the kSENDING state; while it is sending, the icon stays hidden.
				if (entity != null
						&& entity.getSendFlags() != MessageDataProxy.SendFlags.kSENDING
								.ordinal() || adminEntity != null
						&& adminEntity.getSendFlags() != MessageDataProxy.SendFlags.kSENDING
								.ordinal()) {
					playView.setVisibility(View.VISIBLE);
					playView.setAlpha(1.0f);
				} else {
					playView.setVisibility(View.INVISIBLE);
				}
				setPercentage(0, false);
			}

			// On a received message (isLocal false), a play flag of 0 turns the icon and time text
			// yellow; play() calls setPlayedReceiveMessage for such a message.
			if(entity != null) {
				if (entity.getPlayFlags() == 0 && !isLocal) {
					playView.setImageResource(R.drawable.ic_voice_message_play_yellow);
					timeView.setTextColor(Color.parseColor("#ffd200"));
				}
			} else {
				if (adminEntity.getPlayFlags() == 0 && !isLocal) {
					playView.setImageResource(R.drawable.ic_voice_message_play_yellow);
					timeView.setTextColor(Color.parseColor("#ffd200"));
				}
			}
		}
	}

	/**
	 * Takes the clip bytes and duration from the entity and sizes the bubble from the duration. If
	 * this message is the one playing, the ticker is pointed at this view.
	 */
	public void setVoiceEntity(MessageHistoryEntity entity) {
		this.voiceData = entity.getVoice();
		this.entity = entity;

		setLength(SoundClip.getSoundClipDuration(voiceData,
				SoundClip.SoundClipFormat.SC_FORMAT_ISAC));

		md5 = entity.getMd5();
		if (voiceMD5 == entity.getMd5()) {
			voicePlayingView = this;
		}
	}

	public void setVoiceEntity(AdminMessageHistoryEntity entity) {
		this.voiceData = entity.getVoice();
		this.adminEntity = entity;

		setLength(SoundClip.getSoundClipDuration(voiceData,
				SoundClip.SoundClipFormat.SC_FORMAT_ISAC));

		md5 = entity.getMd5();
		if (voiceMD5 == entity.getMd5()) {
			voicePlayingView = this;
		}
	}

	/**
	 * Clips under 5000 ms count as short: 4999 gives the 73 dp bubble and 5000 gives the 93 dp
	 * one. setIsShort reads the layout params directly, so they must already be set.
	 */
	private void setLength(int length) {
		this.length = length;
		setIsShort(length < 5000);
	}

	public void setIsShort(boolean isShort) {
		this.isShort = isShort;
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) getLayoutParams();
		param.width = (int) (isShort ? 73 * DeviceHelper.SCREEN_DENSITY
				: 93 * DeviceHelper.SCREEN_DENSITY);
		setLayoutParams(param);
	}

	private boolean isAlready() {
		return length > 0 && playView != null && stopView != null
				&& timeView != null;
	}

	/**
	 * 播放语音
	 */
	public void play() {
		// Ends any other view's clip first without animation and marks an unplayed message as
		// played. It then resets the static clock with zero paused time before starting the sound.
		// The id 1 given here is the same one that pause, go and end use.
		if (lastPlayVoiceMessageView != null
				&& lastPlayVoiceMessageView != this) {
			lastPlayVoiceMessageView.end(false);
		}

		lastPlayVoiceMessageView = this;
		if (entity == null) {
			if (adminEntity.getPlayFlags() == 0) {
				AdminMessageDataProxy.get().setPlayedReceiveMessage(
						adminEntity);
			}
			voiceMD5 = adminEntity.getMd5();
		} else {
			if (entity.getPlayFlags() == 0) {
				MessageDataProxy.get().setPlayedReceiveMessage(entity);
			}
			voiceMD5 = entity.getMd5();
		}
		
		voicePlayingView = this;
		voicePlaying = true;
		voicePausing = false;
		voiceLength = length;
		voiceStartTime = System.currentTimeMillis();
		voiceSubTime = 0;
		
		SoundClip.playSoundClip(voiceData, SoundClip.SoundClipFormat.SC_FORMAT_ISAC, 1);

		timeView.setTextColor(Color.parseColor("#e6e6e6"));
		playView.setImageResource(R.drawable.ic_voice_message_play_gray);
		invalidate();
	}

	/**
	 * Records when the pause began; go() later adds the paused span to voiceSubTime.
	 */
	public void pause() {
		if (isAlready()) {
			voicePausing = true;
			voicePauseTime = System.currentTimeMillis();
			SoundClip.pausePlayingSoundClip(1);
		}
	}

	/**
	 * Example: a pause at 5000 and a resume at 7000 add 2000 to voiceSubTime, so progress
	 * continues from where it stopped.
	 */
	public void go() {
		if (isAlready()) {
			voicePausing = false;
			voiceSubTime += System.currentTimeMillis() - voicePauseTime;
			SoundClip.resumePlayingSoundClip(1);
		}
	}

	/**
	 * 
	 * @param hasAnim
	 *            是否伴随结束动画
	 */
	public void end(boolean hasAnim) {
		// Without animation, the controls reset at once. With animation, the bar fills to 100,
		// play fades in and stop fades out over 400 ms, and the time text grows to 1.2 times and
		// back in two 200 ms steps. voicePlaying and the controls reset only in the last callback,
		// and clicks are blocked until then.
		if (hasAnim)
			LogUtil.d("VoiceMessageView end 伴随动画");
		if (isAlready()) {
			voicePausing = false;
			SoundClip.stopPlayingSoundClip(1);

			if (hasAnim) {
				timeView.setTextColor(Color.parseColor("#ffd200"));
				setPercentage(100, false);
				invalidate();
				stopView.setVisibility(View.VISIBLE);
				playView.setVisibility(View.VISIBLE);
				playView.setAlpha(0f);
				blocking = true;
				new MyAnimatorSetHelper().refresh()
						.setDuration(400)
						.play(ObjectAnimator.ofFloat(playView, "alpha", 1f))
						.play(ObjectAnimator.ofFloat(stopView, "alpha", 0f))
						.start();

				new MyAnimatorSetHelper()
						.refresh()
						.setDuration(200)
						.play(ObjectAnimator
								.ofFloat(timeView, "scaleX", 1.2f))
						.play(ObjectAnimator
								.ofFloat(timeView, "scaleY", 1.2f))
						.setOnAnimationEndListener(
								new MyAnimatorSetHelper.OnAnimationEndListener() {
									@Override
									public void onAnimationEnd() {
										new MyAnimatorSetHelper()
												.refresh()
												.setDuration(200)
												.play(ObjectAnimator.ofFloat(
														timeView, "scaleX",
														1.0f))
												.play(ObjectAnimator.ofFloat(
														timeView, "scaleY",
														1.0f))
												.setOnAnimationEndListener(
														new MyAnimatorSetHelper.OnAnimationEndListener() {
															@Override
															public void onAnimationEnd() {
																blocking = false;
																stopView.setVisibility(View.INVISIBLE);
																voicePlaying = false;
																invalidate();
																setPercentage(
																		0, false);
																timeView
																		.setTextColor(isLocal ? Color.WHITE
																				: Color.parseColor("#e6e6e6"));
															}
														}).start();
									}
								}).start();

			} else {
				stopView.setVisibility(View.INVISIBLE);
				playView.setVisibility(View.VISIBLE);
				playView.setAlpha(1.0f);
				voicePlaying = false;
				setPercentage(0, false);
				timeView.setTextColor(isLocal ? Color.WHITE : Color
						.parseColor("#e6e6e6"));
			}
		}
	}

	/**
	 * 在主线程结束当前正在播放的语音
	 */
	public static void forceEnd() {
		// Acts only while voicePlaying is set, and ends the registered view without animation.
		ThreadHelper.run(new Runnable() {
			@Override
			public void run() {
				if (voicePlaying) {
					voicePlayingView.end(false);
				}
			}
		});
	}

	/**
	 * Clamps the value to 0..100 and shows the remaining seconds. Example: length 4000 at 50
	 * percent leaves 4000 - 2000 = 2000 ms, shown as 0:02. force rewrites the text even when the
	 * second is unchanged.
	 */
	private void setPercentage(int percentage, boolean force) {
		if (percentage > 100)
			percentage = 100;
		if (percentage < 0)
			percentage = 0;
		progressView.setProgress(percentage, force);

		int nowLength = (length - length * percentage / 100);
		int time = nowLength / 1000;

		if (lastTime != time || force) {
			timeView.setText(String.format("0:%02d", time));
			lastTime = time;
		}
	}

	/**
	 * Draws a fixed polyline that starts at x = 3 px on the vertical middle, with each point at 3
	 * + X*density and middle - Y*density so that positive Y goes up. It ends with a flat line from
	 * the last point to the right edge. Short clips use the 4-point shape and long ones the
	 * 9-point shape.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int XPoint = 3;
		int YPoint = getHeight() / 2;

		int[] XDatas, YDatas;
		if (isShort) {
			XDatas = new int[] { 10, 15, 20, 24 };
			YDatas = new int[] { 0, 12, -8, 0 };
		} else {
			XDatas = new int[] { 20, 23, 28, 32, 36, 41, 47, 52, 56 };
			YDatas = new int[] { 0, -8, 16, 2, 8, -13, 12, -5, 0 };
		}

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1 * DeviceHelper.SCREEN_DENSITY);
		paint.setAntiAlias(true);

		// Local messages use translucent white; received ones use yellow while unplayed (play flag
		// 0) and grey once played.
		if (isLocal) {
			paint.setColor(Color.parseColor("#80ffffff"));
		} else {
			int playFlags = entity != null ? entity.getPlayFlags() : adminEntity.getPlayFlags();
			if (playFlags == 0) {
				paint.setColor(Color.parseColor("#ffd200"));
			} else {
				paint.setColor(Color.parseColor("#e6e6e6"));
			}
		}

		int lastX = XPoint, lastY = YPoint;

		// 绘制声波折线
		for (int i = 0; i < XDatas.length; i++) {
			canvas.drawLine(lastX, lastY, XDatas[i]
					* DeviceHelper.SCREEN_DENSITY + XPoint, YPoint - YDatas[i]
					* DeviceHelper.SCREEN_DENSITY, paint);
			lastX = (int) (XPoint + XDatas[i] * DeviceHelper.SCREEN_DENSITY);
			lastY = (int) (YPoint - YDatas[i] * DeviceHelper.SCREEN_DENSITY);
		}

		canvas.drawLine(lastX, lastY, getWidth() + XPoint, lastY, paint);
	}
}
