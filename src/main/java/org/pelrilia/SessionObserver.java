/*
 * Session callbacks for peer audio and video states, connection changes and peer volume, with the
 * states given as the nested enums.
 */
package org.pelrilia;

public interface SessionObserver{
  
  public enum MediaState{
    kEnabled, kDisabled, kPaused
  }
  
  public enum ConnectionState{
    kConnected, kDisconnected
  }
  
  void onPeerAudioStateChanged(MediaState peeraudiostate);
  
  void onPeerVideoStateChanged(MediaState peervideostate); 
  
  void onConnectionStateChanged(ConnectionState connectionstate); 
  
  void onGotPeerVolume(int peervolume); 
}
