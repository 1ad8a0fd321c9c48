package com.lorririo.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.TimeZone;

/**
 * Contract for the notes content provider: authority, URIs, column names, MIME types and the date
 * helpers shared by sync and display code.
 */
public class NotesContract {
	/** Content provider authority */
	public static final String AUTHORITY = "com.lorririo.provider.fliqnotes";

	/** Base URI. (content://com.lorririo.provider.fliqnotes) */
	private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	// Path components
	/** Path component for "note"-type resources. */
	private static final String PATH_NOTES = "notes";

	/** Path component for "category"-type resources. */
	private static final String PATH_CATEGORIES = "categories";

	/**  Path component for "search"-type resources.. */
	private static final String PATH_SEARCH = "search";

	/** Path component for "uuid"-type resources.. */
	private static final String PATH_UUID = "uuid";

	/**
	 * Only static members; never instantiated.
	 */
	private NotesContract() {
	}

	/**
	 * Converts the milliseconds since 1970 to a string that is required by the couchDB protocol
	 * @param dateInMillisecondsSince1970
	 * @return date in the protocol format - "yyyyMMddHHmmss" in GMT Time zone.
	 */
	public static String convertTimeMillisecondsToProtocolString(long dateInMillisecondsSince1970) {
		// A new formatter per call keeps this usable from any thread, since SimpleDateFormat
		// instances are not thread-safe.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss"); // This is for couchdb protocol

		// Fixed to GMT so the string does not depend on the device zone, e.g. 0 ms gives
		// "19700101000000".
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

		return formatter.format(new Date(dateInMillisecondsSince1970));
	}
	
	/*
	* Converts the milliseconds since 1970 to a simple format MMM dd.
	* @param dateInMillisecondsSince1970
	* @return returns the date in the format MMM dd, in the local's time zone.
	*/
	public static String convertTimeMillisecondsToSimpleMonthDay(long dateInMillisecondsSince1970) {
		// Month names follow the default locale, e.g. "Jan 05" in English.
		SimpleDateFormat formatter= new SimpleDateFormat("MMM dd");
		formatter.setTimeZone(TimeZone.getDefault());
		
		return formatter.format(new Date(dateInMillisecondsSince1970));
	}

	/**
	 * Converts the protocol String (yyyyMMddHHmmss) time to time in milliseconds since 1970
	 * @param dateInProtocolStringFormat
	 * @return date in milliseconds since 1970, or 0 if it cannot be parsed
	 */
	public static long convertProtocolStringToTimeMilliseconds(String dateInProtocolStringFormat) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date theDate = null;
		try {
			// Any ParseException yields 0, so a malformed string cannot be told apart from the
			// epoch itself. Parsing is lenient by default, so out-of-range fields roll over rather
			// than fail.
			theDate = formatter.parse(dateInProtocolStringFormat);
		} catch (ParseException pe) {
			// ignore at this point.
		}
		return theDate != null ? theDate.getTime() : 0;
	}

/*
* Converts the milliseconds since 1970 to a long date and time string.
* @param dateInMillisecondsSince1970
* @return returns the date in the format "dd/MM/yyyy HH:mm:ss" in the local's time zone.
*/
	public static String convertTimeMillisecondsToLongMonthDay(long dateInMillisecondsSince1970) {
		// Day comes first and the device time zone is used. This is the form shown for a
		// conflicting record's date.
		SimpleDateFormat formatter= new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		formatter.setTimeZone(TimeZone.getDefault());

		return formatter.format(new Date(dateInMillisecondsSince1970));
	}

	/*
	* Converts the milliseconds since 1970 to the system's date format followed by the time.
	* @param dateInMillisecondsSince1970
	* @return returns the date in the system date format and the time as "HH:mm" or "hh:mmaa"
	*/
	public static String convertTimeMillisecondsToSystemStandard(long dateInMillisecondsSince1970, Context c) {
		Date date = new Date(dateInMillisecondsSince1970);
		// The date part follows the user's system date setting. The time part depends on the
		// 24-hour setting, e.g. 13:05 shows as "13:05" or "01:05PM".
		java.text.DateFormat dateFormat = DateFormat.getDateFormat(c);
		String dateString = dateFormat.format(date);
		
		String sFormat = DateFormat.is24HourFormat(c) ? "HH:mm":"hh:mmaa"; 
		SimpleDateFormat formatter= new SimpleDateFormat(sFormat);
		formatter.setTimeZone(TimeZone.getDefault());
		
		return dateString + " " + formatter.format(new Date(dateInMillisecondsSince1970));
	}

	/**
	 * Use the first line of the provided string as the title
	 */
	public static String titleFromNoteBody(String input) {
		// Returns the text up to the first line break. When Scanner finds no line at all, the
		// whole input is returned unchanged.
		Scanner s = new Scanner(input);
		String newTitle;
		try {
			newTitle = s.nextLine();
		} catch (NoSuchElementException e) {
			// use the entire input
			newTitle = input;
		}
		return newTitle;
	}

	/**
	 * Notes table
	 */
	public static final class Notes implements BaseColumns {
		/**
		 * The note's title. Type: TEXT
		 */
		public static final String TITLE = "title";

		/**
		 * The body of the note. Type: TEXT
		 */
		public static final String BODY = "noteBody";

		/**
		 * The time when the note was created. It is a modified-ISO8601 date string of the form
		 * YYYYMMDDhhmmss, and is stored as UTC time (GMT+0). Type: TEXT
		 */
		public static final String CREATION_DATE = "creationDate";

		/**
		 * The time when the note was modified. It is a modified-ISO8601 date string of the form
		 * YYYYMMDDhhmmss, and is stored as UTC time (GMT+0). Type: TEXT
		 */
		public static final String MODIFICATION_DATE = "modificationDate";

		/**
		 * The time when the note was created or modified with a unix timestamp int for the system.
		 * Type: TEXT
		 */
		public static final String SYSTEM_MODIFICATION_DATE = "sys_moddate";

		/**
		 * The type of the note -- 0: ASCII/TEXT, 1: HTML, -1: NOTE_TYPE_NONE. Type: TEXT
		 */
		public static final String TYPE = "type";

		/**
		 * The note's category. Type: TEXT
		 */
		public static final String CATEGORY = "category"; // category id

		/**
		 * The UUID of the note. It is a 36-ASCII-character string. Type: TEXT
		 */
		public static final String UUID = "uuid";

		/**
		 * The revision of the note. Type: TEXT
		 */
		public static final String REVISION = "revision";

		/**
		 * The name of the note's category. Type: TEXT
		 */
		public static final String CATEGORY_NAME = "category_name";

		/**
		 * Whether this note has been starred. Type: TEXT
		 */
		public static final String STARRED = "starred";

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_NOTES).build();

		/** MIME type used when getting all entries. */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.lorririo.note";

		/** MIME type used when getting a single entry. */
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.lorririo.note";

		/**
		 * Default "ORDER BY" clause.
		 */
		public static final String DEFAULT_SORT_ORDER = TITLE;

		
		public static final String SEARCH_SNIPPET = "search_snippet";

		public static final String CATEGORY_COLOR = "category_color";

		/**
		 * Expects a URI of the form .../notes/{id}, where segment 0 is "notes" and segment 1 is
		 * the id. On a UUID or search URI this returns "uuid" or "search" instead.
		 */
		public static String getNoteId(Uri uri) {
			return uri.getPathSegments().get(1);
		}

		/** Build a note URI, given a {@link Notes Notes} id */
		public static Uri buildNoteUri(String noteId) {
			return CONTENT_URI.buildUpon().appendPath(noteId).build();
		}

		/** Build a note URI, given a {@link Notes Notes} UUID */
		public static Uri buildNoteUuidUri(String noteUuid) {
			// Produces .../notes/uuid/{uuid}. The literal "uuid" segment keeps these apart from id
			// URIs.
			return CONTENT_URI.buildUpon().appendPath(PATH_UUID).appendPath(noteUuid).build();
		}

		
		public static Uri buildCategoryDirUri(String noteId) {
			// Produces .../notes/{id}/categories.
			return CONTENT_URI.buildUpon().appendPath(noteId).appendPath(PATH_CATEGORIES).build();
		}

		/**
		 * Build a search URI, given a search query
		 */
		public static Uri buildSearchUri(String query) {
			// Produces .../notes/search/{query}. appendPath encodes the query, so spaces or
			// slashes stay inside one segment.
			return CONTENT_URI.buildUpon().appendPath(PATH_SEARCH).appendPath(query).build();
		}

		/**
		 * Check if a URI is a search URI
		 */
		public static boolean isSearchUri(Uri uri) {
			List<String> pathSegments = uri.getPathSegments();
			// The size check keeps a plain .../notes URI from throwing on get(1).
			return pathSegments.size() >= 2 && PATH_SEARCH.equals(pathSegments.get(1));
		}

		/**
		 * Given a search URI, extract the query
		 */
		public static String getSearchQuery(Uri uri) {
			// Only valid after isSearchUri and when a query segment exists. getPathSegments
			// returns it decoded.
			return uri.getPathSegments().get(2);
		}
	}

	/**
	 * Categories table
	 */
	public static final class Categories implements BaseColumns {
		/**
		 * The name of the category. Type: TEXT
		 */
		public static final String NAME = "category";

		/**
		 * The userOrder from the server.Type: TEXT
		 */
		public static final String USERORDER = "userOrder";

		/**
		 * The revision of the category. Type: TEXT
		 */
		public static final String REVISION = "revision";

		/**
		 * The time when the category was created. It is a modified-ISO8601 date string of the form
		 * YYYYMMDDhhmmss, and is stored as UTC time (GMT+0). Type: TEXT
		 */
		public static final String CREATION_DATE = "catcreationDate";

		/**
		 * The time when the category was modified. It is a modified-ISO8601 date string of the form
		 * YYYYMMDDhhmmss, and is stored as UTC time (GMT+0). Type: TEXT
		 */
		public static final String MODIFICATION_DATE = "catmodificationDate";
		/**
		 * The UUID of the category. It is a 36-ASCII-character string. Type: TEXT
		 */
		public static final String UUID = "uuid";

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CATEGORIES).build();
		/**
		 *  Category Color
		 */
		public static final String COLOR = "color";
		/** MIME type used when getting all entries. */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.lorririo.note.category";

		/** MIME type used when getting a single entry. */
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.lorririo.note.category";
		/**
		*  Default "ORDER BY" clause.
		*/
		public static final String DEFAULT_SORT_ORDER = "category ASC";
		
		/**
		 * All Category Id.
		 */
		public static final String ALL_CATEGORY_ID = "all";
		
		/**
		 * Starred Category Id.
		 */
		public static final String STARRED_CATEGORY_ID = "starred";
		
		/**
		 * Un-Filed Category Id.
		 */
		public static final String UNFILED_CATEGORY_UUID = "0";
		
		public static final String NOTES_COUNT = "notes_count";
		
		public static String getDefaultCategoryColor(int iCategoryId)
		{
			String sColor = null;
			// Colours repeat every nine ids, e.g. id 10 gives 10 % 9 = 1 and "#cd4573". Ids 0 and
			// 9 use the default. A negative id gives a negative remainder, which also falls to the
			// default.
			switch(iCategoryId % 9)
			{
				default:
					sColor = "#619C02";
					break;
				case 1:
					sColor = "#cd4573";
					break;
				case 2:
					sColor = "#d67800";
					break;
				case 3:
					sColor = "#3563bf";
					break;
				case 4:
					sColor = "#00ad8e";
					break;
				case 5:
					sColor = "#6432bd";
					break;
				case 6:
					sColor = "#2c5b8c";
					break;
				case 7:
					sColor = "#ccd011";
					break;
				case 8:
					sColor = "#b31800";
					break;
			}
			
			return sColor;
		}
		
		/**
		 * Expects .../categories/{id}, with the id in segment 1.
		 */
		public static String getCategoryId(Uri uri) {
			return uri.getPathSegments().get(1);
		}

		/** Build a category URI, given a category id */
		public static Uri buildCategoryUri(String categoryId) {
			return CONTENT_URI.buildUpon().appendPath(categoryId).build();
		}

		/** Build a uri that points to all the notes inside a category. */
		public static Uri buildNotesUri(String categoryId) {
			// Pseudo-categories map to notes URIs rather than category URIs. "all" gives every
			// note, "starred" gives .../notes/starred, and anything else gives
			// .../categories/{id}/notes. A null id throws here.
			if (categoryId.equals(ALL_CATEGORY_ID))
			{
				return Notes.CONTENT_URI;
			}
			else if (categoryId.equals(STARRED_CATEGORY_ID))
			{
				return Notes.CONTENT_URI.buildUpon()
					.appendPath("starred")
					.build();
			}
			else
			{
				return CONTENT_URI.buildUpon()
						.appendPath(categoryId)
						.appendPath(PATH_NOTES)
						.build();
			}	
		}
	}

	/**
	 * Versioning table
	 */
	public static final class Versioning implements BaseColumns {
		/**
		 * The version number of versioning. Type: INTEGER
		 */
		public static final String VERSION = "version";

		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/versioning");

		/** MIME type used when getting all entries. */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.lorririo.version";

		/** MIME type used when getting a single entry. */
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.lorririo.version";

		/**
		 * Default "ORDER BY" clause.
		 */
		public static final String DEFAULT_SORT_ORDER = "version DESC";
	}

	/**
	 * deletes table
	 */
	public static final class Deletes {
		/**
		 * The UUIDs of delete notes. Type: TEXT
		 */
		public static final String UUID = "uuid";

		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/deletes");
		/** MIME type used when getting all entries. */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.lorririo.delete";

		/** MIME type used when getting a single entry. */
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.lorririo.delete";

		/**
		 * Default "ORDER BY" clause.
		 */
		public static final String DEFAULT_SORT_ORDER = "uuid DESC";
	}

	/**
	 * adds table
	 */
	public static final class Adds {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/adds");

		/**
		 * Holds only a URI; never instantiated.
		 */
		private Adds() {
		}
	}

	/**
	 * modifies table
	 */
	public static final class Modifies {
		/**
		 * The UUIDs of modified notes. Type: TEXT
		 */
		public static final String UUID = "uuid";

		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/modifies");

		/** MIME type used when getting all entries. */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.lorririo.modify";

		/** MIME type used when getting a single entry. */
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.lorririo.modify";

		/**
		 * Default "ORDER BY" clause.
		 */
		public static final String DEFAULT_SORT_ORDER = "uuid DESC";

		/**
		 * Holds only constants; never instantiated.
		 */
		private Modifies() {
		}
	}
}
