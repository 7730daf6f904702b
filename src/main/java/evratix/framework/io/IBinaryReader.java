package evratix.framework.io;

import java.math.BigDecimal;
import java.util.UUID;

import evratix.framework.system.ByteOrder;
import evratix.framework.system.DateTime;
import evratix.framework.system.IDisposable;

/**
 * 表示一个读取器，它从二进制流中读取基元数据类型，并支持使用特定的字节顺序和编码格式读取。<br>
 * <br>
 * 该接口与 {@link IBinaryWriter} 一起是可逆的，它允许将各种类型的数据实例序列化、反序列化为可跨进程、机器、边界的紧凑的二进制文件。<br>
 * <br>
 * 二进制读取支持读取所有原语, 它还可以读取{@link DateTime}、{@link BigDecimal}和{@link UUID}<br>
 * <br>
 * 二进制读取器及其对偶二进制写入器只能用于字节数小于2GB的结构或数据流<br>
 * <br>
 * 二进制读取器的字节序可以在构建时指定。按照惯例，使用大端字节顺序的系统被称为big-endian。类似地，使用小字节序的系统被称为little-endian。<br>
 * 当且仅当读取器的字节序与序列化端匹配时<br>
 * 才保持二进制写入器和读取器之间的对偶性。<br>
 * <br>
 * 请注意，由于IEEE 754, double和single数据类型的位布局是相同的。<br>
 * 此外，"endianness"仅指定这些类型中的字节顺序；<br>
 * 二进制编码方案独立于字节端模式对其位进行后续解释（归一化编码或其他方式）。<br>
 * 文本编码，对于非单字节字符（ANSI、ISO-2022、多字节……等等），字节顺序的处理依赖于所选择的编码 通常遵循Unicode规范中的最大字节记数协议，但这取决于所选中的编码
 * @filename evratix.framework.io.IBinaryReader.java
 */
public interface IBinaryReader extends IDisposable {

	/**
	 * 读取此流中的一个布尔值，并将该流的当前位置提升一个字节
	 * 
	 * @return 如果该字节非零则为 true，否则为 false。
	 * @exception EndOfStreamException
	 *                无法读取指定长度的**字节数
	 */
	boolean readBoolean();

	/**
	 * 从流中读取下一个字节，并将当前字节前移该流的位置。
	 * 
	 * @return 读取的字节，作为整数。
	 * @exception EndOfStreamException
	 *                无法读取指定长度的字节数
	 */
	byte readByte();

	/**
	 * 从流中读取 count 字节，并将字节写入缓冲区，开始的位置为 index。
	 * 
	 * 是否发生异常取决于具体实现 <br>
	 * 比如 {@link RuntimeException}
	 * 
	 * @param buffer
	 *            作为此方法的当前数据源的字节数组。
	 * @param index
	 *            buffer 中从零开始的字节偏移量，从此处开始读取。
	 * @param count
	 *            要读取的字节数。
	 * @return 已读入 buffer 的总字节数。
	 */
	int readBytes(byte[] buffer, int index, int count);

	/**
	 * 从此流中读取 count 字节并将数据写入字节数组。
	 * 
	 * @param count
	 *            要读取的字节数。<br>
	 *            count 是介于 0 和 2 的 31 次方之间的非负数。
	 * @return 包含从该输入源读取的数据的字节数组。<br>
	 *         该数组的大小可能小于请求的字节数，如果在读完请求的字节数之前就已到达流的末尾。
	 */
	byte[] readBytes(int count);

	/**
	 * 从流中读取下两个字节作为一个字符，并将流的当前位置提升两个字节。
	 * 
	 * @return 从流中读取的字符。
	 * 
	 * @exception EndOfStreamException
	 *                正尝试在已到达流尾的情况下读取。
	 */
	char readChar();

	/**
	 * 从当前流中读取 8 字节浮点值，并将当前位置提升 8 个字节。
	 * 
	 * @return 从当前流中读取的 8 字节浮点值。
	 * @exception EndOfStreamException
	 *                无法读取指定长度的**字节数
	 */
	double readDouble();

	/**
	 * 从当前流中读取一个 16 字节的小数值，并将该流的当前位置提升 16 个字节。
	 * 
	 * @return 从当前流中读取的小数形式的 16 字节有符号整数。
	 * @exception EndOfStreamException
	 *                无法读取指定长度的**字节数
	 */
	BigDecimal readDecimal();

	/**
	 * 从当前流中读取 8 字节的有符号整数，并将流的当前位置提升 8 个字节。
	 * 
	 * @return 从当前流中读取的 8 字节日期值。
	 * @exception EndOfStreamException
	 *                无法读取指定长度的**字节数
	 */
	DateTime readDateTime();

	/**
	 * 从当前流中读取 4 字节浮点值，并将当前位置提升 4 个字节。
	 * 
	 * @return 从当前流中读取的 4 字节浮点值。
	 * @exception EndOfStreamException
	 *                无法读取指定长度的**字节数
	 */
	float readSingle();

	/**
	 * 从当前流读取 2 字节有符号整数，并将流的当前位置提升两个字节。
	 * 
	 * @return 从当前流读取的 2 字节有符号整数。
	 * @exception EndOfStreamException
	 *                无法读取指定长度的**字节数
	 */
	short readInt16();

	/**
	 * 从当前流中读取 4 字节有符号整数并将该流的位置提升 4 个字节。
	 * 
	 * @return 从当前流中读取的 4 字节有符号整数。
	 * @exception EndOfStreamException
	 *                无法读取指定长度的**字节数
	 */
	int readInt32();

	/**
	 * 从当前流中读取 8 字节有符号整数并将该流的位置提升 8 个字节。
	 * 
	 * @return 从当前流中读取的 8 字节有符号整数。
	 * @exception EndOfStreamException
	 *                无法读取指定长度的**字节数
	 */
	long readInt64();

	/**
	 * 从当前流中读取UTF-8编码的字符串
	 * 
	 * @return 表示从当前流中读取的字符串的类型 <see cref="String"/> 的信息对象。
	 * 
	 */
	String readUTF();

	/**
	 * 读取一个{@link UUID}
	 * 
	 * @return 一个{@link UUID}
	 */
	UUID readGuid();

	/**
	 * 获取二进制读取器的字节序
	 */
	ByteOrder byteOrder();

	/**
	 * 关闭当前读取器及基础流
	 */
	void close();

	/**
	 * 估计可读字节数。
	 * 
	 * @return 估计可读字节数。
	 */
	long available();

	/**
	 * 跳过可能的字节数。
	 * 
	 * @param offset
	 *            要跳过的最大字节数。
	 * @return 跳过的实际字节数。
	 */
	long skip(long offset);
}
