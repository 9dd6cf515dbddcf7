/*
 * Forwards three album-preview notifications from the facade to the photo preview activity it
 * currently holds. There is one mediator, stored under NAME. register creates and registers it the
 * first time; after that it only swaps in the new activity, so the handler always calls the latest
 * screen. remove unregisters it, and get looks it up by name.
 */
package com.welrorel.home.activities;

import com.welrorel.coredata.MyFacade;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class PhotoPreviewVM extends Mediator
{
  public PhotoPreviewActivity _activity;
  public static final String NAME = "PhotoPreviewVM";
  
  public static void register( PhotoPreviewActivity activity )
  {
    if ( MyFacade.get().hasMediator( NAME ) ) {
      // Reusing the registered instance keeps one mediator per NAME, and onRegister does not run
      // again on this path.
      PhotoPreviewVM.get()._activity = activity;
    }
    else {
      PhotoPreviewVM mediator = new PhotoPreviewVM ( activity );
      MyFacade.get().registerMediator( mediator );
    }
  }

  public static void remove()
  {
    MyFacade.get().removeMediator( NAME );
  }
  
  public static PhotoPreviewVM get()
  { return (PhotoPreviewVM) MyFacade.get().retrieveMediator( NAME ); }
  
  public PhotoPreviewVM( PhotoPreviewActivity activity ) 
  { 
    super( NAME, null ); 
    _activity = activity;
  }

  @Override
  public void handleNotification( INotification notification )
  {
    switch( notification.getName() ) {
      case "ALBUM_PREVIEW_REFRESH":
        _activity.refresh();
        break;
      case "ALBUM_PREVIEW_LONG_CLICK":
        // A null body is passed on as null; a body that is not a String throws ClassCastException
        // at the cast.
        _activity.onPreviewLongClick( (String) ( notification.getBody() == null ? null : (String) notification.getBody() ) );
        break;
      case "ALBUM_PREVIEW_CLICK":
        _activity.onTapPreview();
        break;
    }
  }
  
  @Override public String[] listNotificationInterests()
  {
    return new String[] {
      "ALBUM_PREVIEW_REFRESH",
      "ALBUM_PREVIEW_LONG_CLICK",
      "ALBUM_PREVIEW_CLICK"
    };
  }
	
  @Override
  public void onRegister()
  {
    super.onRegister();
  }
  
  @Override
  public void onRemove()
  {
    super.onRemove();
  }
}
