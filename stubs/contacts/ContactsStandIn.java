/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which belongs to the
 * device: a ContentProvider on SQLite serving the URIs, columns, selections and sort orders that the
 * app queries (Contacts, Contacts filter, RawContacts with VERSION, Data, Phone, Email, photo data).
 * Inserting and updating raw contacts and data rows notifies observers as the real provider does.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class ContactsStandIn extends ContentProvider {

	private static final int CONTACTS = 1, CONTACTS_FILTER = 2, RAW_CONTACTS = 3, DATA = 4, PHONES = 5, EMAILS = 6;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/filter/*", CONTACTS_FILTER);
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data/emails", EMAILS);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "contacts-stand-in.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, version INTEGER DEFAULT 1)");
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, photo_id INTEGER)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, contact_id INTEGER,"
						+ " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB)");
				db.execSQL("CREATE VIEW contacts_view AS SELECT _id, display_name, photo_id, display_name AS sort_key,"
						+ " EXISTS (SELECT 1 FROM data d WHERE d.contact_id = contacts._id AND d.mimetype = '" + Phone.CONTENT_ITEM_TYPE
						+ "') AS has_phone_number FROM contacts");
				db.execSQL("CREATE VIEW data_view AS SELECT data.*, contacts.display_name AS display_name"
						+ " FROM data LEFT JOIN contacts ON contacts._id = data.contact_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			return db.query("contacts_view", projection, selection, selectionArgs, null, null, sortOrder);
		case CONTACTS_FILTER:
			// The segment matches anywhere in the display name here, while the real provider
			// matches it against the starts of name words, so a piece from the middle of a word
			// matches only here.
			return db.query("contacts_view", projection, where("display_name LIKE ?", selection),
					args("%" + uri.getLastPathSegment() + "%", selectionArgs), null, null, sortOrder);
		case RAW_CONTACTS:
			return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
		case DATA:
			return db.query("data_view", projection, selection, selectionArgs, null, null, sortOrder);
		case PHONES:
			return db.query("data_view", projection, where("mimetype = ?", selection),
					args(Phone.CONTENT_ITEM_TYPE, selectionArgs), null, null, sortOrder);
		case EMAILS:
			return db.query("data_view", projection, where("mimetype = ?", selection),
					args(Email.CONTENT_ITEM_TYPE, selectionArgs), null, null, sortOrder);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static String where(String own, String selection) {
		return selection == null ? own : own + " AND (" + selection + ")";
	}

	private static String[] args(String own, String[] selectionArgs) {
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] all = new String[n + 1];
		all[0] = own;
		for (int i = 0; i < n; i++)
			all[i + 1] = selectionArgs[i];
		return all;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		long id;
		switch (MATCHER.match(uri)) {
		// The passed values are ignored, and each raw contact always gets a new contact of its
		// own. The real provider stores the account given in the values and aggregates raw
		// contacts into existing contacts.
		case RAW_CONTACTS:
			ContentValues contact = new ContentValues();
			contact.putNull("display_name");
			long contactId = db.insert("contacts", null, contact);
			ContentValues raw = new ContentValues();
			raw.put("contact_id", contactId);
			id = db.insert("raw_contacts", null, raw);
			break;
		case DATA:
			long rawId = values.getAsLong("raw_contact_id");
			ContentValues row = new ContentValues(values);
			row.put("contact_id", contactOf(db, rawId));
			id = db.insert("data", null, row);
			applyToContact(db, id);
			bumpVersion(db, rawId);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Only data rows can be updated here; the real provider also updates contacts and raw
		// contacts.
		if (MATCHER.match(uri) != DATA)
			throw new IllegalArgumentException("Unknown URI " + uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		int count = 0;
		try (Cursor c = db.query("data", new String[] {"_id", "raw_contact_id"}, selection, selectionArgs, null, null, null)) {
			while (c.moveToNext()) {
				count += db.update("data", values, "_id = ?", new String[] {c.getString(0)});
				applyToContact(db, c.getLong(0));
				bumpVersion(db, c.getLong(1));
			}
		}
		if (count > 0)
			notifyChange();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Every delete throws here, while the real provider deletes contacts, raw contacts and
		// data rows.
		throw new UnsupportedOperationException("delete " + uri);
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, unlike the real provider, which returns the MIME type of
		// contacts, raw contact and data URIs.
		return null;
	}

	private static long contactOf(SQLiteDatabase db, long rawId) {
		try (Cursor c = db.query("raw_contacts", new String[] {"contact_id"}, "_id = ?", new String[] {String.valueOf(rawId)},
				null, null, null)) {
			return c.moveToFirst() ? c.getLong(0) : 0;
		}
	}

	private static void bumpVersion(SQLiteDatabase db, long rawId) {
		db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE _id = ?", new Object[] {rawId});
	}

	/** A name row names the contact; a photo row becomes its photo. */
	private static void applyToContact(SQLiteDatabase db, long dataId) {
		try (Cursor c = db.query("data", new String[] {"contact_id", "mimetype", "data1"}, "_id = ?",
				new String[] {String.valueOf(dataId)}, null, null, null)) {
			if (!c.moveToFirst())
				return;
			ContentValues v = new ContentValues();
			if (StructuredName.CONTENT_ITEM_TYPE.equals(c.getString(1)))
				v.put("display_name", c.getString(2));
			else if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(c.getString(1)))
				v.put("photo_id", dataId);
			else
				return;
			db.update("contacts", v, "_id = ?", new String[] {c.getString(0)});
		}
	}

	private void notifyChange() {
		ContentResolver resolver = getContext().getContentResolver();
		resolver.notifyChange(ContactsContract.RawContacts.CONTENT_URI, null);
		resolver.notifyChange(ContactsContract.AUTHORITY_URI, null);
	}

	/** Adds a contact with a name, a mobile number and an e-mail address (either may be empty), as a contacts app does. */
	public static long add(Context context, String name, String phone, String email) {
		ContentResolver resolver = context.getContentResolver();
		long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		addData(resolver, raw, StructuredName.CONTENT_ITEM_TYPE, name, null);
		if (phone != null && !phone.isEmpty())
			addData(resolver, raw, Phone.CONTENT_ITEM_TYPE, phone, String.valueOf(Phone.TYPE_MOBILE));
		if (email != null && !email.isEmpty())
			addData(resolver, raw, Email.CONTENT_ITEM_TYPE, email, String.valueOf(Email.TYPE_HOME));
		return raw;
	}

	/** Changes the phone and e-mail of the contact of that name (an empty one stays), or adds the contact. */
	public static void put(Context context, String name, String phone, String email) {
		ContentResolver resolver = context.getContentResolver();
		long raw;
		try (Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] {"raw_contact_id"},
				"mimetype = ? AND data1 = ?", new String[] {StructuredName.CONTENT_ITEM_TYPE, name}, null)) {
			if (!c.moveToFirst()) {
				add(context, name, phone, email);
				return;
			}
			raw = c.getLong(0);
		}
		putData(resolver, raw, Phone.CONTENT_ITEM_TYPE, phone, String.valueOf(Phone.TYPE_MOBILE));
		putData(resolver, raw, Email.CONTENT_ITEM_TYPE, email, String.valueOf(Email.TYPE_HOME));
	}

	private static void putData(ContentResolver resolver, long raw, String mimetype, String value, String type) {
		if (value == null || value.isEmpty())
			return;
		ContentValues v = new ContentValues();
		v.put("data1", value);
		if (resolver.update(ContactsContract.Data.CONTENT_URI, v, "raw_contact_id = ? AND mimetype = ?",
				new String[] {String.valueOf(raw), mimetype}) == 0)
			addData(resolver, raw, mimetype, value, type);
	}

	private static void addData(ContentResolver resolver, long raw, String mimetype, String value, String type) {
		ContentValues v = new ContentValues();
		v.put("raw_contact_id", raw);
		v.put("mimetype", mimetype);
		v.put("data1", value);
		v.put("data2", type);
		resolver.insert(ContactsContract.Data.CONTENT_URI, v);
	}

	/** Seeds contacts from lines "name;phone;email". */
	public static void seed(Context context, InputStream in) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = r.readLine()) != null) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] f = (line + ";;").split(";", -1);
			add(context, f[0].trim(), f[1].trim(), f[2].trim());
		}
	}
}
