package evratix.framework.text;

/**
 * Describes one encoding by its code page, name and display name.
 */
public final class EncodingInfo
{
	public final int codePage;
	public final String name;
	public final String displayName;

	public EncodingInfo( int codePage, String name, String displayName )
	{
		this.codePage = codePage;
		this.name = name;
		this.displayName = displayName;
	}

	@Override
	public String toString()
	{
		return displayName;
	}
}
