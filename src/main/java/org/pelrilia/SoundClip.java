/*
 * Static wrapper over native sound-clip recording, playback and format conversion. Recording is
 * driven by startRecording and stopRecording, and the clip is read back as bytes; playback is
 * keyed by a caller-chosen soundId shared with the stop, pause and resume calls and with the
 * PlaybackObserver callbacks. Formats cross to native code as ordinals.
 */
package org.pelrilia;

public class SoundClip{
  
  /**
   * Passed by ordinal, so PCM is 0, WAV is 1 and ISAC is 2; keep this order.
   */
  public enum SoundClipFormat{
    SC_FORMAT_PCM, SC_FORMAT_WAV, SC_FORMAT_ISAC
  }
  
  public static void setRecordingObserver(RecordingObserver observer){
    nativeSetRecordingObserver(observer);
  }
  
  /**
   * Takes Object, so the RecordingObserver type is enforced only by the public setter.
   */
  private static native void nativeSetRecordingObserver(Object observer);
  
  public static void setPlaybackObserver(PlaybackObserver observer){
    nativeSetPlaybackObserver(observer);
  }
  
  private static native void nativeSetPlaybackObserver(Object observer);
  
  public static boolean startRecording(SoundClipFormat format){
    return nativeStartRecording(format.ordinal());
  }
  
  private static native boolean nativeStartRecording(int format);
  
  public static void stopRecording(){
    nativeStopRecording();
  }
  
  private static native void nativeStopRecording();
  
  public static byte[] getRecordedSoundClip(){
    return nativeGetRecordedSoundClip();
  }
  
  private static native byte[] nativeGetRecordedSoundClip();
  
  /**
   * The bytes and the format go to native code as given, with no Java-side checks.
   */
  public static int getSoundClipDuration(byte soundclip[], SoundClipFormat format){
    return nativeGetSoundClipDuration(soundclip, format.ordinal());
  }
  
  private static native int nativeGetSoundClipDuration(byte soundclip[], int format);
  
  public static boolean playSoundClip(byte soundclip[], SoundClipFormat format, int soundId){
    return nativePlaySoundClip(soundclip, format.ordinal(), soundId);
  }
  
  private static native boolean nativePlaySoundClip(byte soundclip[], int format, int soundId);
  
  public static boolean stopPlayingSoundClip(int soundId){
    return nativeStopPlayingSoundClip(soundId);
  }
  
  private static native boolean nativeStopPlayingSoundClip(int soundId);
  
  public static boolean pausePlayingSoundClip(int soundId){
    return nativePausePlayingSoundClip(soundId);
  }
 
  private static native boolean nativePausePlayingSoundClip(int soundId);
 
  public static boolean resumePlayingSoundClip(int soundId){
    return nativeResumePlayingSoundClip(soundId);
  }
  
  private static native boolean nativeResumePlayingSoundClip(int soundId);
  
  /**
   * Both formats are sent by ordinal, so converting WAV to ISAC passes 1 and 2.
   */
  public static byte[] convert(byte soundclip[], SoundClipFormat inFormat, SoundClipFormat outFormat){
    return nativeConvert(soundclip,  inFormat.ordinal(), outFormat.ordinal());
  }
  
  private static native byte[] nativeConvert(byte soundclip[], int inFormat, int outFormat);
}
