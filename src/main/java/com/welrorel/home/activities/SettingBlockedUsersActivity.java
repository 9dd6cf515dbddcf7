/*
 * Lists the player's blocked users in a four-column grid and lets them mark users to unblock, with
 * the state kept in the SettingBlockedUsersVM mediator. The grid shows the VM's blocked users
 * minus those already marked, plus a trailing placeholder cell that toggles edit mode. In edit
 * mode each cell shows a delete icon that moves its user into the VM's cancel list. Nothing is
 * applied until done calls the VM's done(), and leaving with pending marks asks for confirmation
 * first. finish removes the VM, so a later visit registers a new one and calls fetchUsers again.
 */
package com.welrorel.home.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.host.R;
import com.welrorel.host.model.DefaultRegister;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.thrift.BlockedUser;
import com.welrorel.ui.MyDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import in.srain.cube.util.Encrypt;
import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.list.ListViewDataAdapter;
import in.srain.cube.views.list.ViewHolderBase;
import in.srain.cube.views.list.ViewHolderCreator;

import java.io.File;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class SettingBlockedUsersActivity extends AppCompatActivity
{
  @ViewInject( R.id.setting_privacy_blocked_grid ) private GridView _grid;
  @ViewInject( R.id.setting_privacy_blocked_done ) private Button _done;

  /**
   * True while the delete icons are shown. Tapping the placeholder cell flips it, and it is saved
   * across recreation.
   */
  private boolean editing = false;
  
  private ListViewDataAdapter<BlockedUser> _adapter;

  @Override protected void onSaveInstanceState( Bundle outState )
  {
    super.onSaveInstanceState( outState );
    outState.putBoolean( "editing", editing );
    // The VM builds its own bundle, nested under "bundle", so its state is restored along with the
    // edit flag.
    outState.putBundle( "bundle", SettingBlockedUsersVM.get().buildSaveInstanceState() );
  }

  @Override protected void onRestoreInstanceState( Bundle savedInstanceState )
  {
    super.onRestoreInstanceState( savedInstanceState );
    if ( savedInstanceState != null ) {
      editing = savedInstanceState.getBoolean( "editing" );
      SettingBlockedUsersVM.get().restoreInstanceState( savedInstanceState.getBundle( "bundle" ) );
    }
  }
  
  @Override protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.activity_setting_privacy_blocked_users );
    x.view().inject( this );
    MyFacade.setContext( this );
    DefaultRegister.registerAll( this );
    // Registration must come before the SettingBlockedUsersVM.get() calls below, which look the
    // mediator up by name.
    SettingBlockedUsersVM.register( this );
    
    // On recreation the VM state is restored instead of fetched again. onRestoreInstanceState
    // repeats the same restore later in the lifecycle.
    if ( savedInstanceState != null ) {
      editing = savedInstanceState.getBoolean( "editing" );
      SettingBlockedUsersVM.get().restoreInstanceState( savedInstanceState.getBundle( "bundle" ) );
    } else {
      SettingBlockedUsersVM.get().fetchUsers();
    }
    
    _adapter = new ListViewDataAdapter<BlockedUser>( new ViewHolderCreator<BlockedUser>()
    {
      @Override public ViewHolderBase<BlockedUser> createViewHolder()
      { return new BlockedUserViewHolder(); }
    } );
    
    _grid.setAdapter( _adapter );
    _grid.setOnItemClickListener( new AdapterView.OnItemClickListener()
    {
      @Override public void onItemClick( AdapterView<?> parent, View view, int position, long id )
      {
        // Only the last cell, the placeholder added by refreshView, reacts to taps. Re-binding the
        // cells shows or hides their delete icons.
        if ( position == _adapter.getCount() - 1 )
        {
          editing = !editing;
          _adapter.notifyDataSetChanged();
        }
      }
    } );
    
    this.refreshView();
  }

  @Event ( { 2131559032 } )
  private void onTapBack( View view )
  {
    // If unblocks are pending, a confirm dialog appears. Confirming finishes without calling
    // done(), and the pending marks go away with the VM.
    if ( SettingBlockedUsersVM.get().getCancelUserCount() > 0 ) {
      final MyDialog myDialog = new MyDialog( this );
      myDialog.setBlueOnTheLeft();
      myDialog.setTitle( getString( R.string.common_ask_if_abandon_change ) );
      myDialog.setTitleBold( true );
      myDialog.setBlueBtnText( getResources().getString( R.string.common_confirm ) );
      myDialog.setBlueBtnListener( new View.OnClickListener()
      {
        @Override public void onClick( View v )
        {
          SettingBlockedUsersActivity.this.finish();
        }
      } );
      myDialog.setYellowBtnText( getResources().getString( R.string.common_cancel ) );
      myDialog.setYellowBtnListener( new View.OnClickListener()
      {
        @Override public void onClick( View v )
        {
          myDialog.dismiss();
        }
      } );

      myDialog.show();
    } else {
      finish();
    }
  }

  @Override public void onBackPressed()
  { onTapBack(null); }
  
  @Event ( { R.id.setting_privacy_blocked_done } )
  private void onTapDone( View view )
  {
    // Done does nothing until at least one user is marked for unblocking.
    if ( SettingBlockedUsersVM.get().getCancelUserCount() > 0 ) {
      SettingBlockedUsersVM.get().done();
    }
  }

  @Override public void onActivityResult( int requestCode, int resultCode, Intent data )
  { 
    super.onActivityResult( requestCode, resultCode, data ); 
  }

  @Override protected void onResume()
  {
    super.onResume();
    // Called again on resume, after onCreate's registration, so the VM is registered whenever this
    // screen is in front.
    SettingBlockedUsersVM.register( this );
    MyFacade.setContext( this );
    MyFacade.get().sendNotification( "PlayerCheckAccount" );
  }

  @Override protected void onDestroy()
  { 
    super.onDestroy(); 
  }

  @Override public void finish()
  {
    super.finish();
    // Removing the VM after finishing discards its blocked and cancel state, so reopening starts
    // over.
    SettingBlockedUsersVM.remove();
  }

  public void refreshView()
  {
    // The list is rebuilt from scratch: the VM's blocked users, minus those marked for unblocking,
    // then one placeholder only if any remain. An empty list therefore shows no toggle cell.
    _adapter.getDataList().clear();
    _adapter.getDataList().addAll( SettingBlockedUsersVM.get().blockedUsers );
    _adapter.getDataList().removeAll( SettingBlockedUsersVM.get().cancelUsers );

    // trailing placeholder entry acts as the edit toggle
    if ( _adapter.getDataList().size() != 0 )
      _adapter.getDataList().add( new BlockedUser() );

    _adapter.notifyDataSetChanged();

    refreshHeight();
    
    if ( SettingBlockedUsersVM.get().cancelUsers.size() > 0 ) {
      _done.setTextColor( ContextCompat.getColor( this, R.color.afs_action_button_font_able ) );
    }
  }

  public void refreshHeight()
  {
    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) _grid.getLayoutParams();
    // Divides by four columns, rounding up, at 100 dp per row. For example, 5 cells give 5/4 = 1,
    // plus 1 for the remainder, so 2 rows and 200 dp.
    int lineCount = _adapter.getCount() / 4 + ( _adapter.getCount() % 4 != 0 ? 1 : 0);
    layoutParams.height = LocalDisplay.dp2px( 100 ) * lineCount;
    _grid.setLayoutParams( layoutParams );
  }
  
  public class BlockedUserViewHolder extends ViewHolderBase<BlockedUser>
  {
    @ViewInject( R.id.setting_privacy_item_photo ) private CircleImageView _pict;
    @ViewInject( R.id.setting_privacy_item_name ) private TextView _name;
    @ViewInject( R.id.setting_privacy_item_del ) private ImageView _del;
    
    @Override public View createView( LayoutInflater inflater )
    {
      View view = inflater.inflate( R.layout.activity_setting_privacy_item, null );
      x.view().inject( this, view );
      return view;
    }
    
    @Override public void showData( int position, final BlockedUser item )
    {
      // The last position always holds the placeholder, drawn as a grey delete icon with no name
      // and no delete badge.
      if ( position == _adapter.getCount() - 1 ) {
        _pict.setImageResource( R.drawable.ic_privacy_del_gray );
        _del.setVisibility( View.GONE );
        _name.setVisibility( View.GONE );
      }
      else {
        // The thumbnail is looked up under the MD5 of item.avatar. Failing that, a friend's stored
        // thumbnail file is used; otherwise the view keeps whatever image it last showed.
        File photoFile = new File ( ImageDirectory.PEOPLE_THUMB_DIR, Encrypt.md5( item.avatar ) + ".jpg" );
        
        if ( photoFile.exists() ) {
          _pict.setImageBitmap( BitmapFactory.decodeFile( photoFile.getAbsolutePath() ) );
        }
        else {
          HumanEntity friend = PeopleAccessor.get().findFriendEntity( item.getUid() );
          
          if ( friend != null && friend.getPhotoThumbnail() != null && !friend.getPhotoThumbnail().isEmpty() && new File ( friend.getPhotoThumbnail() ).exists() ) {
            _pict.setImageBitmap( BitmapFactory.decodeFile( friend.getPhotoThumbnail() ) );
          }
        }
        _del.setVisibility( editing ? View.VISIBLE : View.GONE );
        // The user is stored on the icon, and the click handler reads it back from the tag.
        _del.setTag( item );
        
        _del.setOnClickListener( new View.OnClickListener()
        {
          @Override public void onClick( View v )
          {
            BlockedUser b = (BlockedUser) v.getTag();
            // Only the displayed list and the VM change here. refreshHeight then shrinks the grid
            // if a row has emptied.
            _adapter.getDataList().remove( b );
            
            SettingBlockedUsersVM.get().addCancelUser( (BlockedUser) v.getTag() );
            
            _done.setTextColor( ContextCompat.getColor( SettingBlockedUsersActivity.this, R.color.afs_action_button_font_able ) );
            
            _adapter.notifyDataSetChanged();
            
            refreshHeight();
          }
        } );
          
        _name.setVisibility( View.VISIBLE );
        _name.setText( item.getNickname() );
      }
    }
  }
}
