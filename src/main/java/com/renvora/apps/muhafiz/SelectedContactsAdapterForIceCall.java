/*
 * Shows the chosen contacts for the call screen using the itemviewchooseforcall row layout, and
 * while binding it notes which contacts the tracker data marks as tracked. Creating the adapter
 * empties Constants.trackerNewList. Each getView call then parses Constants.trackerICEList,
 * publishes the parsed list as Constants.trackerNewICEList and appends a TrackerVO for a tracked
 * contact whose number is not already listed. These Constants lists are the state it shares.
 */
package com.renvora.apps.muhafiz;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;

public class SelectedContactsAdapterForIceCall extends ArrayAdapter<ContactVO> {
    /**
     * Rows are served from this list, which the constructor fills once; getCount and getItem read
     * it rather than the superclass list.
     */
    private ArrayList<ContactVO>        contactList = new ArrayList<ContactVO>();
    private ArrayList<TrackerICEVO>     trackerList = new ArrayList<TrackerICEVO>();
    private Context                     context;
    ContactVO  contact;
    int index;

    private class ViewHolder {
        TextView textViewSelectedContactName, textViewSelectedContactNumber;
        CheckBox trackingPermissionCB;
    }

    public SelectedContactsAdapterForIceCall(Context context, int textViewResourceId,
                                             ArrayList<ContactVO> objects) {
        super(context, textViewResourceId, objects);

        // Reset for every new adapter, so it only collects numbers seen while this adapter binds
        // rows.
        Constants.trackerNewList = new ArrayList<TrackerVO>();

        contactList.addAll(objects);
        this.context = context;
    }


    @Override
    public int getCount() {
        return contactList.size();
    }

    @Override
    public ContactVO getItem(int position) {
        return contactList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the contact's hashCode, so contacts with equal hashes share a row id.
        return contactList.get(position).hashCode();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new holder is created on each call but swapped for the stored tag when a recycled view
        // arrives.
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.itemviewchooseforcall, null);

            holder.textViewSelectedContactName = convertView.findViewById(R.id.textViewSelectedContactName);
            holder.textViewSelectedContactNumber = convertView.findViewById(R.id.textViewSelectedContactNumber);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        contact = contactList.get(position);
        holder.textViewSelectedContactName.setText(contact.getContactName());
        holder.textViewSelectedContactNumber.setText(contact.getContactNumber());

        if(Constants.trackerICEList != null && !Constants.trackerICEList.equals("")) {
            // Parsed again for every row bound, and the result overwrites
            // Constants.trackerNewICEList each time.
            trackerList = CommonUtils.getTrackerList(Constants.trackerICEList);
            Constants.trackerNewICEList = trackerList;
            Log.e("trackingList ", new Gson().toJson(trackerList));

            for(index = 0; index < trackerList.size(); index++) {
                // The contact number loses its plus signs before comparison, so "+15550100"
                // matches an ICE_NUMBER of "15550100" when IS_TRACKING is exactly "TRUE".
                if(trackerList.get(index).getICE_NUMBER().equals(contact.getContactNumber().replace("+",""))
                        && trackerList.get(index).getIS_TRACKING().equals("TRUE")) {
                    // Repeated binds of one row add no duplicate entries.
                    if (getIndexTrackerNewList(contact.getContactNumber().replace("+", "")) == -1)
                        Constants.trackerNewList.add(new TrackerVO("TRUE", contact.getContactNumber().replace("+", "")));
                    if (holder.trackingPermissionCB != null) {
                        holder.trackingPermissionCB.setChecked(true);
                    }
                    // The scan ends at the first tracker entry that matches.
                    break;
                }
            }
        }


        // The name view's tag carries the bound contact for any code that holds the view.
        holder.textViewSelectedContactName.setTag(contact);

        return convertView;
    }

    /**
     * Returns the index of the first entry with an exactly equal number, or -1 if none.
     */
    private int getIndexTrackerNewList(String number) {
        for (int i = 0; i < Constants.trackerNewList.size(); i++) {
            if (Constants.trackerNewList.get(i).getNumber().equals(number)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Looks up Constants.trackerNewICEList by ICE_NUMBER in the same way, with -1 for no match.
     */
    private int getIndexTrackerNewICEList(String contactNumber) {
        for (int i = 0; i < Constants.trackerNewICEList.size(); i++) {
            if (Constants.trackerNewICEList.get(i).getICE_NUMBER().equals(contactNumber)) {
                return i;
            }
        }
        return -1;
    }
}
