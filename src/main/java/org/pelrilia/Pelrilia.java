/*
 * Static facade over the native media engine for process-wide setup, logging, camera, microphone,
 * preview, ICE servers, cellular use and video constraints. globalInit and globalCleanup share one
 * initialized flag, and enum arguments cross to native code as ordinals.
 */
package org.pelrilia;

import android.util.Log;

import java.lang.reflect.Field;

import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.VideoRenderer;
import org.webrtc.voiceengine.WebRtcAudioUtils;

/**
 * Static entry point to the native media engine; every call forwards to a native method in the
 * pelrilia_so library, so the library must load before any of them run.
 */
public class Pelrilia{
  
  private static final String TAG = "Pelrilia";
	
  public static class IceServer{
    public final String uri, username, password;
    
    /**
     * Passes empty strings as the username and password.
     */
    public IceServer(String uri){
      this(uri, "", "");
    }
    
    public IceServer(String uri, String username, String password){
      this.uri = uri;
      this.username = username;
      this.password = password;
    }
    
    /**
     * Formats as uri[username:password].
     */
    public String toString(){
      return uri + "[" + username + ":" + password + "]";
    }
  };
  
  /**
   * Passed by ordinal, so LS_SENSITIVE is 0 and LS_ERROR is 4; reordering the constants changes
   * what native code receives.
   */
  public enum LoggingSeverity{
    LS_SENSITIVE, LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR
  }
  
  public enum OpenCameraType{
    FRONT_ONLY, BACK_ONLY, FRONT_PREFERRED, BACK_PREFERRED
  }
	
  static{
    System.loadLibrary("pelrilia_so");
    try {
      // Sets Logging's private static nativeLibLoaded flag so Logging treats the native library as
      // loaded; a missing or unsettable field is only logged.
      Field field = Logging.class.getDeclaredField("nativeLibLoaded");
      field.setAccessible(true);
      field.set(null, true);
    } catch (NoSuchFieldException e) {
      Log.e(TAG, "Error occurred, but don't worry about it:", e);
    } catch (IllegalAccessException e) {
      Log.e(TAG, "Error occurred, but don't worry about it:", e);
    } catch (IllegalArgumentException e) {
      Log.e(TAG, "Error occurred, but don't worry about it:", e);
    }
  }
  
  /**
   * Shared by globalInit and globalCleanup; it is true only after a successful native init that no
   * successful cleanup has yet undone.
   */
  private static boolean initialized = false;
	
  /**
   * The first call, and every call after a failed init, runs native init and sets the default
   * audio sample rate to 16000 Hz, returning the native result; once initialized, later calls skip
   * both and return true.
   */
  public static boolean globalInit(Object context){
    if(!initialized){
      initialized = nativeGlobalInit(context);
      WebRtcAudioUtils.setDefaultSampleRateHz(16000);
      return initialized;
    }
    return true;
  }
  
  private static native boolean nativeGlobalInit(Object context);
  
  /**
   * Returns false without native work when not initialized; otherwise the flag is cleared only if
   * native cleanup succeeds, so a failed cleanup can be retried and globalInit will not rerun.
   */
  public static boolean globalCleanup(){
    if(initialized){
      boolean successful = nativeGlobalCleanup();
      initialized = !successful;
      
      return successful;
    }
    
    return false;
  }
  
  private static native boolean nativeGlobalCleanup();
  
  public static void setLogLevel(LoggingSeverity level){
    nativeSetLogLevel(level.ordinal());
  }
  
  private static native void nativeSetLogLevel(int level);
  
  /**
   * FRONT_PREFERRED, for example, reaches native code as 2.
   */
  public static boolean openCamera(OpenCameraType type){
    return nativeOpenCamera(type.ordinal());
  }
  
  private static native boolean nativeOpenCamera(int type);
  
  public static void closeCamera(){
    nativeCloseCamera();
  }
  
  private static native void nativeCloseCamera();
  
  public static boolean switchCamera(){
    return nativeSwitchCamera();
  }
  
  private static native boolean nativeSwitchCamera();
  
  public static void muteCamera(){
    nativeMuteCamera();
  }
  
  private static native void nativeMuteCamera();
  
  public static boolean openMicrophone(){
    return nativeOpenMicrophone();
  }
  
  private static native boolean nativeOpenMicrophone();
  
  public static void closeMicrophone(){
    nativeCloseMicrophone();
  }
  
  private static native void nativeCloseMicrophone();
  
  public static void muteMicrophone(){
    nativeMuteMicrophone();
  }
  
  private static native void nativeMuteMicrophone();
  
  public static void setCameraPreviewRenderer(VideoRenderer renderer){
    nativeSetCameraPreviewRenderer(renderer);
  }
  
  private static native void nativeSetCameraPreviewRenderer(VideoRenderer renderer);
  
  private static native void nativeInitializeForAndroid(Object context,
      Object view);
  
  public static void setIceServers(IceServer servers[]){
    nativeSetIceServers(servers);
  }
  
  private static native void nativeSetIceServers(IceServer servers[]);
  
  public static void useCellularNetwork(boolean enabled){
    nativeUseCellularNetwork(enabled);
  }
  
  private static native void nativeUseCellularNetwork(boolean enabled);
  
  public static void setVideoSourceConstraints(MediaConstraints constraints){
    nativeSetVideoSourceConstraints(constraints);
  }
  
  private static native void nativeSetVideoSourceConstraints(MediaConstraints constraints);
}
