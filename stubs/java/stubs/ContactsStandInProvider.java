/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), used because
 * Robolectric has no contacts provider: the phone book is empty and ContactsUtils' queries return
 * nothing. It answers, from rows that a run or a test puts in with addContact, the queries that
 * ContactsUtils makes:
 *   ContactsContract.Contacts.CONTENT_URI                  (all columns or _ID, DISPLAY_NAME; no selection)
 *   ContactsContract.CommonDataKinds.Phone.CONTENT_URI     (no selection; CONTACT_ID = ?; CONTACT_ID = ?
 *                                                           AND (NUMBER LIKE ? OR ...))
 *   ContactsContract.CommonDataKinds.Email.CONTENT_URI     (CONTACT_ID = ?)
 * with no sort order: rows come in the order they were added. Any other selection or sort order is
 * refused with an IllegalArgumentException, so an unhandled query shows at once. It is read-only.
 * Registered by the host or a test inside Robolectric:
 *   Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
 * The rows are static, shared by every instance in the class loader; clear() empties them.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ContactsStandInProvider extends ContentProvider {

    private static final String CONTACTS = "contacts";
    private static final String PHONES = "phones";
    private static final String EMAILS = "emails";

    private static final String[] CONTACT_COLUMNS = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.HAS_PHONE_NUMBER
    };
    private static final String[] PHONE_COLUMNS = {
            Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.MIMETYPE
    };
    private static final String[] EMAIL_COLUMNS = {
            Email._ID, Email.CONTACT_ID, Email.DISPLAY_NAME, Email.DATA, Email.TYPE, Email.MIMETYPE
    };

    // One entry per contact, in the order added: _ID, DISPLAY_NAME, NUMBER, EMAIL (may be null).
    private static final List<Object[]> contacts = new ArrayList<>();
    private static long nextId = 1;

    /** Adds a contact with one mobile number and returns its contact id. */
    public static long addContact(String name, String number) {
        return addContact(name, number, null);
    }

    /** Adds a contact with one mobile number and an email address (may be null); returns its id. */
    public static synchronized long addContact(String name, String number, String email) {
        long id = nextId++;
        contacts.add(new Object[]{id, name, number, email});
        return id;
    }

    /** Removes every contact. */
    public static synchronized void clear() {
        contacts.clear();
        nextId = 1;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (table == null) {
            return null;
        }
        // The real contacts provider applies a sort order; this stub refuses any, and rows come
        // only in insertion order.
        if (sortOrder != null) {
            throw new IllegalArgumentException("Sort order not handled by the contacts stand-in: " + sortOrder);
        }
        String[] columns = projection != null ? projection
                : table.equals(CONTACTS) ? CONTACT_COLUMNS : table.equals(PHONES) ? PHONE_COLUMNS : EMAIL_COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        synchronized (ContactsStandInProvider.class) {
            for (Object[] contact : contacts) {
                Map<String, Object> row = row(table, contact);
                if (row == null || !matches(table, selection, selectionArgs, row)) {
                    continue;
                }
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = row.get(columns[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    private static String table(Uri uri) {
        if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
            return CONTACTS;
        }
        if (uri.equals(Phone.CONTENT_URI)) {
            return PHONES;
        }
        if (uri.equals(Email.CONTENT_URI)) {
            return EMAILS;
        }
        return null;
    }

    /** The contact's row in the table, by column name; null when it has none there (no email). */
    private static Map<String, Object> row(String table, Object[] contact) {
        Map<String, Object> row = new LinkedHashMap<>();
        long id = (Long) contact[0];
        if (table.equals(CONTACTS)) {
            row.put(ContactsContract.Contacts._ID, id);
            row.put(ContactsContract.Contacts.DISPLAY_NAME, contact[1]);
            row.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, contact[2] == null ? 0 : 1);
        } else if (table.equals(PHONES)) {
            if (contact[2] == null) {
                return null;
            }
            // Here a data row's _ID equals its contact id, and each contact has at most one
            // number; in the real provider, data rows have their own ids.
            row.put(Phone._ID, id);
            row.put(Phone.CONTACT_ID, id);
            row.put(Phone.DISPLAY_NAME, contact[1]);
            row.put(Phone.NUMBER, contact[2]);
            row.put(Phone.TYPE, Phone.TYPE_MOBILE);
            row.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        } else {
            if (contact[3] == null) {
                return null;
            }
            row.put(Email._ID, id);
            row.put(Email.CONTACT_ID, id);
            row.put(Email.DISPLAY_NAME, contact[1]);
            row.put(Email.DATA, contact[3]);
            row.put(Email.TYPE, Email.TYPE_HOME);
            row.put(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        }
        return row;
    }

    /**
     * The selections ContactsUtils uses: none; "contact_id = ?"; and on phones
     * "contact_id = ? AND (data1 LIKE ? OR data1 LIKE ? ...)" with the LIKE patterns after the id.
     */
    private static boolean matches(String table, String selection, String[] args, Map<String, Object> row) {
        if (selection == null) {
            return true;
        }
        String byContact = Phone.CONTACT_ID + " = ?";
        if (!table.equals(CONTACTS) && selection.equals(byContact)) {
            return String.valueOf(row.get(Phone.CONTACT_ID)).equals(args[0]);
        }
        if (table.equals(PHONES) && selection.startsWith(byContact + " AND (")
                && selection.replace(" OR ", "").replace(Phone.NUMBER + " LIKE ?", "")
                .equals(byContact + " AND ()")) {
            if (!String.valueOf(row.get(Phone.CONTACT_ID)).equals(args[0])) {
                return false;
            }
            String number = String.valueOf(row.get(Phone.NUMBER));
            for (int i = 1; i < args.length; i++) {
                if (like(number, args[i])) {
                    return true;
                }
            }
            return false;
        }
        // The real provider runs any selection as SQL; this stub refuses every selection not
        // listed above.
        throw new IllegalArgumentException("Selection not handled by the contacts stand-in: " + selection);
    }

    /** SQL LIKE: % is any run, _ any one character, case-insensitive. */
    private static boolean like(String value, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }

    @Override
    public String getType(Uri uri) {
        String table = table(uri);
        if (table == null) {
            return null;
        }
        return table.equals(CONTACTS) ? ContactsContract.Contacts.CONTENT_TYPE
                : table.equals(PHONES) ? Phone.CONTENT_TYPE : Email.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The real provider accepts writes; in this stub insert, delete and update always throw.
        throw new UnsupportedOperationException("The contacts stand-in is read-only; use addContact");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The contacts stand-in is read-only; use clear");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The contacts stand-in is read-only");
    }
}
