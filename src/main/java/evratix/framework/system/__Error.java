/*
 * Holds one helper that throws NotSupportedException with a fixed enum message.
 */
package evratix.framework.system;

final class __Error 
{

	private __Error()
	{
	}

	
	public static void enumNotSupported()
	{
		throw new NotSupportedException(STR_NOTSUPPORT_ENUM_NOT_ENUM_INTERFACE);
	}
	
	private static final String STR_NOTSUPPORT_ENUM_NOT_ENUM_INTERFACE = "Enum Not Implement IIntEnumValue";
}
