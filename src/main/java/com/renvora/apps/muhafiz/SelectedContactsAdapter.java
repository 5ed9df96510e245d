/*
 * Lists the chosen contacts with their names and numbers, and while binding each row it records
 * which of them the tracker data marks as tracked. The constructor resets
 * Constants.trackerNewList. Then each getView call parses Constants.trackerICEList, stores the
 * result in Constants.trackerNewICEList and adds a TrackerVO for a tracked contact not yet listed.
 * The tracker lists are shared through Constants.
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

public class SelectedContactsAdapter extends ArrayAdapter<ContactVO> {
    /**
     * Rows come from this list, filled once in the constructor; getCount and getItem read it
     * rather than the list handed to the superclass.
     */
    private ArrayList<ContactVO> contactList = new ArrayList<ContactVO>();
    private ArrayList<TrackerICEVO> trackerList = new ArrayList<TrackerICEVO>();
    private Context context;
    ContactVO contact;
    int index;

    private class ViewHolder {
        TextView textViewSelectedContactName, textViewSelectedContactNumber;
        CheckBox trackingPermissionCB;
    }

    public SelectedContactsAdapter(Context context, int textViewResourceId,
                                   ArrayList<ContactVO> objects) {
        super(context, textViewResourceId, objects);

        // Starts empty for each new adapter, so it holds only numbers found while this adapter
        // binds rows.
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
        // The row id is the contact's hashCode, so two contacts with equal hashes share an id.
        return contactList.get(position).hashCode();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A fresh holder is made on each call, but it is replaced by the stored tag when a row
        // view is reused.
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.email_relation_view, null);

            holder.textViewSelectedContactName = convertView.findViewById(R.id.textViewSelectedContactName);
            holder.textViewSelectedContactNumber = convertView.findViewById(R.id.textViewSelectedContactNumber);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        contact = contactList.get(position);
        holder.textViewSelectedContactName.setText(contact.getContactName());
        holder.textViewSelectedContactNumber.setText(contact.getContactNumber());

        if (Constants.trackerICEList != null && !Constants.trackerICEList.equals("")) {
            // The tracker string is parsed again on every row bind, and the parsed list replaces
            // Constants.trackerNewICEList each time.
            trackerList = CommonUtils.getTrackerList(Constants.trackerICEList);
            Constants.trackerNewICEList = trackerList;

            Log.e("trackingList ", new Gson().toJson(trackerList));

            for (index = 0; index < trackerList.size(); index++) {
                // For example, a number "+15550100" becomes "15550100" and must equal ICE_NUMBER,
                // with IS_TRACKING exactly "TRUE".
                if (trackerList.get(index).getICE_NUMBER().equals(contact.getContactNumber().replace("+", "")) &&
                        trackerList.get(index).getIS_TRACKING().equals("TRUE")) {
                    // Rows bind again on scroll, so a number already listed is not added again.
                    if (getIndexTrackerNewList(contact.getContactNumber().replace("+", "")) == -1)
                        Constants.trackerNewList.add(new TrackerVO("TRUE", contact.getContactNumber().replace("+", "")));
                    if (holder.trackingPermissionCB != null) {
                        holder.trackingPermissionCB.setChecked(true);
                    }
                    // Only the first matching tracker entry is used for a contact.
                    break;
                }
            }
        }


        // The bound contact is kept on the name view's tag for any code that holds that view.
        holder.textViewSelectedContactName.setTag(contact);

        return convertView;
    }

    /**
     * Linear search that returns the first index whose number matches exactly, or -1.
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
     * The same search over Constants.trackerNewICEList, matched by ICE_NUMBER, returning -1 when
     * nothing matches.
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
