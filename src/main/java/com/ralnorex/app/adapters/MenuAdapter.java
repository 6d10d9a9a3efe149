/*
 * Feeds a ListView with sliding-menu rows built from SlidingMenuItem entries kept in insertion
 * order. Each addItem overload appends one entry and calls notifyDataSetChanged so the list
 * redraws. getView then inflates a fresh row, hides the title of private entries while no user is
 * logged in, and colours the row at selectedPosition differently from the rest.
 * setSelectedPosition only stores the index, so the caller must trigger a redraw for the highlight
 * to move.
 */
package com.ralnorex.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnorex.app.R;
import com.ralnorex.app.models.SlidingMenuItem;
import com.ralnorex.app.services.ServiceManager;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends BaseAdapter {

    private Context context;
    private List<SlidingMenuItem> items = new ArrayList<SlidingMenuItem>();
    private LayoutInflater inflater;
    /**
     * Index of the highlighted row. It starts at 0, so the first item looks selected before any
     * call to setSelectedPosition; a value outside 0..getCount()-1 just leaves every row
     * unhighlighted.
     */
    private int selectedPosition;
    private boolean firstStart = true;

    public MenuAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        selectedPosition = 0;
    }

    public void addItem(final int imageResId, final int titleResId, int type) {
        items.add(new SlidingMenuItem(titleResId, imageResId, type));
        notifyDataSetChanged();
    }

    public void addItem(final int titleResId, int type) {
        items.add(new SlidingMenuItem(titleResId, type));
        notifyDataSetChanged();
    }

    public void addItem(final int titleResId) {
        items.add(new SlidingMenuItem(titleResId));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SlidingMenuItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SlidingMenuItem sli = items.get(position);
        // we use only one type of view
        convertView = inflater.inflate(R.layout.listitem_menu, null);
        convertView.setTag("-1");
        TextView textViewTitle = (TextView) convertView.findViewById(R.id.row_title);
        // private items are hidden while no user is logged in
        if (!ServiceManager.getInstance().userService().isLoggedIn() && sli.getType() == SlidingMenuItem.TYPE_PRIVATE) {
            // The row was just inflated, so the GONE state never carries over to another position
            // and does not need undoing for public items.
            if (textViewTitle != null)
                textViewTitle.setVisibility(View.GONE);
        }
        textViewTitle.setText(sli.getTitleResId());
        if (selectedPosition == position) {
            textViewTitle.setTextColor(context.getResources().getColor(R.color.ralnorex_menu_textcolor_selected));
            textViewTitle.setBackgroundColor(context.getResources().getColor(R.color.ralnorex_menu_alternative_selected));
        } else {
            textViewTitle.setTextColor(context.getResources().getColor(R.color.ralnorex_menu_textcolor_unselected));
            textViewTitle.setBackgroundColor(context.getResources().getColor(R.color.ralnorex_transparent));
        }

        return convertView;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
