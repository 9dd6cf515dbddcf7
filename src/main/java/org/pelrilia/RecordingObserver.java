/*
 * Callbacks reporting recording start, recording end and recording volume.
 */
package org.pelrilia;

public interface RecordingObserver{
  
  void onGotRecordingVolume(int volume); 
  
  void onRecordingStarted();
  
  void onRecordingEnded();
}
