/*
 * Shows the user's own emotion packages in a swipeable list, one row per package held in _data.
 * Each row has a front and a back view. A touch listener kept in the front view's tag opens the
 * row on long press to expose a delete button, and deleting removes the package through
 * EmotionDataProxy and posts two refresh notifications. Previews come from a local file, from a
 * download when that file is absent, or from the assets folder through xUtils. setData replaces
 * the rows without notifying the list, so the owner triggers the redraw.
 */
package com.welrorel.chat.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrorel.chat.emotion.EmotionPackage;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.chat.model.EmotionDataProxy;
import com.welrorel.chat.model.ImageDisplayHelper;
import com.welrorel.coredata.MyFacade;
import com.welrorel.home.model.ImageStorageProxy;
import com.welrorel.host.R;
import com.welrorel.ui.FSListView.FSListView;
import com.welrorel.ui.FSListView.FSListViewAdapter;
import com.welrorel.ui.FSListView.FSListViewTouchListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

public class EmotionManageMineAdapter extends FSListViewAdapter {

    /**
     * The adapter's own copy of the packages; setData copies entries in, so later changes to the
     * caller's list do not reach the rows until setData is called again.
     */
    private ArrayList<EmotionPackage> _data = new ArrayList<>();

    public EmotionManageMineAdapter(Context context, FSListView myListView, int itemLayoutId, int frontViewId, int backViewId) {
        super(context, myListView, itemLayoutId, frontViewId,backViewId);
    }


    /**
     * Replaces all rows with the given packages in their given order; a null list throws from
     * addAll, and an empty one leaves the adapter with no rows.
     */
    public void setData(List<EmotionPackage> data) {
        _data.clear();
        _data.addAll(data);
    }



    public void clear() {
        _data.clear();
    }

    @Override
    public int getCount() {
        return _data.size();
    }

    @Override
    public Object getItem(int position) {
        return _data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final EmotionPackage emotionPackage = _data.get(position);
        final ViewHolder holder;
        // A null convertView means a fresh row: the base FSViewHolder builds it, the ViewHolder
        // caches its children, and both the touch listener and the holder are stored in tags so a
        // recycled row can be rebound without new lookups.
        if (convertView == null) {
            FSListViewAdapter.FSViewHolder viewHolder = new FSViewHolder();
            holder = new ViewHolder(viewHolder.container);

            FSListViewTouchListener listener = new FSListViewTouchListener(viewHolder.frontView, viewHolder.backView, getMyListView());
            viewHolder.frontView.setOnTouchListener(listener);
            viewHolder.frontView.setTag(listener);//保存监听器，复用时从frontView取回
            viewHolder.container.setTag(holder);
        } else {
            // A recycled row is the container returned earlier, whose tag is the ViewHolder set
            // above.
            holder = (ViewHolder) convertView.getTag();
        }

        // The listener is reconfigured on every bind, new or recycled, because the row may last
        // have shown a different package.
        final FSListViewTouchListener listener = (FSListViewTouchListener) holder.frontView.getTag();
        listener.setButtons(new View[]{holder.delete});
        // The swipe state is reset before binding, so a row recycled while open does not show its
        // delete button for another package.
        listener.closeImmediately();
        listener.setOnTouchClickListener(new FSListViewTouchListener.OnTouchClickListener() {
            @Override
            public void onClick() {

            }

            @Override
            public void onLongClick() {
                listener.open();
            }
        });

        final ViewHolder clickHolder = holder;
        holder.delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The delete button acts only while the row is open, and a tap while it is closed
                // is ignored. The package removed is the one captured by this bind, and because
                // this listener is replaced on each bind it matches the row's current package.
                if (((FSListViewTouchListener) clickHolder.frontView.getTag()).isOpened()) {
                    EmotionDataProxy.get().removeEmotion(emotionPackage);
                    //强制重载所有表情数据
                    MyFacade.get().sendUINotification("UiEmotionDownloadRefresh");
                    MyFacade.get().sendUINotification("UiEmotionMineRefresh");

                }
            }
        });




        //非资源内的表情：有本地预览图则显示，否则下载
        if(emotionPackage.inAssets == false) {
            // For packages outside the assets, previewPath is treated as a local file path.
            File photo = new File(emotionPackage.previewPath);
            if(photo.exists())
            {
                ImageDisplayHelper imageDisplayHepler = new ImageDisplayHelper();
                imageDisplayHepler.displayAlbumImageFromFile(photo.getAbsolutePath(), holder.image, ImageDisplayHelper.ScaleType.FIT_CENTER);
            }
            else
            {

                // With no local preview, it is fetched from the package's preview URL into that
                // same file, with UiEmotionDownloadRefresh passed as the notification to send.
                ImageStorageProxy.get().downloadAndSendNotification(EmotionDataProxy.get().getEmotionPackagePreviewUrl(emotionPackage), photo,
                        "UiEmotionDownloadRefresh", "GROUP_PREVIEW");

                // The image is cleared so a recycled row does not keep the previous package's
                // picture while the download runs.
                holder.image.setImageDrawable(null);

            }
        }

        else {

            //資産内の表情
            String previewPath = emotionPackage.previewPath.replaceAll("assets/", "assets://");
            x.image().bind(holder.image, previewPath);
        }

        // A Chinese locale uses name_zh and description_zh; every other locale uses name and
        // description.
        holder.name.setText(!CommonUtils.isZh()? emotionPackage.name: emotionPackage.name_zh);
        holder.desc.setText(!CommonUtils.isZh()? emotionPackage.description:emotionPackage.description_zh);

        // For both new and recycled rows this is the container, the same view whose tag holds this
        // ViewHolder.
        return holder.convertView;

    }

    /**
     * Caches a row's child views; the front and back view ids come from the base adapter's
     * getFrontViewId and getBackViewId.
     */
    class ViewHolder {

        View convertView;
        View frontView;
        View backView;
        ImageView image;
        TextView name;
        TextView desc;
        View delete;

        public ViewHolder(View convertView) {
            this.convertView = convertView;
            frontView = convertView.findViewById(getFrontViewId());
            backView = convertView.findViewById(getBackViewId());
            image = (ImageView) convertView.findViewById(R.id.emotion_manager_item_mine_preview);
            name = (TextView)convertView.findViewById(R.id.emotion_manager_item_mine_name);
            desc = (TextView)convertView.findViewById(R.id.emotion_manager_item_mine_desc);
            delete = convertView.findViewById(R.id.emotion_manager_item_mine_delete);
        }
    }

}
