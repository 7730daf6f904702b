/*
 * Names the two byte orders that BitConverter.getBitConverter selects between, each with an
 * integer code returned by value().
 */
package evratix.framework.system;

/**
 * 表示字节的排列顺序
 * 
 */
public enum ByteOrder implements IIntEnumValue {

    /**
     * 字节按低字节至高字节的排列顺序
     */
    LITTLE_ENDIAN(0),

    /**
     * 字节按高字节至低字节的排列顺序
     */
    BIG_ENDIAN(1);

    private final int mValue;

    private ByteOrder(int value) {
        mValue = value;
    }

    @Override
    public final int value() {
        return mValue;
    }
}
