/*
 * Shows a list of album items as swipeable full-screen pages, and chooses its bars, toggles,
 * result code and animations from a preview mode read from the launching intent. onCreate picks
 * the item list, wires the toggles and binds the pager. The list is the one held by
 * PhotoPreviewProxy, except in chat mode, where it is built from the picture messages. Page
 * changes keep _index current, and the check, original, options and send handlers all use _index
 * to find their item. Selection state lives in AlbumProxy, so send and the count labels read from
 * there rather than from the adapter.
 */
package com.welrorel.home.activities;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.github.lorronix.apngview.assist.MyApngHelper;
import com.welrorel.album.model.AlbumItem;
import com.welrorel.album.model.AlbumProxy;
import com.welrorel.chat.model.AdminMessageDataProxy;
import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.MessageHistoryEntity;
import com.welrorel.home.adapters.ImageViewPagerAdapter;
import com.welrorel.home.model.AlbumOpenHelper;
import com.welrorel.home.model.ImageStorageProxy;
import com.welrorel.home.model.PhotoPreviewProxy;
import com.welrorel.home.model.PhotoWallProxy;
import com.welrorel.host.R;
import com.welrorel.host.model.DefaultRegister;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.ui.MultiFunctionImageView;
import com.welrorel.ui.MyAnimatorSetHelper;
import com.welrorel.ui.MyDialog;
import com.welrorel.ui.MyProgressDialog;
import com.welrorel.ui.MyViewPager;
import com.welrorel.ui.SheetAction;
import com.umeng.analytics.MobclickAgent;
import com.melnedor.ThreadHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class PhotoPreviewActivity extends AppCompatActivity {
    /**
     * Whether the top and bottom send bars are in view. onTapPreview flips it as each slide
     * starts.
     */
    private boolean _sendActionBarShowing = true;
    /**
     * Set while a bar slide runs so that a second tap is ignored. Only the animation-end callback
     * clears it.
     */
    private boolean _actingAnim = false;
    /**
     * onCreate replaces this with the enum value at the ordinal passed in EXTRA_MODE. A missing
     * extra reads ordinal 0.
     */
    private AlbumProxy.PREVIEW_MODE MODE = AlbumProxy.PREVIEW_MODE.CHAT;
    private int _index = 0;

    /**
     * Intent keys read in onCreate. EXTRA_MODE carries an enum ordinal, not a name.
     */
    public static final String EXTRA_MODE = "MODE";
    public static final String EXTRA_INDEX = "INDEX";
    public static final String EXTRA_ADMIN_PHOTOS = "ADMIN_PHOTOS";
    public static final String EXTRA_ADMIN_PHOTO_ID = "ADMIN_PHOTO_ID";

    public static final String EXTRA_IS_USER_PHOTO = "EXTRA_IS_USER_PHOTO";

    // 单选模式下是否处于选择状态
    public static final String EXTRA_IS_CHOOSING = "EXTRA_IS_CHOOSING";
    /**
     * Key under which the single-select result intent carries the chosen item's imagePath.
     */
    public static final String RESULT_EXTRA_IMAGE_PATH = "imagePath";
    public static final int ResultCancel = 1000; // 回到第一个页面，相当于点击了返回
    public static final int ResultSend = 1001; // 点击了发送 回到第一个页面
    public static final int Result_PhotoWallSelect = 1002; // 情况同上，但是需要完成线上相册回掉 上传照片
    public static final int ResultSingleSelect = 1003; // 单选模式，需要执行返回 这里分别做出对应的返回
    public static final int RequestCode = 11;

    /**
     * These fields are filled by x.view().inject in onCreate and stay null before that call.
     */
    @ViewInject(R.id.photo_preview_viewpager)
    private MyViewPager _viewPager;
    /**
     * Built in onCreate from the mode's item list. refresh rebinds this same instance.
     */
    private ImageViewPagerAdapter _adapter;

    @ViewInject(R.id.photo_preview_send_top)
    private View _sendTop;
    @ViewInject(R.id.photo_preview_send_bottom)
    private View _sendBottom;

    @ViewInject(R.id.photo_preview_send)
    private TextView _selectedButton;

    @ViewInject(R.id.photo_preview_opt)
    private View _opt;

    @ViewInject(R.id.photo_preview_check)
    private MultiFunctionImageView _check;
    @ViewInject(R.id.photo_preview_index)
    private TextView _indexView;
    @ViewInject(R.id.photo_preview_count)
    private TextView _count;
    @ViewInject(R.id.photo_preview_size)
    private TextView _size;
    @ViewInject(R.id.photo_preview_original)
    private MultiFunctionImageView _original;

    // 是否为管理员像框
    private boolean _isAdminPhotos;

    /**
     * Set only by the PHOTO_WALL_LOCAL case in onCreate. It makes onOpt offer the delete and
     * change-photo sheet.
     */
    private boolean _isPhotoWallLocal = false;
    /**
     * In SINGLE mode this shows the top bar, lets send return a path, and skips the flip open and
     * close animations.
     */
    private boolean _isChoosing = false;

    /**
     * Stores the PhotoPreviewProxy list under "photos" so that a recreated activity can put it
     * back before reading it.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("photos", PhotoPreviewProxy.get().getAlbumItemsBundle());
    }

    /**
     * Puts the saved list back after onStart. onCreate has already done the same from the same
     * bundle.
     */
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
            PhotoPreviewProxy.get().setAlbumItems(savedInstanceState.getBundle("photos"));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_preview);
        // Must run before any of the view fields below are touched.
        x.view().inject(this);
        // The facade context and registrations are set up before the proxies are read further
        // down.
        MyFacade.setContext(this);
        DefaultRegister.registerAll(this);
        AlbumProxy.register();
        // Restores the list before getAlbumItems is read, so a recreated activity shows the same
        // items.
        if (savedInstanceState != null)
            PhotoPreviewProxy.get().setAlbumItems(savedInstanceState.getBundle("photos"));

        // The intent holds an ordinal. An out-of-range value throws ArrayIndexOutOfBoundsException
        // here.
        MODE = AlbumProxy.PREVIEW_MODE.values()[getIntent().getIntExtra(EXTRA_MODE, 0)];
        _index = getIntent().getIntExtra(EXTRA_INDEX, 0);
        _isAdminPhotos = getIntent().getBooleanExtra(EXTRA_ADMIN_PHOTOS, false);
        _isChoosing = getIntent().getBooleanExtra(EXTRA_IS_CHOOSING, false);
        boolean isUserPhoto = getIntent().getBooleanExtra(EXTRA_IS_USER_PHOTO, false);
        if (_isChoosing && MODE == AlbumProxy.PREVIEW_MODE.SINGLE) {
            _sendTop.setVisibility(View.VISIBLE);
        }
        int adminPhotoId = getIntent().getIntExtra(EXTRA_ADMIN_PHOTO_ID, 0);

        // Any finish without a send reports ResultCancel together with the original intent.
        setResult(ResultCancel, getIntent()); // 默认给出一个反馈状态
        // Every mode uses this list except CHAT, which replaces it below.
        ArrayList<AlbumItem> albumItems = PhotoPreviewProxy.get().getAlbumItems();
        switch (MODE) {
            case SINGLE:
                if (!_isChoosing) {
                    overridePendingTransition(R.anim.flip_btt_open, R.anim.none);
                }
                break;
            case CHAT: {
                MessageDataProxy proxyMessage = MessageDataProxy.get();
                List<MessageHistoryEntity> messages = proxyMessage.getMessageOnlyPicture();
                // In CHAT the start page comes from the message proxy's selected index, overriding
                // EXTRA_INDEX. It lines up with the list built next, because that list has one
                // item per message in the same order.
                _index = proxyMessage.getSelectedIndex();
                albumItems = getFriendAlbums(messages);
                break;
            }
            case PHOTO_WALL_LOCAL:
                _isPhotoWallLocal = true;
                _opt.setVisibility(View.VISIBLE);//显示操作按钮
                overridePendingTransition(R.anim.flip_btt_open, R.anim.none);
                break;
            case PHOTO_WALL:
                overridePendingTransition(R.anim.flip_btt_open, R.anim.none);
                break;
            case SEND:
                _sendTop.setVisibility(View.VISIBLE);
                _sendBottom.setVisibility(View.VISIBLE);
                break;
            case PHOTO_WALL_LOCAL_ADD:
                _size.setVisibility(View.GONE);
                _original.setVisibility(View.GONE);
                _sendTop.setVisibility(View.VISIBLE);
                _sendBottom.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        // Any other mode value, including default, keeps the list and bars as set above.
        _adapter = new ImageViewPagerAdapter(this.getSupportFragmentManager(), albumItems, _isAdminPhotos, isUserPhoto, adminPhotoId);
        // Shows the starting item's nondestructive flag on the original toggle.
        if (_adapter.getAlbumItem(_index).nondestructive) {
            _original.setCheckIgnoreAction(true);
        } else {
            _original.setCheckIgnoreAction(false);
        }
        // Turning original on also checks _check, so choosing the original implies selecting the
        // item. Turning it off leaves the selection as it is.
        _original.setOnCheckListener(new MultiFunctionImageView.OnMCheckListener() {
            @Override public void OnCheck(View v) {
                _adapter.getAlbumItem(_index).nondestructive = true;
                _check.setChecked(true);
            }

            @Override public void OffCheck(View v) {
                _adapter.getAlbumItem(_index).nondestructive = false;
            }
        });
        refreshSelectedView();
        // Size is shown in KB by dividing bytes by 1024f. For example, 1536 bytes shows as 1.5 in
        // the format string.
        _size.setText(String.format(getResources().getString(R.string.photo_preview_photo_size), _adapter.getAlbumItem(_index).size / 1024f));
        //设置按钮选中/未选中状态时事件回调
        if (MODE == AlbumProxy.PREVIEW_MODE.SEND) {
            _check.setOnCheckListener(new MultiFunctionImageView.OnMCheckListener() {
                @Override public void OnCheck(final View v) {//未选中状态到选中事件回调
                    // SEND allows at most 9 selected items across the whole album, counted by
                    // AlbumProxy rather than on this page.
                    if (AlbumProxy.get().getSelectedCount() >= 9) {
                        MyDialog myDialog = new MyDialog(v.getContext());
                        myDialog.setContent(String.format(getString(R.string.photo_preview_send_most_photos), 9));
                        myDialog.setGravity(Gravity.CENTER);
                        myDialog.setYellowBtnText(getString(R.string.common_confirm));
                        myDialog.setYellowBtnListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                myDialog.dismiss();
                            }
                        });
                        myDialog.show();
                        ((MultiFunctionImageView) v).setCheckIgnoreAction(false);
                    } else {
                        _adapter.getAlbumItem(_index).selected = true;
                        refreshSelectedView();
                    }
                }

                @Override public void OffCheck(View v) {//选中到取消选中事件回调
                    // Deselecting also clears original, then notifies ALBUM_SELECTED_REFRESH so
                    // other album views recount.
                    _original.setChecked(false);
                    _adapter.getAlbumItem(_index).selected = false;
                    refreshSelectedView();
                    MyFacade.get().sendUINotification("ALBUM_SELECTED_REFRESH");
                }
            });
        } else if (MODE == AlbumProxy.PREVIEW_MODE.PHOTO_WALL_LOCAL_ADD) {
            _check.setOnCheckListener(new MultiFunctionImageView.OnMCheckListener() {
                @Override public void OnCheck(final View v) {
                    // The room left on the current user's wall. For example, 6 wall photos give a
                    // limit of 3, so checking a fourth item shows the dialog with 3.
                    int limit = 9 - PhotoWallProxy.get().getPhotoWallEntities(PlayerProxy.get().getUID()).size();
                    int selectedCount = AlbumProxy.get().getSelectedCount();
                    if (selectedCount >= limit) {
                        MyDialog myDialog = new MyDialog(v.getContext());
                        myDialog.setContent(String.format(getString(R.string.photo_preview_send_most_photos), limit));
                        myDialog.setGravity(Gravity.CENTER);
                        myDialog.setYellowBtnText(getString(R.string.common_confirm));
                        myDialog.setYellowBtnListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                myDialog.dismiss();
                            }
                        });
                        myDialog.show();
                        ((MultiFunctionImageView) v).setCheckIgnoreAction(false);
                    } else
                        _adapter.getAlbumItem(_index).selected = true;
                    refreshSelectedView();
                }

                @Override public void OffCheck(View v) {
                    _original.setChecked(false);
                    _adapter.getAlbumItem(_index).selected = false;
                    refreshSelectedView();
                    MyFacade.get().sendUINotification("ALBUM_SELECTED_REFRESH");
                }
            });
        }
        // Position labels are 1-based, so _index 0 shows as 1.
        _indexView.setText(String.valueOf(_index + 1));
        // The check mark shows whether the starting item is selected.
        _check.setCheckIgnoreAction(_adapter.getAlbumItem(_index).selected);
        // SINGLE shows a fixed title instead of "n of m".
        if (MODE == AlbumProxy.PREVIEW_MODE.SINGLE) {
            _count.setText(R.string.album_preview);
        } else {
            _count.setText(String.format(getString(R.string.photo_preview_index), _index + 1, _adapter.getCount()));
        }
        _viewPager.setAdapter(_adapter);
        _viewPager.setOffscreenPageLimit(0);
        _viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override public void onPageSelected(int position) {
                // _index is updated first because every line below reads the item through it.
                _index = position;
                _indexView.setText(String.valueOf(_index + 1));
                _count.setText(String.format(getString(R.string.photo_preview_index), _index + 1, _adapter.getCount()));
                _check.setCheckIgnoreAction(_adapter.getAlbumItem(_index).selected);//多选时切换页码，更新选中/未选中状态
                _size.setText(String.format(getString(R.string.photo_preview_photo_size), _adapter.getAlbumItem(position).size / 1024f));
                if (_adapter.getAlbumItem(_index).nondestructive) {
                    _original.setCheckIgnoreAction(true);
                } else {
                    _original.setCheckIgnoreAction(false);
                }
            }

            @Override public void onPageScrollStateChanged(int state) {
            }
        });
        // The header, size and toggles were filled above for the starting page before this jump.
        _viewPager.setCurrentItem(_index);
    }

    /**
     * Runs from the options view and from onPreviewLongClick with a null view. CHAT offers
     * save-image, PHOTO_WALL_LOCAL offers delete or change, and any other mode only logs.
     */
    @Event(R.id.photo_preview_opt)
    private void onOpt(View v) {
        if (MODE == AlbumProxy.PREVIEW_MODE.CHAT) {
            SheetAction action = new SheetAction(this);
            action.addButton(getString(R.string.album_save), new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Closes any earlier dialog before replacing the shared field.
                    if (_progress != null)
                        _progress.dismiss();
                    _progress = new MyProgressDialog(PhotoPreviewActivity.this);
                    _progress.forceShowDelay();
                    _progress.show();
                    // With no long-pressed path, or a file that is gone, the dialog closes at once
                    // and nothing is saved.
                    if (longClickPath == null || !new File(longClickPath).exists()) {
                        _progress.dismiss();
                        _progress = null;
                    } else {
                        // The copy runs as an x.task background task. Its outcome is handed to
                        // ThreadHelper to close the dialog, with a success message when saveFile
                        // returns true.
                        x.task().run(new Runnable() {
                            @Override public void run() {
                                if (ImageStorageProxy.get().saveFile(longClickPath)) {
                                    ThreadHelper.run(new Runnable() {
                                        @Override public void run() {
                                            _progress.progressDone(getString(R.string.save_success));
                                            _progress = null;
                                        }
                                    });
                                } else {
                                    ThreadHelper.run(new Runnable() {
                                        @Override public void run() {
                                            _progress.dismiss();
                                            _progress = null;
                                        }
                                    });
                                }
                            }
                        });
                    }
                    action.dismiss();
                }
            });
            action.show();
        } else if (_isPhotoWallLocal) {
            // Tells PhotoWallProxy which wall photo the chosen action applies to.
            PhotoWallProxy.get().setActingIndex(_index);
            final SheetAction sheetAction = new SheetAction(this);
            sheetAction.addButton(getString(R.string.common_delete), new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Closes the preview, then starts deleting the photo at the acting index for
                    // the current user.
                    finish();
                    PhotoWallProxy.get().startDelete(PlayerProxy.get().getUID());
                    sheetAction.dismiss();
                }
            });
            sheetAction.addButton(getString(R.string.album_change_photo), new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The index is set again just before the change flow opens.
                    PhotoWallProxy.get().setActingIndex(_index);
                    AlbumOpenHelper.photoWallModifyOperation(PhotoPreviewActivity.this);
                    sheetAction.dismiss();
                }
            });
            sheetAction.show();
        } else {
            LogUtil.d("onOpt show 保存图片");
        }
    }

    /**
     * One progress dialog shared by save runs. Each outcome sets it back to null.
     */
    private MyProgressDialog _progress;
    /**
     * Path of the last long-pressed image, set by onPreviewLongClick and read by the save action.
     */
    private String longClickPath;

    @Event({R.id.photo_preview_back_btn, R.id.photo_preview_back})
    private void onTapBack(View v) {
        finish();
    }

    /**
     * Sends whatever AlbumProxy holds as selected, not only the page on screen. In SEND and
     * PHOTO_WALL_LOCAL_ADD an empty selection does nothing and the activity stays open.
     */
    @Event(R.id.photo_preview_send)
    private void onTapSend(View v) {
        MessageDataProxy proxyMessage = MessageDataProxy.get();
        AlbumProxy proxyAlbum = AlbumProxy.get();
        List<AlbumItem> items = proxyAlbum.getSelectedItems();
        //发送照片
        if (MODE == AlbumProxy.PREVIEW_MODE.SEND) {
            if (!items.isEmpty()) {
                // Friends of type 3 go through AdminMessageDataProxy and are sent at once. All
                // others are queued on MessageDataProxy and announced with MESSAGE_PENDING.
                if (PeopleAccessor.get().getSelectFriend().getType() == 3) {
                    for (AlbumItem item : items)
                        AdminMessageDataProxy.get().addPendingMessage(MessageDataProxy.MsgContentType.kPICTURE, item);
                    AdminMessageDataProxy.simpleSendMessages();
                } else {
                    for (AlbumItem item : items)
                        proxyMessage.addPendingMessage(MessageDataProxy.MsgContentType.kPICTURE, item);
                    MyFacade.get().sendAsyncNotification("MESSAGE_PENDING");
                }
                // ResultSend tells the caller that photos went out.
                setResult(ResultSend, getIntent());
                finish();
            }
            // 添加照片到照片墙
        } else if (MODE == AlbumProxy.PREVIEW_MODE.PHOTO_WALL_LOCAL_ADD) {
            if (!items.isEmpty()) {
                setResult(Result_PhotoWallSelect, getIntent());
                finish();
            }
        } else if (MODE == AlbumProxy.PREVIEW_MODE.SINGLE && _isChoosing) {
            Intent intent = new Intent();
            // Reads from the PhotoPreviewProxy list, which is the list the adapter got in SINGLE
            // mode, so _index points at the same item.
            intent.putExtra(RESULT_EXTRA_IMAGE_PATH, PhotoPreviewProxy.get().getAlbumItems().get(_index).imagePath);
            setResult(ResultSingleSelect, intent);
            finish();
        }
    }

    /**
     * Builds one AlbumItem per message, in order, so positions match the message proxy's selected
     * index. The message's own field is read as an ordinal. Your own messages hold JSON whose
     * "image" path serves as both the thumb and the full path. On a parse failure the error is
     * logged and an item without paths is still added, which keeps positions aligned. Other
     * messages hold a URL, which is kept, and the paths come from ImageStorageProxy's small and
     * large files.
     */
    private ArrayList<AlbumItem> getFriendAlbums(List<MessageHistoryEntity> messages) {
        ArrayList<AlbumItem> albumItems = new ArrayList<>();
        AlbumItem albumItem;
        for (MessageHistoryEntity messageHistoryEntity : messages) {
            albumItem = new AlbumItem();
            if (MessageDataProxy.MsgOwnType.values()[messageHistoryEntity.getOwn()] == MessageDataProxy.MsgOwnType.kME) {
                try {
                    JSONObject object = new JSONObject(messageHistoryEntity.getMessage());
                    String path = object.getString("image");
                    albumItem.thumbPath = path;
                    albumItem.imagePath = path;
                } catch (JSONException e) {
                    LogUtil.e(e.getMessage());
                }
            } else {
                String url = messageHistoryEntity.getMessage();
                File smallImage = ImageStorageProxy.get().getFile(url, ImageStorageProxy.ImageSize.SMALL);
                File largeImage = ImageStorageProxy.get().getFile(url, ImageStorageProxy.ImageSize.LARGE);
                //缩略图
                albumItem.thumbPath = smallImage.getAbsolutePath();
                //大图
                albumItem.imagePath = largeImage.getAbsolutePath();
                albumItem.url = url;
            }
            albumItems.add(albumItem);
        }
        return albumItems;
    }

    /**
     * Each resume points the facade back at this activity and registers PhotoPreviewVM, which
     * finish removes. APNG setup is paused here and resumed only in onDestroy.
     */
    @Override protected void onResume() {
        super.onResume();
        MyFacade.setContext(this);
        MobclickAgent.onResume(this);
        MyApngHelper.getInstance().pauseInitApngs();

        PhotoPreviewVM.register(this);

        PlayerProxy playerDataProxy = PlayerProxy.get();
        // In player mode, every resume asks for an account check through the facade.
        if (playerDataProxy.getPlayerMode() == PlayerProxy.PlayerMode.PLAYER)
            MyFacade.get().sendNotification("PlayerCheckAccount");
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        MyApngHelper.getInstance().continueInitApngs();
    }

    @Override protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Rebinding the same adapter rebuilds the pages, then returns to the page at _index.
     */
    public void refresh() {
        _viewPager.setAdapter(_adapter);
        _viewPager.setCurrentItem(_index);
    }

    /**
     * Sets the action button from AlbumProxy's selected count. In SEND, 0 gives the default text
     * in the disabled colour, and 3 gives album_send formatted with 3 in the enabled colour.
     * SINGLE always shows the default select text as enabled. Other modes leave the button
     * untouched.
     */
    public void refreshSelectedView() {
        int selectedCount = AlbumProxy.get().getSelectedCount();
        if (MODE == AlbumProxy.PREVIEW_MODE.PHOTO_WALL_LOCAL_ADD) {
            if (selectedCount == 0) {
                _selectedButton.setText(getResources().getString(R.string.album_photo_wall_select_default));
                _selectedButton.setTextColor(ContextCompat.getColor(this, R.color.afs_action_button_font_disable));
            } else {
                _selectedButton.setText(String.format(getResources().getString(R.string.album_photo_wall_select), selectedCount));
                _selectedButton.setTextColor(ContextCompat.getColor(this, R.color.afs_action_button_font_able));
            }
        } else if (MODE == AlbumProxy.PREVIEW_MODE.SEND) {
            if (selectedCount == 0) {
                _selectedButton.setText(getResources().getString(R.string.album_send_default));
                _selectedButton.setTextColor(ContextCompat.getColor(this, R.color.afs_action_button_font_disable));
            } else {
                _selectedButton.setText(String.format(getResources().getString(R.string.album_send), selectedCount));
                _selectedButton.setTextColor(ContextCompat.getColor(this, R.color.afs_action_button_font_able));
            }
        } else if (MODE == AlbumProxy.PREVIEW_MODE.SINGLE) {
            _selectedButton.setText(getResources().getString(R.string.album_photo_wall_select_default));
            _selectedButton.setTextColor(ContextCompat.getColor(this, R.color.afs_action_button_font_able));
        }
    }

    /**
     * Only ResultSend is handled. A true "multiple" extra uploads every selected album item,
     * otherwise the single file at "imagePath" is uploaded, and both then close the preview.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case ResultSend:
                if (data.getBooleanExtra("multiple", false)) {
                    PhotoWallProxy.get().startUpload(AlbumProxy.get().getSelectedItems());
                    finish();
                } else {
                    PhotoWallProxy.get().startUpload(new File(data.getStringExtra("imagePath")));
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Removes the PhotoPreviewVM registration. It then plays the flip-close animation for the
     * modes that can open with a flip, unless _isChoosing is set.
     */
    @Override public void finish() {
        super.finish();
        PhotoPreviewVM.remove();
        switch (MODE) {
            case SINGLE:
            case PHOTO_WALL_LOCAL:
            case PHOTO_WALL:
                if (!_isChoosing) {
                    overridePendingTransition(R.anim.none, R.anim.flip_btt_close);
                }
                break;
            default:
                break;
        }
    }

    /**
     * In SEND and PHOTO_WALL_LOCAL_ADD a tap slides both bars over 500 ms. The top bar moves up by
     * its own height and the bottom bar down by its own, or both back to 0. In any other mode a
     * tap closes the preview.
     */
    public void onTapPreview() {
        if (MODE == AlbumProxy.PREVIEW_MODE.SEND || MODE == AlbumProxy.PREVIEW_MODE.PHOTO_WALL_LOCAL_ADD) {
            if (_actingAnim) return;
            MyAnimatorSetHelper animatorSetHelper = new MyAnimatorSetHelper();
            _actingAnim = true;
            animatorSetHelper.setDuration(500).refresh()
                    .play(ObjectAnimator.ofFloat(_sendTop, "translationY", _sendActionBarShowing ? -_sendTop.getHeight() : 0))
                    .play(ObjectAnimator.ofFloat(_sendBottom, "translationY", _sendActionBarShowing ? _sendBottom.getHeight() : 0))
                    .setOnAnimationEndListener(
                            new MyAnimatorSetHelper.OnAnimationEndListener() {
                                @Override public void onAnimationEnd() {
                                    _actingAnim = false;
                                }
                            })
                    .start();
            // The flag flips as the slide starts, so the next tap reverses it. For example, if the
            // bars are showing, they move to -h and +h and the flag becomes false.
            _sendActionBarShowing = !_sendActionBarShowing;

        } else {
            finish();
        }
    }

    /**
     * Stores the path for the save action, then opens the options in CHAT, or when the options
     * view is visible and the photos are not admin photos.
     */
    public void onPreviewLongClick(String longClickPath) {
        this.longClickPath = longClickPath;
        if ((!_isAdminPhotos && _opt.getVisibility() == View.VISIBLE) || MODE == AlbumProxy.PREVIEW_MODE.CHAT) {
            onOpt(null);
        }
    }
}
