/*
 * Callbacks for sound-clip playback, each keyed by the soundId given to SoundClip.playSoundClip.
 */
package org.pelrilia;

public interface PlaybackObserver{
  
  void onPlaybackStarted(int soundId);
  
  void onPlaybackEnded(int soundId);
  
  void onPlaybackPaused(int soundId);
  
  void onPlaybackResumed(int soundId);
  
  void onPlaybackProgressUpdated(int soundId, int progress, int duration); 
}
