/*
 * Keeps named blocking flags in a static map and makes the chat activity's blocking layer
 * clickable while any flag is set. The timed block clears its own flag later through
 * ThreadHelper.runDelay.
 */
package com.welrorel.chat.model;

import android.view.View;

import com.welrorel.chat.ChatVM;
import com.welrorel.host.R;
import com.melnedor.ThreadHelper;

import java.util.Collection;
import java.util.HashMap;

public class BlockHelper {
    private static HashMap<String, Boolean> blockMap = new HashMap<>();
    public static void block(final String name, int duraton){
        blockMap.put(name, true);
        checkBlock();
        // The delayed task sets the flag false whatever happened since, so block("a", d) followed
        // by block("a") still ends with "a" cleared once d elapses.
        ThreadHelper.runDelay(duraton, new Runnable() {
            @Override
            public void run() {
                blockMap.put(name, false);
                checkBlock();
            }
        });
    }
    public static void block(String name){
        blockMap.put(name, true);
        checkBlock();
    }
    public static void unBlock(String name){
        blockMap.put(name, false);
        checkBlock();
    }
    // The blocking layer is clickable while any entry is still blocked
    private static void checkBlock(){
        Collection<Boolean> list = blockMap.values();
        // With no chat activity, the map is still updated and the layer stays untouched until a
        // later call finds it.
        if(ChatVM.get() != null && ChatVM.get().getActivity() != null){
            View blockingLayer = ChatVM.get().getActivity().findViewById(R.id.blocking_layer);
            if(blockingLayer != null) {
                blockingLayer.setClickable(false);
                for (boolean b : list) {
                    if (b) {
                        blockingLayer.setClickable(true);
                        break;
                    }
                }
            }
        }
    }
}
