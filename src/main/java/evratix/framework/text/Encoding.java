/*
 * Defines the conversion contract between chars and bytes and caches one instance per code page.
 * Subclasses implement the ranged counting and conversion methods. The final convenience overloads
 * size an array from the count methods and then fill it, so counting and converting must agree.
 * Static maps link code pages and lower-cased names to descriptive entries, and GetEncoding lazily
 * builds and caches instances, with UTF-8 as the only code page it can create.
 */
package evratix.framework.text;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Encoding
{
	
	/**
	 * Created during class initialization before the maps declared further down are set, so
	 * subclass constructors must not use those maps.
	 */
	public static final Encoding utf8 = new UTF8Encoding();
	
	protected Encoding( int codePage )
	{
		mCodePage = codePage;
	}

	public final int getByteCount(String str)
	{
		return getByteCount(str,0,str.length() );
	}

	public abstract int getByteCount(String str,int startIndex,int length);
	
	public abstract int getMaxByteCount(int charCount);

	public final int getByteCount(char[] chars)
	{
		return getByteCount(chars,0,chars.length);
	}

	public abstract int getByteCount(char[] chars,int startIndex,int length);
	
	
	/**
	 * Works in two passes: the count sizes the array exactly, then the fill writes from index 0.
	 * If the two disagreed, the array would be too short or left partly unused.
	 */
	public final byte[] getBytes(String str)
	{
		int length = str.length();
		byte[] bytes = new byte[getByteCount(str, 0, length)];
		getBytes(str, 0, length, bytes, 0);
		return bytes;
	}

	public final byte[] getBytes(char[] chars)
	{
		int length = chars.length;
		byte[] bytes = new byte[getByteCount(chars, 0, length)];
		getBytes(chars, 0, length, bytes, 0);
		return bytes;
	}

	public final byte[] getBytes(char[] chars, int index, int count)
	{
		byte[] bytes = new byte[getByteCount(chars, index, count)];
		getBytes(chars, index, count, bytes, 0);
		return bytes;
	}

	public final byte[] getBytes(String str, int startIndex, int length)
	{
		byte[] bytes = new byte[getByteCount(str, startIndex, length)];
		getBytes(str, startIndex, length, bytes, 0);
		return bytes;
	}
	
	public abstract int getBytes(char[] chars,int charIndex,int charCount, byte[] bytes,int byteIndex);
	
	public abstract int getBytes(String str,int charIndex,int charCount,  byte[] bytes,int byteIndex);
	
	public final int getCharCount(byte[] bytes)
	{
		return getCharCount(bytes,0,bytes.length);
	}
	
	public abstract int getMaxCharCount(int byteCount);
	
	public abstract int getCharCount(byte[] bytes,int index,int count);
	
	public final char[] getChars(byte[] bytes)
	{
		int length = bytes.length;
		char[] chars = new char[getCharCount(bytes, 0, length)];
		getChars(bytes, 0, length, chars, 0);
		return chars;
	}


	public final char[] getChars(byte[] bytes, int index, int count)
	{
		char[] chars = new char[getCharCount(bytes, index, count)];
		getChars(bytes, index, count, chars, 0);
		return chars;
	}

	public abstract int getChars(byte[] bytes,int byteIndex,int byteCount, char[] chars,int charIndex);
	
	public final String getString(byte[] bytes)
	{
		return getString(bytes,0,bytes.length);
	}

	public abstract String getString(byte[] bytes,int index,int count);
	
	public final int codePage()
	{
		return  mCodePage;
	}
	
	public String displayName()
	{
		// Returns null when the code page has no registered entry; name and toString behave the
		// same way.
		EncodingInfo ei = Encoding.GetEncodingInfoFromCodePage(mCodePage);
		return ei != null ? ei.displayName : null;
	}
	
	public String name()
	{
		EncodingInfo ei = Encoding.GetEncodingInfoFromCodePage(mCodePage);
		return ei != null ? ei.name : null;		
	}
	

	
	@Override
    public boolean equals(Object o) 
    {
        // Equality is by code page only, so any two instances for the same code page are equal,
        // and hashCode returns the code page to stay consistent.
        if (!(o instanceof Encoding)) {
            return false;
        }
        Encoding that = (Encoding)o;
        return that.mCodePage == mCodePage;
    }

    @Override
    public int hashCode() {
        return mCodePage;
    }

	@Override
	public String toString()
	{
		EncodingInfo ei = Encoding.GetEncodingInfoFromCodePage(mCodePage);
		return  ei != null ? ei.toString() : null ;
	}
	

	
	public static Encoding  GetEncoding(int codePage)
	{		
        // Code pages must fit in the unsigned 16-bit range.
        if (codePage < 0 || codePage > 65535)
        {
            throw new IllegalArgumentException("codePage");
        }
        
        Encoding encode = null;
        Integer iCodePage = new Integer(codePage);
        
        // The first lookup runs without locking; sEncoders is volatile, so a map created by
        // another thread is visible here.
        if( sEncoders != null )
        {
        	encode = sEncoders.get(iCodePage);
        }
        
		if (encode == null)
		{
	        // Under the lock the map is created once, and the lookup is repeated because another
	        // thread may have stored an instance since the first check.
	        synchronized (sLockObj)
	        {
	            if ( sEncoders != null )
	            {
	                encode = sEncoders.get(iCodePage);
	            }
	            else
	            {
	            	sEncoders = new ConcurrentHashMap<Integer, Encoding>();
	            }
	            		            		            
	            if (encode == null)
	            {
	                // Only the UTF-8 code page is constructed; any other code page returns null
	                // and nothing is cached.
	                switch (codePage)
	                {
	                case CodePageUTF8:
	                    encode = new UTF8Encoding();
	                    break;
	                }

					if (encode != null)
					{
						sEncoders.put(iCodePage, encode);
					}
	            }
	        }
	        return encode;			
		}
		return encode;
	}
	
	public static Encoding GetEncoding(String codeName)
	{
		// An unknown or empty name maps to code page 0, which passes the range check but yields
		// null.
		return Encoding.GetEncoding(GetCodePageFromName(codeName));
	}
	
	private static int GetCodePageFromName(String codeName)
	{
	    if (codeName == null) 
	    {
	        throw new IllegalArgumentException("codeName");
	    }
	    int codePage = 0;
	    
	    if( codeName.length()>0 )
	    {
	        // Names are stored lower-cased by the static block, so lookup ignores case: "UTF-8"
	        // finds the same entry as "utf-8".
	        EncodingInfo e = Encoding.sHashByName.get(codeName.toLowerCase());
	        if (e != null)
	        {
                codePage = e.codePage;
	        }	               
	    }
	    return codePage;	
	}
	
    private static EncodingInfo GetEncodingInfoFromCodePage(int codePage)
    {
        return sEncodingInfos.get( Integer.valueOf(codePage) );
    }
	/**
	 * Keyed by code page; written only in the static block and read afterwards.
	 */
	private static final TreeMap<Integer, EncodingInfo> sEncodingInfos = new TreeMap<Integer, EncodingInfo>();
    private static volatile ConcurrentHashMap<Integer, Encoding> sEncoders;
    private static final ConcurrentHashMap<String, EncodingInfo> sHashByName;
    final static int CodePageUTF8 = 65001;
	private static final Object sLockObj = new Object();
	/**
	 * Registers each known code page, then indexes every entry by its lower-cased name. Adding an
	 * entry to sEncodingInfos here is enough for name lookup to find it.
	 */
	static
	{		
		sEncodingInfos.put(Integer.valueOf(CodePageUTF8), new EncodingInfo(CodePageUTF8,"utf-8","Unicode(UTF-8)"));
		sHashByName = new ConcurrentHashMap<String, EncodingInfo>();
		Set<Map.Entry<Integer, EncodingInfo>> set = sEncodingInfos.entrySet();
		Iterator<Map.Entry<Integer, EncodingInfo>> ite = set.iterator();
		while(ite.hasNext())
		{
			Map.Entry<Integer, EncodingInfo>e =  ite.next();
			EncodingInfo ei = e.getValue();
			sHashByName.put(ei.name.toLowerCase(), ei);
		}
	}

	private final int mCodePage;
}
