/*
 * Plays raw sound resources through a single MediaPlayer with optional vibration, and switches the
 * device between communication and normal audio modes. It is a facade mediator that get() creates
 * on first use. Registration fetches the vibrator and audio services, registers the headset
 * receiver and requests music audio focus, and the other methods use the services fetched there.
 * Playback volume follows the ring stream's level. The headsetPlug flag written by the receiver
 * decides whether the speakerphone may be turned on. A ConditionVariable lets playWithBlock wait
 * until playback ends or stopPlay is called.
 */
package com.welrorel.session.sound;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.ConditionVariable;
import android.os.Vibrator;

import com.orhanobut.logger.Logger;
import com.welrorel.coredata.MyFacade;

import java.util.HashMap;
import java.util.Locale;

import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

/**
 * 音频播放器
 */
public class SoundPlayer extends Mediator implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener {

    public static final String NAME = "SoundPlayer";
    private AudioManager audioMgr;
    private MediaPlayer _mp;
    private int _focus;
    private Vibrator _vibrator;
    private ISoundListener _listener;
    private HeadsetPlugReceiver receiver = new HeadsetPlugReceiver();
    /**
     * Holds volumes saved by startVoiceMode, keyed by the stream constant as a string; entries are
     * overwritten and never removed.
     */
    private HashMap<String, Integer> soundTrack = new HashMap<>();
    /**
     * Stays open except while a playWithBlock call waits; stopPlay opens it on every call.
     */
    private ConditionVariable _syncLock = new ConditionVariable();
    private boolean headsetPlug = false;//默认无耳机情况下运行

    public SoundPlayer() {
        super(NAME, null);
    }

    public static void register() {
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(new SoundPlayer());
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    /**
     * Registers on first use, so the mediator exists before retrieveMediator runs; the headset
     * receiver reaches the player through this too.
     */
    public static SoundPlayer get() {
        register();
        return (SoundPlayer) MyFacade.get().retrieveMediator(NAME);
    }

    @Override
    public void onRegister() {
        LogUtil.d("注册");
        _vibrator = (Vibrator) x.app().getSystemService(Service.VIBRATOR_SERVICE);
        audioMgr = (AudioManager) x.app().getSystemService(Context.AUDIO_SERVICE);
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        x.app().registerReceiver(receiver, intentFilter);

        //获得焦点一次即可
        int ret = audioMgr.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (ret != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            LogUtil.e("无法获得音频焦点...");
        } else {
            LogUtil.i("获得音频焦点");
        }
    }

    @Override
    public void onRemove() {
        x.app().unregisterReceiver(receiver);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        _focus = focusChange;
        LogUtil.d("当前音频焦点:" + _focus);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Releases the player before notifying, so a listener may start a new sound from
        // onFinished without this call tearing it down.
        stopPlay();
        if (_listener != null) {
            _listener.onFinished();
        }
    }

    void setHeadsetPlug(boolean headsetPlug) {
        this.headsetPlug = headsetPlug;
    }

    /**
     * 播放文件
     *
     * @param loop 是否循环
     */
    public void play(int stream_id, boolean loop, boolean vibrate) {
        // Keeps whatever listener an earlier four-argument call stored, so that listener is also
        // told when this sound ends.
        doPlay(stream_id, loop, vibrate, this);
    }

    public void play(int stream_id, boolean loop, boolean vibrate, ISoundListener listener) {
        _listener = listener;
        doPlay(stream_id, loop, vibrate, this);
    }

    /**
     * 阻塞当前线程去播放音乐
     */
    public void playWithBlock(int stream_id, boolean vibrate) {
        // stopPlay opens the lock, so it must run before close(); if the order were reversed,
        // block() would return at once.
        stopPlay();
        _syncLock.close();
        // With a custom completion listener, _listener is never notified.
        doPlay(stream_id, false, vibrate, new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlay();
                _syncLock.open();
            }
        });
        //阻塞等待
        _syncLock.block();
    }

    /**
     * 设置当前流音量到最大
     */
    private void setStreamMaxVolume(int channel) {
        // Setting the volume with FLAG_PLAY_SOUND lets the system play its volume-change sound.
        int amx = audioMgr.getStreamMaxVolume(channel);
        audioMgr.setStreamVolume(channel, amx, AudioManager.FLAG_PLAY_SOUND);
    }

    /**
     * @param stream 对应的流ID
     * @note 保存音频流音量
     */
    private void saveStreamState(int stream) {
        int vol = audioMgr.getStreamVolume(stream);
        //采用Hash表保存记录
        soundTrack.put(String.valueOf(stream), vol);
    }

    /**
     * 进入语音模式
     *
     * @param max 是否最大化音量
     */
    public void startVoiceMode(boolean max) {
        // Saved first, because maximizing below would otherwise overwrite the volume that
        // stopVoiceMode restores.
        saveStreamState(AudioManager.STREAM_VOICE_CALL);
        //1.进入音频模式
        audioMgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (max) {
            setStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        }
    }

    public void stopVoiceMode() {
        // Restores the voice-call volume before leaving communication mode; if startVoiceMode
        // never ran, no volume changes and only the mode is reset.
        restoreState(AudioManager.STREAM_VOICE_CALL);
        audioMgr.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * 恢复设备状态
     */
    private void restoreState(int stream) {
        if (soundTrack.containsKey(String.valueOf(stream))) {
            int vol = soundTrack.get(String.valueOf(stream));
            audioMgr.setStreamVolume(stream, vol, AudioManager.FLAG_PLAY_SOUND);
        }
    }

    @SuppressWarnings("all")
    private void doPlay(int stream_id, boolean loop, boolean vibrate, MediaPlayer.OnCompletionListener listener) {
        try {
            //1.得到铃声声道的最大音量和当前音量
            int ringMaxVolume = audioMgr.getStreamMaxVolume(AudioManager.STREAM_RING);
            int ringCurVolume = audioMgr.getStreamVolume(AudioManager.STREAM_RING);

            LogUtil.d(String.format(Locale.getDefault(), "当前音量：%d - %d", ringCurVolume, ringMaxVolume));
            //2.释放当前播放器
            if (_mp != null) {
                // Only reached with an old player; in playWithBlock the earlier stopPlay has
                // already nulled _mp, so on that thread this cannot reopen the lock it just
                // closed.
                stopPlay();
            }
            if (vibrate) {
                //数组参数意义：第一个参数为等待指定时间后开始震动，震动时间为第二个参数。后边的参数依次为等待震动和震动的时间
                //第二个参数为重复起始下标，-1为不重复
                long[] pattern = {100, 400, 100, 400};
                // Repeat index 2 loops the last off/on pair, so vibration continues until stopPlay
                // cancels it.
                _vibrator.vibrate(pattern, 2);
            }

            //3.LERP当前的媒体音量
            float proportion = (float) ringCurVolume / ringMaxVolume;
            // Example: ring volume 5 of 7 with a music maximum of 15 gives 15 × 5/7 ≈ 10.7,
            // rounded to 11 below; a silent ring stream sets the music volume to 0.
            float musicMaxVolume = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float musicVolume = musicMaxVolume * proportion;
            LogUtil.d(String.format(Locale.getDefault(), "音乐音量: %f - %f", musicVolume, musicMaxVolume));
            //直接设置为指定的音量
            audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(musicVolume), AudioManager.FLAG_PLAY_SOUND);
            //4.设置媒体流的音量并播放铃声
            _mp = MediaPlayer.create(x.app(), stream_id);
            // Full player gain, so loudness comes only from the music stream volume set above.
            _mp.setVolume(1f, 1f);//设置音乐流真实播放音量

            _mp.setLooping(loop);
            // This is either this mediator, which notifies _listener, or playWithBlock's listener,
            // which only stops playback and opens the lock.
            _mp.setOnCompletionListener(listener);
            _mp.start();

        } catch (Exception e) {
            LogUtil.e("导致死机的异常");
            // MediaPlayer.create returns null when the resource cannot be prepared; the resulting
            // exception ends here, and stopPlay also opens the lock so a blocked caller returns.
            stopPlay();
        }
    }

    public void stopPlay() {
        try {
            _vibrator.cancel();
            if (_mp != null) {
                LogUtil.d("stopPlay");
                if (_mp.isPlaying()) {
                    _mp.stop();
                }
                _mp.release();
                _mp = null;
            }
        } catch (Exception e) {
            LogUtil.e("error", e);
        }
        // Runs even when releasing failed, so a thread waiting in playWithBlock is woken.
        _syncLock.open();
    }

    public void openSpeaker() {
        // Leaves the speaker alone while headsetPlug says a headset is in; the flag starts false
        // and only the receiver changes it.
        if (!isSpeakerOn()) {
            Logger.d("耳机是否插入:%b", this.headsetPlug);
            //没耳机时才打开扬声器
            if (!this.headsetPlug) {
                //切换扬声器
                audioMgr.setSpeakerphoneOn(true);
            }
        }
    }

    /**
     * 扬声器是否打开
     */
    public boolean isSpeakerOn() {
        return audioMgr.isSpeakerphoneOn();
    }

    /**
     * 关闭扬声器
     */
    public void closeSpeaker() {
        audioMgr.setSpeakerphoneOn(false);
    }
}
