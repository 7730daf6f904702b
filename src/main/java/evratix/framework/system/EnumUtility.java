/*
 * Finds enum constants by name, ordinal or IIntEnumValue number for an enum type given as a Class,
 * and lists a type's constants or names. getItem caches each type's constants in a
 * ConcurrentHashMap so reflection runs once per type. Each lookup scans that cached array in
 * declaration order, and a null or non-enum class makes every public method return null.
 */
package evratix.framework.system;

import java.lang.reflect.Array;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class EnumUtility {

	// ============================
	// 私有类
	// ============================	

	private static final class ItemData {

		// ============================
		// 变量
		// ============================

		private final Enum<?>[] mEnumValues;

		// ============================
		// 构造函数
		// ============================

		private ItemData( final Class<?> type ) {
			// This array is shared by every lookup on the type, which is why getValues hands out a
			// copy.
			mEnumValues = (Enum<?>[])type.getEnumConstants();
		}

	}

	// ============================
	// 静态变量
	// ============================

	private static final Map<Class<?>, ItemData> sEnumCache = new ConcurrentHashMap<Class<?>, EnumUtility.ItemData>();

	// ============================
	// 构造函数
	// ============================

	private EnumUtility() {
	}

	// ============================
	// 公有方法
	// ============================

	public static Enum<?> parse( Class<?> enumType, String value ) {
		return parse( enumType, value, false );
	}

	/**
	 * A null or empty string returns null before any lookup. Otherwise the first constant whose
	 * name matches wins, and null also means no match.
	 */
	public static Enum<?> parse( Class<?> enumType, String value, boolean ignoreCase ) {
		if ( SystemUtility.isNullOrEmpty( value ) )
			return null;

		ItemData item = getItem( enumType );
		if ( item != null ) {
			Enum<?>[] values = item.mEnumValues;
			int len = item.mEnumValues.length;

			for ( int i = 0; i < len; i++ ) {
				Enum<?> enumValue = values[i];
				if ( SystemUtility.stringEquals( value, enumValue.name(), ignoreCase ) )
					return enumValue;
			}
		}

		return null;
	}

	/**
	 * The ordinal indexes the array directly, so one outside 0..length-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final Enum<?> parseOrdinal( Class<?> enumType, int ordinal ) {
		ItemData item = getItem( enumType );
		if ( item != null )
			return item.mEnumValues[ordinal];

		return null;
	}

	public static final Enum<?> parseValue( Class<?> enumType, int value ) {
		ItemData item = getItem( enumType );
		if ( item != null ) {
			Enum<?>[] values = item.mEnumValues;
			int len = item.mEnumValues.length;

			for ( int i = 0; i < len; i++ ) {
				Enum<?> enumValue = values[i];
				// A constant without IIntEnumValue triggers __Error.enumNotSupported(); if that
				// call returns, the scan goes on.
				if ( enumValue instanceof IIntEnumValue ) {
					if ( ((IIntEnumValue)enumValue).value() == value )
						return enumValue;
				}
				else
					__Error.enumNotSupported();
			}
		}

		return null;
	}

	public static final Enum<?>[] getValues( Class<?> enumType ) {
		ItemData item = getItem( enumType );
		if ( item != null ) {
			Enum<?>[] values = item.mEnumValues;
			if ( values != null ) {

				int count = values.length;
				// Array.newInstance with enumType gives an array of that enum's own type, so the
				// caller can cast it, for example to DateTimeKind[]. Copying keeps the cache from
				// being changed.
				Enum<?>[] results = (Enum<?>[])Array.newInstance( enumType, count );
				System.arraycopy( values, 0, results, 0, count );
				return results;
			}
		}

		return null;
	}

	public static final String[] getNames( Class<?> enumType ) {
		ItemData item = getItem( enumType );
		if ( item != null ) {
			Enum<?>[] values = item.mEnumValues;
			if ( values != null ) {

				int count = values.length;
				String[] results = new String[count];

				for ( int i = 0; i < count; i++ ) {
					Enum<?> value = values[i];
					results[i] = value.name();
				}

				return results;
			}
		}

		return null;
	}

	// ============================
	// 私有方法
	// ============================

	private static final ItemData getItem( Class<?> enumType ) {
		if ( enumType == null )
			return null;
		if ( !enumType.isEnum() )
			return null;

		// The first get needs no lock. The second get inside the lock stops racing threads from
		// storing two ItemData entries for one type.
		ItemData item = sEnumCache.get( enumType );
		if ( item == null ) {
			synchronized ( sEnumCache ) {
				item = sEnumCache.get( enumType );
				if ( item == null ) {
					item = new EnumUtility.ItemData( enumType );
					sEnumCache.put( enumType, item );
				}
			}
		}

		return item;
	}
}
