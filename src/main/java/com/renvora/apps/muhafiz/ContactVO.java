package com.renvora.apps.muhafiz;

import java.util.Comparator;

/**
 * One phone book contact. Lists of it are stored as Gson JSON under LOAD_CONTACTS and ICE_LIST,
 * so the field names are the JSON keys.
 */
public class ContactVO {

    /**
     * Null until set, unlike relation and email. The name comparator needs it set.
     */
    private String contactName;

    private String contactNumber;

    /**
     * Email and relation start empty: the ICE list popups read their length.
     */
    private String contactRelation = "";

    private String contactEmail = "";

    /**
     * Saved in the JSON with the rest, so a stored list keeps each contact's picked state.
     */
    private boolean selected;

    /**
     * Sorts by name, ignoring case.
     */
    public static Comparator<ContactVO> contactNameComparator = new Comparator<ContactVO>() {
        @Override
        public int compare(ContactVO contact1, ContactVO contact2) {
            return contact1.getContactName().compareToIgnoreCase(contact2.getContactName());
        }
    };


    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public String getContactRelation() {
        return contactRelation;
    }

    public void setContactRelation(String contactRelation) {
        this.contactRelation = contactRelation;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
