/*
 * Shows a list of CompanionUtilServerData entries as rows. Each row shows the entry's name and a
 * localized label chosen from its status. Rows the list recycles are reused, and only missing rows
 * are inflated.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CompanionUtilServerListAdapter extends ArrayAdapter<CompanionUtilServerData> {

    /**
     * This is the same list handed to the superclass, and getView indexes it directly by position.
     */
    private ArrayList<CompanionUtilServerData> mItems;

    private LayoutInflater  mInflater;

    private Context         mContext;
    
    private static final String TAG = "CompanionUtilServerListAdapter";
    
    CompanionUtilServerListAdapter(Context context, int textViewResourceId,
                                   ArrayList<CompanionUtilServerData> items) {
        super(context, textViewResourceId, items);
        this.mItems = items;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContext = context;
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row still holds the previous item's text until it is overwritten below.
        if (view == null) {
            view = mInflater.inflate(R.layout.com_ralverio_companionutil_layout_column,
                                     null);
        }

        CompanionUtilServerData item = mItems.get(position);
        
        // A null entry leaves the row exactly as it was inflated or recycled, including any old
        // text.
        if (item != null) {

            CompanionUtilLogUtil.d(TAG, "getView pos=" + position +" item.getName="+ item.getName());

            TextView text = (TextView)
                view.findViewById(R.id.com_ralverio_companionutil_id_column_name);
            text.setText(item.getName());

            int status = item.getStatus();
            text = (TextView)
                view.findViewById(R.id.com_ralverio_companionutil_id_column_ip);

            // Status 1 shows the running text and status 2 the standby text. Any other value
            // clears the field, so a recycled row keeps no stale label.
            switch (status) {
            case 1:
                text.setText(mContext.getResources().getString(
                            R.string.com_ralverio_companionutil_msg_comp_running));
                break;
            case 2:
                text.setText(mContext.getResources().getString(
                            R.string.com_ralverio_companionutil_msg_comp_standby));
                break;
            default:
                // unknown
                text.setText("");
                break;
            }
        }

        return view;
    }


}
