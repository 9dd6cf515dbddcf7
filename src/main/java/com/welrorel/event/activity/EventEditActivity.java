/*
 * Lets the user edit an already published event's place, description and extra roses, with a
 * nearby place search and a save step that goes through a view-model. On create it injects the
 * views, registers with EventEditVM and asks it to fetch the event; notifyDataChanged then loads
 * the entity, keeps its values as defaults and fills the editors. Text watchers push each edit
 * into the shared EventBuilder and keep the counters and the Done colour up to date. Typing a
 * place starts a nearby search whose results come back through refreshLocations. Done checks
 * lengths and rose limits, then hands everything to EventEditVM.uploadData, which reports back
 * through the notifyUpload methods.
 */
package com.welrorel.event.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.event.adapter.LocationSearchAdapter;
import com.welrorel.event.controller.CommonHelper;
import com.welrorel.event.controller.EventBuilder;
import com.welrorel.giftshop.activities.CoinRechargeActivity;
import com.welrorel.host.R;
import com.welrorel.host.model.LocationSearchProxy;
import com.welrorel.host.model.PlayerGPS;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.stat.StatUtils;
import com.welrorel.permissions.PermissionController;
import com.welrorel.ui.MyDialog;
import com.welrorel.ui.MyProgressDialog;
import com.umeng.analytics.MobclickAgent;
import com.melnedor.KeyboardHelper;
import com.melnedor.ThreadHelper;

import in.srain.cube.util.LocalDisplay;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class EventEditActivity extends AppCompatActivity {

	/**
	 * True only while the code itself writes a chosen place into the place editor, so the place
	 * watcher keeps the picked address and coordinates and starts no new search.
	 */
	private boolean _placeSetting = false;

	@ViewInject(R.id.event_edit_description_editor)
	private EditText _descEdit;

	@ViewInject(R.id.date_edit_desc_counter)
	private LinearLayout _descCounterLayout;

	@ViewInject(R.id.date_edit_desc_index)
	private TextView _descIndexView;

	@ViewInject(R.id.date_edit_place_index)
	private TextView _placeIndexView;

	@ViewInject(R.id.date_edit_place_counter)
	private LinearLayout _placeCounterLayout;

	@ViewInject(R.id.event_edit_place_editor)
	private EditText _placeEdit;
	@ViewInject(R.id.event_edit_done)
	private TextView _done;

	@ViewInject(R.id.event_edit_clear_location)
	private View _clearPlace;

	@ViewInject(R.id.event_edit_clear_desc)
	private View _clearDesc;

	@ViewInject(R.id.date_edit_place_address)
	private TextView _address;

	/**
	 * Address text of the picked place; it is reset to empty whenever the user types the place by
	 * hand.
	 */
	private String _placeDetail = "";
	/**
	 * Upload progress dialog, created lazily by notifyUploadStarting and set back to null when it
	 * is dismissed, so a null value means no upload is showing.
	 */
	private MyProgressDialog _progress;
	/**
	 * Shown from onCreate until the first notifyDataChanged closes it.
	 */
	private MyProgressDialog _startProgress;

	@ViewInject(R.id.date_edit_location_search_layout)
	private View _locationSearchLayout;

	@ViewInject(R.id.date_edit_description_layout)
	private View _descLayout;

	@ViewInject(R.id.date_edit_location_search_list_view)
	private ListView _locationListView;
	private LocationSearchAdapter _locationSearchAdapter;
	@ViewInject(R.id.date_edit_location_search_none)
	private View _locationNone;
	@ViewInject(R.id.date_edit_location_search_progress)
	private View _locationSearchProgress;
	@ViewInject(R.id.date_edit_location_search_no_permission)
	private View _locationNoPermissionLayout;

	@ViewInject(R.id.date_edit_location_webview)
	private WebView _webView;

	/**
	 * Keyword of the last nearby search, so refocusing or retyping the same text does not search
	 * again.
	 */
	private String lastSearchLocationKeyword;

	@ViewInject(R.id.event_edit_top_layout)
	private View _topLayout;

	@ViewInject(R.id.date_edit_place_layout)
	private View _editPlaceLayout;

	/**
	 * Coordinates of the picked place; 0/0 is what typing by hand resets them to.
	 */
	private double _latitude = 0;
	private double _longitude = 0;

	/**
	 * The _default fields hold the values loaded from the entity, and hasChange compares the
	 * editors against them.
	 */
	private String _defaultPlace;
	private String _defaultDesc;

	private double _defaultLatitude = 0;
	private double _defaultLongitude = 0;

	private String _defaultPlaceDetail;

	/**
	 * Set once the user closes the no-permission panel, so later focus changes stop showing it.
	 */
	private boolean _doNotShowNoPermissionView = false;

	/**
	 * _rose is the number of roses already sent, _canAddRose is how many more the upper limit
	 * allows, and _addRose is the last checked extra amount.
	 */
	private int _rose = 0;
	private int _addRose = 0;
	private int _canAddRose = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_date_edit);
		// Must run straight after setContentView so every annotated view field is non-null before
		// any code below uses it.
		x.view().inject(this);

		MyFacade.setContext(this);
		// Listeners are attached after a 500 ms delay, so the first setText calls from loading do
		// not fire the watchers while they run early; any editor that already has focus is then
		// handled at once.
		ThreadHelper.runDelay(500, new Runnable() {
			@Override
			public void run() {
				watchEditChanged();
				watchEditFocusChanged();
			}
		});
		initLocationListView();
		initRoseViews();
		EventEditVM.register(this);
		// The event arrives later through notifyDataChanged, which also dismisses the start
		// progress dialog.
		EventEditVM.get().fetchData();
		_startProgress = new MyProgressDialog(this);
		_startProgress.show();
	}

	/**
	 * While focused, the place editor is left-aligned and shows its counter, its clear button
	 * (only if it has text) and the location search panel in place of the description. On blur it
	 * goes back to right alignment when it fits on one line and brings the address and description
	 * back.
	 */
	private void placeEditFocusChange(boolean hasFocus) {
		int start = Gravity.START | Gravity.CENTER_VERTICAL;
		int defaultGravity = Gravity.END | Gravity.CENTER_VERTICAL;
		_placeEdit.setGravity(hasFocus ? start : defaultGravity);
		_placeCounterLayout.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
		_clearPlace.setVisibility(hasFocus && _placeEdit.getText().toString().length() > 0 ? View.VISIBLE : View.GONE);
		if (hasFocus) {
			int max = getResources().getInteger(R.integer.date_location_max_length);
			int count = CommonUtils.calculateChar(_placeEdit.getText().toString());
			// Shows remaining over max; with a max of 30 and 12 counted characters it reads
			// "18/30", and with 35 it reads "-5/30" in red.
			_placeIndexView.setText(String.valueOf(max - count) + "/" + max);
			_placeIndexView.setTextColor(count > max ? CommonUtils.getColor(R.color.afs_counter_red) : CommonUtils.getColor(R.color.afs_gray_hint_font));
			_placeEdit.setGravity(start);
			_address.setVisibility(View.GONE);
			showLocationSearchView();
		} else {
			_placeEdit.setGravity(_placeEdit.getLineCount() <= 1 ? defaultGravity : start);
			_locationSearchLayout.setVisibility(View.GONE);
			_descLayout.setVisibility(View.VISIBLE);
			_locationNoPermissionLayout.setVisibility(View.GONE);
			_address.setVisibility(View.VISIBLE);
		}
		adjustEditLayout(_placeEdit, 0);
	}

	/**
	 * Same focus handling as the place editor, without the search panel, and its height is capped
	 * at four lines.
	 */
	private void descEditFocusChange(boolean hasFocus) {
		int start = Gravity.START | Gravity.CENTER_VERTICAL;
		int defaultGravity = Gravity.END | Gravity.CENTER_VERTICAL;
		_descEdit.setGravity(hasFocus ? start : defaultGravity);
		_descCounterLayout.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
		_clearDesc.setVisibility(hasFocus && _descEdit.getText().toString().length() > 0 ? View.VISIBLE : View.GONE);
		if (hasFocus) {
			int max = getResources().getInteger(R.integer.date_description_max_length);
			int count = CommonUtils.calculateChar(_descEdit.getText().toString());
			_descIndexView.setText(String.valueOf(max - count) + "/" + max);
			_descIndexView.setTextColor(count > max ? CommonUtils.getColor(R.color.afs_counter_red) : CommonUtils.getColor(R.color.afs_gray_hint_font));
			_descEdit.setGravity(start);
		} else {
			_descEdit.setGravity(_descEdit.getLineCount() <= 1 ? defaultGravity : start);
		}
		adjustEditLayout(_descEdit, 4);
	}

	private void watchEditFocusChanged() {
		// Applies the focused look to an editor that already had focus before the listeners were
		// attached.
		if (_placeEdit.hasFocus()) {
			placeEditFocusChange(true);
		}
		if (_descEdit.hasFocus()) {
			descEditFocusChange(true);
		}
		_placeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				placeEditFocusChange(hasFocus);
			}
		});
		_descEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				descEditFocusChange(hasFocus);
			}
		});
	}

	private void watchEditChanged() {
		_placeEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit is copied into the shared EventBuilder right away, not only on Done.
				EventBuilder.get().setPlace(s.toString());
				int max = getResources().getInteger(R.integer.date_location_max_length);
				int count = CommonUtils.calculateChar(_placeEdit.getText().toString());
				_placeIndexView.setText(String.valueOf(max - count) + "/" + max);
				_placeIndexView.setTextColor(count > max ? CommonUtils.getColor(R.color.afs_counter_red) : CommonUtils.getColor(R.color.afs_gray_hint_font));
				adjustEditLayout(_placeEdit, 0);
				_clearPlace.setVisibility(_placeEdit.hasFocus() && s.length() > 0 ? View.VISIBLE : View.GONE);
				// A hand-typed place starts a new search and drops the old address and
				// coordinates, since they no longer match the text.
				if (!_placeSetting) {
					locationSearchStart();
					_address.setText("");
					_latitude = 0;
					_longitude = 0;
					_placeDetail = "";
				}
				refreshDoneView();
			}
		});
		_descEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				EventBuilder.get().setDescription(s.toString());
				int max = getResources().getInteger(R.integer.date_description_max_length);
				int count = CommonUtils.calculateChar(_descEdit.getText().toString());
				_descIndexView.setText(String.valueOf(max - count) + "/" + max);
				_descIndexView.setTextColor(count > max ? CommonUtils.getColor(R.color.afs_counter_red) : CommonUtils.getColor(R.color.afs_gray_hint_font));
				adjustEditLayout(_descEdit, 4);
				_clearDesc.setVisibility(_descEdit.hasFocus() && s.length() > 0 ? View.VISIBLE : View.GONE);
				refreshDoneView();
			}
		});
	}

	/**
	 * Sets the editor height to 50dp plus one line height per extra line. A defaultLines of 0
	 * means no cap; with a cap of 4 and 6 lines the height is 50dp plus three line heights. A line
	 * count of 0, as before layout, counts as one line.
	 */
	private void adjustEditLayout(EditText editText, int defaultLines) {
		int lines = editText.getLineCount();
		lines = lines == 0 ? 1 : lines;
		lines = lines > defaultLines && defaultLines > 0 ? defaultLines : lines;
		int height = LocalDisplay.dp2px(50F) + editText.getLineHeight() * (lines - 1);
		// Assumes the editor sits directly in a LinearLayout; other parent params would fail this
		// cast.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) editText.getLayoutParams();
		params.height = height;
		editText.setLayoutParams(params);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyFacade.setContext(this);
		// Registration is repeated on each resume because onPause removes it; PlayerGPS is paired
		// the same way.
		EventEditVM.register(this);
		PlayerGPS.register(this);
		CommonHelper.resumed();
		MobclickAgent.onResume(this);
		// Checks the roses again on return, for example after recharging coins, since the coin
		// balance may have changed.
		checkRoses();
	}

	@Override
	protected void onPause() {
		super.onPause();
		CommonHelper.paused();
		EventEditVM.remove();
		MobclickAgent.onPause(this);
		PlayerGPS.remove();
	}

	@Event(R.id.tool_back)
	private void onTapBack(View v) {
		exit();
	}

	@Override
	public void onBackPressed() {
		exit();
	}

	/**
	 * Asks for confirmation only when something was edited; both ways out return RESULT_CANCELED.
	 */
	private void exit() {
		if (hasChange()) {
			final MyDialog dialog = new MyDialog(this);
			dialog.setTitle(getString(R.string.ask_if_give_up_modify));
			dialog.setTitleBold(true);
			dialog.setBlueOnTheLeft();
			dialog.setBlueBtnText(getString(R.string.common_confirm));
			dialog.setYellowBtnText(getString(R.string.common_cancel));
			dialog.setBlueBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			dialog.setYellowBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Null defaults become empty strings first, so an entity with no place or description compares
	 * equal to an empty editor. Coordinates are compared exactly, and any non-zero extra rose
	 * counts as a change.
	 */
	private boolean hasChange() {
		_defaultPlaceDetail = _defaultPlaceDetail == null ? "" : _defaultPlaceDetail;
		_defaultPlace = _defaultPlace == null ? "" : _defaultPlace;
		_defaultDesc = _defaultDesc == null ? "" : _defaultDesc;
		return !_defaultPlace.equals(_placeEdit.getText().toString())
				|| !_defaultPlaceDetail.equals(_placeDetail)
				|| _defaultLongitude != _longitude
				|| _defaultLatitude != _latitude
				|| !_defaultDesc.equals(_descEdit.getText().toString()) || _addRose != 0;
	}

	/**
	 * The Done text is only recoloured; taps are still handled, but onTapDone does nothing while
	 * hasChange is false.
	 */
	private void refreshDoneView() {
		_done.setTextColor(hasChange() ? CommonUtils.getColor(R.color.afs_action_button_font_able) : CommonUtils.getColor(R.color.afs_action_button_font_disable));
	}

	@Event(R.id.event_edit_done)
	private void onTapDone(View v) {
		// Checks run in order: place not blank, place within its limit, description within its
		// limit, then roses; the first failure shows a dialog and stops.
		if (hasChange()) {
			if (CommonUtils.calculateChar(_placeEdit.getText().toString().trim()) <= 0) {
				MyDialog.showSimpleDialogBlueBtn(this, getString(R.string.event_place_cannot_empty), getString(R.string.common_confirm));
				return;
			}
			if (CommonUtils.calculateChar(_placeEdit.getText().toString()) > getResources().getInteger(R.integer.date_location_max_length)) {
				MyDialog.showSimpleDialogBlueBtn(this, getString(R.string.event_place_cannot_more_than_limit), getString(R.string.common_confirm));
				return;
			}
			if (CommonUtils.calculateChar(_descEdit.getText().toString()) > getResources().getInteger(R.integer.date_description_max_length)) {
				MyDialog.showSimpleDialogBlueBtn(this, getString(R.string.event_desc_cannot_more_than_limit), getString(R.string.common_confirm));
				return;
			}

			String roseString = _roseEdit.getText().toString();
			// The rose editor text has already been turned into plain digits by checkRoses, and an
			// empty field counts as zero.
			int currentAddRose = roseString.length() == 0 ? 0 : Integer.valueOf(roseString);
			if (currentAddRose != 0) {
				EventBuilder.get().setRose(currentAddRose);

				// The recharge dialog appears if the extra amount is more than the coin balance or
				// the total would pass the upper limit. If the limit is 99, with 90 already sent,
				// adding 15 gives 105 and shows it.
				if (currentAddRose > PlayerProxy.get().getCoinsNumber() || _rose + currentAddRose > getResources().getInteger(R.integer.rose_limit_highest)) {
					final MyDialog noCoinsDialog = new MyDialog(this);
					noCoinsDialog.setBlueOnTheLeft();
					noCoinsDialog.setTitle(String.format(getString(R.string.rose_create_no_enough), currentAddRose));
					noCoinsDialog.setGravity(Gravity.CENTER);
					noCoinsDialog.setYellowBtnText(getString(R.string.okay));
					noCoinsDialog.setYellowBtnListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							noCoinsDialog.dismiss();
						}
					});
					noCoinsDialog.setBlueBtnText(getString(R.string.rose_go_recharge));
					noCoinsDialog.setBlueBtnListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(EventEditActivity.this, CoinRechargeActivity.class);
							i.putExtra("EXTRA_CE", true);
							startActivity(i);
							noCoinsDialog.dismiss();
						}
					});

					noCoinsDialog.setTitleBold(false);
					noCoinsDialog.show();
					return;
				} else if (_rose + currentAddRose < getResources().getInteger(R.integer.rose_limit_minimum)) {
					MyDialog.showSimpleDialogBlueBtn(this, getString(R.string.rose_create_too_low), getString(R.string.common_confirm));
					return;
				}
			}
            String place = _placeEdit.getText().toString();
			String desc = _descEdit.getText().toString();
			// Both the stat and the upload get the new total, already sent plus extra, not only
			// the extra amount.
			StatUtils.editEvent(MyPublishedEventVM.get().getEventID(), 1, _rose + currentAddRose);
			EventEditVM.get().uploadData(place, desc, _placeDetail, _latitude, _longitude, _rose + currentAddRose);
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user waits for notifyUploadSuccess or
	 * notifyUploadFailure.
	 */
	public void notifyUploadStarting() {
		if (_progress == null) {
			_progress = new MyProgressDialog(this);
			_progress.setCanceledOnTouchOutside(false);
			_progress.setCancelable(false);
		}
		if (!_progress.isShowing()) {
			_progress.show();
		}
	}

    /**
     * Acts only if an upload dialog exists. It shows the success text for one second, then closes
     * the screen with RESULT_OK.
     */
    public void notifyUploadSuccess() {
        if (_progress != null) {
            _progress.stopProgress();
            _progress.setText(getString(R.string.event_update_okay));

            ThreadHelper.runDelay(1000, new Runnable() {
                @Override
                public void run() {
                    if (_progress != null) {
                        _progress.dismiss();
                        _progress = null;
                    }

                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
    }

	/**
	 * Only closes the dialog; the screen stays open with the edits kept, so Done can be tapped
	 * again.
	 */
	public void notifyUploadFailure() {
		if (_progress != null) {
			_progress.dismiss();
			_progress = null;
		}
	}

	/**
	 * Saves the entity's values as defaults first, so hasChange compares against what was loaded.
	 */
	public void notifyDataChanged(MyEventEntity entity) {
        _defaultDesc = entity.getDescription();
        _defaultLatitude = entity.getPlaceLatitude();
        _defaultLongitude = entity.getPlaceLongitude();
        _defaultPlace = entity.getPlace();
		_defaultPlaceDetail = entity.getPlaceDetail();

        // If the watcher is already attached, this setText clears the coordinates and place detail
        // and starts a search; the assignments just below put the loaded values back.
        _placeEdit.setText(entity.getPlace());
        _address.setText(entity.getPlaceDetail() == null ? "" : entity.getPlaceDetail());
		if (entity.getPlaceDetail() != null && entity.getPlaceDetail().length() > 0) {
			_address.setVisibility(View.VISIBLE);
		}
        _descEdit.setText(entity.getDescription());
		_placeDetail = entity.getPlaceDetail();
		_latitude = entity.getPlaceLatitude();
		_longitude = entity.getPlaceLongitude();

		_rose = entity.getRose();
		// If the limit is 99 and 20 roses were already sent, up to 79 more can be added; at 0 or
		// less the rose editor is disabled below.
		_canAddRose = getResources().getInteger(R.integer.rose_limit_highest) - _rose;
		_roseEdit.setHint(String.format(getString(R.string.rose_edit_hint), _canAddRose));
		// The delay lets the editors lay out their text, so the line counts used for the height
		// are set.
		ThreadHelper.runDelay(500, new Runnable() {
			@Override
			public void run() {
				adjustEditLayout(_placeEdit, 0);
				adjustEditLayout(_descEdit, 4);
				if (_startProgress != null) {
					_startProgress.dismiss();
				}
			}
		});
		_roseAlreadySent.setText(String.format(getString(R.string.rose_edit_already_sent), _rose));
		if (_canAddRose <= 0) {
			_roseEdit.setEnabled(false);
		}
	}

	@Event(R.id.event_edit_clear_location)
	private void onTapClearLocation(View v) {
		_placeEdit.setText("");
	}

	@Event(R.id.event_edit_clear_desc)
	private void onTapClearDesc(View v) {
		_descEdit.setText("");
	}

	/**
	 * Opens the full search screen with the current text; its result comes back in
	 * onActivityResult under the same request code 20001.
	 */
	@Event(R.id.date_edit_location_search_more)
	private void onTapMore(View v) {
		_placeEdit.clearFocus();
		KeyboardHelper.get(this).hide(_placeEdit);
		Intent i = new Intent(this, LocationSearchActivity.class);
		i.putExtra("EXTRA_PLACE", _placeEdit.getText().toString());
		startActivityForResult(i, 20001);
	}

	/**
	 * Fills the search list adapter and sets up the web view for the location search proxy. It
	 * also makes touches outside the place editor end its editing.
	 */
	private void initLocationListView() {
		_locationSearchAdapter = new LocationSearchAdapter();
		_locationListView.setAdapter(_locationSearchAdapter);
		_locationListView.setVisibility(View.GONE);
		_locationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				_placeEdit.clearFocus();
				KeyboardHelper.get(EventEditActivity.this).hide(_placeEdit);
				// Picks a search result: address and coordinates are set first, then the name is
				// written under _placeSetting so the watcher keeps them.
				_address.setText(_locationSearchAdapter.getAddress(position));
				_placeDetail = _locationSearchAdapter.getAddress(position);
				_latitude = _locationSearchAdapter.getLatitude(position);
				_longitude = _locationSearchAdapter.getLongitude(position);
				_placeSetting = true;
				_placeEdit.setText(_locationSearchAdapter.getName(position));
				_placeSetting = false;
			}
		});

		LocationSearchProxy.get().initWebView(_webView);

		_topLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				_placeEdit.clearFocus();
				KeyboardHelper.get(EventEditActivity.this).hide(_placeEdit);
				// Returning false lets the touch carry on to its normal handling after the focus
				// is cleared.
				return false;
			}
		});
		_editPlaceLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				_placeEdit.clearFocus();
				KeyboardHelper.get(EventEditActivity.this).hide(_placeEdit);
				return false;
			}
		});
	}

	/**
	 * Used for a place chosen on the full search screen; it sets all four values together, the
	 * same way a tapped list item does.
	 */
	public void setPlaceAndAddress(String place, String address, double latitude, double longitude) {
		_placeSetting = true;
		_placeEdit.setText(place);
		_placeSetting = false;
		_address.setVisibility(View.VISIBLE);
		_address.setText(address);
		_placeDetail = address;
		_latitude = latitude;
		_longitude = longitude;
	}

	private void locationSearchStart() {
		// Each new search starts again from the first page of results.
		LocationSearchProxy.get().setCurrentPage(0);
		if (lastSearchLocationKeyword == null || !lastSearchLocationKeyword.equals(_placeEdit.getText().toString())) {
			PlayerGPS.get().searchNearby(_placeEdit.getText().toString());
			_locationSearchProgress.setVisibility(View.VISIBLE);
			_locationListView.setVisibility(View.GONE);
			_locationNone.setVisibility(View.GONE);
			lastSearchLocationKeyword = _placeEdit.getText().toString();
		}
	}

	/**
	 * Called when search results are ready. It only updates the list while the search panel is
	 * showing, and it shows the empty view when the input is blank or no results came back.
	 */
	public void refreshLocations() {
		boolean isInputEmpty = _placeEdit.getText().toString().trim().isEmpty();
		if(_locationSearchLayout.getVisibility() == View.VISIBLE){
			_locationSearchProgress.setVisibility(View.GONE);
			if (isInputEmpty || LocationSearchProxy.get().getPoiInfoList() == null || LocationSearchProxy.get().getPoiInfoList().size() == 0) {
				_locationListView.setVisibility(View.GONE);
				_locationNone.setVisibility(View.VISIBLE);
			} else {
				_locationListView.setVisibility(View.VISIBLE);
				_locationNone.setVisibility(View.GONE);
			}
			_locationSearchAdapter.refresh();
			_locationListView.smoothScrollToPosition(0);
		}
	}

	@Event(R.id.date_edit_location_search_open_setting)
	private void onTapOpenSetting(View v) {
		MyFacade.get().sendUINotification("UiCheckLocationPermission");
	}

	/**
	 * The user's choice is kept for the life of this screen, so focusing the place editor no
	 * longer brings the panel back.
	 */
	@Event(R.id.date_edit_location_search_close_no_permission)
	private void onTapCloseNoPermissionView(View v) {
		_doNotShowNoPermissionView = true;
		_locationSearchLayout.setVisibility(View.GONE);
		_locationNoPermissionLayout.setVisibility(View.GONE);
		_descLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Without location permission it shows only the no-permission panel (unless the user closed
	 * it) and does no search. With permission it searches the current text and swaps the
	 * description for the result panel.
	 */
	private void showLocationSearchView() {
		if (!PermissionController.get().hasLocationPermission(this)) {
			if (!_doNotShowNoPermissionView) {
				_locationSearchLayout.setVisibility(View.VISIBLE);
				_locationNoPermissionLayout.setVisibility(View.VISIBLE);
				_descLayout.setVisibility(View.GONE);
			}
		} else {
			locationSearchStart();
			_locationSearchLayout.setVisibility(View.VISIBLE);
			_locationNoPermissionLayout.setVisibility(View.GONE);
			_descLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 20001: {
				switch (resultCode) {
					// Result code 1 is the one handled, and it carries the place, address and
					// coordinates; missing coordinates become 0.
					case 1: {
						setPlaceAndAddress(data.getStringExtra("place")
								, data.getStringExtra("address")
								, data.getDoubleExtra("latitude", 0)
								, data.getDoubleExtra("longitude", 0));
					}
					break;
				}
			}
			break;
		}
	}

	/**
	 * The rose views are injected by the same call in onCreate as the fields above.
	 */
	@ViewInject(R.id.edit_event_rose_warn)
	private TextView _roseWarn;

	@ViewInject(R.id.date_edit_rose_text)
	private EditText _roseEdit;

	@ViewInject(R.id.date_edit_rose_already_sent)
	private TextView _roseAlreadySent;

	@ViewInject(R.id.event_edit_recharge_now)
	private TextView _rechargeNow;

	/**
	 * Set while checkRoses rewrites the rose editor, so the watcher does not call checkRoses again
	 * from inside itself.
	 */
	private boolean _roseChecking = false;

	@Event(R.id.event_edit_recharge_now)
	private void onTapRechargeNow(View v) {
		Intent i = new Intent(this, CoinRechargeActivity.class);
		i.putExtra("EXTRA_CE", true);
		startActivity(i);
	}

	private void initRoseViews() {
		_rechargeNow.setText(Html.fromHtml("<u>" + _rechargeNow.getText().toString() + "</u>"));

		_roseEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!_roseChecking) {
					checkRoses();
				}
			}
		});
	}

	/**
	 * Turns the rose text into a number, writes it back as plain digits and picks one message. The
	 * cases are checked in order: over the allowed extra (clamped), total under the minimum, more
	 * than the coin balance, cost notice, or nothing when zero. An empty field becomes "0".
	 */
	private void checkRoses() {
		_roseChecking = true;
		String roseString = _roseEdit.getText().toString();
		int rose;
		try {
			rose = roseString.length() == 0 ? 0 : Integer.valueOf(roseString);
		} catch (NumberFormatException e) {
			// Digits past the int range count as over _canAddRose and are clamped below.
			rose = Integer.MAX_VALUE;
		}
		_roseEdit.setText(String.valueOf(rose));
		// If 79 more are allowed and 100 is typed, the editor is set to 79 with a red warning; the
		// check runs again after 3 s and then shows the message that fits 79.
		if (rose > _canAddRose) {
			_roseWarn.setTextColor(CommonUtils.getColor(R.color.afs_counter_red));
			_roseEdit.setText(String.valueOf(_canAddRose));
			_roseWarn.setText(String.format(CommonUtils.getString(R.string.rose_warn_out_of_range_edit), _canAddRose));
			_roseWarn.setVisibility(View.VISIBLE);
			_rechargeNow.setVisibility(View.GONE);
			rose = _canAddRose;
			ThreadHelper.runDelay(3000, new Runnable() {
				@Override
				public void run() {
					checkRoses();
				}
			});
		} else if (_rose + rose < getResources().getInteger(R.integer.rose_limit_minimum) && rose != 0) {
			_roseWarn.setTextColor(CommonUtils.getColor(R.color.afs_counter_red));
			_roseWarn.setText(R.string.rose_warn_too_low);
			_roseWarn.setVisibility(View.VISIBLE);
			_rechargeNow.setVisibility(View.GONE);
		} else if (rose > PlayerProxy.get().getCoinsNumber()) {
			_roseWarn.setTextColor(CommonUtils.getColor(R.color.afs_counter_red));
			_roseWarn.setText(getString(R.string.rose_warn_not_enough) + " ");
			_roseWarn.setVisibility(View.VISIBLE);
			_rechargeNow.setVisibility(View.VISIBLE);
		} else if (rose != 0) {
			_roseWarn.setTextColor(CommonUtils.getColor(R.color.colorGray1));
			_roseWarn.setText(String.format(getString(R.string.rose_will_cost_coins), rose));
			_roseWarn.setVisibility(View.VISIBLE);
			_rechargeNow.setVisibility(View.GONE);
		} else {
			_rechargeNow.setVisibility(View.GONE);
			_roseWarn.setVisibility(View.GONE);
		}
		// EventBuilder and _addRose get the clamped value, not the raw typed one.
		_addRose = rose;
		EventBuilder.get().setRose(rose);
		// setText moves the cursor to the start, so it is put back at the end of the digits.
		_roseEdit.setSelection(_roseEdit.getText().length());
		_roseChecking = false;
		refreshDoneView();
	}

}
