/*
 * Creates sessions of four media kinds through native code, each bound to the given PeerChannel,
 * and destroys them; the static initializer loads the same library Pelrilia loads.
 */
package org.pelrilia;

public class SessionFactory{
	
  static{
    // Also loaded here so sessions can be created even when Pelrilia has not yet been touched.
    System.loadLibrary("pelrilia_so");
  }
	 
  /**
   * The channel is handed straight to native code with no Java-side check.
   */
  public static Session createVideoSession(PeerChannel channel){
    return nativeCreateVideoSession(channel);
  }

  private static native Session nativeCreateVideoSession(PeerChannel channel);
	
  public static Session createVoiceSession(PeerChannel channel){
    return nativeCreateVoiceSession(channel);
  }

  private static native Session nativeCreateVoiceSession(PeerChannel channel);
  
  public static Session createEmptySession(PeerChannel channel){
    return nativeCreateEmptySession(channel);
  }
  
  private static native Session nativeCreateEmptySession(PeerChannel channel);
  
  public static Session createVideoOnlySession(PeerChannel channel){
    return nativeCreateVideoOnlySession(channel);
  }

  private static native Session nativeCreateVideoOnlySession(PeerChannel channel);
	
  /**
   * keepCapturing is passed unchanged to native teardown along with the session.
   */
  public static void destroySession(Session session, boolean keepCapturing){
    nativeDestroySession(session, keepCapturing);
  }

  private static native void nativeDestroySession(Session session, boolean keepCapturing);
}
