/*
 * Reads the device address book through the contacts content provider and turns it into lists of
 * ContactVO holding a name, a number and, when found, an email. fetchPhoneBookContactList walks
 * every contact and queries its phone rows, filtered by mobile prefixes when the country code is
 * "PK". It normalises each number through CommonUtils using the country from getNetworkCountry,
 * drops repeats with checkForDuplicate and attaches an email. getContactListFromJson rebuilds such
 * a list from JSON. The class has no fields, so calls share no state, and each method closes the
 * cursors it opens.
 */
package com.renvora.apps.muhafiz;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.loader.content.CursorLoader;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class ContactsUtils {

    /**
     * Builds a new object on every call; since the class holds no fields, any instance behaves the
     * same.
     */
    public static ContactsUtils getInstance()
    {
        return new ContactsUtils();
    }


    public int getTotalContactsCount(Context context)
    {
        // A null projection and selection return every row of the aggregated Contacts table, so
        // the count is one per contact rather than one per phone number.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null,null, null);
        int contactsCount=cursor.getCount();
        cursor.close();

        return contactsCount;

    }


    /**
     * Returns the _ID of the last row in the provider's default sort order, or "" when there are
     * no contacts.
     */
    public String lastContactID(Context context)
    {
        String id="";
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null,null, null);
       if (cursor.moveToLast())
           id= cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
       cursor.close();
       return id;

    }


    /**
     * Builds the list of distinct numbers from the phone book and returns an empty list when there
     * are no contacts. countryCode must not be null; compared case-insensitively with "PK", it
     * decides both which phone rows are read and whether numbers are rewritten with the
     * international code.
     */
    public ArrayList<ContactVO> fetchPhoneBookContactList(Context context, String countryCode) {

        ArrayList<ContactVO> result = new ArrayList<ContactVO>();

        ContentResolver cr = context.getContentResolver();

        // Run query
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        // Only ID and name are read here; numbers come from a separate per-contact query on the
        // Phone table.
        String[] projection = new String[] {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME
        };

        // loadInBackground is called directly, so the query runs on the calling thread and this
        // method blocks until it finishes.
        CursorLoader cur = new CursorLoader(context, uri, projection, null, null, null);


        Cursor cursorContact =cur.loadInBackground();
        ContactVO objCont;
        String oContactName="",oContactID="";
        String oContactNumber="";
        String[] phoneNumberArray;
        if(cursorContact.getCount() > 0)
        {

           // The cursor starts before the first row, so calling moveToNext once per counted row
           // visits each contact exactly once.
           for(int i=0;i< cursorContact.getCount();i++)
             {
               cursorContact.moveToNext();
               oContactID = cursorContact.getString(cursorContact.getColumnIndex( ContactsContract.Contacts._ID ));
               oContactName = cursorContact.getString(cursorContact.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME ));
                  // Contacts with no or an empty display name are skipped entirely, including all
                  // their numbers.
                  if(oContactName != null && !oContactName.equals("")) {
                      Cursor cPhones = null;
                       // The first value binds to CONTACT_ID = ?, and the other seven bind in
                       // order to the seven LIKE placeholders below; the array and the selection
                       // must keep the same count.
                       phoneNumberArray = new String[]{oContactID, "+923%", "+92 3%", "00923%", "0092 3%", "00 923%", "00 92 3%", "03%"};
                      if (countryCode.toLowerCase().equals("PK".toLowerCase())) {

                          // In SQL LIKE, % matches any tail, so only numbers that begin with one
                          // of the listed prefixes are returned.
                          cPhones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                  ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND (" + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?)", phoneNumberArray, null);
                      } else {

                          // For any other country every phone row of the contact is read, with no
                          // prefix filter.
                          cPhones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                  ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{oContactID}, null);
                      }

                      if (cPhones != null) {
                          while (cPhones.moveToNext()) {

                              objCont = new ContactVO();
                              // The name is taken again from the phone row, so each entry carries
                              // that row's display name.
                              oContactName = cPhones.getString(cPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                              oContactNumber = cPhones.getString(cPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                              objCont.setContactName(oContactName);

                              // Whatever CommonUtils returns has all whitespace removed, so "0300
                              // 1234567" would become "03001234567".
                              oContactNumber=CommonUtils.getFormatedPhoneNumber(oContactNumber, getNetworkCountry(context)).replaceAll("\\s","");
                              // A formatted result of exactly "0" is dropped, and no entry is made
                              // for it.
                              if (!oContactNumber.equals("0")) {

                                  if (countryCode.toLowerCase().equals("PK".toLowerCase())) {

                                      CountryDetailsVO countryDetails = Constants.COUNTRY_DETAILS_VO;
                                      // The first character is replaced by "+" and the country
                                      // phone code: with code 92, "03001234567" becomes
                                      // "+923001234567".
                                      oContactNumber = "+" + countryDetails.getCountryPhoneCode() + (oContactNumber.substring(1));
                                  }

                                  objCont.setContactNumber(oContactNumber);
                                  // checkForDuplicate returns true when the number is not yet
                                  // present, so only the first contact holding a number is kept,
                                  // along with its name.
                                  if (checkForDuplicate(result, objCont.getContactNumber())) {

                                      Cursor emails=null;
                                      // Look up emails only for numbers longer than 10 characters
                                      if(objCont.getContactNumber().length()>10)
                                      {
                                          emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                                  ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{oContactID}, null);
                                      }

                                      // If no email is found, setContactEmail is never called and
                                      // the ContactVO keeps its own default.
                                      String oContactEmail = "";
                                      if (emails != null) {
                                          while (emails.moveToNext()) {
                                              // The last email found for the contact is kept
                                              oContactEmail = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                              if (oContactEmail != null) {
                                                  oContactEmail = oContactEmail.toLowerCase();
                                                  objCont.setContactEmail(oContactEmail);
                                              }
                                          }
                                          emails.close();
                                      }
                                      // The entry is added whether or not an email was found.
                                      result.add(objCont);



                                  }
                              }
                          }

                      }
                      // Each contact's phone cursor is closed before the outer loop moves to the
                      // next contact.
                      if (cPhones != null)
                          cPhones.close();

                  }
            }

        }

        cursorContact.close();





        Log.e("Total Contacts", String.valueOf(result.size()));
        return result;
    }


    /**
     * Returns true when phoneNumber is not in the list, and also when the list is null or empty.
     * The match is exact string equality, so "03001234567" and "+923001234567" count as different
     * numbers. Every stored number must be non-null.
     */
    public boolean checkForDuplicate(ArrayList<ContactVO> contactlist, String phoneNumber)
    {
        boolean valueEmpty=true;
        if(contactlist!=null && contactlist.size()>0)
        {
            for (ContactVO vo: contactlist)
            {
                if(vo.getContactNumber().equals(phoneNumber))
                {
                    valueEmpty=false;
                    break;
                }
            }
        }

        return valueEmpty;
    }


    /**
     * The TypeToken carries the generic element type to Gson, so the elements come back as
     * ContactVO objects rather than generic maps.
     */
    public ArrayList<ContactVO> getContactListFromJson(String contactsListJson)
    {
        java.lang.reflect.Type oType = new TypeToken<ArrayList<ContactVO>>() {}.getType();
        return new Gson().fromJson(contactsListJson, oType);
    }

    /**
     * Reads every row of the Phone table in a single query and makes one entry per row, with the
     * raw number. No prefix filter, formatting or de-duplication is applied.
     */
    public ArrayList<ContactVO> fetchPhoneBookContactListContentProvider(Context context, String countryCode)
    {
        ArrayList<ContactVO> result = new ArrayList<ContactVO>();
        Cursor cur=context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, null, null, null);
        String name="",phoneNo="";

        while (cur.moveToNext())
        {
            name= cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            phoneNo = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            ContactVO oCont=new ContactVO();
            oCont.setContactName(name);
            oCont.setContactNumber(phoneNo);
            result.add(oCont);
        }
        cur.close();


        return result;
    }


    /**
     * Accepts a number only when it starts with one of the prefixes used by the PK filter above
     * and has the exact length for that prefix. For example, "03001234567" has 11 characters and
     * passes, while "+923001234567" needs 13. phoneNumber must not be null.
     */
    public static boolean validateNumberFormate(String phoneNumber) {
        boolean validFlag=false;

        // Every accepted form is at least 11 characters long, so anything of 10 or fewer is
        // rejected before any prefix check.
        if(phoneNumber.length()>10)
        {
            if(phoneNumber.startsWith("03") && phoneNumber.length()==11)
            {
                validFlag=true;
            }
            //+923
            else if(phoneNumber.startsWith("+923") && phoneNumber.length()==13)
            {
                validFlag=true;
            }
            //+92 3
            else if(phoneNumber.startsWith("+92 3") && phoneNumber.length()==14)
            {
                validFlag=true;
            }
            //00923
            else if(phoneNumber.startsWith("00923") && phoneNumber.length()==14)
            {
                validFlag=true;
            }
            //0092 3
            else if(phoneNumber.startsWith("0092 3") && phoneNumber.length()== 15)
            {
                validFlag=true;
            }
            //0092 3
            else if(phoneNumber.startsWith("0092 3") && phoneNumber.length()== 15)
            {
                validFlag=true;
            }
            //00 923
            else if(phoneNumber.startsWith("00 923") && phoneNumber.length()==15)
            {
                validFlag=true;
            }
            //00 92 3
            else if(phoneNumber.startsWith("00 92 3") && phoneNumber.length()==16)
            {
                validFlag=true;
            }
        }





        return validFlag;

    }

    /**
     * getNetworkCountryIso gives the lowercase ISO country code of the registered network, such as
     * "pk". When it reports an empty string, uppercase "PK" is returned instead.
     */
    public static String getNetworkCountry(Context context)
    {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryName="";
        if(tm.getNetworkCountryIso().equals(""))
        {
            countryName="PK";
        }
        else
        {
            countryName=tm.getNetworkCountryIso();
        }

        return countryName;
    }

}
