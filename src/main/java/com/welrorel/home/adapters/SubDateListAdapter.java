/*
 * A plain list of events created by a user. Each row shows a title, a small cover image and a
 * month/day creation date, with a divider under every row except the last.
 */
package com.welrorel.home.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.DateByUserEntity;
import com.welrorel.home.model.ImageStorageProxy;
import com.welrorel.host.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xutils.x;

public class SubDateListAdapter extends BaseAdapter
{
    /**
     * The adapter owns this list; setData copies into it, so later changes to the caller's list do
     * not affect it.
     */
    private ArrayList<DateByUserEntity> _entities = new ArrayList<>();
    private Context _context;

    public SubDateListAdapter(Context context)
    {
        super();
        _context = context;
    }   //  SubDateListAdapter()

    /**
     * 设置数据
     *
     * @param datas List<DateByUserEntity> :
     */
    public void setData(List<DateByUserEntity> datas)
    {
        _entities.clear();
        _entities.addAll(datas);
    }   //  setData()

    @Override
    public int getCount()
    {
        return _entities.size();
    }

    @Override
    public DateByUserEntity getItem(int position)
    {
        return _entities.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // Inflates the row only when there is nothing to recycle. The holder travels as the view's
        // tag, so recycled rows skip the findViewById lookups.
        if (null == convertView)
        {
            convertView = LayoutInflater.from(_context).inflate(R.layout.sub_dates_list_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        DateByUserEntity entity = _entities.get(position);

        //  title
        holder.title.setText(entity.getTitle());

        //  cover
        File cover = ImageStorageProxy.get().getUserPhotoAndAutoDownload(
                entity.getCoverURL(),
                "UiRefreshDateByUser",
                ImageStorageProxy.ImageSize.SMALL);

        if (cover.exists())
        {
            x.image().bind(holder.cover, cover.getAbsolutePath());
        }

        //  date
        String createdOn = MyFacade.getContext().getString(R.string.common_create_on);
        long millseconds;
        // Decides by digit count: a create time with more than ten digits is divided by 1000, and
        // anything shorter is used as is. The result goes to Date as milliseconds, so
        // 1234567890123 becomes 1234567890.
        if (("" + entity.getCreateTime()).length() > 10)
        {
            millseconds = entity.getCreateTime() / 1000;
        }
        else
        {
            millseconds = entity.getCreateTime();
        }

        Date date = new Date(millseconds);

        // Formats as two-digit month/day with an English locale, such as "03/07", in the device's
        // default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd", Locale.ENGLISH);
        String dateTime = sdf.format(date);
        createdOn = createdOn + " " + dateTime;
        holder.time.setText(createdOn);

        // Hides the divider only on the last row.
        holder.line.setVisibility(position == _entities.size() - 1 ? View.GONE : View.VISIBLE);

        return holder.convertView;
    }   //  getView()

    /**
     * ViewHolder
     */
    class ViewHolder
    {
        View convertView;
        ImageView cover;
        TextView title;
        TextView time;
        View line;

        /**
         * Looks up each child view once by its fixed sub_date_list_item id.
         */
        public ViewHolder(View view)
        {
            convertView = view;
            cover = (ImageView) view.findViewById(R.id.sub_date_list_item_photo);
            title = (TextView) view.findViewById(R.id.sub_date_list_item_title);
            time = (TextView) view.findViewById(R.id.sub_date_list_item_time);
            line = view.findViewById(R.id.sub_date_list_item_line);
        }
    }   //  ViewHolder{}
}   //  class SubDateListAdapter{}
