/*
 * Shows a scrollable list of country dialing codes parsed from a string-array resource, with a
 * vertical A–Z strip beside it for jumping to the first country of each letter. The adapter, built
 * in onCreate, parses the entries and fills the two letter/position maps that both the row headers
 * and the touch strip read. Touching the strip turns the finger's y position into one of 26 equal
 * cells and scrolls the list to that letter's first row. Tapping a row finishes the activity with
 * RESULT_OK and the row's position under "code_index"; leaving any other way reports
 * RESULT_CANCELED.
 */
package com.welrorel.login.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;
import com.welrorel.login.model.CountryParam;
import com.umeng.analytics.MobclickAgent;
import com.melnedor.DeviceHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class CountryCodeSelectActivity extends AppCompatActivity {
    @ViewInject(R.id.country_code_select_list)
    private ListView _listView;

    @ViewInject(R.id.country_code_select_index)
    private LinearLayout _index;

    /**
     * Maps a list position to the letter whose group starts there. Only the first row of each
     * letter has a key, so getView uses this map to decide which rows show a header.
     */
    private HashMap<Integer ,String> _indexMap = new HashMap<>();

    /**
     * Reverse of _indexMap, from a letter to the first list position starting with it, used by
     * select to scroll.
     */
    private HashMap<String ,Integer> _indexMapR = new HashMap<>();

    /**
     * Letter cell currently under the finger, or -1 when no touch is active; it lets the touch
     * handler skip repeated scrolls while the finger stays in one cell.
     */
    private int selectingIndex = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_countrycode_select);
        x.view().inject(this);
        MyFacade.setContext(this);
        // The adapter's constructor fills _indexMap and _indexMapR, so it has to run before the
        // touch listener can find any letter.
        ItemCountryCodeAdapter _adapter = new ItemCountryCodeAdapter(this);
        _listView.setAdapter(_adapter);
        initIndex();
        // Set as the default so that the back key, the back action or any finish other than a row
        // tap hands the caller RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        _index.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Cells are equal because initIndex gives each of the 26 letters weight 1. For
                // example, a strip 520 px high gives a cell of 20, so a touch at y 65 yields index
                // 3, which select maps to "D". Touches above or below the strip are clamped to 0
                // or 25.
                int cell = (int)_index.getHeight() / 26;
                int index = (int)(event.getY() / cell);
                if(index < 0) index = 0;
                if(index > 25) index = 25;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        // Moving inside one cell fires many MOVE events, so the list is scrolled
                        // only when the cell changes.
                        if (selectingIndex != index){
                            select(index);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Passing -1 clears selectingIndex, so the next DOWN scrolls even if it
                        // lands in the same cell as before.
                        select(-1);
                        break;
                    default:
                        break;
                }

                // Returning true for every event keeps the following MOVE and UP events coming to
                // this listener.
                return true;
            }
        });

    }

    /**
     * The index is stored before the range check, so -1 still resets selectingIndex before the
     * method returns. A letter with no country in the list has no entry in _indexMapR and leaves
     * the list where it is.
     */
    private void select(int index) {
        this.selectingIndex = index;
        if(selectingIndex < 0 || selectingIndex >= 26) return;
        String[] indexs = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
        if (_indexMapR.get(indexs[selectingIndex]) != null) {
            int s = _indexMapR.get(indexs[selectingIndex]);
            _listView.setSelection(s);
        }
    }

    @Event(R.id.action_back)
    private void onTapBack(View v){
        finish();
    }


    /**
     * Runs through post so the strip has been laid out and getHeight returns its real height. The
     * strip's width is set to one cell height plus 2 density-scaled pixels; for a height of 520 px
     * and a density of 3 that is 20 + 6 = 26 px. The 26 letters then share the height equally
     * through weight 1.
     */
    private void initIndex(){
        _index.post(new Runnable() {
            @Override
            public void run() {
                String[] indexs = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
                int height = (int)(_index.getHeight() / 26 + 2.0F * DeviceHelper.SCREEN_DENSITY);
                LinearLayout.LayoutParams indexLP = (LinearLayout.LayoutParams)_index.getLayoutParams();
                indexLP.width = height;
                _index.setLayoutParams(indexLP);
                for(String c: indexs){
                    TextView textView = new TextView(CountryCodeSelectActivity.this);
                    // The view is added first because a child only receives LinearLayout params
                    // once it is added, and the cast on the next line depends on that.
                    _index.addView(textView);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)textView.getLayoutParams();
                    layoutParams.weight = 1;
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    textView.setLayoutParams(layoutParams);
                    textView.setGravity(Gravity.CENTER);
                    textView.setText(c);
                    textView.setTextColor(getResources().getColor(R.color.afs_gray_font));
                    textView.setTextSize(10);
                }
            }
        });
    }

    /**
     * Holds one CountryParam per array entry, in resource order. PhoneInputVM.fetchData parses the
     * same array in the same order, so a returned "code_index" points at the same country there.
     */
    class ItemCountryCodeAdapter extends BaseAdapter {
        private ArrayList<CountryParam> _countryParams = new ArrayList<>();

        private Context _context;

        public ItemCountryCodeAdapter(Context context){
            super();
            _context = context;
            String[] indexs = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

            String[] countries = getResources().getStringArray(R.array.country_code);
            for(int i = 0 ; i < countries.length; i++) {
                // Each entry needs at least five comma-separated fields with an integer fifth
                // field; otherwise the index access or Integer.valueOf throws and the screen fails
                // to open.
                String[] segments = countries[i].split(",");
                CountryParam ci = new CountryParam(segments[0], segments[1], segments[2], segments[3], Integer.valueOf(segments[4]));
                _countryParams.add(ci);

                // The containsValue check makes only the first country with each starting letter a
                // group head. For example, if entries 0–2 start with "A" and entry 3 with "B",
                // _indexMap becomes {0:"A", 3:"B"} and _indexMapR becomes {"A":0, "B":3}.
                for (String c : indexs) {
                    if (ci.key.startsWith(c) && !_indexMap.containsValue(c)) {
                        _indexMap.put(i, c);
                        _indexMapR.put(c, i);
                    }
                }
            }


        }

        @Override
        public int getCount() {
            return _countryParams.size();
        }

        @Override
        public CountryParam getItem(int position) {
            return _countryParams.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled, so the texts, header visibility, divider and click listener are all
         * set again on every call, not only when a row is inflated.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final CountryParam item = _countryParams.get(position);
            ViewHolder holder;
            if (convertView == null) {
                View cv = LayoutInflater.from(_context).inflate(R.layout.item_country_code, null);
                holder = new ViewHolder(cv);
                cv.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.code.setText("+" + item.code);
            holder.name.setText(item.name);

            if (_indexMap.containsKey(position)) {
                holder.index.setText(_indexMap.get(position));
                holder.index.setVisibility(View.VISIBLE);
            } else {
                holder.index.setVisibility(View.GONE);
            }

            // Hides the divider on the last row and on any row whose next row starts a new letter
            // group, where that row's header takes its place.
            if (position == getCount() - 1 || _indexMap.containsKey(position + 1)) {
                holder.line.setVisibility(View.INVISIBLE);
            } else {
                holder.line.setVisibility(View.VISIBLE);
            }

            // The listener captures this call's position, which is why a recycled row gets a new
            // listener on every bind.
            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("code_index", position);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });


            return holder.convertView;
        }

        /**
         * Keeps the row's child views in the row's tag, so a recycled row skips the findViewById
         * lookups.
         */
        class ViewHolder {
            View convertView;
            View content;
            TextView index;
            TextView name;
            TextView code;
            View line;

            public ViewHolder(View convertView){
                this.convertView = convertView;
                content = convertView.findViewById(R.id.item_country_code_content);
                code = (TextView)convertView.findViewById(R.id.item_country_code_select_code);
                name = (TextView)convertView.findViewById(R.id.item_country_code_select_name);
                index = (TextView) convertView.findViewById(R.id.item_country_code_select_index);
                line = convertView.findViewById(R.id.item_country_code_select_line);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * MobclickAgent.onResume and onPause are called as a pair from the matching lifecycle methods.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
