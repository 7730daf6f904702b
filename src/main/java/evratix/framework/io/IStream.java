package evratix.framework.io;

import evratix.framework.system.IDisposable;

/**
 * 流：可读或可写的
 * 
 * @filename evratix.framework.io.IStream.java
 */
public interface IStream extends IDisposable {

	/**
	 * 从基础源中读取字节
	 * 
	 * @param buffer
	 *            数据缓存
	 * @param index
	 *            缓存的**偏移字节
	 * @param count
	 *            在流中读取的**字节数
	 * @return 读取实际字节
	 */
	int read(byte[] buffer, int index, int count);

	/**
	 * 从基础流中读一个字节
	 * 
	 * @return 读取字节
	 */
	int readByte();

	/**
	 * 向基础流里写数据
	 * 
	 * @param buffer
	 * @param index
	 * @param count
	 */
	void write(byte[] buffer, int index, int count);

	/**
	 * 将一个单字节写入基础流
	 * 
	 * @param value
	 */
	void writeByte(byte value);

	/**
	 * 设置当前流中的位置
	 * 
	 * @param offset
	 *            流中的移动方式
	 * @param origin
	 *            起始参考类型
	 * @return 新的位置
	 */
	long seek(long offset, SeekOrigin origin);

	/**
	 * 流的长度
	 */
	long getLength();

	/**
	 * 设置流的长度
	 * 
	 * @param value
	 */
	void setLength(long value);

	/**
	 * 获取当前流中的位置
	 * 
	 * @return
	 */
	long getPosition();

	/**
	 * 设置当前流中的位置
	 * 
	 * @param value
	 */
	void setPosition(long value);

	/**
	 * 是否支持读取
	 * 
	 * @return
	 */
	boolean canRead();

	/**
	 * 是否支持写入
	 * 
	 * @return
	 */
	boolean canWrite();

	/**
	 * 是否支持搜索
	 * 
	 * @return
	 */
	boolean canSeek();

	/**
	 * 关闭当前流及基础流
	 */
	void close();

	/**
	 * 清除此流的所有缓冲区，使所有缓冲的数据被写入基础流
	 */
	void flush();
}
