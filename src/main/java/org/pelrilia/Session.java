/*
 * Call session returned by SessionFactory, which reports to a SessionObserver and is driven
 * through prepare, start, remote video rendering and audio interruption notices.
 */
package org.pelrilia;

import org.webrtc.VideoRenderer;

public interface Session{
  
  void setObserver(SessionObserver observer);
  
  
  void start();
  
  void prepare(boolean is_sender);
  
  void setRemoteVideoRenderer(VideoRenderer renderer);
  
  void enableVideoPausedStateDetection(boolean enable);
  
  void enableRemoteAudioVolumeCallback(boolean enable);
  
  void audioInterrupted();
  
  void audioResumed();
  
  @Deprecated
  void call();
  
  @Deprecated
  void waitForCall();
  
}
