/*
 * This activity lists, in a four-column grid, the users the player is hidden from, and lets the
 * player mark some of them to be un-hidden. The screen keeps no list of its own. Each refresh
 * rebuilds the grid from SettingHiddenFromVM's blockedUsers minus its cancelUsers, then appends a
 * placeholder cell that toggles edit mode. Tapping a delete badge records the user in the VM. Done
 * asks the VM to commit the changes, while back asks for confirmation when changes are pending.
 * The editing flag and both VM lists are saved with the instance state and restored from it.
 */
package com.welrorel.home.activities;

import android.content.Intent;
import android.graphics.Bitmap;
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

public class SettingHiddenFromActivity extends AppCompatActivity {
    @ViewInject(R.id.setting_privacy_users_hidden_from_grid)
    private GridView _grid;

    @ViewInject(R.id.setting_privacy_users_hidden_from_done)
    private Button _done;

    private ListViewDataAdapter<BlockedUser> _adapter;

    /**
     * When true, every real cell shows its delete badge. Tapping the last cell flips it.
     */
    private boolean editing = false;


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The VM lists are saved alongside the flag so pending deletions survive recreation.
        outState.putBoolean("editing", editing);
        outState.putBundle("bundle", SettingHiddenFromVM.get().buildSaveInstanceState());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Re-reads the same keys that onCreate already applied, setting editing and replacing both
        // VM lists.
        if (savedInstanceState != null) {
            editing = savedInstanceState.getBoolean("editing");
            SettingHiddenFromVM.get().restoreInstanceState(savedInstanceState.getBundle("bundle"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_privacy_users_hidden_from);
        x.view().inject(this);
        // The context and mediator must be set up before any SettingHiddenFromVM.get() call below,
        // because get() assumes registration.
        MyFacade.setContext(this);
        DefaultRegister.registerAll(this);
        SettingHiddenFromVM.register(this);

        // A saved state reuses its lists instead of fetching again, which keeps unsaved deletions.
        if (savedInstanceState != null) {
            editing = savedInstanceState.getBoolean("editing");
            SettingHiddenFromVM.get().restoreInstanceState(savedInstanceState.getBundle("bundle"));
        } else {
            SettingHiddenFromVM.get().fetchUsers();
        }


        // Each grid cell is a BlockedUserViewHolder; the last cell is the placeholder.
        _adapter = new ListViewDataAdapter<>(new ViewHolderCreator<BlockedUser>() {
            @Override
            public ViewHolderBase<BlockedUser> createViewHolder() {
                return new BlockedUserViewHolder();
            }
        });

        _grid.setAdapter(_adapter);
        _grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the trailing placeholder toggles edit mode. The full redraw shows or hides
                // the badges on every cell.
                if(position == _adapter.getCount() - 1) {
                    editing = !editing;
                    _adapter.notifyDataSetChanged();
                }
            }
        });
        refreshView();
    }

    @Event(R.id.setting_privacy_tap_back)
    private void onTapBack(View v) {
        // With pending deletions, confirming finishes the activity, which removes the mediator and
        // so drops the deletions. Cancel only closes the dialog.
        if (SettingHiddenFromVM.get().getCancelUserCount() > 0) {
            final MyDialog myDialog = new MyDialog(this);
            myDialog.setBlueOnTheLeft();
            myDialog.setTitle(getString(R.string.common_ask_if_abandon_change));
            myDialog.setTitleBold(true);
            myDialog.setBlueBtnText(getResources().getString(R.string.common_confirm));
            myDialog.setBlueBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View d) {
                    finish();
                }
            });
            myDialog.setYellowBtnText(getResources().getString(R.string.common_cancel));
            myDialog.setYellowBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View d) {
                    myDialog.dismiss();
                }
            });
            myDialog.show();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The hardware back key goes through the same check as the on-screen back button.
        onTapBack(null);
    }

    @Event(R.id.setting_privacy_users_hidden_from_done)
    private void onTapDone(View d) {
        // With nothing marked, Done does nothing and the screen stays open.
        if (SettingHiddenFromVM.get().getCancelUserCount() > 0) {
            SettingHiddenFromVM.get().done();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding on resume points the VM's callbacks at this activity instance.
        MyFacade.setContext(this);
        SettingHiddenFromVM.register(this);
        MyFacade.get().sendNotification("PlayerCheckAccount");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Removing the mediator here means the next visit starts with a fresh VM and fetches
        // again. The VM's own failure and done paths end here too.
        super.finish();
        SettingHiddenFromVM.remove();
    }


    public void refreshView() {
        // Example: blocked [A,B,C] and cancel [B] give cells [A,C,placeholder]. removeAll depends
        // on BlockedUser equality. The placeholder is added only when at least one user remains,
        // so an empty result shows no cells.
        _adapter.getDataList().clear();
        _adapter.getDataList().addAll(SettingHiddenFromVM.get().blockedUsers);
        _adapter.getDataList().removeAll(SettingHiddenFromVM.get().cancelUsers);
        if (_adapter.getDataList().size() != 0) _adapter.getDataList().add(new BlockedUser());
        _adapter.notifyDataSetChanged();
        refreshHeight();
       // Any pending deletion colours the Done button as enabled.
       if (SettingHiddenFromVM.get().cancelUsers.size() > 0) {
            _done.setTextColor(ContextCompat.getColor(this, R.color.afs_action_button_font_able));
        }
    }

    public void refreshHeight() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) _grid.getLayoutParams();
        // four cells per row, each row 100dp high
        int line = _adapter.getCount() / 4;
        if (_adapter.getCount() % 4 != 0)
            line++;
        lp.height = LocalDisplay.dp2px(100.0F) * line;
        _grid.setLayoutParams(lp);
    }

    /**
     * Binds one grid cell, either a user's avatar and name with a delete badge or the placeholder.
     */
    public class BlockedUserViewHolder extends ViewHolderBase<BlockedUser> {
        @ViewInject(R.id.setting_privacy_item_photo)
        private CircleImageView _pict;

        @ViewInject(R.id.setting_privacy_item_del)
        private ImageView _del;

        @ViewInject(R.id.setting_privacy_item_name)
        private TextView _name;


        @Override
        public View createView(LayoutInflater layoutInflater) {
            View view = layoutInflater.inflate(R.layout.activity_setting_privacy_item, null);
            x.view().inject(this, view);
            return view;
        }

        @Override
        public void showData(final int position, final BlockedUser blockedUser) {
            // The last position is always treated as the placeholder, because refreshView appends
            // one there. After every real user is deleted, it stays as the only cell.
            if(position == _adapter.getCount() - 1) {
                _pict.setImageResource(R.drawable.ic_privacy_del_gray);
                _del.setVisibility(View.GONE);
                _name.setVisibility(View.GONE);
            } else {
                // The cached avatar file is named by the MD5 of the avatar value plus ".jpg". If
                // it is absent, the friend entity's thumbnail path is tried. If neither file
                // exists, no image is set.
                File f = new File(ImageDirectory.PEOPLE_THUMB_DIR, Encrypt.md5(blockedUser.avatar) + ".jpg");
                if(f.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                    _pict.setImageBitmap(myBitmap);
                } else {
                    HumanEntity entity = PeopleAccessor.get().findFriendEntity(blockedUser.getUid());
                    if(entity != null && entity.getPhotoThumbnail() != null && !entity.getPhotoThumbnail().isEmpty() && new File(entity.getPhotoThumbnail()).exists()) {
                        Bitmap myBitmap = BitmapFactory.decodeFile(entity.getPhotoThumbnail());
                        _pict.setImageBitmap(myBitmap);
                    }
                }
                _del.setVisibility((editing ? View.VISIBLE : View.GONE));
                // The tag carries the bound user so the click handler acts on this cell's user.
                _del.setTag(blockedUser);
                _del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BlockedUser btn = (BlockedUser) v.getTag();
                        // The user leaves only the visible list and is added to the VM's cancel
                        // list. The VM's blockedUsers stays intact, so a later refreshView gives
                        // the same result through removeAll. Height is recomputed because the cell
                        // count dropped.
                        _adapter.getDataList().remove(btn);
                        SettingHiddenFromVM.get().addCancelUser((BlockedUser) v.getTag());
                        _done.setTextColor(ContextCompat.getColor(SettingHiddenFromActivity.this, R.color.afs_action_button_font_able));
                        _adapter.notifyDataSetChanged();
                        refreshHeight();
                    }
                });
                _name.setVisibility(View.VISIBLE);
                _name.setText(blockedUser.getNickname());
            }

        }
    }
}
