/*
 * Shows the report confirmation by reusing the report layout with its sections flipped: the done
 * panel and done button are shown, while the reason list and cancel button are hidden. Either
 * button calls finish. finish plays the close animation and then also finishes the ReportActivity
 * held in the static reportActivity field, so one tap leaves both screens.
 */
package com.welrorel.home.activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ReportDoneActivity extends AppCompatActivity
{
  @ViewInject( R.id.report_done_layout ) private View _doneLayout;
  @ViewInject( R.id.report_select_layout ) private View _selectLayout;
  @ViewInject( R.id.report_cancel ) private View _cancel;
  @ViewInject( R.id.report_done ) private TextView _done;
  
  /**
   * Set by ReportActivity.done() just before this screen starts. When it is null, finish closes
   * only this screen.
   */
  public static ReportActivity reportActivity;
  
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.activity_report );
    x.view().inject( this );
    MyFacade.setContext( this );
    
    _doneLayout.setVisibility( View.VISIBLE );
    _selectLayout.setVisibility( View.GONE );
    // With cancel set to GONE it cannot be tapped, so done is the visible way out.
    _cancel.setVisibility( View.GONE );
    _done.setVisibility( View.VISIBLE );
    _done.setTextColor( ContextCompat.getColor( this, R.color.afs_action_button_font_able ) );
    _done.setEnabled( true );
  }
  
  @Event ( { R.id.report_cancel } )
  private void onTapCancel( View v )
  {
    this.finish();
  }
  
  @Event ( { R.id.report_done } )
  private void onTapDone( View v )
  {
    this.finish();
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
  
  @Override public void finish()
  {
    super.finish();
    overridePendingTransition( R.anim.none, R.anim.flip_btt_close );
    
    if ( reportActivity != null )
      reportActivity.finish();
  }
}
