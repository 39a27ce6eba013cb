/*
 * Stores SIP account settings in a private SQLite table and converts between its rows and Account
 * objects. The nested helper creates the table on first open and, when the version rises, drops
 * and recreates it. Callers run query to get a cursor ordered by priority, call get on each cursor
 * row to build an Account, and call insert, update or delete to write an Account back, matched by
 * its id. Every call reaches the database through the one helper, so close shuts the connection
 * they all share.
 */
package com.obdefen.ephone;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class AccountProvider {

    /**
     * Name of the database file the helper opens or creates in the app's private storage.
     */
    public static final String DATABASE_NAME = "sipaccount";
    /**
     * Raising this number makes the helper run onUpgrade on the next open, which drops the table
     * and loses every stored account.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "accounts";

    /**
     * Maps each column name to itself and is static, so each new AccountProvider rebuilds it for
     * all instances. Because query passes a null projection, the builder selects every value in
     * this map, so a new table column must also be added here before query returns it.
     */
    private static HashMap<String, String> sAccountsProjectionMap;

    private static final int ACCOUNTS = 1;
    private static final int ACCOUNT_ID = 2;

    private static UriMatcher sUriMatcher;
    private final String[] allProject = new String[]{"id",
                                                     "displayname",
                                                     "domain",
                                                     "username",
                                                     "password",
                                                     "authusername",
                                                     "proxyserver",
                                                     "timeout",
                                                     "volcemail",
                                                     "phonenumber",
                                                     "enablenatdetect",
                                                     "prefixtext",
                                                     "ringtone",
                                                     "needreg",
                                                     "priority" };

    
    /** The logging TAG for this package (LogCat messages) */
    private static final String TAG = "SIPACCOUNT";

    private final Context context;
    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    /**
     * SQLite Open Helper helper class to help create/open/manage the database
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * A null cursor factory means the platform's default cursor is used.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The id column is INTEGER PRIMARY KEY, so SQLite assigns it when insert leaves it
            // out. The timeout column is declared TEXT while insert writes an int and get reads it
            // back with getInt; SQLite converts between them, so a stored 3600 comes back as 3600.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                    /**
                     * { id
                     * }<br>
                     * Description: Account id <br>
                     * Type: Auto Increment Field
                     */
                    + "id" + " INTEGER PRIMARY KEY"
                    /**
                     * { displayname
                     * }<br>
                     * Description: display name <br>
                     * Type: Text <br>
                     */
                    + "," + "displayname" + " TEXT"
                    /**
                     * { domain
                     * }<br>
                     * Description: Server domain <br>
                     * Type: Text <br>
                     */
                    + "," + "domain" + " TEXT"
                    /**
                     * { username
                     * }<br>
                     * Description : Login name for the SIP provider <br>
                     * Type: Text <br>
                     */
                    + "," + "username" + " TEXT"
                    /**
                     * { password
                     * }<br>
                     * Description: Account password <br>
                     * Type: Text <br>
                     */
                    + "," + "password" + " TEXT"
                    /**
                     * { authusername
                     * }<br>
                     * Description : Login auth name for the SIP provider <br>
                     * Type: Text <br>
                     */
                    + "," + "authusername" + " TEXT"
                    /**
                     * { proxyserver
                     * }<br>
                     * Description : SIP proxy server address
                     * * <br>
                     * Type: Text <br>
                     */
                    + "," + "proxyserver" + " TEXT"
                    /**
                     * { timeout
                     * }<br>
                     * Description : Registration interval <br>
                     * Type: Text <br>
                     */
                    + "," + "timeout" + " TEXT"
                    /**
                     * { volcemail
                     * }<br>
                     * Description : Voice mail numbers <br>
                     * Type: Text <br>
                     */
                    + "," + "volcemail" + " TEXT"
                    /**
                     * { phonenumber
                     * }<br>
                     * Description : Your phone number<br>
                     * Type: Text <br>
                     */
                    + "," + "phonenumber" + " TEXT"
                    /**
                     * { enablenatdetect
                     * }<br>
                     * Description : Enable NAT detect<br>
                     * * <br>
                     * Type: Integer <br>
                     */
                    + "," + "enablenatdetect" + " INTEGER"
                    /**
                     * { prefixtext
                     * }<br>
                     * Description : Dial prefix text <br>
                     * Type: Text <br>
                     */
                    + "," + "prefixtext" + " TEXT"
                    /**
                     * { prefix
                     * }<br>
                     * Description : Dial prefix <br>
                     * * <br>
                     * Type: Integer <br>
                     */
                    + "," + "prefix" + " INTEGER"
                    /**
                     * { ringtone
                     * }<br>
                     * Description : Call message ring tone <br>
                     * Type: Integer <br>
                     */
                    + "," + "ringtone" + " INTEGER"
                    /**
                     * { needreg
                     * }<br>
                     * Description : Does this account need to register <br>
                     * Type: Integer <br>
                     */
                    + "," + "needreg" + " INTEGER"
                    /**
                     * { priority
                     * }<br>
                     * Description : Sort order of the account <br>
                     * Type: Integer <br>
                     */
                    + "," + "priority" + " INTEGER"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The upgrade keeps nothing: any old rows are discarded and an empty table with the
            // current columns is created.
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }

    private final DatabaseHelper mOpenHelper;

    /**
     * Only the map and the helper are set up here; the database file is not opened or created
     * until the first query, insert, update, delete or open call.
     */
    public AccountProvider(Context ctx) {
        sAccountsProjectionMap = new HashMap<String, String>();
        sAccountsProjectionMap.put("id", "id");
        sAccountsProjectionMap.put("displayname", "displayname");
        sAccountsProjectionMap.put("domain", "domain");
        sAccountsProjectionMap.put("username", "username");
        sAccountsProjectionMap.put("password", "password");
        sAccountsProjectionMap.put("authusername", "authusername");
        sAccountsProjectionMap.put("proxyserver", "proxyserver");
        sAccountsProjectionMap.put("timeout", "timeout");
        sAccountsProjectionMap.put("volcemail", "volcemail");
        sAccountsProjectionMap.put("phonenumber", "phonenumber");
        sAccountsProjectionMap.put("enablenatdetect", "enablenatdetect");
        sAccountsProjectionMap.put("prefixtext", "prefixtext");
        sAccountsProjectionMap.put("prefix", "prefix");
        sAccountsProjectionMap.put("ringtone", "ringtone");
        sAccountsProjectionMap.put("needreg", "needreg");
        sAccountsProjectionMap.put("priority", "priority");
        context = ctx;
        mOpenHelper = new DatabaseHelper(context);
    }

    /**
     * Selection and its arguments go to SQLite unchanged, so a null selection returns every
     * account. The caller owns the returned cursor and must close it.
     */
    public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_NAME);
        qb.setProjectionMap(sAccountsProjectionMap);

        /*
         * If no sort order is specified use the default
         */
        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            // With no order given, rows come back by ascending priority; AccountsList renumbers
            // priorities 0, 1, 2 … to match list order, so this order reproduces the list.
            orderBy = "  priority ASC";
        } else {
            orderBy = sortOrder;
        }

        /*
         * Get the database and run the query
         */
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // No projection, grouping or having is passed, so every mapped column of every matching
        // row is returned.
        Cursor c = qb.query(db, null, selection, selectionArgs, null, null,
                orderBy);

        // getCount makes the cursor run the query now, so the log shows the row count.
        Log.v("Account.provider", c.getCount() + "");
        return c;
    }

    /**
     * Reads the cursor's current row, so the cursor must already sit on a row, for example after
     * moveToNext. It must also include every column named here, because getColumnIndex returns -1
     * for a missing one.
     */
    public Account get(Cursor cur) {
        Account acc = new Account();

        acc.displayname =cur.getString(cur.getColumnIndex("displayname"));
        acc.id = cur.getInt(cur.getColumnIndex("id"));
        acc.domain = cur.getString(cur.getColumnIndex("domain"));
        acc.username = cur.getString(cur.getColumnIndex("username"));
        acc.password = cur.getString(cur.getColumnIndex("password"));
        acc.authuser = cur.getString(cur.getColumnIndex("authusername"));
        acc.proxyserver = cur.getString(cur.getColumnIndex("proxyserver"));
        acc.timeout = cur.getInt(cur.getColumnIndex("timeout"));
        acc.voicemail = cur.getString(cur.getColumnIndex("volcemail"));
        acc.phonenumber = cur.getString(cur.getColumnIndex("phonenumber"));
        acc.nat=cur.getInt(cur.getColumnIndex("enablenatdetect"));
        acc.prefixtext=cur.getString(cur.getColumnIndex("prefixtext"));
        acc.prefix=cur.getInt(cur.getColumnIndex("prefix"));
        acc.ringtone=cur.getInt(cur.getColumnIndex("ringtone"));
        acc.needreg=cur.getInt(cur.getColumnIndex("needreg"));
        acc.priority=cur.getInt(cur.getColumnIndex("priority"));

        return acc;

    }

    /**
     * No id is put, so SQLite gives the row a new one; the id returned by the insert call is not
     * written back into acc.
     */
    public void insert(Account acc) {
        ContentValues values = new ContentValues();
        values.put("displayname", acc.displayname);
        values.put("domain", acc.domain);
        values.put("username", acc.username);
        values.put("password", acc.password);
        values.put("authusername", acc.authuser);
        values.put("proxyserver", acc.proxyserver);
        values.put("timeout", acc.timeout);
        values.put("volcemail", acc.voicemail);
        values.put("phonenumber", acc.phonenumber);
        values.put("enablenatdetect",acc.nat);
        values.put("prefixtext",acc.prefixtext);
        values.put("prefix",acc.prefix);
        values.put("ringtone", acc.ringtone);
        values.put("needreg",acc.needreg);
        values.put("priority", acc.priority);
        // The second argument only matters when values is empty, and here it always holds fifteen
        // entries.
        mOpenHelper.getWritableDatabase().insert(TABLE_NAME, "displayname", values);
    }

    /**
     * Removes the one row whose id equals acc.id; if no row has that id, nothing is deleted.
     */
    public void delete(Account acc) {

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // acc.id is an int, so the clause is plain text such as "id=3".
        String whereClause = "id" + "=" + acc.id;

        db.delete(TABLE_NAME, whereClause, null);
    }
    
    /**
     * Overwrites every column of the row with acc.id, including id itself with the same value. If
     * no row has that id, nothing is changed and no row is added.
     */
    public void update(Account acc) {

        ContentValues values = new ContentValues();

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        values.put("id", acc.id);
        values.put("displayname", acc.displayname);
        values.put("domain", acc.domain);
        values.put("username", acc.username);
        values.put("password", acc.password);
        values.put("authusername", acc.authuser);
        values.put("proxyserver", acc.proxyserver);
        values.put("timeout", acc.timeout);
        values.put("volcemail", acc.voicemail);
        values.put("phonenumber", acc.phonenumber);
        values.put("enablenatdetect",acc.nat);
        values.put("prefixtext",acc.prefixtext);
        values.put("prefix", acc.prefix);
        values.put("ringtone", acc.ringtone);
        values.put("needreg",acc.needreg);
        values.put("priority", acc.priority);
        String whereClause = "id" + "=" + acc.id;

        db.update(TABLE_NAME, values, whereClause, null);
    }

    /**
     * Closes the helper's database; a later call to getWritableDatabase or getReadableDatabase
     * opens it again.
     */
    public void close() {
        mOpenHelper.close();
    }

    /**
     * Opens or creates the database at once, so table creation happens here rather than on the
     * first read or write, and returns this so the call can be chained after the constructor.
     */
    public AccountProvider open() throws SQLException {
        db = mOpenHelper.getWritableDatabase();
        return this;
    }
}
