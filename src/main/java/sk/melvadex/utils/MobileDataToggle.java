/*
 * Switches mobile data on and off by rewriting APN rows in the telephony carriers provider.
 * Disabling appends a fixed suffix to each active APN's name and to its non-MMS type tokens;
 * enabling strips the suffix again. toggle picks the direction from isDataEnabled, which treats
 * any suffixed row as meaning data is off. When either of two external packages is installed,
 * toggle broadcasts a change request instead and leaves the table alone. Both directions read rows
 * through selectApnInfo into ApnInfo values, then update each row by its _id.
 */
package sk.melvadex.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class MobileDataToggle
{

	/**
	 * Action broadcast to the installed external package, which then does the switching itself.
	 */
	public static final String CHANGE_STATUS_REQUEST = "com.google.code.apndroid.intent.action.CHANGE_REQUEST";
	private static final String TAG = "MobileDataToggle";
	private static final String APN_SUFFIX = "apndroid";
	/**
	 * LIKE pattern for APN names that end with the suffix, e.g. internetapndroid.
	 */
	private static final String DB_SEARCH_APN_SUFFIX = "%" + APN_SUFFIX;
	/**
	 * The type column holds a comma-separated list, so this pattern also allows text after the
	 * suffix, e.g. defaultapndroid,mms.
	 */
	private static final String DB_SEARCH_TYPE_SUFFIX = DB_SEARCH_APN_SUFFIX + "%";
	private static final Uri CONTENT_URI = Uri.parse("content://telephony/carriers");
	private static final String TYPE = "type";
	private static final String APN = "apn";
	private static final String ID = "_id";

	private Context m_Context;
	private ContentResolver m_ContentResolver;

	/**
	 * A null context leaves both fields null. toggle and isDataEnabled dereference them, so those
	 * calls need a non-null context.
	 */
	public MobileDataToggle(Context context)
	{
		m_Context = null;
		m_ContentResolver = null;

		if (context != null)
		{
			m_Context = context;
			m_ContentResolver = context.getContentResolver();
		}
	}

	public void toggle()
	{
		// The external app takes priority. The local rewrite runs only when neither package is
		// found.
		if (isAPNdroidInstalled())
		{
			// apndroid is installed - send broadcast and return
			final Intent msg = new Intent(CHANGE_STATUS_REQUEST);
			m_Context.sendBroadcast(msg);
		}
		else if (isDataEnabled())
		{
			// not installed - disable connection
			disableApnList(getEnabledApnList());
		}
		else
		{
			// not installed - enable connection
			enableApnList(getDisabledApnList());
		}
	}

	/**
	 * Use the count of the apndroid APNs in carriers to check if the data is
	 * connected
	 * 
	 * @return false if APNs are found
	 */
	public boolean isDataEnabled()
	{
		// The count query yields one row. With no cursor or no row, bDisabled stays false and data
		// is reported as enabled.
		boolean bDisabled = false;

		Cursor cursor = null;
		try
		{
			cursor = m_ContentResolver.query(CONTENT_URI, new String[] { "count(*)" }, APN + " like ? or " + TYPE + " like ?", new String[] { DB_SEARCH_APN_SUFFIX, DB_SEARCH_TYPE_SUFFIX }, null);

			if ((cursor != null) && cursor.moveToFirst())
			{
				bDisabled = cursor.getInt(0) > 0;
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return !bDisabled;
	}

	protected boolean isAPNdroidInstalled()
	{
		boolean bReturn = false;
		// Looks up the first package and tries the second only on NameNotFoundException, so true
		// means at least one of them is installed.
		PackageManager pm = m_Context.getPackageManager();
		try
		{
			pm.getPackageInfo("com.google.code.apndroid", PackageManager.GET_ACTIVITIES);
			bReturn = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			try
			{
				pm.getPackageInfo("com.codecarpet.apndroid.pro", PackageManager.GET_ACTIVITIES);
				bReturn = true;
			}
			catch (PackageManager.NameNotFoundException e1)
			{
				bReturn = false;
			}
		}

		return bReturn;
	}

	/**
	 * Returns an empty list when the provider gives back no cursor. The finally block closes the
	 * cursor on every path, including that early return.
	 */
	private List<ApnInfo> selectApnInfo(final String p_whereQuery, final String[] p_whereParams)
	{
		List<ApnInfo> result = Collections.emptyList();

		Cursor cursor = null;

		try
		{
			cursor = m_ContentResolver.query(CONTENT_URI, new String[] { ID, APN, TYPE }, p_whereQuery, p_whereParams, null);

			if (cursor == null)
			{
				return Collections.emptyList();
			}

			result = createApnList(cursor);

		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return result;
	}

	private List<ApnInfo> getEnabledApnList()
	{
		// Selects rows whose type is null or not exactly mms (ignoring case), so a combined type
		// such as default,mms is still included. current is not null limits the update to rows the
		// provider flags as current.
		return selectApnInfo("(not lower(" + TYPE + ")='mms' or " + TYPE + " is null) and current is not null", null);
	}

	private List<ApnInfo> getDisabledApnList()
	{
		// Uses the same match as isDataEnabled, so enabling restores exactly the rows that the
		// check counted.
		return selectApnInfo(APN + " like ? or " + TYPE + " like ?", new String[] { DB_SEARCH_APN_SUFFIX, DB_SEARCH_TYPE_SUFFIX });
	}

	private List<ApnInfo> createApnList(final Cursor p_Cursor)
	{
		final List<ApnInfo> result = new ArrayList<ApnInfo>(p_Cursor.getCount());
		// Column indices follow the projection order in selectApnInfo: _id, apn, type.
		for (p_Cursor.moveToFirst(); !p_Cursor.isAfterLast(); p_Cursor.moveToNext())
		{
			final long id = p_Cursor.getLong(0);
			final String apn = p_Cursor.getString(1);
			final String type = p_Cursor.getString(2);
			result.add(new ApnInfo(id, apn, type));
		}
		return result;
	}

	/**
	 * Reverses disableApnList row by row: internetapndroid becomes internet, and
	 * defaultapndroid,mms becomes default,mms. A type that was null before disabling was stored as
	 * the bare suffix. That strips to an empty string and is written back as null. Returns true
	 * whatever the updates return.
	 */
	private boolean enableApnList(final List<ApnInfo> apns)
	{
		for (final ApnInfo apnInfo : apns)
		{
			final ContentValues values = new ContentValues();
			final String newApnName = removeSuffix(apnInfo.apn);
			values.put(APN, newApnName);
			final String newApnType = removeComplexSuffix(apnInfo.type);
			if (newApnType.equals(""))
			{
				values.putNull(TYPE);
			}
			else
			{
				values.put(TYPE, newApnType);
			}
			m_ContentResolver.update(CONTENT_URI, values, ID + "=?", new String[] { String.valueOf(apnInfo.id) });
		}
		return true;
	}

	/**
	 * Renames each row by _id. For example, apn internet with type default,mms becomes
	 * internetapndroid with type defaultapndroid,mms, and a null type becomes apndroid.
	 */
	private boolean disableApnList(final List<ApnInfo> apns)
	{
		for (final ApnInfo apnInfo : apns)
		{
			final ContentValues values = new ContentValues();
			final String newApnName = addSuffix(apnInfo.apn);
			values.put(APN, newApnName);
			final String newApnType = addComplexSuffix(apnInfo.type);
			values.put(TYPE, newApnType);
			m_ContentResolver.update(CONTENT_URI, values, ID + "=?", new String[] { String.valueOf(apnInfo.id) });
		}
		return true;
	}

	public static String addSuffix(final String p_CurrentName)
	{
		return p_CurrentName == null ? APN_SUFFIX : p_CurrentName + APN_SUFFIX;
	}

	/**
	 * Splits on commas and trims each token. Every token except an exact lowercase mms gets the
	 * suffix, and the list is rejoined without spaces, so default, mms becomes
	 * defaultapndroid,mms.
	 */
	public String addComplexSuffix(final String p_ComplexString)
	{
		if (p_ComplexString != null)
		{
			final StringBuilder builder = new StringBuilder(p_ComplexString.length());
			final StringTokenizer tokenizer = new StringTokenizer(p_ComplexString, ",");
			while (tokenizer.hasMoreTokens())
			{
				final String str = tokenizer.nextToken().trim();
				if (str.equals("mms"))
				{
					builder.append(str);
				}
				else
				{
					builder.append(MobileDataToggle.addSuffix(str));
				}
				if (tokenizer.hasMoreTokens())
				{
					builder.append(",");
				}
			}
			return builder.toString();
		}
		else
		{
			return APN_SUFFIX;
		}
	}

	/**
	 * Strips one trailing suffix if present. Null maps to an empty string, and names without the
	 * suffix pass through unchanged.
	 */
	public static String removeSuffix(final String p_CurrentName)
	{
		String sReturn = "";

		if (p_CurrentName == null)
		{
			sReturn = "";
		}
		else if (p_CurrentName.endsWith(APN_SUFFIX))
		{
			sReturn = p_CurrentName.substring(0, p_CurrentName.length() - APN_SUFFIX.length());
		}
		else
		{
			sReturn = p_CurrentName;
		}

		return sReturn;
	}

	/**
	 * Token-wise inverse of addComplexSuffix: each trimmed token loses a trailing suffix and the
	 * tokens are rejoined with commas. Null yields an empty string, which enableApnList turns into
	 * a null type.
	 */
	public static String removeComplexSuffix(final String p_ComplexString)
	{
		if (p_ComplexString != null)
		{
			final StringBuilder builder = new StringBuilder(p_ComplexString.length());
			final StringTokenizer tokenizer = new StringTokenizer(p_ComplexString, ",");
			while (tokenizer.hasMoreTokens())
			{
				builder.append(MobileDataToggle.removeSuffix(tokenizer.nextToken().trim()));
				if (tokenizer.hasMoreTokens())
				{
					builder.append(",");
				}
			}
			return builder.toString();
		}
		else
		{
			return "";
		}
	}

	/**
	 * Holds the id, name and type of one carriers row as read before the row is updated.
	 */
	private static final class ApnInfo
	{
		final long id;
		final String apn;
		final String type;

		public ApnInfo(final long p_id, final String p_apn, final String p_type)
		{
			super();
			this.id = p_id;
			this.apn = p_apn;
			this.type = p_type;
		}
	}
}
