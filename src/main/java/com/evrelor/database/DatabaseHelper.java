/*
 * Keeps a SQLite copy of the device's phone-number rows, each tagged with an MD5 hex hash, plus
 * one fingerprint hashed from all of those hashes, so that later runs can detect and apply contact
 * changes. addContact reads the contacts provider and checks a boolean in the com.evrelor.prefs
 * preferences. It either rebuilds table_my from scratch and stores the fingerprint through
 * executeContactMD5Table, or compares the phone against what getAllContacts and getAllmd5Contacts
 * load and then updates, deletes or inserts rows. getMD5data makes every hash, and bindAllAsText
 * binds row values. The two tables made in onCreate are separate from table_my and CONTACT_MD5,
 * which are created at run time.
 */
package com.evrelor.database;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.ContactsContract;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handling database all operation
 */

@SuppressWarnings("ALL")
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes onUpgrade drop and recreate the two schema tables, discarding their rows.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "contactsManager";
    private static final String TABLE_CONTACTS = "tbl_ContactDetail";
    private static final String TABLE_INVALID_CONTACTS = "tbl_InvalidContact";

    SharedPreferences spref;

    /**
     * Contact detail table keyed by a text CONTACT_ID; getContactsCount reads it, but addContact
     * writes to table_my instead.
     */
    private static final String CREATE_TABLE_CONTACTS = "CREATE TABLE "
            + TABLE_CONTACTS
            + " ([CONTACT_ID]    nvarchar(200) NOT NULL,[CONTACT_NUMBER]    nvarchar(200),[CONTACT_NAME]  nvarchar(50),[CONTACT_IMAGE]   nvarchar(200),[CONTACT_EMAIL] nvarchar(200),[SEC_CONTACT_NUMBER]    nvarchar(200),[SEC_CONTACT_EMAIL] nvarchar(100),PRIMARY KEY ([CONTACT_ID]))";


    /**
     * The key here is an INTEGER PRIMARY KEY, so SQLite uses it as the rowid.
     */
    private static final String CREATE_TABLE_INVALIDCONTACTS = "CREATE TABLE "
            + TABLE_INVALID_CONTACTS
            + " ([USER_CONTACT_ID]   INTEGER NOT NULL ,[USER_CONTACT_NUMBER]   nvarchar(200),[USER_CONTACT_NAME] nvarchar(50),[USER_CONTACT_IMAGE]   nvarchar(200),[USER_CONTACT_EMAIL]    nvarchar(200),[USER_SEC_CONTACT_NUMBER]   nvarchar(200),[USER_SEC_CONTACT_EMAIL]    nvarchar(100),PRIMARY KEY ([USER_CONTACT_ID]))";

    /**
     * Constructor
     */
    public DatabaseHelper(Context context) {
        // The application context is passed on, so the helper holds no reference to the caller's
        // own context.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_CONTACTS);
        db.execSQL(CREATE_TABLE_INVALIDCONTACTS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only these two tables are dropped; the run-time tables table_my and CONTACT_MD5 survive
        // an upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_INVALID_CONTACTS);
        onCreate(db);
    }

    /**
     * Function to fetch all contacts into a temporary table with MD5 data
     */
    public void addContact(Context context, SharedPreferences spref) {

        SQLiteDatabase db;
        final SharedPreferences myPrefs = context.getSharedPreferences("com.evrelor.prefs",
                Context.MODE_PRIVATE);
        // Defaults to true, so the first call on a device takes the full rebuild branch.
        Boolean isContactAdd = myPrefs.getBoolean("isContactAdd", true);

        db = this.getWritableDatabase();
        ContentResolver cr = context.getContentResolver();
        // A null projection returns every column; the provider gives one row per phone number, so
        // a contact with two numbers yields two rows.
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

        if (isContactAdd) {
            // The rebuild discards any earlier copy before the table is created again.
            String sqlDropStatement = "DROP TABLE IF EXISTS table_my";
            db.execSQL(sqlDropStatement);

            // Create table table_my
            String sqlCreateStatement = "CREATE TABLE table_my (CONTACT_ID TEXT , CONTACT_NAME TEXT,CONTACT_IMAGE TEXT,CONTACT_NUMBER TEXT,SEC_CONTACT_NUMBER TEXT,CONTACT_EMAIL TEXT,SEC_CONTACT_EMAIL TEXT)";

            SQLiteStatement stmt = db.compileStatement(sqlCreateStatement);
            stmt.execute();
            String contactId = null, name = null, imageUri = null, phone = null, emailID = null;
            String[] rowValues = null;
            String md5D = null;
            String queryInsert = null;
            String MD5String ="";
            // No contacts yet added to the db.
            SharedPreferences.Editor editor = myPrefs.edit();
            // The flag is cleared before the rows are written, and commit() is synchronous. Every
            // later call takes the else branch, even if this one fails partway. With no contacts
            // it stays set, so the first call that finds contacts still builds both tables.
            editor.putBoolean("isContactAdd", cursor.getCount() == 0);
            editor.commit();

            db.beginTransaction();
            int insertValues = 0;

            // An empty contacts cursor writes no rows and no fingerprint, and leaves the flag set.
            if(cursor.getCount()>0) {
                while (cursor.moveToNext()) {

                    insertValues += 1;
                    // Phone._ID is the id of the phone data row, not the aggregate contact id.
                    contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                    name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    imageUri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                    phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));

                    // Names made only of digits, spaces and plus signs, or empty, are not stored:
                    // "+1 555" is skipped, "Ann" is kept.
                    if (name.matches("^[0-9 +]*$")) {
                        rowValues = null;
                    } else {
                        // Apostrophes are removed before hashing, so O'Neil is stored and hashed
                        // as ONeil.
                        name = name.replaceAll("'","");
                        // A null photo URI joins the text as "null": id 12, name Ann, no photo and
                        // number 555 hash the string 12Annnull555.
                        md5D = getMD5data(contactId+name+imageUri+phone);
                        // Column order matches the INSERT below; the row hash goes into
                        // SEC_CONTACT_EMAIL, which the sync branch uses as the row's identity, and
                        // emailID is null here.
                        rowValues = new String[] {contactId, name, imageUri, phone, "", emailID, md5D};
                    }
                    // Appends each row's hash in cursor order. The fingerprint
                    // therefore changes if any row changes or the rows are reordered.
                    MD5String = MD5String+md5D;

                    // A cursor count is never negative, so this block runs for every row and
                    // resets the counter each time, which keeps insertValues from reaching 500.
                    if(insertValues == 500 || cursor.getCount() >= 0)
                    {
                        if (rowValues != null) {
                            SQLiteStatement finalStatement = db.compileStatement("INSERT INTO table_my (CONTACT_ID,CONTACT_NAME,CONTACT_IMAGE,CONTACT_NUMBER,SEC_CONTACT_NUMBER,CONTACT_EMAIL,SEC_CONTACT_EMAIL) VALUES (?,?,?,?,?,?,?)");
                            // The null email is stored as the text null, and the secondary number
                            // as an empty string.
                            bindAllAsText(finalStatement, rowValues);
                            finalStatement.executeInsert();
                        }
                        insertValues =0;
                    }

                }

                // The fingerprint is the MD5 of all row hashes joined together.
                MD5String = getMD5data(MD5String);
                // Builds a values tuple with id 1 and a trailing comma, which
                // executeContactMD5Table strips off.
                queryInsert ="('" + "1" + "','" + MD5String + "') ,";
                executeContactMD5Table(queryInsert);
            }
            // The inserts and the fingerprint write run on the same open database before this
            // call, so endTransaction commits them together.
            db.setTransactionSuccessful();
            db.endTransaction();
            cursor.close();
        }
        else{
            // Sync branch: it reads the same provider rows with the same skip rule and hashing,
            // but keeps four parallel lists indexed alike, one entry per storable row.
            String contactId = null, name = null, imageUri = null, phone = null;
            String MD5String="";
            String md5D = null;
            ArrayList<String> contactIds = new ArrayList<String>();
            ArrayList<String> names = new ArrayList<String>();
            ArrayList<String> phones = new ArrayList<String>();
            ArrayList<String> hashes = new ArrayList<String>();
            if(cursor.getCount()>0) {
                while (cursor.moveToNext()) {
                    contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                    name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    imageUri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                    phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));

                    if (name.matches("^[0-9 +]*$")) {
                    } else {
                        name = name.replaceAll("'","");
                        md5D = getMD5data(contactId+name+imageUri+phone);
                        contactIds.add(contactId);
                        names.add(name);
                        phones.add(phone);
                        hashes.add(md5D);

                    }
                    MD5String = MD5String+md5D;
                }
                MD5String = getMD5data(MD5String);

                // CONTACT_MD5 holds the single fingerprint row from the last rebuild; this branch
                // never rewrites it, so comparisons keep using that value.
                List<Contact> contacts = getAllmd5Contacts();
                // getAllContacts returns table_my rows with the row hash in the secEmail field.
                List<Contact> contactsmy = getAllContacts();

                // Equal counts are treated as edits rather than additions or removals, so rows are
                // matched by position.
                if(contactIds.size()==contactsmy.size())
                {
                    for (Contact cn : contacts) {
                        if(!cn.getSecEmail().equalsIgnoreCase(MD5String))
                        {
                            for(int m=0;m<contactIds.size();m++)
                            {
                                // Position m in the phone lists is compared with position m in the
                                // stored list; where the hashes differ, the stored row found by
                                // its old hash is rewritten with the new values.
                                if(!contactsmy.get(m).getSecEmail().equalsIgnoreCase(hashes.get(m)))
                                {
                                    // Unlike the rebuild, which stores the text null and an empty
                                    // string, this writes SQL NULL to the image, secondary number
                                    // and email columns.
                                    SQLiteStatement stmt = db.compileStatement("UPDATE table_my SET CONTACT_ID=?,CONTACT_NAME=?,CONTACT_IMAGE=null,CONTACT_NUMBER=?,SEC_CONTACT_NUMBER=null,CONTACT_EMAIL=null,SEC_CONTACT_EMAIL=? where SEC_CONTACT_EMAIL=?");
                                    stmt.bindString(1, contactIds.get(m));
                                    stmt.bindString(2, names.get(m));
                                    stmt.bindString(3, phones.get(m));
                                    stmt.bindString(4, hashes.get(m));
                                    stmt.bindString(5, contactsmy.get(m).getSecEmail());

                                    stmt.execute();
                                }


                            }
                        }


                    }


                }
                else
                {
                    // Rows of contacts no longer on the phone are deleted; contacts already stored
                    // (found by their hash) are updated, and the first one not stored is inserted
                    ArrayList<String> stored = new ArrayList<String>();
                    // Worked case: stored hashes A and B, phone hashes B, C and D. A is deleted, B
                    // is updated in place, C is inserted and the loop stops. D waits for a later
                    // call, where counts 2 and 3 differ again and D is inserted.
                    for (Contact cn : contactsmy) {
                        stored.add(cn.getSecEmail());
                        if (!hashes.contains(cn.getSecEmail())) {
                            db.delete("table_my", "SEC_CONTACT_EMAIL=?", new String[] {cn.getSecEmail()});
                        }
                    }
                    for(int k=0;k<contactIds.size();k++)
                    {
                        if (stored.contains(hashes.get(k))) {
                            // Using the same hash for the new value and the match rewrites the
                            // row's values and clears its image, secondary number and email to
                            // NULL.
                            SQLiteStatement stmt = db.compileStatement("UPDATE table_my SET CONTACT_ID=?,CONTACT_NAME=?,CONTACT_IMAGE=null,CONTACT_NUMBER=?,SEC_CONTACT_NUMBER=null,CONTACT_EMAIL=null,SEC_CONTACT_EMAIL=? where SEC_CONTACT_EMAIL=?");
                            stmt.bindString(1, contactIds.get(k));
                            stmt.bindString(2, names.get(k));
                            stmt.bindString(3, phones.get(k));
                            stmt.bindString(4, hashes.get(k));
                            stmt.bindString(5, hashes.get(k));

                            stmt.execute();
                        }
                        else
                        {
                            SQLiteStatement finalStatement = db.compileStatement("INSERT INTO table_my (CONTACT_ID,CONTACT_NAME,CONTACT_IMAGE,CONTACT_NUMBER,SEC_CONTACT_NUMBER,CONTACT_EMAIL,SEC_CONTACT_EMAIL) VALUES (?,?,?,?,?,?,?)");
                            bindAllAsText(finalStatement, contactIds.get(k), names.get(k), null, phones.get(k), "", null, hashes.get(k));
                            finalStatement.executeInsert();
                            // Leaves the loop after one insert, so later phone rows, stored or
                            // not, are not touched in this call.
                            break;
                        }

                    }
                }

            }
            cursor.close();

        }


    }

    /**
     * Binds positions 1 upward in argument order; String.valueOf turns a null element into the
     * text null rather than SQL NULL.
     */
    private static void bindAllAsText(SQLiteStatement stmt, String... values) {
        for (int i = 0; i < values.length; i++) {
            stmt.bindString(i + 1, String.valueOf(values[i]));
        }
    }

    /**
     * Function to generate the MD5 hex string of the given text
     */
    public String getMD5data(String MD5String) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
        }
        // getBytes uses the platform default charset.
        messageDigest.update(MD5String.getBytes());
        // Signum 1 treats the digest as positive, and toString(16) gives lowercase hex without
        // leading zeros, so a digest whose first byte is 0x0f gives a string that starts with f
        // and is shorter than 32 characters.
        MD5String = new BigInteger(1, messageDigest.digest()).toString(16);
        return MD5String;
    }

    /**
     * Get All Contacts
     */
    public List<Contact> getAllContacts() {
        List<Contact> contactList = new ArrayList<Contact>();
        // Columns are read by index, so this relies on the column order in the table_my CREATE
        // statement: id, name, image, number, secondary number, email, then the row hash.
        String selectQuery = "SELECT  * FROM table_my ";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                Contact contact = new Contact();
                contact.setID(cursor.getString(0));
                contact.setName(cursor.getString(1));
                contact.setImage(cursor.getString(2));
                contact.setPhoneNumber(cursor.getString(3));
                contact.setSecNumber(cursor.getString(4));
                contact.setEmail(cursor.getString(5));
                contact.setSecEmail(cursor.getString(6));
                contactList.add(contact);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return contactList;
    }

    /**
     * Get All MD5 Contacts
     */
    public List<Contact> getAllmd5Contacts() {
        List<Contact> contactList = new ArrayList<Contact>();
        // CONTACT_MD5 exists only after executeContactMD5Table has run; column 1 is the
        // fingerprint, placed in secEmail.
        String selectQuery = "SELECT  * FROM CONTACT_MD5 ";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                Contact contact = new Contact();
                contact.setID(cursor.getString(0));
                contact.setSecEmail(cursor.getString(1));
                contactList.add(contact);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return contactList;
    }

    /**
     * Get Contacts Count
     */
    public int getContactsCount() {
        // Counts tbl_ContactDetail, not table_my, by loading every row and reading the cursor's
        // size.
        String countQuery = "SELECT  * FROM " + TABLE_CONTACTS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Execute Contact MD5 Table
     */
    public void executeContactMD5Table(String MD5Data) {
        SQLiteDatabase db;
        db = this.getWritableDatabase();
        String sqlDropStatement = "DROP TABLE IF EXISTS CONTACT_MD5";
        // Each call replaces the table, so it holds only the rows from the latest MD5Data.
        db.execSQL(sqlDropStatement);

        // Create table CONTACT_MD5
        String sqlCreateStatement = "CREATE TABLE CONTACT_MD5 (CONTACT_ID TEXT, CONTACT_MD5_DATA TEXT)";
        SQLiteStatement stmt = db.compileStatement(sqlCreateStatement);
        stmt.execute();

        String queryInsert = "INSERT INTO CONTACT_MD5 (CONTACT_ID,CONTACT_MD5_DATA) VALUES " + MD5Data;
        // Drops the caller's last character and appends a semicolon, so VALUES ('1','abc') , ends
        // as VALUES ('1','abc') ; with the comma gone.
        String modifyQuery = queryInsert.substring(0, queryInsert.length() - 1) + ";";
        SQLiteStatement finalStatement = db.compileStatement(modifyQuery);
        finalStatement.executeInsert();
    }

}
