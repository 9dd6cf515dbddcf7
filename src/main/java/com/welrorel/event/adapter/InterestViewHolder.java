/*
 * Binds one fan-relationship row of a list. It looks up the person by id through PeopleAccessor
 * and fills in the name, photo and rose count, plus a message and badge chosen from the call-loss
 * state stored for the current published event and that person. createView injects the view fields
 * and wires the @Event handlers, so it must run before showData. Each bind tags the tappable views
 * with the row's entity, and the handlers read that tag back, so a reused holder always acts on
 * the item it last bound. The options sheet offers a report entry and a hide or cancel-hide
 * choice, which runs hideMe; the photo opens a detail screen, and the call button asks for
 * permissions before starting a SendCallState.
 */
package com.welrorel.event.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.coredata.entities.HumanFanRelationshipEntity;
import com.welrorel.event.activity.MyPublishedEventVM;
import com.welrorel.event.model.BlockedUserManager;
import com.welrorel.home.activities.FriendDetailActivity;
import com.welrorel.home.activities.LocalDetailActivity;
import com.welrorel.home.activities.PeopleDetailActivity;
import com.welrorel.home.activities.ReportActivity;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.host.states.SendCallState;
import com.welrorel.host.states.StateHandler;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.permissions.IPermission;
import com.welrorel.permissions.PermissionController;
import com.welrorel.session.model.CallLossProxy;
import com.welrorel.string.StringTool;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.ui.MyDialog;
import com.welrorel.ui.MyProgressDialog;
import com.welrorel.ui.SheetAction;
import com.melnedor.ThreadHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import in.srain.cube.views.list.ViewHolderBase;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class InterestViewHolder extends ViewHolderBase<HumanFanRelationshipEntity> {
	@ViewInject(R.id.item_fan_photo)
	private CircleImageView _photoView;
	
	@ViewInject(R.id.item_fan_badge)
	private ImageView _badgeView;
	
	@ViewInject(R.id.item_fan_frame)
	private FrameLayout _frame;
	
	@ViewInject(R.id.item_fan_name)
	private TextView _nameView;
	
	@ViewInject(R.id.item_fan_msg)
	private TextView _messageView;
	
	@ViewInject(R.id.item_fan_roses)
	private TextView tvFanRose;
	
	@ViewInject(R.id.item_fan_options)
	private ImageButton _moreButton;
	
	@ViewInject(R.id.item_fan_call)
	private ImageButton _callBtn;

	private FragmentManager _fm;
	private Activity _activity;

	public InterestViewHolder(Activity activity, FragmentManager fm) {
		_fm = fm;
		_activity = activity;
	}

	@Override
	public View createView(LayoutInflater layoutInflater) {
		// With a null root, the item layout's own layout attributes are not resolved against any
		// parent at inflate time.
		View view = layoutInflater.inflate(R.layout.item_interest_list, null);
		// xUtils fills every @ViewInject field from this view and binds the @Event methods to
		// their ids; any field used in showData is null until this runs.
		x.view().inject(this, view);
		return view;
	}

	@Override
	public void showData(int position, final HumanFanRelationshipEntity itemData) {
		// Tags are set again on every bind so that each click handler casts back the entity now
		// shown, not one from an earlier use of this recycled row.
		_photoView.setTag(itemData);
		_moreButton.setTag(itemData);
		_frame.setTag(itemData);
		_callBtn.setTag(itemData);
		// The call button takes its enabled state from the item on every bind, so a recycled row
		// never keeps the previous item's state.
		_callBtn.setEnabled(itemData.isCallable());
		final HumanEntity human = PeopleAccessor.get().find(itemData.getHumanId());
		_nameView.setText(human.getNickname());

		// set call message according to the call loss state
		String evtId = MyPublishedEventVM.get().getEventID();
		String hId = itemData.getHumanId();
		int status = CallLossProxy.get().findLossState(evtId, hId);
		switch (status) {
			// For state -1 the message is miss_send_text_1 with a pronoun inserted, e.g. a FEMALE
			// person gets common_her. The badge is shown only while the item blinks.
			case -1:
				String msg = x.app().getString(R.string.miss_send_text_1);
				String gender;
				// Any gender value other than FEMALE's, including an unset one, falls through to
				// common_him.
				if (human.getGender() == Gender.FEMALE.getValue()) {
					gender = _activity.getString(R.string.common_her);
				} else {
					gender = _activity.getString(R.string.common_him);
				}
				_messageView.setText(String.format(Locale.getDefault(), msg, gender));
				// The badge image is reset here because the other cases swap it for a call-miss
				// drawable, and the row may be reused.
				_badgeView.setImageResource(R.drawable.fan_item_badge);
				_badgeView.setVisibility(itemData.isBlink() ? View.VISIBLE : View.GONE);
				break;
			// The 30x codes pick ic_callmiss_out_ drawables and the 40x codes pick ic_callmiss_in_
			// ones. Several codes share a text, e.g. 301 and 401 both show miss_send_text_2, and
			// 404 and 405 render identically.
			case 301:
				_messageView.setText(R.string.miss_send_text_2);
				_badgeView.setVisibility(View.VISIBLE);
				_badgeView.setImageResource(R.drawable.ic_callmiss_out_okay);
				break;
			case 302:
				_messageView.setText(R.string.miss_send_text_3);
				_badgeView.setVisibility(View.VISIBLE);
				_badgeView.setImageResource(R.drawable.ic_callmiss_out_fail);
				break;
			case 303:
				_messageView.setText(R.string.miss_send_text_4);
				_badgeView.setVisibility(View.VISIBLE);
				_badgeView.setImageResource(R.drawable.ic_callmiss_out_okay);
				break;
			case 304:
				_messageView.setText(R.string.miss_send_text_5);
				_badgeView.setVisibility(View.VISIBLE);
				_badgeView.setImageResource(R.drawable.ic_callmiss_out_fail);
				break;
			case 305:
				_messageView.setText(R.string.miss_send_text_6);
				_badgeView.setVisibility(View.VISIBLE);
				_badgeView.setImageResource(R.drawable.ic_callmiss_out_fail);
				break;
			case 306:
				_messageView.setText(R.string.miss_send_text_7);
				_badgeView.setVisibility(View.VISIBLE);
				_badgeView.setImageResource(R.drawable.ic_callmiss_out_fail);
				break;
			case 401:
				_messageView.setText(R.string.miss_send_text_2);
				_badgeView.setVisibility(View.VISIBLE);
				_badgeView.setImageResource(R.drawable.ic_callmiss_in_okay);
				break;
			case 402:
				_messageView.setText(R.string.miss_send_text_3);
				_badgeView.setVisibility(View.VISIBLE);
				_badgeView.setImageResource(R.drawable.ic_callmiss_in_fail);
				break;
			case 403:
				_messageView.setText(R.string.miss_send_text_5);
				_badgeView.setVisibility(View.VISIBLE);
				_badgeView.setImageResource(R.drawable.ic_callmiss_in_fail);
				break;
			case 404:
				_messageView.setText(R.string.miss_send_text_8);
				_badgeView.setVisibility(View.VISIBLE);
				_badgeView.setImageResource(R.drawable.ic_callmiss_in_fail);
				break;
			case 405:
				_messageView.setText(R.string.miss_send_text_8);
				_badgeView.setVisibility(View.VISIBLE);
				_badgeView.setImageResource(R.drawable.ic_callmiss_in_fail);
				break;
			case 406:
				_messageView.setText(R.string.miss_send_text_9);
				_badgeView.setVisibility(View.VISIBLE);
				_badgeView.setImageResource(R.drawable.ic_callmiss_in_fail);
				break;
			// Any other state clears the message and hides the badge, so a reused row never
			// shows the previous item's text and badge.
			default:
				_messageView.setText("");
				_badgeView.setVisibility(View.GONE);
				break;
		}

		// The thumbnail is decoded from the file on every bind, with no caching here; if the path
		// does not exist, the default avatar from the ui module's resources is used.
		File file = new File(human.getPhotoThumbnail());
		if (file.exists()) {
			final Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
			_photoView.setImageBitmap(b);
		} else {
			_photoView.setImageResource(com.welrorel.ui.R.drawable.ic_default_avatar);
		}

		long roses = itemData.getRoses();
		// Only a positive count is shown, e.g. 5 roses is passed as the format argument of
		// rose_fan_item_value. Zero or less hides the view and clears its text.
		if (roses > 0) {
			String msg = _activity.getString(R.string.rose_fan_item_value);
			tvFanRose.setVisibility(View.VISIBLE);
			tvFanRose.setText(String.format(Locale.getDefault(), msg, roses));
		} else {
			tvFanRose.setVisibility(View.GONE);
			tvFanRose.setText("");
		}
	}

	@Event(R.id.item_fan_options)
	private void onTapMore(View v) {
		// The tag is the entity that showData last set on the options button.
		final HumanFanRelationshipEntity entity = (HumanFanRelationshipEntity) v.getTag();
		final HumanEntity humanEntity = PeopleAccessor.get().find(entity.getHumanId());
		SheetAction action = new SheetAction(v.getContext());
		action.addButton(x.app().getString(R.string.event_report), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The report screen receives IS_USER true and the person's id under the key ID.
				Intent intent = new Intent(_activity, ReportActivity.class);
				intent.putExtra("IS_USER", true);
				intent.putExtra("ID", entity.getHumanId());
				_activity.startActivity(intent);
				action.dismiss();
			}
		});
		// The label depends on whether the player is already hidden from this user; the choice
		// hides or cancels accordingly.
		final boolean hidden = BlockedUserManager.get().checkAlreadyHiddenFrom(humanEntity.getUid());
		action.addButton(hidden ? StringTool.get().getCancelEventHideMeFrom(humanEntity.getGender()) : StringTool.get().getEventHideMeFrom(humanEntity.getGender()), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMe(entity.getHumanId(), hidden);
				action.dismiss();
			}
		});
		action.show();
	}

	@Event({ R.id.item_fan_photo, R.id.item_fan_frame })
	private void onTapPhoto(View v) {
		HumanFanRelationshipEntity entity = (HumanFanRelationshipEntity) v.getTag();
		String uid = entity.getHumanId();
		// The three branches are tried in order. Your own uid opens LocalDetailActivity with no
		// extras. A known friend is first selected in PeopleAccessor, then FriendDetailActivity
		// opens, also without extras. Anyone else gets PeopleDetailActivity with the uid,
		// callability and event id.
		if (uid.equals(PlayerProxy.get().getUID())) {
			Intent intent = new Intent(_activity, LocalDetailActivity.class);
			_activity.startActivity(intent);
		} else if (PeopleAccessor.get().findFriendEntity(uid) != null) {
			PeopleAccessor.get().selectFriend(PeopleAccessor.get().findFriendEntity(uid));
			Intent intent = new Intent(_activity, FriendDetailActivity.class);
			_activity.startActivity(intent);
		} else {
			Intent intent = new Intent(_activity, PeopleDetailActivity.class);
			intent.putExtra("uid", uid);
			intent.putExtra("CAN_CALL", entity.isCallable());
			intent.putExtra("EVENT_ID", entity.getEventID());
			_activity.startActivity(intent);
		}
	}

	@Event(R.id.item_fan_call)
	private void onTapCall(View v) {
		final HumanFanRelationshipEntity entity = (HumanFanRelationshipEntity) v.getTag();
		// Only onGranted does anything; a denied or cancelled check leaves the row unchanged.
		PermissionController.get().startCheck(_activity, false, new int[] { 3002, 3003 }, new IPermission() {
			@Override
			public void onGranted() {
				PeopleAccessor pa = PeopleAccessor.get();
				final HumanEntity humanEntity = pa.find(entity.getHumanId());
				// The read flag is set to 1 and saved before the call state starts, so the stored
				// person is updated even if the call itself goes nowhere.
				humanEntity.setReadFlags(1);
				pa.saveSQL(humanEntity);
				// The new SendCallState replaces the handler's current state, and start() then
				// runs it.
				StateHandler.set(new SendCallState(entity.getHumanId(), entity.getEventID(), 253));
				StateHandler.get().start();
			}

			@Override
			public void onDenied() {

			}

			@Override
			public void onCancel() {

			}
		});
	}

	/**
	 * Sends a hide-me request for the given id, or its cancel, through BlockedUserManager and shows
	 * a progress dialog while it runs. Results come back off the UI thread, so each outcome is
	 * posted through ThreadHelper before the dialog is touched.
	 */
	public void hideMe(String hid, boolean cancel) {
		// The dialog is shown before the request is sent. Success turns it into a success message
		// through progressDone, while failure dismisses it and opens a connection-failure dialog.
		final MyProgressDialog networkProgressView = new MyProgressDialog(_activity);
		networkProgressView.show();
		BlockedUserManager.OnResultListener listener = new BlockedUserManager.OnResultListener() {
			@Override
			public void onSuccess(HashMap<String, Object> results) {
				ThreadHelper.run(new Runnable() {
					@Override
					public void run() {
						networkProgressView.progressDone(_activity.getString(R.string.operation_success));
					}
				});
			}

			@Override
			public void onFailure(ReturnCode code) {
				ThreadHelper.run(new Runnable() {
					@Override
					public void run() {
						networkProgressView.dismiss();
						MyDialog.showSimpleDialogBlueBtn(_activity, _activity.getString(R.string.connection_failure), _activity.getString(R.string.common_confirm), true);
					}
				});
			}
		};
		// cancel true undoes an existing hide; false creates one. Both share the same listener.
		if (cancel) {
			BlockedUserManager.get().cancelHideMeFrom(hid, listener);
		} else {
			BlockedUserManager.get().hideMeFrom(hid, listener);
		}
	}
}
