/*
 * Reads the device contacts on an AsyncTask and keeps the results in three shared fields. They are
 * a map by contact id, a list sorted by name with Hangul names first, and the subset whose first
 * phone number looks like a Korean mobile number. inst() creates the single instance and starts
 * the first load at once. loadListAsync stores one callback, replays stored results once loading
 * is done, or restarts loading when reload is asked for. The task fills the fields on the
 * background thread, and onPostExecute marks the load done and notifies the callback on the main
 * thread.
 */
package kr.co.sysavan.utils;

import android.app.Application;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

public final class ContactLoader {
    /**
     * NotStart moves to MakingList in startLoad and to Done when the task finishes. It goes back
     * to NotStart only through loadListAsync with reload set.
     */
    static final class LoadState {
        public static final int NotStart = 1;
        public static final int MakingList = 2;
        public static final int Done = 3;
    }
    private static ContactLoader instance = null;

    private Hashtable<String, ContactLoader.Contact> contactsById = new Hashtable();
    private ArrayList<ContactLoader.Contact> contacts = new ArrayList();
    private ArrayList<ContactLoader.Contact> koreanMobileContacts = new ArrayList();
    /**
     * Empty means no error. It is reset at the start of each load and reported through onError
     * after onLoadComplete.
     */
    private String errorMessage = "";

    private int loadState;
    private ContactLoader.LoadContactsTask loadTask;
    /**
     * Only one callback is held, and each loadListAsync call replaces it. A callback registered
     * earlier during a running load is therefore never called.
     */
    private ContactLoader.LoadCallback listener;

    /**
     * Unlike inst(), a loader built directly does not start loading until loadListAsync is called
     * with a callback.
     */
    public ContactLoader() {
        this.loadState = LoadState.NotStart;
        this.loadTask = null;
        this.listener = null;
    }

    /**
     * The first call creates the loader and starts the load at once, before any callback is set.
     * Later calls return the same object.
     */
    public static ContactLoader inst() {
        if(instance == null) {
            instance = new ContactLoader();
            instance.startLoad();
        }

        return instance;
    }

    private void startLoad() {
        // Prevents a second task from starting while one is running or after loading is done.
        if(this.loadState != LoadState.NotStart) {
            return;
        }

        this.loadState = LoadState.MakingList;
        this.loadTask = new LoadContactsTask();
        this.loadTask.setApp(AppUtils.getApp());
        this.loadTask.setListener(new LoadCompleteListener() {
            @Override
            public final void onLoadComplete() {
                // Done is set before the callbacks run, so a listener set later with loadListAsync
                // receives the stored results immediately.
                ContactLoader.this.loadState = LoadState.Done;
                if(listener != null) {
                    listener.onLoadComplete(contactsById, contacts, koreanMobileContacts);
                }

                if(errorMessage.length()> 0 && listener != null) {
                    listener.onError(errorMessage);
                }

            }
        });
        // AsyncTask.execute must be called on the main thread, so inst() and loadListAsync have to
        // be called there.
        this.loadTask.execute(new Long[0]);

    }
    
    /**
     * A null listener clears the stored callback and nothing else happens. While a load is
     * running, the new listener gets the result when the load ends, and reload has no effect.
     */
    public final void loadListAsync(ContactLoader.LoadCallback listener, boolean reload) {
        this.listener = listener;
        if(listener != null) {
            if(reload && this.loadState == LoadState.Done) {
                this.loadState = LoadState.NotStart;
            }

            if(this.loadState == LoadState.Done) {
                listener.onLoadComplete(this.contactsById, this.contacts, this.koreanMobileContacts);
                if(this.errorMessage.length() > 0) {
                    listener.onError(this.errorMessage);
                }
            } else if(this.loadState == LoadState.NotStart) {
                this.startLoad();
            }
        }

    }
    
    // 한글로 시작하는 이름을 앞에, 나머지를 뒤에 두는 리스트를 만듦
    public final ArrayList<ContactLoader.Contact> makeKoreanStyleList(ArrayList<ContactLoader.Contact> fromList) {
        // Example: the sorted list ["Amy", "가람", "Bob", "하늘"] becomes ["가람", "하늘", "Amy", "Bob"].
        // A name whose first char is at or above U+AC00 but is not Hangul, such as a fullwidth
        // letter, also goes first.
        ArrayList ret = new ArrayList();
        ArrayList nonKorean = new ArrayList();
        Iterator iterator = fromList.iterator();

        while(iterator.hasNext()) {
            ContactLoader.Contact c = (ContactLoader.Contact)iterator.next();
            // Names whose first char is U+AC00 or above move to the front, keeping their sorted
            // order; the rest follow, with contacts that have no name.
            if(c.name != null && c.name.length() > 0 && c.name.charAt(0) >= '\uac00') ret.add(c);
            else nonKorean.add(c);
        }

        ret.addAll(nonKorean);
        return ret;
    }

    /**
     * phoneNumber and email hold the first entries of phoneNumbers and emails, or stay null when
     * those lists are empty.
     */
    public final class Contact {
        public String id;
        public String name;
        public String group;
        public String phoneNumber;
        public String email;
        public ArrayList<String> phoneNumbers = new ArrayList();
        public ArrayList<String> emails = new ArrayList();

        public Contact() {
        }
    }

    public interface LoadCompleteListener {
        void onLoadComplete();
    }

    /**
     * Compares names by UTF-16 code units, so case matters: "Zoe" sorts before "adam". A null
     * contact or null name compares equal to everything.
     */
    final class NameComparator implements Comparator<Contact> {
        NameComparator() {}

        @Override
        public final int compare(Contact lhs, Contact rhs) {
            int ret = 0;
            try {
                if(lhs != null && rhs != null) {
                    if(lhs.name != null && rhs.name != null) {
                        ret = lhs.name.compareTo(rhs.name);
                    }
                }
            }
            catch(Exception e) {
                // 비교에 실패하면 같은 것으로 취급함
            }
            return ret;
        }
    }

    /**
     * An inner class, so it reads and replaces the ContactLoader fields directly. It returns null
     * and reports only through those fields and its listener.
     */
    public final class LoadContactsTask extends AsyncTask {
        private Application app;
        private ContactLoader.LoadCompleteListener listener;

        public LoadContactsTask() {
            this.app = null;
            this.listener = null;
        }

        private Long loadContacts() {
            // setApp() 으로 세팅받지 않으면 App 이 할당 되지 않음.
            if(this.app == null)
                return null;

            // New objects, so a reload replaces the earlier data instead of appending to it, and
            // the lists handed to a listener earlier are not changed.
            errorMessage = "";
            contactsById = new Hashtable();
            contacts = new ArrayList();
            koreanMobileContacts = new ArrayList();

            // Get Contact list from Phone
            Cursor contactCursor = null, phones = null, emails = null;
            try {
                contactCursor = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                if(contactCursor != null) {
                    // Cancelling the task stops reading further contacts, and the ones read so far
                    // stay in contactsById.
                    while(contactCursor.moveToNext() && !this.isCancelled()) {
                        ContactLoader.Contact contact = new ContactLoader.Contact();
                        contact.id = contactCursor.getString(contactCursor.getColumnIndex("_id"));
                        contact.name = contactCursor.getString(contactCursor.getColumnIndex("display_name"));
                        // Phone rows are queried only when the contact row flags a number. Emails
                        // below are queried for every contact.
                        if(ContactLoader.LoadContactsTask.parseFlag(contactCursor.getString(contactCursor.getColumnIndex("has_phone_number")))) {
                            phones = app.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id = " + contact.id, null, null);
                            String country_code= "";
                            if(phones != null) {
                                while(phones.moveToNext()) {
                                    String phoneNumber= phones.getString(phones.getColumnIndex("data1"));

                                    String formattedPhoneNumber;
                                    // Below API 21 the one-argument formatter is used. From 21 on,
                                    // the device locale's country, such as KR, guides the
                                    // formatting.
                                    if(Build.VERSION.SDK_INT < 21) {
                                        formattedPhoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
                                    } else {
                                        country_code = Locale.getDefault().getCountry();
                                        formattedPhoneNumber = PhoneNumberUtils.formatNumber(phoneNumber, country_code);
                                    }
                                    // A number the formatter cannot parse is kept as stored.
                                    if(formattedPhoneNumber == null) formattedPhoneNumber = phoneNumber;

                                    // Numbers the platform reports as emergency numbers are
                                    // skipped. Example: "+82 10-1234-5678" becomes "821012345678"
                                    // after the digit filter.
                                    if(!PhoneNumberUtils.isEmergencyNumber(formattedPhoneNumber)) {
                                        // 숫자만 남김
                                        formattedPhoneNumber = formattedPhoneNumber.replaceAll("[^0-9]", "");
                                        contact.phoneNumbers.add(formattedPhoneNumber);
                                    }
                                }

                                phones.close();
                            }

                            // The first kept number becomes the primary one, and only it decides
                            // membership in koreanMobileContacts.
                            if(contact.phoneNumbers.size() > 0) {
                                contact.phoneNumber = contact.phoneNumbers.get(0);
                            }
                        }

                        emails = app.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, "contact_id = " + contact.id, null, null);
                        if(emails != null) {
                            while(emails.moveToNext()) {
                                contact.emails.add(emails.getString(emails.getColumnIndex("data1")));
                            }

                            emails.close();
                        }

                        if(contact.emails.size() > 0) {
                            contact.email = contact.emails.get(0);
                        }

                        // Keyed by the provider _id, so a repeated id replaces the earlier entry.
                        contactsById.put(contact.id, contact);
                    }

                    contactCursor.close();
                }
            } catch (Exception e) {
                // On failure, contactsById may hold part of the data, while contacts and
                // koreanMobileContacts stay empty. The cursors still open are closed.
                for(Cursor c : new Cursor[] { contactCursor, phones, emails }) if(c != null) c.close();
                errorMessage = AppUtils.makeStackTrace(e);
                return null;
            }

            // With no contacts read, both lists stay empty and no sort runs.
            if(contactsById.size() > 0) {
                // Hashtable iteration order is unspecified, so the lists are in no useful order
                // until the sort below.
                Iterator iterator = contactsById.values().iterator();

                while(iterator.hasNext()) {
                    ContactLoader.Contact contact = (ContactLoader.Contact) iterator.next();
                    ContactLoader.this.contacts.add(contact);
                    if(this.isKoreanMobilePhoneNumber(contact.phoneNumber)) {
                        ContactLoader.this.koreanMobileContacts.add(contact);
                    }
                }

                // 구형 병합 정렬(legacy merge sort)을 사용하도록 설정함.
                try {
                    // If setting the property fails, the load ends here with an error message, and
                    // both lists keep their unsorted contents.
                    System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                } catch (Exception e) {
                    errorMessage = AppUtils.makeStackTrace(e);
                    return null;
                }

                try {
                    // If either sort throws IllegalArgumentException, the lists keep their current
                    // order, the Hangul-first step is skipped and the error is recorded.
                    Collections.sort(contacts, new NameComparator());
                    Collections.sort(koreanMobileContacts, new NameComparator());
                }
                catch(IllegalArgumentException e) {
                    errorMessage = AppUtils.makeStackTrace(e);
                    return null;
                }

                // Runs after sorting, because makeKoreanStyleList keeps the relative order inside
                // each of its two groups.
                contacts = makeKoreanStyleList(contacts);
                koreanMobileContacts = makeKoreanStyleList(koreanMobileContacts);
            }

            return null;
        }

        private void notifyLoaded(Long result) {
            super.onPostExecute(result);
            if(this.listener != null) {
                this.listener.onLoadComplete();
            }

        }

        /**
         * Example: " TRUE " and "1" give true, while "0", "no" and "" give false.
         */
        private static boolean parseFlag(String value) {
            value = value.trim().toLowerCase();
            return Boolean.parseBoolean(value) || value.equalsIgnoreCase("1");
        }

        private static String digitsOnly(String s) {
            return s.replaceAll("[^0-9]", "");
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return this.loadContacts();
        }

        public final String getErrorReason() {
            return errorMessage;
        }

        /**
         * Expects digits only. Example: "01012345678" matches "010" on the three-digit check.
         * "821012345678" fails that check but matches "8210" on the four-digit check. "010" alone
         * is too short, since the length must exceed 3.
         */
        public final boolean isKoreanMobilePhoneNumber(String phoneNumberDigitsOnly) {
            boolean ret = false;
            if(phoneNumberDigitsOnly != null) {
                int len = phoneNumberDigitsOnly.length();
                if(len > 3) {
                    ret = phoneNumberDigitsOnly.substring(0, 3).matches("01[0-9]");
                }

                if(!ret && len > 4) {
                    ret = phoneNumberDigitsOnly.substring(0, 4).matches("821[0-9]");
                }
            }

            return ret;
        }

        /**
         * Runs on the main thread after doInBackground. AsyncTask skips it for a cancelled task,
         * so a cancelled load stays in MakingList.
         */
        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);
            if(this.listener != null) {
                this.listener.onLoadComplete();
            }

        }

        public final void setApp(Application app) {this.app = app;}
        public final void setListener(ContactLoader.LoadCompleteListener listener) {
            this.listener = listener;
        }
    }

    /**
     * onLoadComplete comes first. onError follows only when the load recorded an error, and the
     * lists passed may then be empty or partly filled.
     */
    public interface LoadCallback {
        void onLoadComplete(Hashtable<String, Contact> contactsById, ArrayList<Contact> contacts, ArrayList<Contact> koreanMobileContacts);
        void onError(String errorMessage);
    }
}
