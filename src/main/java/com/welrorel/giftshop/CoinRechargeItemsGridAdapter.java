/*
 * Feeds a list or grid with the recharge options copied from RoseManager when the adapter is
 * created, and keeps one of them as the current selection. Each row shows the coin amount and the
 * price, and the selected row gets the highlighted background, white price text and a white money
 * symbol. Tapping a row stores its position and calls notifyDataSetChanged, so every visible row
 * is rebound and the old highlight goes away. Callers read the choice through getSelectedItem.
 */
package com.welrorel.giftshop;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.giftshop.model.RoseManager;
import com.welrorel.host.R;
import com.welrorel.thrift.RechargeItem;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;

public class CoinRechargeItemsGridAdapter extends BaseAdapter {

    /**
     * Snapshot taken in the constructor; later changes in RoseManager are not seen by this
     * adapter.
     */
    private ArrayList<RechargeItem> rechargeItems = new ArrayList<RechargeItem>();
    /**
     * Starts at 0, so the first option is preselected; only row clicks change it.
     */
    private int selectedIndex = 0;

    public CoinRechargeItemsGridAdapter() {
        rechargeItems.addAll(RoseManager.get().getRechargeItems());
    }

    public RechargeItem getSelectedItem() {
        // The bounds check makes this return null on an empty list instead of throwing.
        return selectedIndex >= 0 && selectedIndex < rechargeItems.size() ? rechargeItems.get(selectedIndex)
                : null;
    }

    @Override
    public int getCount() {
        return rechargeItems.size();
    }

    @Override
    public Object getItem(int position) {
        return rechargeItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            View view = ((LayoutInflater) MyFacade.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.rose_item_recharge_new, parent,
                    false);
            // AbsListView.LayoutParams are used because the row is a child of an AdapterView; its
            // height is fixed at 54dp converted to pixels.
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    LocalDisplay.dp2px(54)));

            holder.background = view.findViewById(R.id.rose_buy_item_layout);
            holder.amount = ((TextView) view.findViewById(R.id.rose_buy_item_amount));
            holder.money = (TextView) view.findViewById(R.id.rose_buy_item_money);
            holder.line = view.findViewById(R.id.rose_buy_item_line);
            holder.moneySymbol = (ImageView) view.findViewById(R.id.rose_buy_item_money_symbol);
            holder.item = view.findViewById(R.id.rose_buy_item);

            convertView = view;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rows are recycled, so every visual state below is set on each bind, for both selected
        // and unselected rows, leaving nothing over from another position.
        final RechargeItem item = rechargeItems.get(i);
        holder.background
                .setBackgroundResource(selectedIndex == i ? R.drawable.rose_buy_select_item_selected
                        : R.drawable.rose_buy_select_item);
        // The format receives the price divided by 100, so a price of 600 is shown as 6.
        holder.money.setText(String.format(CommonUtils.getString(R.string.rose_money_count),
                item.getPrice() / 100));
        holder.money.setTextColor(selectedIndex == i ? Color.WHITE : CommonUtils
                .getColor(R.color.rose_yellow));
        holder.moneySymbol
                .setImageResource(selectedIndex == i ? R.drawable.ic_money_symbol_white
                        : R.drawable.ic_money_symbol_yellow);
        // The divider is hidden only under the last row.
        holder.line.setVisibility(i == getCount() - 1 ? View.GONE : View.VISIBLE);
        holder.amount.setText(String.format(CommonUtils.getString(R.string.rose_count), item
                .getCoins()));

        // Listeners are replaced on each bind so the captured position i matches the row now
        // shown; both the item view and the background select the row.
        holder.item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedIndex = i;
                notifyDataSetChanged();
            }
        });
        holder.background.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedIndex = i;
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    /**
     * Child views looked up once per inflated row and stored as the row's tag.
     */
    private class ViewHolder {
        View background;
        TextView amount;
        TextView money;
        ImageView moneySymbol;
        View line;
        View item;
    }
}
