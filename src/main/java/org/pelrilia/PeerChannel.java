/*
 * Native-backed channel for peer text messages: sendPeerMessage sends them, and the registered
 * Observer receives incoming ones.
 */
package org.pelrilia;

import org.pelrilia.helper.NativeWrapper;

public abstract class PeerChannel extends NativeWrapper{
  
  public interface Observer{
    void onPeerMessageReceived(String message);
  } 
  
  public abstract void setObserver(Observer observer);
  
  public abstract void sendPeerMessage(String message);
}
