/*
 * Runs ContactLoader against a content provider registered under the com.android.contacts
 * authority, which serves a fixed table of six contacts. load() starts an asynchronous load and
 * idles the main looper until the callback hands over three collections. The tests check the order
 * and normalised numbers of the full list and the contents of the Korean mobile list. They also
 * check that a second load does not change lists handed out earlier.
 */
package kr.co.sysavan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class ContactLoaderTest {
    /** The device's contacts: id, name, phone, email. */
    private static final String[][] CONTACTS = {
            { "1", "Bob", "02-123-4567", null },
            { "2", "나비", null, "nabi@example.com" },
            { "3", "가나다", "010-1234-5678", null },
            { "4", "Alice", "+82 10-9876-5432", "alice@example.com" },
            { "5", "Taxi", "1", null }, // a number the locale's format cannot parse
            { "6", null, null, null }, // only an address or a note: the provider gives no name
    };

    /** The contacts provider of the device, answering the three queries the loader makes. */
    public static final class ContactsProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (uri.getPath().equals("/contacts")) {
                // has_phone_number is derived from whether a phone is set. It is 1 for Bob, 가나다,
                // Alice and Taxi, and 0 for the rest.
                MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number" });
                for (String[] c : CONTACTS) {
                    cursor.addRow(new Object[] { c[0], c[1], c[2] != null ? "1" : "0" });
                }
                return cursor;
            }
            // Any other path is a data query: a path ending in /phones reads the phone column, and
            // anything else reads the email column.
            int column = uri.getPath().endsWith("/phones") ? 2 : 3;
            MatrixCursor cursor = new MatrixCursor(new String[] { "data1" });
            for (String[] c : CONTACTS) {
                // The selection must be exactly the plain string "contact_id = <id>". For example,
                // contact_id = 4 on the phones path yields +82 10-9876-5432, while any other form
                // of selection yields no rows.
                if (selection.equals("contact_id = " + c[0]) && c[column] != null) {
                    cursor.addRow(new Object[] { c[column] });
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private static List<String> names(List<ContactLoader.Contact> contacts) {
        List<String> names = new ArrayList<>();
        for (ContactLoader.Contact c : contacts) {
            // A missing phone or email is left out, so contact 6, which has no name, prints as
            // null.
            names.add(c.name + (c.phoneNumber != null ? " " + c.phoneNumber : "") + (c.email != null ? " " + c.email : ""));
        }
        return names;
    }

    /** Loads the contacts again and waits for the lists the listener gets: by id, all, Korean mobile. */
    private static Object[] load() {
        AtomicReference<Object[]> loaded = new AtomicReference<>();
        ContactLoader.inst().loadListAsync(new ContactLoader.LoadCallback() {
            @Override
            public void onLoadComplete(Hashtable<String, ContactLoader.Contact> byId, ArrayList<ContactLoader.Contact> contacts,
                    ArrayList<ContactLoader.Contact> korean) {
                loaded.set(new Object[] { byId, contacts, korean });
            }

            @Override
            public void onError(String errorMessage) {
                // Any error the loader reports becomes a failure carrying its message.
                throw new AssertionError(errorMessage);
            }
        }, true);
        // Idles the main looper until the callback has stored the lists or 10 seconds have passed.
        for (long end = System.currentTimeMillis() + 10000; loaded.get() == null && System.currentTimeMillis() < end; ) {
            Host.idle();
        }
        assertNotNull(loaded.get());
        return loaded.get();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loadsContactsWithKoreanNamesFirst() {
        Host.startGame();
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Object[] loaded = load();
        // names starting with '가', the first Hangul syllable, are Korean names too
        assertEquals("[가나다 01012345678, 나비 nabi@example.com, null, Alice 821098765432 alice@example.com, Bob 021234567, Taxi 1]",
                names((List<ContactLoader.Contact>) loaded[1]).toString());
        // Only 가나다 with 010 and Alice with 8210 count as mobiles here; Bob's 02 number and Taxi's
        // 1 do not.
        assertEquals("[가나다 01012345678, Alice 821098765432 alice@example.com]", names((List<ContactLoader.Contact>) loaded[2]).toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aReloadLeavesTheListsGivenBeforeAsTheyWere() {
        Host.startGame();
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        List<ContactLoader.Contact> first = (List<ContactLoader.Contact>) load()[1];
        String before = names(first).toString();
        // The second load must build new lists and leave the list returned first unchanged.
        load();
        assertEquals(before, names(first).toString());
    }
}
