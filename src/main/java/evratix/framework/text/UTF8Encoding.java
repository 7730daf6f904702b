/*
 * Encodes and decodes UTF-8 one UTF-16 char at a time, using one, two or three bytes per char
 * depending on its value. Counting and conversion share the same thresholds, so a count taken
 * before conversion matches the bytes written. Encoding stops at the first NUL char. getChars
 * stops on a bad lead byte or on a sequence cut off by the range end, and then reports no chars.
 */
package evratix.framework.text;

public class UTF8Encoding extends Encoding
{

	public UTF8Encoding()
	{
		
		super(CodePageUTF8);
	}

	@Override 
	public int getByteCount(String str,int startIndex,int length)
	{
        int byteCount = 0;
        // Each char is sized by value: up to 0x7F takes 1 byte, up to 0x7FF takes 2, and anything
        // else, including each surrogate half, takes 3.
        int max = startIndex + length; 
        for (int x = startIndex; x < max; x++)
		{
			char oneChar = str.charAt(x);
			// A NUL char ends counting, and getBytes stops at the same point, so the NUL and
			// everything after it are neither counted nor written.
			if (oneChar == 0) break;
			
			if (oneChar > 0 && oneChar <= LEVEL1)
			{
			    byteCount += 1;
			}
			else if (oneChar <= LEVEL2)
			{
			    byteCount += 2;
			}
			else
			{
			    byteCount += 3;
			}
		}

		return byteCount;
	}

	@Override public int getByteCount(char[] chars,int startIndex,int length)
	{
        int byteCount = 0;
        int max = startIndex + length; 
        for (int x = startIndex; x < max; x++)
        {
            char oneChar = chars[x];
            if (oneChar == 0) break;
            
            if (oneChar > 0 && oneChar <= LEVEL1)
            {
                byteCount += 1;
            }
            else if (oneChar <= LEVEL2)
            {
                byteCount += 2;
            }
            else
            {
                byteCount += 3;
            }
        }

        return byteCount;
	}
	
	/**
	 * Three bytes is the most any single char produces here.
	 */
	@Override public int getMaxByteCount(int charCount)
	{
		return 3 * charCount;
	}

	@Override public int getBytes(char[] chars,int charIndex,int charCount, byte[] bytes,int byteIndex)
	{
	    int index = byteIndex;

        int max = charIndex + charCount;
        for (int x = charIndex; x < max; x++)
        {
            char oneChar = chars[x];
            if (oneChar == 0) break;
            
            if (oneChar > 0 && oneChar <= LEVEL1)
            {
                bytes[index++] = (byte)oneChar;
            }
            else if (oneChar <= LEVEL2)
            {
                // The two-byte form puts the top 5 of 11 bits in the lead byte and the low 6 in
                // the continuation byte; U+00E9 gives 0xC3 0xA9.
                bytes[index++] = (byte)(0xC0 | (0x1F & (oneChar >> 6)));
                bytes[index++] = (byte)(0x80 | (0x3F & oneChar));
            }
            else
            {
                // The three-byte form splits 16 bits as 4, 6 and 6; U+20AC gives 0xE2 0x82 0xAC.
                bytes[index++] = (byte)(0xE0 | (0x0F & (oneChar >> 12)));
                bytes[index++] = (byte)(0x80 | (0x3F & (oneChar >> 6)));
                bytes[index++] = (byte)(0x80 | (0x3F & oneChar));
            }
    	}

		// Returns the number of bytes written, measured from the starting offset.
		return index - byteIndex;
	}

	@Override public int getBytes(String str,int charIndex,int charCount,  byte[] bytes,int byteIndex)
	{
	    int index = byteIndex;

        int max = charIndex + charCount;
        for (int x = charIndex; x < max; x++)
        {
            char oneChar = str.charAt(x);
            if (oneChar == 0) break;
            
            if (oneChar > 0 && oneChar <= LEVEL1)
            {
                bytes[index++] = (byte)oneChar;
            }
            else if (oneChar <= LEVEL2)
            {
                bytes[index++] = (byte)(0xC0 | (0x1F & (oneChar >> 6)));
                bytes[index++] = (byte)(0x80 | (0x3F & oneChar));
            }
            else
            {
                bytes[index++] = (byte)(0xE0 | (0x0F & (oneChar >> 12)));
                bytes[index++] = (byte)(0x80 | (0x3F & (oneChar >> 6)));
                bytes[index++] = (byte)(0x80 | (0x3F & oneChar));
            }
    	}

		return index - byteIndex;
	}
	
	@Override public int getMaxCharCount(int byteCount)
	{
		// Each byte yields at most one char, so byteCount would suffice, and one more is reserved.
		return byteCount + 1;
	}
	
	@Override public int getCharCount(byte[] bytes,int index,int count)
	{
        int length = index + count;
        int charCount = 0;

        while (index < length) {
            byte b = bytes[index];
            // Only lead bytes are inspected; continuation bytes are skipped by the length the lead
            // byte implies, without being checked.
            if ((b & 0x80) == 0) {
                charCount++;
                index++;
            }
            else if ((b & 0xE0) == 0xC0) {
            	charCount++;
                index += 2;
            }
            else if ((b & 0xF0) == 0xE0) {
            	charCount++;
                index += 3;
            }
            else {
            	// invalid lead byte: report no characters at all
            	charCount = 0;
                break;
            }
        }

        return charCount;
	}
	
	@Override public int getChars(byte[] bytes,int byteIndex,int byteCount, char[] chars,int charIndex)
	{
        int length = byteIndex + byteCount;
        int source = byteIndex;
        int start = charIndex;
        int value;

        while (source < length) {
            byte b = bytes[source];
            if ((b & 0x80) == 0) {
                // b is non-negative in this branch, so no sign extension occurs.
                value = b;
                source++;
            }
            else if ((b & 0xE0) == 0xC0 && source + 1 < length) {
                value = ((b & 0x1F) << 6) | (bytes[source + 1] & 0x3F);
                source += 2;
            }
            else if ((b & 0xF0) == 0xE0 && source + 2 < length) {
                value = ((b & 0x0F) << 12) | ((bytes[source + 1] & 0x3F) << 6) |
                                                          (bytes[source + 2] & 0x3F);
                source += 3;
            }
            else {
                // invalid lead byte, or a character cut off at the end: discard everything
                // decoded so far
                charIndex = start;
                break;
            }
            chars[charIndex++] = (char)value;
        }

        return charIndex - start;
	}

	@Override public String getString(byte[] bytes,int index,int count)
	{
		// A byte never decodes to more than one char, so count chars is enough. Invalid input
		// gives an empty string, since getChars then returns 0.
		char[] chars = new char[count];
		int length = getChars(bytes, index, count, chars, 0);
		return new String(chars, 0, length);	
	}
	/**
	 * The largest values that fit in 7 and 11 bits, which are the limits of the one- and two-byte
	 * forms.
	 */
	private static final int LEVEL1 = 0x7F;
	private static final int LEVEL2 = 0x7FF;
}
