/*
 * Lets the player report either a user or an activity, depending on EXTRA_IS_USER, by picking one
 * of six fixed reason rows. Tapping a row moves a tick onto it and enables the done button. Done
 * then sends the row's text as the reason, using the player's UID and token, and shows a spinner.
 * On success, done() opens ReportDoneActivity and hands it this activity through a static field,
 * so closing the confirmation closes this screen too. On failure only the spinner is hidden. The
 * chosen index survives recreation through the saved state bundle.
 */
package com.welrorel.home.activities;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;
import com.welrorel.host.model.DefaultRegister;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.ReportActivityRequest;
import com.welrorel.thrift.requests.ReportUserRequest;
import com.welrorel.ui.MyAnimatorSetHelper;
import com.melnedor.ThreadHelper;

import java.util.HashMap;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ReportActivity extends AppCompatActivity
{
  public static final String EXTRA_ID = "ID";
  public static final String EXTRA_IS_USER = "IS_USER";

  @ViewInject( R.id.report_done ) private TextView _done;
  @ViewInject( R.id.report_progress ) private View _progress;
  @ViewInject( R.id.report_content_tick ) private View _tick;

  /**
   * Position i here, in _textViewIds and in the tick offset all refer to the same row, so the two
   * arrays must stay in the same order.
   */
  private int[] _layoutIds = {
    R.id.report_content_layout_1,
    R.id.report_content_layout_2,
    R.id.report_content_layout_3,
    R.id.report_content_layout_4,
    R.id.report_content_layout_5,
    R.id.report_content_layout_6
  };

  private int[] _textViewIds = {
    R.id.report_content_text_1,
    R.id.report_content_text_2,
    R.id.report_content_text_3,
    R.id.report_content_text_4,
    R.id.report_content_text_5,
    R.id.report_content_text_6,
  };

  /**
   * Holds the chosen row, or -1 while nothing is chosen; at -1, onTapDone sends nothing.
   */
  private int _selectingType = -1;
  private MyAnimatorSetHelper _animatorSetHelper = new MyAnimatorSetHelper();
  
  private boolean _isUser = true;
  /**
   * Replaced in onCreate by the EXTRA_ID extra, which is null if the caller set none.
   */
  private String aidOrUid = "";

  protected void onSaveInstanceState( Bundle outState )
  {
    super.onSaveInstanceState( outState );
    outState.putInt( "index", _selectingType );
  }

  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.activity_report );
    overridePendingTransition( R.anim.flip_btt_open, R.anim.none );
    x.view().inject( this );
    MyFacade.setContext( this );
    DefaultRegister.registerAll( this );
    
    // A missing EXTRA_IS_USER defaults to a user report.
    _isUser = getIntent().getBooleanExtra( EXTRA_IS_USER, true );
    aidOrUid = getIntent().getStringExtra( EXTRA_ID );

    if ( savedInstanceState != null )
    {
      final Bundle finalSavedInstanceState = savedInstanceState;
      final View v = findViewById( R.id.report_content_layout_1 );

      if ( v != null )
      {
        // The restore is posted to the first row so it runs after layout. Before layout
        // getHeight() is 0, and the tick would land on the top row whatever the saved index was.
        v.post( new Runnable()
        {
          @Override 
          public void run()
          {
            // _selectingType is still -1 here, so the tick jumps straight to the saved row without
            // animating; a saved -1 restores nothing.
            ReportActivity.this.selectReportView( v, finalSavedInstanceState.getInt( "index" ) );
          }
        } );
      }

    }
  }
  
  /**
   * Moves the tick by index times v's height, which assumes every row is as tall as v; for
   * example, 120 px rows and index 3 give 360 px. Index -1 changes nothing.
   */
  private void selectReportView( View v, int index )
  {
    if ( index != -1 ) {
      _tick.setVisibility( View.VISIBLE );

      // If a row was already chosen, the tick slides over 300 ms after ending any slide still
      // running. The very first choice places it instantly.
      if ( _selectingType != -1 ) {
        if ( _animatorSetHelper != null && _animatorSetHelper.isRunning() ) {
          _animatorSetHelper.end();
        }

        if ( _animatorSetHelper != null ) {
          _animatorSetHelper.refresh().setDuration( 300 ).setTimeInterpolator( new DecelerateInterpolator() )
            .play( ObjectAnimator.ofFloat( _tick, "translationY", v.getHeight() * index ) )
            .start();

        }
        else {
          return;
        }
      }
      else {
        _tick.setTranslationY( v.getHeight() * index );
      }

      _selectingType = index;

      _done.setTextColor( ContextCompat.getColor( this, R.color.afs_action_button_font_able ) );
      _done.setEnabled( true );
    }
  }

  @Event ( { 
    R.id.report_content_layout_1, 
    R.id.report_content_layout_2,
    R.id.report_content_layout_3,
    R.id.report_content_layout_4,
    R.id.report_content_layout_5,
    R.id.report_content_layout_6
  } )
  private void onTapReportItem( View v )
  {
    // The tapped view's id is matched against _layoutIds to recover its row index.
    for( int i = 0; i < _layoutIds.length; i++ ) {
      if ( v.getId() == _layoutIds[i] ) {
        selectReportView( v, i);
      }
    }
    _done.setTextColor( ContextCompat.getColor( this, R.color.afs_action_button_font_able ) );
    _done.setEnabled( true );
  }
  
  @Event ( { R.id.report_cancel } )
  private void onTapCancel( View v )
  {
    this.finish();
    overridePendingTransition( R.anim.none, R.anim.flip_btt_close );
  }
  
  @Event ( { R.id.report_done } )
  private void onTapDone( View v )
  {
    if ( _selectingType != -1 )
    {
      // The reason sent is the displayed text of the chosen row, not its index.
      TextView reasonTV = (TextView) findViewById( _textViewIds[_selectingType] );
      
      if ( reasonTV != null )
      {
        String reason = reasonTV.getText().toString();
        
        if ( _isUser )
          reportUser( aidOrUid, reason );
        else
          reportActivity( aidOrUid, reason );
        
        // The spinner stays visible until one of the request callbacks hides it.
        _progress.setVisibility( View.VISIBLE );
      }
    }
  }

  @Override protected void onDestroy()
  {
    super.onDestroy();
  }
  
  @Override protected void onResume()
  {
    super.onResume();
    MyFacade.setContext( this );
    MyFacade.get().sendNotification( "PlayerCheckAccount" );
  }
  
  public void reportActivity( String aid, String reason )
  {
    // The request carries the current player's UID and token. Both callbacks wrap their view
    // changes in ThreadHelper.run instead of touching the views directly.
    ReportActivityRequest request = new ReportActivityRequest( PlayerProxy.get().getUID(), PlayerProxy.get().getToken(), aid, reason, new RequestBase.OnResultListener()
    {
      @Override public void onSuccess( HashMap<String, Object> data )
      {
        ThreadHelper.run( new Runnable()
        {
          @Override public void run()
          {
            _progress.setVisibility( View.GONE );
            done();
          }
        } );
      }
      
      @Override public void onFailure( ReturnCode retCode )
      {
        // Failure only hides the spinner and keeps the selection, so done can be tapped again.
        ThreadHelper.run( new Runnable()
        {
          @Override public void run()
          {
            _progress.setVisibility( View.GONE );
          }
        } );
      }
    } );
    
    x.task().run( request );
  }
  
  /**
   * Follows the same flow as reportActivity but sends a ReportUserRequest for the reported user's
   * id.
   */
  public void reportUser( String reportUid, String reason )
  {
    ReportUserRequest request = new ReportUserRequest( PlayerProxy.get().getUID(), PlayerProxy.get().getToken(), reportUid, reason, new RequestBase.OnResultListener()
    {
      @Override public void onSuccess( HashMap<String, Object> data )
      {
        ThreadHelper.run( new Runnable()
        {
          @Override public void run()
          {
            _progress.setVisibility( View.GONE );
            done();
          }
        } );
      }
      
      @Override public void onFailure( ReturnCode retCode )
      {
        ThreadHelper.run( new Runnable()
        {
          @Override public void run()
          {
            _progress.setVisibility( View.GONE );
          }
        } );
      }
    } );
    
    x.task().run( request );
  }

  public void done()
  {
    // ReportDoneActivity finishes this activity from its own finish(), so both screens close
    // together.
    ReportDoneActivity.reportActivity = this;
    
    Intent intent = new Intent( this, ReportDoneActivity.class );
    startActivity( intent );
  }
  
  @Override public void finish()
  {
    super.finish();
    overridePendingTransition( R.anim.none, R.anim.flip_btt_close );
  }
}
