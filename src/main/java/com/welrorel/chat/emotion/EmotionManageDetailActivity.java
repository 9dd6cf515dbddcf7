/*
 * Shows one emotion package taken from EmotionDataProxy's current selection. If nothing is
 * selected, the screen closes at once. The header holds the name and description in the device's
 * language (Chinese or default) and a download button. Below it are a progress bar and a
 * four-column grid of the package's emotions. refresh() derives the button image, its clickability
 * and the bar from the proxy's downloaded and downloading checks. It runs once at creation and on
 * every UiEmotionDownloadRefresh through a RefreshVM mediator, which lives from onCreate to
 * onDestroy.
 */
package com.welrorel.chat.emotion;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrorel.chat.adapters.EmotionDetailGridAdapter;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.chat.model.EmotionDataProxy;
import com.welrorel.chat.RefreshVM;
import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;

import in.srain.cube.util.LocalDisplay;

/**
 * Shows the package chosen in the emotion manager (EmotionDataProxy's selected package): its
 * name, description, download state and button, and its emotions in an EmotionDetailGridAdapter.
 */
public class EmotionManageDetailActivity extends AppCompatActivity {

    /**
     * Read once in onCreate and never null past that point, because a missing selection finishes
     * the activity.
     */
    private EmotionPackage _package;
    private EmotionDetailGridAdapter _adapter;
    private ImageView _downloadButton;
    private ProgressBar _progressBar;

    private static final String VM = "EmotionManageDetailVM";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyFacade.setContext(this);
        _package = EmotionDataProxy.get().getSelectedEmotionPackage();
        if (_package == null) {
            // Returning right after finish() keeps the rest of onCreate from using a null package.
            finish();
            return;
        }
        int pad = LocalDisplay.dp2px(16);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(this);
        name.setTextSize(18);
        name.setText(CommonUtils.isZh() ? _package.name_zh : _package.name);
        TextView desc = new TextView(this);
        desc.setText(CommonUtils.isZh() ? _package.description_zh : _package.description);
        texts.addView(name);
        texts.addView(desc);
        // Width 0 with weight 1 lets the texts take all the width the 40 dp button leaves.
        header.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        _downloadButton = new ImageView(this);
        _downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the download and then sends the refresh notification. This screen's own
                // mediator answers it, so the button and bar switch to the downloading state, and
                // so does the manager list, which listens for the same name.
                EmotionDataProxy.get().downloadPackage(_package);
                MyFacade.get().sendUINotification("UiEmotionDownloadRefresh");
            }
        });
        header.addView(_downloadButton, new LinearLayout.LayoutParams(LocalDisplay.dp2px(40), LocalDisplay.dp2px(40)));
        root.addView(header);

        _progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // With a maximum of 100, the value from getDownloadProgressPercentage maps straight onto
        // the bar.
        _progressBar.setMax(100);
        root.addView(_progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        GridView grid = new GridView(this);
        grid.setNumColumns(4);
        _adapter = new EmotionDetailGridAdapter(_package);
        grid.setAdapter(_adapter);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        MyFacade.get().removeMediator(VM);
        // Only the download-state notification is watched here, because the installed-packages
        // notification does not change what this screen shows.
        MyFacade.get().registerMediator(new RefreshVM(VM, this::refresh, "UiEmotionDownloadRefresh"));
        // refresh runs after setOnClickListener on purpose. Setting a listener makes the view
        // clickable, and the setClickable call in refresh has to come after it to stick.
        refresh();
    }

    /**
     * There are three states. If the package is downloaded, the bar is hidden, the button shows
     * the "already" image and ignores taps. If it is downloading but not yet downloaded, the bar
     * shows the percentage and the button is gray and ignores taps. Otherwise the bar is hidden
     * and the normal button can be tapped.
     */
    private void refresh() {
        EmotionDataProxy proxy = EmotionDataProxy.get();
        boolean downloaded = proxy.checkIfAlreadyDownloaded(_package);
        boolean downloading = proxy.checkIfDownloading(_package);
        _progressBar.setVisibility(!downloaded && downloading ? View.VISIBLE : View.GONE);
        if (downloading) {
            _progressBar.setProgress(proxy.getDownloadProgressPercentage(_package));
        }
        _downloadButton.setClickable(!downloaded && !downloading);
        _downloadButton.setImageResource(downloaded ? R.drawable.ic_emotion_manager_download_already
                : downloading ? R.drawable.ic_emotion_manager_download_gray : R.drawable.ic_emotion_manager_download);
        // Redraws the grid so the emotion cells match the new download state.
        _adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyFacade.setContext(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the refresh mediator so later notifications do not reach views of a destroyed
        // screen.
        MyFacade.get().removeMediator(VM);
    }
}
