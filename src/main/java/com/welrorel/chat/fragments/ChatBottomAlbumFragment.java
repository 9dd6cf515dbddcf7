/*
 * Builds the album page of the chat bottom panel as one horizontal row: a fixed 72 dp entry tile,
 * then a strip of recent photos filling the rest. Tapping the tile only sends UI_ALBUM_OPEN;
 * whatever listens for it opens the album. Taps on the strip go to the adapter's photoSelect. The
 * strip reloads in onResume and on each UI_ALBUM_REFRESH, through a RefreshVM mediator that exists
 * from onCreateView until onDestroyView.
 */
package com.welrorel.chat.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrorel.chat.adapters.BottomAlbumListAdapter;
import com.welrorel.chat.RefreshVM;
import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;
import com.welrorel.ui.HorizontalListView;

import in.srain.cube.util.LocalDisplay;

/**
 * Chat bottom page 1: a strip of the latest local photos (tap selects, the send mark sends) and
 * an entry that opens the full album (UI_ALBUM_OPEN).
 */
public class ChatBottomAlbumFragment extends Fragment {

    /**
     * Created in onCreateView before the mediator is registered, so refreshStrip finds it when a
     * notification arrives.
     */
    private BottomAlbumListAdapter _adapter;

    private static final String VM = "ChatBottomAlbumVM";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.HORIZONTAL);

        ImageView open = new ImageView(getContext());
        open.setImageResource(R.drawable.ic_cover_album_entry);
        open.setScaleType(ImageView.ScaleType.CENTER);
        open.setBackgroundColor(Color.parseColor("#F2F2F2"));
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyFacade.get().sendUINotification("UI_ALBUM_OPEN");
            }
        });
        // Fixed width with full height. The strip below takes all the remaining width through its
        // weight of 1.
        root.addView(open, new LinearLayout.LayoutParams(LocalDisplay.dp2px(72), ViewGroup.LayoutParams.MATCH_PARENT));

        HorizontalListView strip = new HorizontalListView(getContext());
        _adapter = new BottomAlbumListAdapter();
        strip.setAdapter(_adapter);
        strip.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's view and position are passed on, so the adapter can mark that
                // cell itself.
                _adapter.photoSelect(view, position, false);
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        params.gravity = Gravity.CENTER_VERTICAL;
        root.addView(strip, params);

        // An old registration under this name is removed first, so a recreated view replaces it
        // rather than adding a second one.
        MyFacade.get().removeMediator(VM);
        MyFacade.get().registerMediator(new RefreshVM(VM, this::refreshStrip, "UI_ALBUM_REFRESH"));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the photos each time the page comes back into view, which picks up pictures
        // taken while the chat was hidden.
        _adapter.refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matched with the registration in onCreateView, so refresh notifications stop once the
        // views are gone.
        MyFacade.get().removeMediator(VM);
    }

    /** Redraws the strip when the album proxy has re-read the photos. */
    private void refreshStrip() {
        if (_adapter != null) {
            _adapter.refresh();
        }
    }
}
