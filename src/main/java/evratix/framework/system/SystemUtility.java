/*
 * Static helpers that treat null and empty alike for strings, UUIDs, collections and maps, and
 * that compare strings without failing on null.
 */
package evratix.framework.system;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

public final class SystemUtility {

	public static final String EMPTY_GUID_STRING = "00000000-0000-0000-0000-000000000000";
	/**
	 * isNullOrEmpty(UUID) treats this value as empty, just as it treats null.
	 */
	public static final UUID EMPTY_GUID = UUID.fromString( EMPTY_GUID_STRING );

	public static final String EMPTY_STRING = "";

	public static final String NEW_LINE = "\n";

	private SystemUtility() {
	}

	public static boolean isNullOrEmpty( String value ) {
		return ( ( value == null ) || ( value.length() == 0 ) );
	}

	public static boolean isNullOrEmpty( UUID value ) {
		return ( ( value == null ) || ( EMPTY_GUID.equals( value ) ) );
	}

	public static boolean isNullOrEmpty( Collection<?> value ) {
		return ( ( value == null ) || ( value.size() == 0 ) );
	}

	public static boolean isNullOrEmpty( Map<?, ?> value ) {
		return ( ( value == null ) || ( value.size() == 0 ) );
	}

	/**
	 * Identical references, including two nulls, are equal, while one null against a non-null is
	 * not. With ignoreCase, compareToIgnoreCase folds case character by character, so "Utc"
	 * matches "UTC".
	 */
	public static boolean stringEquals( String strA, String strB, boolean ignoreCase ) {
		if ( strA == strB )
			return true;

		if ( strA == null || strB == null )
			return false;

		if ( ignoreCase ) {
			if ( strA.compareToIgnoreCase( strB ) == 0 )
				return true;
		}
		else {
			if ( strA.compareTo( strB ) == 0 )
				return true;

		}

		return false;
	}

}
