/*
 * Stands in for the phone's contacts provider in tests: tests append rows to a static list with
 * add, and query answers from that list in one of two shapes. A path beginning "/contacts/" yields
 * the contact whose id equals the URI's last segment, with id and name columns. Any other URI
 * yields one phone row per contact that has a number, optionally narrowed by a selection naming
 * one contact id. onCreate empties the list, and insert, delete and update all throw.
 */
package com.evrelor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts, the host's part: a contacts provider (registered by TestEvrelorProject)
 * answering what the app asks: the phone numbers, and a contact picked by its URI. Tests fill it.
 */
public class PhoneContacts extends ContentProvider {
    /** One row a contact: {id, name, number or null}. */
    public static final List<String[]> rows = new ArrayList<>();

    /**
     * Appends without checking for duplicates, so adding the same id twice gives two matching
     * rows.
     */
    public static void add(String id, String name, String number) {
        rows.add(new String[] { id, name, number });
    }

    @Override
    public boolean onCreate() {
        // Rows added before the provider is created are discarded here.
        rows.clear();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (uri.getPath().startsWith("/contacts/")) {
            MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, Phone.DISPLAY_NAME });
            for (String[] r : rows) {
                // Exact string match: ".../contacts/3" finds the row with id "3", while "03" finds
                // nothing.
                if (r[0].equals(uri.getLastPathSegment())) {
                    c.addRow(new Object[] { r[0], r[1] });
                }
            }
            return c;
        }
        MatrixCursor c = new MatrixCursor(new String[] { Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.PHOTO_URI, Phone.NUMBER });
        for (String[] r : rows) {
            // The selection must equal "contact_id = 3" character for character, and args are
            // ignored; rows with a null number never appear in either case.
            if (r[2] != null && (selection == null || selection.equals(Phone.CONTACT_ID + " = " + r[0]))) {
                // The contact id doubles as the phone row's _ID, and the photo is always null.
                c.addRow(new Object[] { r[0], r[0], r[1], null, r[2] });
            }
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
