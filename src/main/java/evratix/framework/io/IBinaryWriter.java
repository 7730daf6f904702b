package evratix.framework.io;

import java.math.BigDecimal;
import java.util.UUID;

import evratix.framework.system.ByteOrder;
import evratix.framework.system.DateTime;
import evratix.framework.system.IDisposable;

/**
 * 表示写入器，以紧密压缩的方式将基元数据类型写入二进制流，并支持用特定的字节顺序和编码写入字符串。
 * 
 * @filename evratix.framework.io.IBinaryWriter.java
 */
public interface IBinaryWriter extends IDisposable {

	/**
	 * 将一个单字节的 Boolean 值写入当前流，其中 0 表示 false，1 表示 true。
	 * 
	 * @param value
	 *            要写入的布尔值（0 或 1）。
	 */
	void writeBoolean(boolean value);

	/**
	 * 将一个字节写入当前流，并将流的位置提升一个字节。
	 * 
	 * @param value
	 *            要写入的字节。
	 */
	void writeByte(byte value);

	/**
	 * 将字节数组写入基础流。
	 * 
	 * @param buffer
	 *            包含要写入的数据的字节数组。
	 */
	void writeBytes(byte[] buffer);

	/**
	 * 使用来自字节数组的数据写入区域，并将流中的当前位置前移所写入的字节数。
	 * 
	 * @param buffer
	 *            包含要写入的数据的字节数组。
	 * @param index
	 *            buffer 中开始从中写入数据的位置。
	 * @param count
	 *            要从 buffer 中读取的字节数。
	 */
	void writeBytes(byte[] buffer, int index, int count);

	/**
	 * 将字符作为两字节值写入当前流，并将流的位置提升两个字节。
	 * 
	 * @param value
	 *            要写入的字符。
	 */
	void writeChar(char value);

	/**
	 * 将八字节浮点值写入当前流，并将流的位置提升八个字节。
	 * 
	 * @param value
	 *            要写入的 8 字节浮点值。
	 */
	void writeDouble(double value);

	/**
	 * 将8字节日期和时间写入当前流，并将流的当前位置提升8字节。
	 * 
	 * @param value
	 *            要写入的8字节日期和时间值。
	 */
	void writeDateTime(DateTime value);

	/**
	 * 将四字节浮点值写入当前流，并将流的位置提升四个字节。
	 * 
	 * @param value
	 *            要写入的四字节浮点值。
	 */
	void writeSingle(float value);

	/**
	 * 将 16 字节的小数值写入当前流，并将流的位置移动 16 字节。
	 * 
	 * @param value
	 *            过去作为 16 字节的小数值写入的值。
	 */
	void writeDecimal(BigDecimal value);

	/**
	 * 将两字节有符号整数写入当前流，并将流的位置提升两个字节。
	 * 
	 * @param value
	 *            要写入的两字节有符号整数。
	 */
	void writeInt16(short value);

	/**
	 * 将四字节有符号整数写入当前流，并将流的位置提升四个字节。
	 * 
	 * @param value
	 *            要写入的四字节有符号整数。
	 */
	void writeInt32(int value);

	/**
	 * 将八字节有符号整数写入当前流，并将流的位置前移 8 个字节。
	 * 
	 * @param value
	 *            要写入的八字节有符号整数。
	 */
	void writeInt64(long value);

	/**
	 * 将{@link UUID}写入当前流。
	 * 
	 * @param value
	 *            要写入的值。
	 */
	void writeGuid(UUID value);

	/**
	 * 将UTF-8编码的字符串写入当前流，其前缀为字符串的**长度
	 * 
	 * @param value
	 *            要写入的值。
	 * @exception EndOfStreamException
	 *                已到达流的尾部。
	 */
	void writeUTF(String value);

	/**
	 * 获取二进制写入器的字节序
	 */
	ByteOrder byteOrder();

	/**
	 * 将此写入器中的所有缓冲数据推送到基础流
	 */
	void flush();

	/**
	 * 关闭当前写入器及其基础流
	 */
	void close();
}
