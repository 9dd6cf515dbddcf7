/*
 * Builds the emotion page of the chat bottom panel: a pager of per-page fragments above an
 * "emotion manage" link that opens EmotionManageActivity. buildPages creates one
 * EmotionPageFragment per page reported by EmotionDataProxy for the downloaded packages, passing
 * only its page index. Each page then finds its own package through getTabIndex. The pager is
 * shared with EmotionGridProxy and with ChatVM when that exists. The pages are rebuilt on
 * UiEmotionMineRefresh through a RefreshVM mediator that lives until onDestroyView.
 */
package com.welrorel.chat.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrorel.chat.ChatVM;
import com.welrorel.chat.adapters.EmotionGridAdapter;
import com.welrorel.chat.adapters.EmotionPagerAdapter;
import com.welrorel.chat.emotion.EmotionManageActivity;
import com.welrorel.chat.emotion.EmotionPackage;
import com.welrorel.chat.model.EmotionDataProxy;
import com.welrorel.chat.model.EmotionGridProxy;
import com.welrorel.chat.RefreshVM;
import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;
import com.welrorel.ui.MyViewPager;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat bottom page 2: the downloaded emotion packages, twelve emotions a page (EmotionGridAdapter),
 * paged by EmotionPagerAdapter, and a link to the emotion manager under them. The pages are rebuilt
 * when the installed packages change.
 */
public class ChatBottomEmotionFragment extends Fragment {

    private MyViewPager _pager;
    private EmotionPagerAdapter _adapter;
    /**
     * The list the pager adapter was built with. buildPages fills it, and notifyDataSetChanged
     * makes the pager pick up the new entries.
     */
    private final List<Fragment> _pages = new ArrayList<>();

    /** One page of a package's emotions; "page" is the page index over all packages. */
    public static class EmotionPageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The index runs over the pages of all downloaded packages together. getTabIndex turns
            // it into the index of the package that page belongs to.
            int page = getArguments().getInt("page");
            EmotionDataProxy proxy = EmotionDataProxy.get();
            List<EmotionPackage> packages = proxy.getEmotionPackages(true);
            GridView grid = new GridView(getContext());
            grid.setNumColumns(4);
            grid.setVerticalScrollBarEnabled(false);
            // With no downloaded packages, the grid is returned without an adapter and shows
            // nothing, rather than failing on packages.get.
            if (!packages.isEmpty()) {
                EmotionPackage p = packages.get(proxy.getTabIndex(page, true));
                grid.setAdapter(new EmotionGridAdapter(getContext(), p, page));
            }
            return grid;
        }
    }

    private static final String VM = "ChatBottomEmotionVM";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _pager = new MyViewPager(getContext());
        // The pager is built in code, so it gets a generated id here. The child fragments are
        // placed into their container by that id.
        _pager.setId(View.generateViewId());
        _adapter = new EmotionPagerAdapter(getChildFragmentManager(), _pages);
        _pager.setAdapter(_adapter);
        // Gives EmotionGridProxy this pager. onDestroyView clears it again only if the proxy still
        // holds this same pager.
        EmotionGridProxy.get().setMyViewPager(_pager);
        // ChatVM may not exist yet, so the pager is handed to it only when it does.
        if (ChatVM.get() != null) {
            ChatVM.get().setEmoBubbleView(_pager);
        }
        buildPages();
        MyFacade.get().removeMediator(VM);
        MyFacade.get().registerMediator(new RefreshVM(VM, this::buildPages, "UiEmotionMineRefresh"));

        // the packages are downloaded and removed in the emotion manager
        TextView manage = new TextView(getContext());
        int pad = LocalDisplay.dp2px(6);
        manage.setPadding(pad, pad, pad, pad);
        manage.setGravity(Gravity.END);
        manage.setText(R.string.emotion_manage);
        manage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), EmotionManageActivity.class));
            }
        });
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(_pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(manage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    /**
     * First the adapter is cleared, then one fragment is added per page with its index as the
     * "page" argument. Finally the pager is notified. A count of 0 leaves the pager with no pages.
     */
    private void buildPages() {
        _adapter.clear();
        int count = EmotionDataProxy.get().getEmotionPageCount(true);
        for (int i = 0; i < count; i++) {
            EmotionPageFragment page = new EmotionPageFragment();
            Bundle args = new Bundle();
            args.putInt("page", i);
            page.setArguments(args);
            _pages.add(page);
        }
        _adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MyFacade.get().removeMediator(VM);
        // Comparing identities keeps a newer fragment's pager from being cleared when an older
        // view is destroyed after it was created.
        if (EmotionGridProxy.get().getMyViewPager() == _pager) {
            EmotionGridProxy.get().setMyViewPager(null);
        }
    }
}
