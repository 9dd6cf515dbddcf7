/*
 * Lets the user choose a place. Typed text and a city picked from a province/city picker drive
 * searches through PlayerGPS, whose results sit in LocationSearchProxy and return as
 * LocationSearchVM notifications that call refreshLocations or refreshLoadMoreLocations. A search
 * is skipped when its keyword and city match the last ones sent, and reaching the list end asks
 * for the next page. Tapping a row returns its name, address and coordinates with RESULT_DONE. The
 * location mediator lives from onCreate until finish, while PlayerGPS is registered only between
 * onResume and onPause.
 */
package com.welrorel.event.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.welrorel.coredata.MyFacade;
import com.welrorel.event.adapter.LocationSearchAdapter;
import com.welrorel.home.fragments.SimpleFooterView;
import com.welrorel.host.R;
import com.welrorel.host.model.LocationSearchProxy;
import com.welrorel.host.model.PlayerGPS;
import com.welrorel.host.model.player.PlayerProxy;
import com.umeng.analytics.MobclickAgent;
import com.melnedor.KeyboardHelper;

import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;

import java.util.ArrayList;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class LocationSearchActivity extends AppCompatActivity {

    public static final int RequestCode = 20001;
    public static final int RESULT_CANCEL = 0;
    public static final int RESULT_DONE = 1;
    public static final String EXTRA_PLACE = "EXTRA_PLACE";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location_search);
        overridePendingTransition(R.anim.flip_btt_open, R.anim.none);

        x.view().inject(this);
        // Set before initPickerView, which reads its button labels through MyFacade.getContext().
        MyFacade.setContext(this);
        // Registered before the first search so the result notification has a mediator that can
        // reach this activity.
        LocationSearchVM.register(this);

        initPickerView();

        // Returning false lets the list still scroll and take item clicks; the touch only
        // dismisses the keyboard.
        _listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                _input.clearFocus();
                KeyboardHelper.get(LocationSearchActivity.this).hide(_input);
                return false;
            }
        });

        // Runs before any text is typed. lastSearchLocationKeyword is still null, so a nearby
        // search with an empty keyword is always sent, and the city label set by initPickerView is
        // recorded as the last city.
        locationSearchNearby();

        _adapter = new LocationSearchAdapter(true);
        _listView.setAdapter(_adapter);

        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The result carries these four literal keys.
                data.putExtra("place", _adapter.getName(position));
                data.putExtra("address", _adapter.getAddress(position));
                data.putExtra("latitude", _adapter.getLatitude(position));
                data.putExtra("longitude", _adapter.getLongitude(position));
                setResult(RESULT_DONE, data);
                finish();
            }
        });


        _input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit goes to locationSearchInCity, which sends a request only if the text
                // now differs from the last keyword or the city has changed. Typing a letter and
                // deleting it again leaves the list as it was.
                locationSearchInCity();
            }
        });

        SimpleFooterView footerView = new SimpleFooterView(this);
        footerView.setVisibility(View.GONE);
        _loadMoreContainer.setLoadMoreView(footerView);
        _loadMoreContainer.setLoadMoreUIHandler(footerView);
        _loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                locationSearchInCityMore();
            }
        });
        LocationSearchProxy.get().setCurrentPage(0);

        // Default result, replaced only by the row click, so the back control and any other finish
        // report a cancel.
        setResult(RESULT_CANCEL, new Intent());

        _input.postDelayed(new Runnable() {
            @Override
            public void run() {
                _input.requestFocus();
                KeyboardHelper.get(LocationSearchActivity.this).show(_input);
            }
        }, 200);
    }

    private void initPickerView() {
        int[] counts = {0, 1};
        float[] heights = {1f, 1f};
        _pickerView = new OptionsPickerView<>(this, counts, heights, 24.0f);
        _pickerView.setConfirmTextAndSize(MyFacade.getContext().getString(R.string.common_done), 18);
        _pickerView.setCancelTextAndSize(MyFacade.getContext().getString(R.string.common_cancel), 18);

        ArrayList<LocationSearchProxy.Province> listProvince = LocationSearchProxy.get().getProvinces();
        int index1 = 0;
        int index2 = 0;
        String lastPlaceProvince= PlayerProxy.get().getProvince();
        String lastPlaceCity = PlayerProxy.get().getCity();
        // The last province and city whose names are contained in the player's stored strings are
        // preselected; with no match both default to 0. The city index is taken only from the
        // selected province.
        for (int i = 0; i < listProvince.size(); i++) {
            LocationSearchProxy.Province province = listProvince.get(i);
            options_1.add(province.name);
            // This is a substring match against the stored name: a stored province such as
            // "Zhejiang Province" selects the entry "Zhejiang". If a later province also matches,
            // it wins and index2 restarts at 0.
            if (lastPlaceProvince.contains(province.name)) {
                index1 = i;
                index2 = 0;
            }

            ArrayList<String> temps = new ArrayList<>();
            for (int j = 0; j < province.cities.size(); j++) {
                temps.add(province.cities.get(j));
                if (index1 == i && lastPlaceCity.contains(province.cities.get(j))) {
                    index2 = j;
                }
            }
            options_2.add(temps);
        }
        _pickerView.setPicker(options_1, options_2, true);
        _pickerView.setSelectOptions(index1, index2);
        _pickerView.setCyclic(false);
        _pickerView.setCancelable(true);
        _pickerView.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // The third wheel index is ignored because only two option levels are set.
                // Choosing a city updates the label and searches in that city at once.
                _cityTv.setText(options_2.get(options1).get(option2));
                locationSearchInCity();
            }
        });

        // Requires at least one province, and the selected province must have at least one city,
        // since both indexes are read without bounds checks.
        _cityTv.setText(options_2.get(index1).get(index2));
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyFacade.setContext(this);
        MyFacade.get().sendNotification("PlayerCheckAccount");
        LocationSearchVM.register(this);
        // PlayerGPS is registered here and removed in onPause, so GPS searches and their results
        // are tied to the resumed state, while LocationSearchVM stays registered until finish.
        PlayerGPS.register(this);

        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PlayerGPS.remove();

        MobclickAgent.onPause(this);
    }

    @Event(R.id.location_search_back)
    private void onTapBack(View v) {
        _input.clearFocus();
        KeyboardHelper.get(LocationSearchActivity.this).hide(_input);
        finish();
    }

    @Event(R.id.location_search_city)
    private void onTapCity(View v) {
        _input.clearFocus();
        KeyboardHelper.get(LocationSearchActivity.this).hide(_input);
        _pickerView.show();
    }

    @Override
    public void finish() {
        // Every exit through finish, including the row click and the back control, plays the
        // closing animation and removes LocationSearchVM; this is the only place the mediator is
        // dropped.
        super.finish();
        overridePendingTransition(R.anim.none, R.anim.flip_btt_close);
        LocationSearchVM.remove();
    }

    private void locationSearchNearby() {
        LocationSearchProxy.get().setCurrentPage(0);
        // Only the keyword is compared here, not the city. Both are still recorded, so a later
        // in-city search with the same text and city is skipped.
        if (lastSearchLocationKeyword == null ||
                !lastSearchLocationKeyword.equals(_input.getText().toString())) {
            PlayerGPS.get().searchNearby(_input.getText().toString());
            _locationSearchProgress.setVisibility(View.VISIBLE);
            _listView.setVisibility(View.GONE);
            _noneTips.setVisibility(View.GONE);
            lastSearchLocationKeyword = _input.getText().toString();
            lastSearchLocationCity = _cityTv.getText().toString();
        }
    }

    private void locationSearchInCity() {
        LocationSearchProxy.get().setCurrentPage(0);
        // Sends page 0 when nothing has been sent yet or when either the keyword or the city
        // differs. Example: if "cafe" was last sent for city A, picking city B with the same text
        // sends a new request, while picking A again does nothing.
        if (null == lastSearchLocationKeyword ||
                null == lastSearchLocationCity ||
                !lastSearchLocationKeyword.equals(_input.getText().toString()) ||
                !lastSearchLocationCity.equals(_cityTv.getText().toString())) {
            PlayerGPS.get().searchInCity(
                    _cityTv.getText().toString(),
                    _input.getText().toString(),
                    0);
            _locationSearchProgress.setVisibility(View.VISIBLE);
            _listView.setVisibility(View.GONE);
            _noneTips.setVisibility(View.GONE);
            lastSearchLocationKeyword = _input.getText().toString();
            lastSearchLocationCity = _cityTv.getText().toString();
        }
    }

    private void locationSearchInCityMore() {
        // The page is advanced before the request, so the first load-more after a search asks for
        // page 1; keyword and city are not compared with the last ones.
        LocationSearchProxy.get().setCurrentPage(LocationSearchProxy.get().getCurrentPage() + 1);
        PlayerGPS.get().searchInCity(
                _cityTv.getText().toString(),
                _input.getText().toString(),
                LocationSearchProxy.get().getCurrentPage());
    }

    public void refreshLocations() {
        // Whitespace-only input counts as empty, and then neither the list nor the empty tip is
        // shown, even if results exist.
        boolean isInputEmpty = _input.getText().toString().trim().isEmpty();
        _locationSearchProgress.setVisibility(View.GONE);
        if (isInputEmpty) {
            _listView.setVisibility(View.GONE);
            _noneTips.setVisibility(View.GONE);
        } else {
            if (LocationSearchProxy.get().getPoiInfoList() == null || LocationSearchProxy.get().getPoiInfoList().size() == 0) {
                _listView.setVisibility(View.GONE);
                _noneTips.setVisibility(View.VISIBLE);
            } else {
                _listView.setVisibility(View.VISIBLE);
                _noneTips.setVisibility(View.GONE);
            }
        }
        // The adapter is refreshed in every branch, so its data follows the proxy even while the
        // list is hidden.
        _adapter.refresh();
        _listView.smoothScrollToPosition(0);

        _loadMoreContainer.loadMoreFinish(false, true);
    }

    public void refreshLoadMoreLocations() {
        boolean isInputEmpty = _input.getText().toString().trim().isEmpty();
        _locationSearchProgress.setVisibility(View.GONE);
        if (isInputEmpty) {
            _listView.setVisibility(View.GONE);
            _noneTips.setVisibility(View.GONE);
        } else {
            // Results are appended only when the new page is non-empty. List visibility is left as
            // it was, and the spinner is hidden either way.
            if (LocationSearchProxy.get().getPoiInfoList() != null && LocationSearchProxy.get().getPoiInfoList().size() != 0) {
                _adapter.loadMore();
            }
        }

        _loadMoreContainer.loadMoreFinish(false, true);
    }


    @ViewInject(R.id.location_search_input)
    private EditText _input;

    @ViewInject(R.id.location_search_city)
    private TextView _cityTv;

    @ViewInject(R.id.location_search_city_layout)
    private View _cityLayout;

    @ViewInject(R.id.location_search_list_view)
    private ListView _listView;

    @ViewInject(R.id.my_footer_progress)
    private View _locationSearchProgress;

    @ViewInject(R.id.location_search_list_view_more)
    private LoadMoreListViewContainer _loadMoreContainer;

    @ViewInject(R.id.location_search_none_tips)
    private View _noneTips;

    private LocationSearchAdapter _adapter;
    /**
     * Keyword and city of the last search actually sent; both are null until the first one, which
     * forces that first request.
     */
    private String lastSearchLocationKeyword;
    private String lastSearchLocationCity;
    private OptionsPickerView<String> _pickerView;
    /**
     * Parallel picker data: options_2.get(i) holds the city names of province options_1.get(i).
     */
    private ArrayList<String> options_1 = new ArrayList<>();
    private ArrayList<ArrayList<String>> options_2 = new ArrayList<>();

}
