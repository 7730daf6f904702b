/*
 * Converts primitive values, DateTime, UUID and BigDecimal to and from fixed-length byte sequences
 * in little-endian or big-endian order. The abstract class implements the order-neutral
 * conversions (boolean, char, float, double, DateTime and the allocating getBytes overloads) by
 * delegating to the abstract short, int, long, UUID and BigDecimal methods, which the two private
 * nested subclasses implement for their byte order. Callers take one of the two shared instances
 * from getBitConverter or the public fields, then write into a caller-owned buffer at an offset or
 * read back from one. No method checks lengths: the buffer must hold the type's *_BYTE_LEN bytes
 * from startIndex, or the array access throws ArrayIndexOutOfBoundsException.
 */
package evratix.framework.system;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.UUID;

/**
 * 将基元数据类型与字节数组相互转换
 * 
 * <p>
 * 提供的基元数据类型包括：
 * <ul>
 * <li>布尔型：{@link boolean}</li>
 * <li>字符型：{@link char}</li>
 * <li>16位整型：{@link short}</li>
 * <li>32位整型：{@link int}</li>
 * <li>64位整型：{@link long}</li>
 * <li>单精度浮点型：{@link float}</li>
 * <li>双精度浮点型：{@link double}</li>
 * <li>高精度浮点型：{@link BigDecimal}</li>
 * <li>日期时间型：{@link DateTime}</li>
 * <li>全局惟一标识符：{@link UUID}</li>
 * </ul>
 * </p>
 * 
 */
public abstract class BitConverter {

    /**
     * 布尔型数据占用字节长度
     */
    public static final int BOOLEAN_BYTE_LEN = 1;

    /**
     * 字节型数据占用字节长度
     */
    public static final int BYTE_BYTE_LEN = 1;

    /**
     * 字符型数据占用字节长度
     */
    public static final int CHAR_BYTE_LEN = 2;

    /**
     * 16位整型数据占用字节长度
     */
    public static final int INT16_BYTE_LEN = 2;

    /**
     * 32位整型数据占用字节长度
     */
    public static final int INT32_BYTE_LEN = 4;

    /**
     * 单精度浮点型数据占用字节长度
     */
    public static final int SINGLE_BYTE_LEN = 4;

    /**
     * 64位整型数据占用字节长度
     */
    public static final int INT64_BYTE_LEN = 8;

    /**
     * 双精度浮点型数据占用字节长度
     */
    public static final int DOUBLE_BYTE_LEN = 8;

    /**
     * 日期时间型数据占用字节长度
     */
    public static final int DATETIME_BYTE_LEN = 8;

    /**
     * 全局唯一标志符数据占用字节长度
     */
    public static final int GUID_BYTE_LEN = 16;

    /**
     * 高精度浮点型数据占用字节长度
     */
    public static final int DECIMAL_BYTE_LEN = 16;

    /**
     * Neither nested converter has fields, so one instance of each is created here and shared by
     * every caller; getBitConverter hands out these same objects.
     */
    public static final BitConverter littleEndian = new LittleEndianBitConverter();
    public static final BitConverter bigEndian = new BigEndianBitConverter();

    /**
     * Instances come only from subclasses; the two nested converters are created once, in the
     * fields above.
     */
    protected BitConverter() {
    }

    /**
     * 取得指定字节序的 BitConverter 类的实例
     * 
     * @param byteOrder 字节序
     * @return BitConverter 类的实例
     */
    public static BitConverter getBitConverter(ByteOrder byteOrder) {
        // Switching on a null byteOrder throws NullPointerException before any case is tested; the
        // default branch returns the little-endian converter for any constant without its own
        // case.
        switch (byteOrder) {
        case LITTLE_ENDIAN:
            return littleEndian;
        case BIG_ENDIAN:
            return bigEndian;
        default:
            return littleEndian;
        }
    }

    /**
     * 获取指示字节序的值
     * 
     * @return ByteOrder 字节值
     */
    public abstract ByteOrder byteOrder();

    //
    // 放置数据
    //

    /**
     * 用布尔型数据填充指定字节数组的指定位置开始的一个区段的值
     * 
     * @param buffer 要放置数据的字节数组
     * @param startIndex 字节数组的起始位置，从0开始计数
     * @param value 一个布尔型变量
     */
    public final void getBytes(byte[] buffer, int startIndex, boolean value) {
        // Writes exactly 1 for true and 0 for false, while toBoolean reads any nonzero byte as
        // true, so a stored 0x02 also decodes to true.
        buffer[startIndex] = (byte) (value ? 1 : 0);
    }

    /**
     * 用字符型数据填充指定字节数组的指定位置开始的一个区段的值
     * 
     * @param buffer 要放置数据的字节数组
     * @param startIndex 字节数组的起始位置，从0开始计数
     * @param value 一个字符变量
     */
    public final void getBytes(byte[] buffer, int startIndex, char value) {
        getBytes(buffer, startIndex, (short) value);
    }

    /**
     * 用16位整型数据填充指定字节数组的指定位置开始的一个区段的值
     * 
     * @param buffer 要放置数据的字节数组
     * @param startIndex 字节数组的起始位置，从0开始计数
     * @param value 一个16位整型数据
     */
    public abstract void getBytes(byte[] buffer, int startIndex, short value);

    /**
     * 用32位整型数据填充指定字节数组的指定位置开始的一个区段的值
     * 
     * @param buffer 要放置数据的字节数组
     * @param startIndex 字节数组的起始位置，从0开始计数
     * @param value 一个32位整型数据
     */
    public abstract void getBytes(byte[] buffer, int startIndex, int value);

    /**
     * 用64位整型数据填充指定字节数组的指定位置开始的一个区段的值
     * 
     * @param buffer 要放置数据的字节数组
     * @param startIndex 字节数组的起始位置，从0开始计数
     * @param value 一个64位整型数据
     */
    public abstract void getBytes(byte[] buffer, int startIndex, long value);

    /**
     * 用单精度浮点型数据填充指定字节数组的指定位置开始的一个区段的值
     * 
     * @param buffer 要放置数据的字节数组
     * @param startIndex 字节数组的起始位置，从0开始计数
     * @param value 一个单精度浮点型数据
     */
    public final void getBytes(byte[] buffer, int startIndex, float value) {
        // Float.floatToIntBits maps every NaN to one canonical bit pattern, so NaN payloads are
        // not kept; toSingle reverses the mapping with Float.intBitsToFloat.
        getBytes(buffer, startIndex, Float.floatToIntBits(value));
    }

    /**
     * 用双精度浮点型数据填充指定字节数组的指定位置开始的一个区段的值
     * 
     * @param buffer 要放置数据的字节数组
     * @param startIndex 字节数组的起始位置，从0开始计数
     * @param value 一个双精度浮点型数据
     */
    public final void getBytes(byte[] buffer, int startIndex, double value) {
        getBytes(buffer, startIndex, Double.doubleToLongBits(value));
    }

    /**
     * 用DateTime类型数据填充指定字节数组的指定位置开始的一个区段的值
     * 
     * @param buffer 要放置数据的字节数组
     * @param startIndex 字节数组的起始位置，从0开始计数
     * @param value 一个DateTime类型数据
     */
    public final void getBytes(byte[] buffer, int startIndex, DateTime value) {
        // The DateTime is stored as the long returned by toBinary, in this converter's byte order;
        // toDateTime passes the same long to DateTime.fromBinary. A null value throws
        // NullPointerException.
        getBytes(buffer, startIndex, value.toBinary());
    }

    /**
     * 用UUID类型数据填充指定字节数组的指定位置开始的一个区段的值
     * 
     * @param buffer 要放置数据的字节数组
     * @param startIndex 字节数组的起始位置，从0开始计数
     * @param value 一个UUID类型数据
     */
    public abstract void getBytes(byte[] buffer, int startIndex, UUID value);

    /**
     * 用高精度浮点型数据填充指定字节数组的指定位置开始的一个区段的值
     * 
     * @param buffer 要放置数据的字节数组
     * @param startIndex 字节数组的起始位置，从0开始计数
     * @param value 一个高精度浮点型数据
     */
    public abstract void getBytes(byte[] buffer, int startIndex, BigDecimal value);

    /**
     * 转换一个布尔型数据并返回包含其二进制表示形式的字节数组
     * 
     * @param value 一个布尔型变量
     * @return 一个字节数组，由一个字节长度的元素组成
     */
    public final byte[] getBytes(boolean value) {
        // Same encoding as the buffer overload: one byte holding 1 or 0.
        byte[] outBuffer = new byte[1];
        outBuffer[0] = (byte) (value ? 1 : 0);
        return outBuffer;
    }

    /**
     * 转换一个字符型数据并返回包含其二进制表示形式的字节数组
     * 
     * @param value 一个字符型数据
     * @return 一个字节数组，由两个字节长度的元素组成
     */
    public final byte[] getBytes(char value) {
        // Goes through the short overload, so a char and a short with the same 16 bits give
        // identical bytes.
        return getBytes((short) value);
    }

    /**
     * 转换一个16位整型数据并返回包含其二进制表示形式的字节数组
     * 
     * @param value 一个16位整型数据
     * @return 一个字节数组，由两个字节长度的元素组成
     */
    public final byte[] getBytes(short value) {
        // Every allocating overload follows this pattern: a new array of exactly the type's length
        // (2 here), filled from index 0 by the buffer overload, so its content equals what that
        // overload writes into a larger buffer.
        byte[] outBuffer = new byte[2];
        getBytes(outBuffer, 0, value);
        return outBuffer;
    }

    /**
     * 转换一个32位整型数据并返回包含其二进制表示形式的字节数组
     * 
     * @param value 一个32位整型数据
     * @return 一个字节数组，由四个字节长度的元素组成
     */
    public final byte[] getBytes(int value) {
        byte[] outBuffer = new byte[4];
        getBytes(outBuffer, 0, value);
        return outBuffer;
    }

    /**
     * 转换一个64位整型数据并返回包含其二进制表示形式的字节数组
     * 
     * @param value 一个64位整型数据
     * @return 一个字节数组，由八个字节长度的元素组成
     */
    public final byte[] getBytes(long value) {
        byte[] outBuffer = new byte[8];
        getBytes(outBuffer, 0, value);
        return outBuffer;
    }

    /**
     * 转换一个单精度浮点型数据并返回包含其二进制表示形式的字节数组
     * 
     * @param value 一个单精度浮点型数据
     * @return 一个字节数组，由四个字节长度的元素组成
     */
    public final byte[] getBytes(float value) {
        // Converts to int bits itself instead of calling the float buffer overload; the 4
        // resulting bytes are the same.
        byte[] outBuffer = new byte[4];
        getBytes(outBuffer, 0, Float.floatToIntBits(value));
        return outBuffer;
    }

    /**
     * 转换一个双精度浮点型数据并返回包含其二进制表示形式的字节数组
     * 
     * @param value 一个双精度浮点型数据
     * @return 一个字节数组，由八个字节长度的元素组成
     */
    public final byte[] getBytes(double value) {
        byte[] outBuffer = new byte[8];
        getBytes(outBuffer, 0, Double.doubleToLongBits(value));
        return outBuffer;
    }

    /**
     * 转换一个DateTime类型数据并返回包含其二进制表示形式的字节数组
     * 
     * @param value 一个DateTime类型数据
     * @return 一个字节数组，由八个字节长度的元素组成
     */
    public final byte[] getBytes(DateTime value) {
        // 8 bytes, matching DATETIME_BYTE_LEN, because the DateTime is written as one long.
        byte[] outBuffer = new byte[8];
        getBytes(outBuffer, 0, value);
        return outBuffer;
    }

    /**
     * 转换一个UUID类型数据并返回包含其二进制表示形式的字节数组
     * 
     * @param value 一个UUID类型数据
     * @return 一个字节数组，由十六个字节长度的元素组成
     */
    public final byte[] getBytes(UUID value) {
        // 16 bytes, matching GUID_BYTE_LEN: the UUID's two 64-bit halves.
        byte[] outBuffer = new byte[16];
        getBytes(outBuffer, 0, value);
        return outBuffer;
    }

    /**
     * 转换一个高精度浮点型数据并返回包含其二进制表示形式的字节数组
     * 
     * @param value 一个高精度浮点型数据
     * @return 一个字节数组，由十六个字节长度的元素组成
     */
    public final byte[] getBytes(BigDecimal value) {
        // 16 bytes, matching DECIMAL_BYTE_LEN; the layout of these bytes depends on the byte
        // order, see the two subclasses.
        byte[] outBuffer = new byte[16];
        getBytes(outBuffer, 0, value);
        return outBuffer;
    }

    //
    // 数据转换操作
    //

    /**
     * 返回由字节数组转换来的布尔型数据
     * 
     * @param value 字节数组
     * @param startIndex 字节数组的起始位置，从0开始计数
     * @return 从指定的字节位置开始的一个字节转换而来的布尔型数据
     */
    public final boolean toBoolean(byte[] value, int startIndex) {
        // Only a zero byte gives false; every other value, including negative bytes, gives true.
        return value[startIndex] != 0;
    }

    /**
     * 返回由字节数组转换来的字符型数据
     * 
     * @param value 字节数组
     * @param startIndex 字节数组的起始位置，从0开始计数
     * @return 从指定的字节位置开始的两个字节转换而来的字符型数据
     */
    public final char toChar(byte[] value, int startIndex) {
        return (char) toInt16(value, startIndex);
    }

    /**
     * 返回由字节数组转换来的16位整型数据
     * 
     * @param value 字节数组
     * @param startIndex 字节数组的起始位置，从0开始计数
     * @return 从指定的字节位置开始的两个字节转换而来的16位整型数据
     */
    public abstract short toInt16(byte[] value, int startIndex);

    /**
     * 返回由字节数组转换来的32位整型数据
     * 
     * @param value 字节数组
     * @param startIndex 字节数组的起始位置，从0开始计数
     * @return 从指定的字节位置开始的四个字节转换而来的32位整型数据
     */
    public abstract int toInt32(byte[] value, int startIndex);

    /**
     * 返回由字节数组转换来的64位整型数据
     * 
     * @param value 字节数组
     * @param startIndex 字节数组的起始位置，从0开始计数
     * @return 从指定的字节位置开始的八个字节转换而来的64位整型数据
     */
    public abstract long toInt64(byte[] value, int startIndex);

    /**
     * 返回由字节数组转换来的单精度浮点型数据
     * 
     * @param value 字节数组
     * @param startIndex 字节数组的起始位置，从0开始计数
     * @return 从指定的字节位置开始的四个字节转换而来的单精度浮点型数据
     */
    public final float toSingle(byte[] value, int startIndex) {
        // Reads the 4 bytes as an int in this converter's order, then reinterprets the bits as a
        // float.
        return Float.intBitsToFloat(toInt32(value, startIndex));
    }

    /**
     * 返回由字节数组转换来的双精度浮点型数据
     * 
     * @param value 字节数组
     * @param startIndex 字节数组的起始位置，从0开始计数
     * @return 从指定的字节位置开始的八个字节转换而来的双精度浮点型数据
     */
    public final double toDouble(byte[] value, int startIndex) {
        // Reads the 8 bytes as a long in this converter's order, then reinterprets the bits as a
        // double.
        return Double.longBitsToDouble(toInt64(value, startIndex));
    }

    /**
     * 返回由字节数组转换来的DateTime类型数据
     * 
     * @param value 字节数组
     * @param startIndex 字节数组的起始位置，从0开始计数
     * @return 从指定的字节位置开始的八个字节转换而来的DateTime类型数据
     */
    public final DateTime toDateTime(byte[] value, int startIndex) {
        // Reverses getBytes(DateTime): the long written from toBinary is handed to
        // DateTime.fromBinary.
        return DateTime.fromBinary(toInt64(value, startIndex));
    }

    /**
     * 返回由字节数组转换来的高精度浮点型数据
     * 
     * @param value 字节数组
     * @param startIndex 字节数组的起始位置，从0开始计数
     * @return 从指定的字节位置开始的十六个字节转换而来的高精度浮点型数据
     */
    public abstract BigDecimal toDecimal(byte[] value, int startIndex);

    /**
     * 返回由字节数组转换来的UUID类型数据
     * 
     * @param value 字节数组
     * @param startIndex 字节数组的起始位置，从0开始计数
     * @return 从指定的字节位置开始的十六个字节转换而来的UUID类型数据
     */
    public abstract UUID toGuid(byte[] value, int startIndex);

    /**
     * Puts the least significant byte first: int 0x12345678 is written as 78 56 34 12. Its
     * BigDecimal layout is 12 magnitude bytes low byte first, two zero bytes, a scale byte and a
     * sign byte.
     */
    private static final class LittleEndianBitConverter extends BitConverter {

        @Override
        public final ByteOrder byteOrder() {
            return ByteOrder.LITTLE_ENDIAN;
        }

        @Override
        public final void getBytes(byte[] buffer, int startIndex, short value) {
            // The (byte) cast keeps the low 8 bits, so short 0x1234 is written as 34 12.
            buffer[startIndex] = (byte) value;
            buffer[startIndex + 1] = (byte) (value >> 8);
        }

        @Override
        public final void getBytes(byte[] buffer, int startIndex, int value) {
            buffer[startIndex] = (byte) value;
            buffer[startIndex + 1] = (byte) (value >> 8);
            buffer[startIndex + 2] = (byte) (value >> 16);
            buffer[startIndex + 3] = (byte) (value >> 24);
        }

        @Override
        public final void getBytes(byte[] buffer, int startIndex, long value) {
            // The shifts act on the long itself, so all eight bytes, up to bits 56-63, are taken.
            buffer[startIndex] = (byte) value;
            buffer[startIndex + 1] = (byte) (value >> 8);
            buffer[startIndex + 2] = (byte) (value >> 16);
            buffer[startIndex + 3] = (byte) (value >> 24);
            buffer[startIndex + 4] = (byte) (value >> 32);
            buffer[startIndex + 5] = (byte) (value >> 40);
            buffer[startIndex + 6] = (byte) (value >> 48);
            buffer[startIndex + 7] = (byte) (value >> 56);
        }

        @Override
        public final void getBytes(byte[] buffer, int startIndex, UUID value) {
            // 相当于 C# 的 Guid.ToByteArray
            long longValue = value.getMostSignificantBits();
            // The most significant half is split into 32, 16 and 16 bits: bits 32-63 go to bytes
            // 0-3, bits 16-31 to bytes 4-5 and bits 0-15 to bytes 6-7, each group with its low
            // byte first.
            buffer[startIndex] = (byte) (longValue >> 32);
            buffer[startIndex + 1] = (byte) (longValue >> 40);
            buffer[startIndex + 2] = (byte) (longValue >> 48);
            buffer[startIndex + 3] = (byte) (longValue >> 56);
            buffer[startIndex + 4] = (byte) (longValue >> 16);
            buffer[startIndex + 5] = (byte) (longValue >> 24);
            buffer[startIndex + 6] = (byte) longValue;
            buffer[startIndex + 7] = (byte) (longValue >> 8);

            longValue = value.getLeastSignificantBits();
            // The least significant half is written most significant byte first into bytes 8-15;
            // toGuid undoes both layouts.
            buffer[startIndex + 8] = (byte) (longValue >> 56);
            buffer[startIndex + 9] = (byte) (longValue >> 48);
            buffer[startIndex + 10] = (byte) (longValue >> 40);
            buffer[startIndex + 11] = (byte) (longValue >> 32);
            buffer[startIndex + 12] = (byte) (longValue >> 24);
            buffer[startIndex + 13] = (byte) (longValue >> 16);
            buffer[startIndex + 14] = (byte) (longValue >> 8);
            buffer[startIndex + 15] = (byte) longValue;
        }

        @Override
        public final void getBytes(byte[] buffer, int startIndex, BigDecimal value) {
            // Zero is written as 16 zero bytes whatever its scale, so 0.00 reads back as 0 with
            // scale 0.
            int sign = value.signum();
            if (sign == 0) {
                for (int i = startIndex, indexEnd = i + 16; i < indexEnd; i++) {
                    buffer[i] = 0;
                }
                return;
            }

            // Only the magnitude is encoded; the sign is kept in sign and written to the last
            // byte.
            if (sign < 0) {
                value = value.negate();
            }

            // The unscaled value and the scale fully describe the magnitude: 1.5 gives unscaled 15
            // with scale 1.
            BigInteger iValue = value.unscaledValue();

            // 关于高精度浮点型数据的二进制格式：
            // 数据占用 16 个字节：前 12 个字节为按低字节至高字节排列的整数值，
            // 随后两个字节为零，再一个字节为小数位数，最后一个字节为符号。
            // 当数据为负数时，符号字节设为 0x80，否则为零。

            byte[] byteArray = iValue.toByteArray();

            // BigInteger.toByteArray is big-endian two's complement, and since the value is
            // positive here its first byte may be an extra 0x00 sign byte; at most 12 bytes of it
            // are copied.
            int byteLen = 12; // unit: count of bytes
            if (byteArray.length <= byteLen) {
                byteLen = byteArray.length;
            }

            // Walking the array from its last element reverses big-endian into little-endian, so
            // the lowest byte lands at startIndex.
            for (int i = byteLen - 1; i >= 0; i--) {
                buffer[startIndex++] = byteArray[i];
            }

            // Zero-fills the unused integer bytes plus the two reserved bytes: for a 1-byte
            // magnitude this writes 12 - 1 + 2 = 13 zeros, leaving startIndex at offset 14.
            for (int i = 0, len = 12 - byteLen + 2; i < len; i++) {
                buffer[startIndex++] = 0;
            }

            // The scale goes to offset 14; the cast keeps only the low 8 bits of the int scale.
            buffer[startIndex++] = (byte) value.scale();

            // Sign byte at offset 15. Worked example -1.5: magnitude 15, scale 1, giving 0F,
            // thirteen 00 bytes, 01, 80.
            if (sign > 0) {
                buffer[startIndex++] = 0;
            }
            else {
                buffer[startIndex++] = (byte) 0x80;
            }
        }

        @Override
        public short toInt16(byte[] value, int startIndex) {
            // Masking with 0xFF stops negative bytes from sign-extending; bytes 34 12 give 0x1234,
            // and the cast keeps the 16 bits.
            return (short) (((value[startIndex] & 0xFF) | (value[startIndex + 1] & 0xFF) << 8));
        }

        @Override
        public int toInt32(byte[] value, int startIndex) {
            // No widening is needed: shifting the last byte left by 24 puts it in the int's sign
            // bit, so FF FF FF FF gives -1.
            return ((value[startIndex] & 0xFF) | (value[startIndex + 1] & 0xFF) << 8
                    | (value[startIndex + 2] & 0xFF) << 16 | (value[startIndex + 3] & 0xFF) << 24);
        }

        @Override
        public long toInt64(byte[] value, int startIndex) {
            // Each byte is widened to long before shifting, so the high half can be shifted by 32
            // without overflow. low holds bytes 0-3 and high holds bytes 4-7.
            long low = (long) (value[startIndex] & 0xFF) | (long) (value[startIndex + 1] & 0xFF) << 8
                    | (long) (value[startIndex + 2] & 0xFF) << 16 | (long) (value[startIndex + 3] & 0xFF) << 24;
            long high = (long) (value[startIndex + 4] & 0xFF) | (long) (value[startIndex + 5] & 0xFF) << 8
                    | (long) (value[startIndex + 6] & 0xFF) << 16 | (long) (value[startIndex + 7] & 0xFF) << 24;
            // Both halves have only their low 32 bits set because every byte was masked, so
            // shifting high up by 32 and OR-ing cannot overlap low.
            return low | high << 32;
        }

        @Override
        public BigDecimal toDecimal(byte[] value, int startIndex) {
            // Only offsets 0-11 (magnitude), 14 (scale) and 15 (sign) are read; offsets 12-13 are
            // ignored.
            int iMin = startIndex;
            final int iMax = iMin + 11; // 当前逻辑仅用到 12 个字节
            byte[] byteArray = new byte[12];
            // Runs i from startIndex + 11 down to startIndex, reversing the little-endian bytes
            // into the big-endian order BigInteger needs; for -1.5, byteArray[11] becomes 0x0F and
            // the rest stay 0.
            for (int i = iMax, j = 0; i >= iMin; i--) {
                byteArray[j++] = value[i];
            }

            // new BigInteger(byte[]) reads the 12 bytes as one big-endian two's-complement
            // integer, here 15.
            BigInteger iValue = new BigInteger(byteArray);
            // The scale is the signed byte at offset 14; unscaled 15 with scale 1 gives 1.5.
            BigDecimal result = new BigDecimal(iValue, value[startIndex + 14]);
            // Only bit 0x80 of the sign byte is tested, so 0x80 at offset 15 turns 1.5 into -1.5.
            if ((value[startIndex + 15] & 0x80) != 0) {
                result = result.negate();
            }

            return result;
        }

        @Override
        public UUID toGuid(byte[] value, int startIndex) {
            // Rebuilds bits 32-63 of the most significant half from bytes 0-3, low byte first, as
            // the writer stored them.
            long i1 = ((long) (value[startIndex] & 0xFF) | (long) (value[startIndex + 1] & 0xFF) << 8
                    | (long) (value[startIndex + 2] & 0xFF) << 16 | (long) (value[startIndex + 3] & 0xFF) << 24);
            // Bytes 6-7 supply bits 0-15 and bytes 4-5 bits 16-31, matching the 32-16-16 split
            // used when writing.
            long i2 = ((long) (value[startIndex + 6] & 0xFF) | (long) (value[startIndex + 7] & 0xFF) << 8
                    | (long) (value[startIndex + 4] & 0xFF) << 16 | (long) (value[startIndex + 5] & 0xFF) << 24);
            // i1 and i2 each fit in 32 bits because every byte was masked, so the shift and OR
            // assemble the 64-bit half without overlap.
            i1 = (i1 << 32) | i2;

            // Bytes 8-15 were written most significant byte first, so i3 and i4 read them in that
            // order.
            long i3 = ((long) (value[startIndex + 8] & 0xFF) << 24 | (long) (value[startIndex + 9] & 0xFF) << 16
                    | (long) (value[startIndex + 10] & 0xFF) << 8 | (long) (value[startIndex + 11] & 0xFF));
            long i4 = ((long) (value[startIndex + 12] & 0xFF) << 24 | (long) (value[startIndex + 13] & 0xFF) << 16
                    | (long) (value[startIndex + 14] & 0xFF) << 8 | (long) (value[startIndex + 15] & 0xFF));
            i3 = (i3 << 32) | i4;

            return new UUID(i1, i3);
        }
    }

    /**
     * Puts the most significant byte first: int 0x12345678 is written as 12 34 56 78. Its
     * BigDecimal layout is 12 magnitude bytes high byte first, then sign byte, scale byte and two
     * zero bytes.
     */
    private static final class BigEndianBitConverter extends BitConverter {

        @Override
        public final ByteOrder byteOrder() {
            return ByteOrder.BIG_ENDIAN;
        }

        @Override
        public final void getBytes(byte[] buffer, int startIndex, short value) {
            // Big endian 低字节排列在后面
            buffer[startIndex] = (byte) (value >> 8);
            buffer[startIndex + 1] = (byte) value;
        }

        @Override
        public final void getBytes(byte[] buffer, int startIndex, int value) {
            buffer[startIndex] = (byte) (value >> 24); // big endian 高字节排列在前面
            buffer[startIndex + 1] = (byte) (value >> 16);
            buffer[startIndex + 2] = (byte) (value >> 8);
            buffer[startIndex + 3] = (byte) value;
        }

        @Override
        public final void getBytes(byte[] buffer, int startIndex, long value) {
            buffer[startIndex] = (byte) (value >> 56);
            buffer[startIndex + 1] = (byte) (value >> 48);
            buffer[startIndex + 2] = (byte) (value >> 40);
            buffer[startIndex + 3] = (byte) (value >> 32);
            buffer[startIndex + 4] = (byte) (value >> 24);
            buffer[startIndex + 5] = (byte) (value >> 16);
            buffer[startIndex + 6] = (byte) (value >> 8);
            buffer[startIndex + 7] = (byte) value;
        }

        @Override
        public final void getBytes(byte[] buffer, int startIndex, UUID value) {
            // Each UUID half is written as a big-endian long, so the 16 bytes run over the UUID's
            // 128 bits from most to least significant.
            long longValue = value.getMostSignificantBits();
            getBytes(buffer, startIndex, longValue);
            longValue = value.getLeastSignificantBits();
            getBytes(buffer, startIndex + 8, longValue);
        }

        @Override
        public final void getBytes(byte[] buffer, int startIndex, BigDecimal value) {
            // Zero becomes 16 zero bytes regardless of scale, so 0.00 decodes as 0 with scale 0.
            int sign = value.signum();
            if (sign == 0) {
                for (int i = startIndex, indexEnd = i + 16; i < indexEnd; i++) {
                    buffer[i] = 0;
                }
                return;
            }

            if (sign < 0) {
                value = value.negate();
            }

            // Same split as the little-endian converter: 1.5 gives unscaled 15 with scale 1.
            BigInteger iValue = value.unscaledValue();

            // 关于高精度浮点型数据的二进制格式：
            // 数据占用 16 个字节：前 12 个字节为按高字节至低字节排列的整数值，
            // 随后一个字节为符号，再一个字节为小数位数，最后两个字节为零。
            // 当数据为负数时，符号字节设为 0x80，否则为零。

            byte[] byteArray = iValue.toByteArray();

            // At most 12 bytes of the big-endian two's-complement array are copied; a positive
            // value may begin with an extra 0x00 sign byte.
            int byteLen = 12; // unit: count of bytes
            if (byteArray.length <= byteLen) {
                byteLen = byteArray.length;
            }

            // The zero padding comes before the magnitude, so the 12 bytes read back as one
            // big-endian integer.
            for (int i = 0, len = 12 - byteLen; i < len; i++) {
                buffer[startIndex++] = 0;
            }

            // toByteArray is already big-endian, so it is copied in its own order right after the
            // padding.
            for (int i = 0, len = byteLen; i < len; i++) {
                buffer[startIndex++] = byteArray[i];
            }

            // Sign byte at offset 12: 0x80 for negative, 0 otherwise.
            if (sign > 0) {
                buffer[startIndex++] = 0;
            }
            else {
                buffer[startIndex++] = (byte) 0x80;
            }

            // Scale at offset 13, low 8 bits only. Worked example -1.5: eleven 00 bytes, 0F, 80,
            // 01, 00, 00.
            buffer[startIndex++] = (byte) value.scale();

            // 以下数据，实际为冗余数据
            buffer[startIndex++] = 0;
            buffer[startIndex++] = 0;
        }

        @Override
        public short toInt16(byte[] value, int startIndex) {
            // Bytes 12 34 give 0x1234; masking keeps negative bytes from sign-extending into the
            // upper bits.
            return (short) (((value[startIndex] & 0xFF) << 8 | ((value[startIndex + 1]) & 0xFF)));
        }

        @Override
        public int toInt32(byte[] value, int startIndex) {
            // The first byte shifted by 24 lands in the sign bit, so 80 00 00 00 gives
            // Integer.MIN_VALUE.
            return ((value[startIndex] & 0xFF) << 24 | (value[startIndex + 1] & 0xFF) << 16
                    | (value[startIndex + 2] & 0xFF) << 8 | (value[startIndex + 3] & 0xFF));
        }

        @Override
        public long toInt64(byte[] value, int startIndex) {
            // Each byte is widened to long before shifting. high holds the first four bytes and
            // becomes the high half.
            long high = (long) (value[startIndex] & 0xFF) << 24 | (long) (value[startIndex + 1] & 0xFF) << 16
                    | (long) (value[startIndex + 2] & 0xFF) << 8 | (long) (value[startIndex + 3] & 0xFF);
            long low = (long) (value[startIndex + 4] & 0xFF) << 24 | (long) (value[startIndex + 5] & 0xFF) << 16
                    | (long) (value[startIndex + 6] & 0xFF) << 8 | (long) (value[startIndex + 7] & 0xFF);
            // Masked bytes keep low within 32 bits, so OR-ing it under high shifted by 32 cannot
            // overlap.
            return high << 32 | low;
        }

        @Override
        public BigDecimal toDecimal(byte[] value, int startIndex) {
            // Reads offsets 0-11 as the magnitude, 12 as the sign and 13 as the scale; 14-15 are
            // ignored.
            int iMin = startIndex;
            final int iMax = iMin + 11; // 当前逻辑仅用到 12 个字节
            byte[] byteArray = new byte[12];
            for (int i = iMin, j = 0; i <= iMax; i++) {
                byteArray[j++] = value[i];
            }

            // The 12 bytes are already big-endian, as new BigInteger(byte[]) expects; for -1.5
            // this gives 15.
            BigInteger iValue = new BigInteger(byteArray);
            BigDecimal result = new BigDecimal(iValue, value[startIndex + 13]);
            // Only bit 0x80 of the sign byte at offset 12 is tested.
            if ((value[startIndex + 12] & 0x80) != 0) {
                result = result.negate();
            }

            return result;
        }

        @Override
        public UUID toGuid(byte[] value, int startIndex) {
            // Reverses the writer: two big-endian longs, most significant half first.
            long i1 = toInt64(value, startIndex);
            long i2 = toInt64(value, startIndex + 8);
            return new UUID(i1, i2);
        }
    }
}
