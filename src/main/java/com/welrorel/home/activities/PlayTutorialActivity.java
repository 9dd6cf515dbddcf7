/*
 * Shows a tutorial stored as one tall raw image, chosen by language, split across two ImageViews
 * as top and bottom halves. onCreate injects the views and decodes both halves with
 * BitmapRegionDecoder. A failure at either stage is only logged, which leaves the views blank.
 * onResume points the facade context back here and sends "PlayerCheckAccount". finish pairs a
 * close animation with onCreate's flip-open transition.
 */
package com.welrorel.home.activities;

import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;

import java.io.IOException;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class PlayTutorialActivity extends AppCompatActivity
{
  @ViewInject(R.id.big_image_1) private ImageView tutorial_1;
  @ViewInject(R.id.big_image_2) private ImageView tutorial_2;
  
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.activity_tutorial );
    overridePendingTransition( R.anim.flip_btt_open, R.anim.none );
    x.view().inject( this );
    MyFacade.setContext( this );

    BitmapRegionDecoder bitmapRegionDecoder = null;
    
    try {
      // CommonUtils.isZh() picks the Chinese asset and every other case gets the English one. A
      // failed open leaves the decoder null, so decoding below is skipped.
      bitmapRegionDecoder = BitmapRegionDecoder.newInstance( getResources().openRawResource( CommonUtils.isZh() ? R.raw.play_tutorial : R.raw.play_tutorial_en ), false );
    }
    catch( IOException e ) {
      LogUtil.e( e.getMessage() );
    }

    if ( bitmapRegionDecoder != null )
    {
      try
      {
        int bitMapWidth = bitmapRegionDecoder.getWidth();
        int bitMapHeight = bitmapRegionDecoder.getHeight();

        // Integer halving sets the split at height/2. For a height of 1001, the top region covers
        // rows 0–499 and the bottom covers 500–1000, because Rect's bottom edge is exclusive, so
        // no row is lost or repeated.
        tutorial_1.setImageBitmap( bitmapRegionDecoder.decodeRegion( new Rect( 0, 0, bitMapWidth, bitMapHeight / 2 ), null ) );
        tutorial_2.setImageBitmap( bitmapRegionDecoder.decodeRegion( new Rect( 0, bitMapHeight / 2, bitMapWidth, bitMapHeight ), null ) );
      }
      catch( Exception e )
      {
        LogUtil.e( e.getMessage(), e );
      }
    }
  }
  
  @Override protected void onResume()
  {
    super.onResume();
    MyFacade.setContext( this );
    MyFacade.get().sendNotification( "PlayerCheckAccount" );
  }
  
  @Event ( { R.id.tav_text_btn_right, R.id.tav_image_btn_left } )
  private void onTapBack( View view )
  {
    finish();
  }
  
  @Override public void finish()
  {
    super.finish();
    // The transition is set after super.finish() so the flip-close animation replaces the default
    // exit; both back buttons come through here via onTapBack.
    overridePendingTransition( R.anim.none, R.anim.flip_btt_close );
  }

}
