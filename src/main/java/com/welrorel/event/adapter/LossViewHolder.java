/*
 * Binds one missed-call record. It resolves the target person through PeopleAccessor, shows a
 * message built from their nickname and a date formatted with a localized pattern, and tags the
 * call button with that person's HumanEntity rather than the record. Tapping call runs a
 * permission check; once it is granted, a SendCallState for that person and the current published
 * event starts, and a LossUiHidePanel notification is sent.
 */
package com.welrorel.event.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.CallLossEntity;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.event.activity.MyPublishedEventVM;
import com.welrorel.host.R;
import com.welrorel.host.states.SendCallState;
import com.welrorel.host.states.StateHandler;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.permissions.IPermission;
import com.welrorel.permissions.PermissionController;

import in.srain.cube.views.list.ViewHolderBase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class LossViewHolder extends ViewHolderBase<CallLossEntity> {

	@ViewInject(R.id.miss_item_msg)
	private TextView _msgView;

	@ViewInject(R.id.miss_item_date)
	private TextView _dateView;

	@ViewInject(R.id.miss_item_imm_call)
	private TextView _callView;

	private Activity _activity;

	public LossViewHolder(Activity activity) {
		_activity = activity;
	}

	@Override
	public View createView(LayoutInflater layoutInflater) {
		// Inflated without a root, so the layout's own layout attributes are not resolved against
		// a parent at inflate time.
		View view = layoutInflater.inflate(R.layout.item_miss_list, null);
		x.view().inject(this, view);
		return view;
	}

	@Override
	public void showData(int position, CallLossEntity itemData) {
		HumanEntity entity = PeopleAccessor.get().find(itemData.getTargetID());
		String msg = _activity.getString(R.string.miss_send_text_10);
		// The nickname fills the placeholder in miss_send_text_10, using the default locale's
		// formatting.
		String content = String.format(Locale.getDefault(), msg, entity.getNickname());
		_msgView.setText(content);

		// The Date constructor treats getTime() as milliseconds since the epoch.
		Date date = new Date(itemData.getTime());
		// A new formatter is built on every bind from the pattern in the miss_date_format string
		// resource.
		SimpleDateFormat sdf = new SimpleDateFormat(x.app().getString(R.string.miss_date_format), Locale.getDefault());
		String strTime = sdf.format(date);
		_dateView.setText(strTime);
		// The tag is the HumanEntity, not the CallLossEntity, and onTapCall casts it back as such.
		_callView.setTag(entity);
	}

	@Event(R.id.miss_item_imm_call)
	private void onTapCall(View v) {
		final HumanEntity entity = (HumanEntity) v.getTag();
		PermissionController.get().startCheck(_activity, false, new int[] { 3002, 3003 }, new IPermission() {
			@Override
			public void onGranted() {
				// The event id is read when the tap happens, from MyPublishedEventVM rather than
				// from the record.
				String evtId = MyPublishedEventVM.get().getEventID();
				// This uses the two-argument SendCallState constructor, without the extra value
				// that InterestViewHolder passes.
				StateHandler.set(new SendCallState(entity.getUid(), evtId));
				StateHandler.get().start();
				// The notification goes out after the call state has started.
				MyFacade.get().sendNotification("LossUiHidePanel");
			}

			@Override
			public void onDenied() {

			}

			@Override
			public void onCancel() {

			}
		});
	}
}
