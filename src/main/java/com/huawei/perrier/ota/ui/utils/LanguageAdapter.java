/*
 * Supplies one row per language name to a list widget and marks one row as selected with a colour
 * and a tick icon. Rows are recycled through a ViewHolder kept in each view's tag, and the
 * selected index decides which of the two styles each row gets.
 */
package com.huawei.perrier.ota.ui.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.perrier.R;

import java.util.ArrayList;
import java.util.List;

public class LanguageAdapter extends BaseAdapter {
    private Context context;
    //数据集合
    private List<String> items;
    //选中项
    private int selectedPosition = 0;

    /**
     * A null list is replaced by an empty one, so getCount returns 0 instead of failing on a null
     * list.
     */
    public LanguageAdapter(Context context, List<String> items) {
        this.context = context;
        if (items == null) {
            this.items = new ArrayList<>();
        } else {
            this.items = items;
        }
    }

    /**
     * Only stores the index, so the highlight moves when the list next redraws, for example after
     * notifyDataSetChanged. Position 0 stays selected until this is called.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the language string.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        if (view == null) {
            // Inflated without a parent; the holder is built once per new view and fetched back
            // through getTag when the view is recycled.
            view = LayoutInflater.from(this.context).inflate(R.layout.language_adapter, null);
            viewHolder = new ViewHolder();
            viewHolder.relativeLayout = view.findViewById(R.id.relative_layout0);
            viewHolder.textView = view.findViewById(R.id.text_view);
            viewHolder.selectView = view.findViewById(R.id.select_view);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();

        }
        // Both branches set the colour and the icon, so a recycled row never keeps the highlight
        // of the row it showed before.
        viewHolder.textView.setText(items.get(position));
        if(selectedPosition == position){
            viewHolder.textView.setTextColor(context.getResources().getColor(R.color.language_select_color));
            viewHolder.selectView.setBackgroundResource(R.mipmap.selected_item);
        }else{
            viewHolder.textView.setTextColor(context.getResources().getColor(R.color.about_color));
            viewHolder.selectView.setBackgroundResource(R.mipmap.unselected_item);
        }
        return view;
    }

    private class ViewHolder {
        private RelativeLayout relativeLayout;
        private TextView textView;
        private ImageView selectView;
    }
}
