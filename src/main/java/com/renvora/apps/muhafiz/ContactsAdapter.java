/*
 * Backs a contact-picker list in which each row shows a contact's name and number with a checkbox,
 * and tapping a row toggles the contact's place in the shared ContactsFragment.selectedContacts
 * list, capped at seven. Selecting a contact first opens a modal dialog that requires a relation
 * from a spinner before the contact is added, and cancelling it unmarks the contact. A Filter
 * narrows the rows by name or number, searching origContactList each time, while getCount, getItem
 * and getView read the current contactList.
 */
package com.renvora.apps.muhafiz;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ContactsAdapter extends ArrayAdapter<ContactVO> implements Filterable {

    /**
     * The list currently displayed; it starts as the same object as origContactList and
     * publishResults swaps in each non-empty filter result.
     */
    private ArrayList<ContactVO> contactList;
    /**
     * The full list given to the constructor; it is never reassigned, so the filter and resetData
     * use it as the unfiltered source.
     */
    private ArrayList<ContactVO> origContactList;
    private Context context;
    private Filter contactFilter;

    public ContactsAdapter(Context context, int textViewResourceId, ArrayList<ContactVO> contactList) {
        super(context, textViewResourceId, contactList);
        this.contactList = contactList;
        this.context = context;
        origContactList = contactList;
    }

    @Override
    public int getCount() {
        // The count follows the filtered contactList, so the ListView asks only for rows that
        // match the current query.
        return contactList.size();
    }

    @Override
    public ContactVO getItem(int position) {
        return contactList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the contact object's hashCode rather than from its position.
        return contactList.get(position).hashCode();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        // Only a newly inflated row gets a holder and a click listener; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {

            final LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.contact_view, null);

            holder.textViewContactName = convertView.findViewById(R.id.textViewContactName);
            holder.textViewContactNumber = convertView.findViewById(R.id.textViewContactNumber);
            holder.checkBoxContact = convertView.findViewById(R.id.checkBoxContact);
            convertView.setTag(holder);

            holder.view = convertView.findViewById(R.id.contactViewLinearLayout);
            holder.view.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    CheckBox checkBoxContact = v.findViewById(R.id.checkBoxContact);
                    ContactVO contactVO = (ContactVO) checkBoxContact.getTag();

                    // Below seven selected, a tap toggles the contact; at seven or more, a tap can
                    // only deselect. For example, with 7 selected, tapping an unselected contact
                    // leaves it unchecked and shows the limit message.
                    if(ContactsFragment.selectedContacts.size() <7){
                        if (contactVO.isSelected() == false) {
                            checkBoxContact.setChecked(true);
                            contactVO.setSelected(true);
                            // The contact is marked selected before the relation dialog runs, but
                            // it joins selectedContacts only when "Done" is pressed with a
                            // relation chosen. Pressing "Cancel" unmarks it again.
                            openrelationdialog(vi,context,contactVO);

                        } else {
                            // Deselecting removes the contact from the shared list directly, with
                            // no dialog.
                            contactVO.setSelected(false);
                            checkBoxContact.setChecked(false);
                            ContactsFragment.selectedContacts.remove(contactVO);
                        }
                        Log.d("contact",contactVO.getContactName());

                    }
                    else {
                        if (contactVO.isSelected() == true) {
                            contactVO.setSelected(false);
                            checkBoxContact.setChecked(false);
                            ContactsFragment.selectedContacts.remove(contactVO);

                        } else {
                            // At the cap, an unselected contact stays unchecked and the user is
                            // shown the limit.
                            contactVO.setSelected(false);
                            checkBoxContact.setChecked(false);
                            Toast.makeText(context,context.getResources().getString(R.string.max_ice_contacts),Toast.LENGTH_LONG).show();
                        }
                    }


                }
            });
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Binding reads contactList so positions match getCount, and the checkbox is set from the
        // contact's flag, so a recycled row does not keep the previous contact's check.
        ContactVO singleContact = contactList.get(position);
        holder.textViewContactName.setText(singleContact.getContactName());
        holder.textViewContactNumber.setText(singleContact.getContactNumber());
        holder.checkBoxContact.setChecked(singleContact.isSelected());
        holder.checkBoxContact.setTag(singleContact);
        return convertView;
    }

    private class ViewHolder {
        LinearLayout view;
        TextView textViewContactName;
        TextView textViewContactNumber;
        CheckBox checkBoxContact;
    }

    /**
     * Builds and shows a non-cancelable dialog with a relation spinner; "Done" either stores the
     * relation and adds the contact, or re-asks, and "Cancel" clears the contact's selected flag.
     */
    public void openrelationdialog(final LayoutInflater vi, final Context cnt, final ContactVO contactVO) {

        String html = "<font color='#991B31'>Relation with contact</font>";

        String msg = "<font color='#991B31'>Please select your relation with this contact</font>";
        // Initialize a new dialog builder
        final AlertDialog.Builder builder = new AlertDialog.Builder(cnt);

        final View relationLayout = vi.inflate(R.layout.custom_dialog_get_relation_ice_contacts,null);
        builder.setView(relationLayout);

        final Spinner  relationSpinner = relationLayout.findViewById(R.id.edit1);
        // Both callbacks colour the spinner's first child view black.
        relationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView)adapterView.getChildAt(0)).setTextColor(Color.BLACK);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                ((TextView)adapterView.getChildAt(0)).setTextColor(Color.BLACK);
            }
        });

        // The dialog can only be closed with its buttons
        builder.setCancelable(false);

        // Set the alert dialog title and message
        builder.setTitle(Html.fromHtml(html));
        builder.setMessage(Html.fromHtml(msg));

        // Set the alert dialog positive button
        builder.setPositiveButton("Done",new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog,int which)
            {
                // When the placeholder is still chosen, the button closes this dialog and a new
                // one is opened for the same contact, which stays marked selected, so the user is
                // asked again until a relation is picked or Cancel is pressed.
                if(relationSpinner.getSelectedItem().toString().equalsIgnoreCase("Select Relation")){
                    Toast.makeText(cnt, "Relation is Required.", Toast.LENGTH_LONG).show();
                    openrelationdialog(vi,cnt,contactVO);
                }else {
                    contactVO.setContactRelation(relationSpinner.getSelectedItem().toString());
                    // The seven-contact cap was checked when the row was tapped, before this
                    // dialog opened.
                    ContactsFragment.selectedContacts.add(contactVO);
                }

            }
        });

        // Set the alert dialog cancel button
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                contactVO.setSelected(false);
                // The click handler had already checked the box, so the data change makes getView
                // rebind the row and clear the checkbox from the now false flag.
                notifyDataSetChanged();
            }
        });


        // Create the alert dialog
        AlertDialog dialog = builder.create();
        // Finally, display the alert dialog
        dialog.show();

        // The button colours are set after show() because getButton returns the dialog's buttons
        // only once it has been shown.
        final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(cnt.getResources().getColor(R.color.colorPrimary));

        final Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextColor(cnt.getResources().getColor(R.color.colorPrimary));

    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused for every later one.
        if (contactFilter == null)
            contactFilter = new ContactFilter();

        return contactFilter;
    }

    public void resetData(){
        // The view shows the restored full list once the adapter is next notified or redrawn.
        contactList = origContactList;
    }

    private class ContactFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults filterResults = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                ArrayList<ContactVO> tempList=new ArrayList<>();
                // search by name or number in the full contact list, so a changed query can
                // find entries that the previous one left out
                for (ContactVO contact : origContactList) {
                    // Names match regardless of case because both sides are upper-cased; numbers
                    // match as a plain substring. For example, "ali" matches "Ali Khan", and "555"
                    // matches "0555123".
                    if (contact.getContactName().toUpperCase().contains(constraint.toString().toUpperCase()) ) {
                        tempList.add(contact);
                    }
                    else if ((contact.getContactNumber().contains(constraint.toString() ))) {
                        tempList.add(contact);
                    }
                }

                filterResults.count = tempList.size();
                filterResults.values = tempList;
            } else {
                // A null or empty query returns the full list object itself rather than a copy.
                filterResults.count = origContactList.size();
                filterResults.values = origContactList;
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // With no matches, contactList keeps its previous contents and only
            // notifyDataSetInvalidated is called.
            if (results.count == 0)
                notifyDataSetInvalidated();
            else {
                // performFiltering stores an ArrayList in values in both of its branches, so this
                // cast matches what it produced.
                contactList = (ArrayList<ContactVO>) results.values;
                notifyDataSetChanged();
            }
        }

    }
}
