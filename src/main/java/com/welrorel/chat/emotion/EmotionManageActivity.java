/*
 * Builds the emotion manager screen in code as two equal-height lists, with a header above each.
 * The first list shows every package and the second shows the downloaded ones. Both lists are
 * filled by refresh(), which re-reads the packages from EmotionDataProxy. refresh() runs once at
 * creation and again whenever a RefreshVM mediator named VM receives one of the two emotion
 * refresh notifications. The mediator is registered in onCreate and removed in onDestroy.
 */
package com.welrorel.chat.emotion;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrorel.chat.adapters.EmotionManageAllAdapter;
import com.welrorel.chat.adapters.EmotionManageMineAdapter;
import com.welrorel.chat.model.EmotionDataProxy;
import com.welrorel.chat.RefreshVM;
import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;
import com.welrorel.ui.FSListView.FSListView;

import in.srain.cube.util.LocalDisplay;

/**
 * The emotion manager, opened from the chat's emotion page: every package with its download state
 * (EmotionManageAllAdapter, a row opens EmotionManageDetailActivity) and the downloaded ones, each
 * removable by swiping its row open (EmotionManageMineAdapter).
 */
public class EmotionManageActivity extends AppCompatActivity {

    /**
     * Fed with getEmotionPackages(false), the full list.
     */
    private EmotionManageAllAdapter _allAdapter;
    /**
     * Fed with getEmotionPackages(true), the downloaded packages. The layout and the front and
     * back ids give each row the two faces that the swipe-to-remove works on.
     */
    private EmotionManageMineAdapter _mineAdapter;

    private static final String VM = "EmotionManageVM";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The facade's context is set here and again in onResume, so facade calls always have this
        // screen as their context while it is in front.
        MyFacade.setContext(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        ListView all = new ListView(this);
        _allAdapter = new EmotionManageAllAdapter();
        all.setAdapter(_allAdapter);
        FSListView mine = new FSListView(this);
        _mineAdapter = new EmotionManageMineAdapter(this, mine, R.layout.item_emotion_mine,
                R.id.emotion_manager_item_mine_front, R.id.emotion_manager_item_mine_back);
        mine.setAdapter(_mineAdapter);

        root.addView(header(R.string.emotion_manage_all));
        // Height 0 with weight 1 for both lists splits the space left after the two headers evenly
        // between them.
        root.addView(all, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(header(R.string.emotion_manage_mine));
        root.addView(mine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        // Any mediator left under the same name is removed first, so only one registration with
        // this name exists at a time.
        MyFacade.get().removeMediator(VM);
        // A download-state change or a change to the installed packages re-runs refresh.
        MyFacade.get().registerMediator(new RefreshVM(VM, this::refresh, "UiEmotionDownloadRefresh", "UiEmotionMineRefresh"));
        refresh();
    }

    private TextView header(int text) {
        TextView header = new TextView(this);
        int pad = LocalDisplay.dp2px(8);
        header.setPadding(pad, pad, pad, pad);
        header.setText(text);
        return header;
    }

    /**
     * Each adapter is given its new data and then told to redraw. Without notifyDataSetChanged the
     * lists would keep showing their old rows.
     */
    private void refresh() {
        _allAdapter.setData(EmotionDataProxy.get().getEmotionPackages(false));
        _allAdapter.notifyDataSetChanged();
        _mineAdapter.setData(EmotionDataProxy.get().getEmotionPackages(true));
        _mineAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyFacade.setContext(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the refresh mediator, so refresh is never called on a destroyed screen.
        MyFacade.get().removeMediator(VM);
    }
}
