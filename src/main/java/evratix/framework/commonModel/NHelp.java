/*
 * Static helpers: big-endian int/byte conversion, the first non-loopback local address,
 * interrupt-tolerant sleep and join, shortcuts to GlobalTimer.value, elapsed seconds, binary
 * serialization through MemoryStream, and downloading a URL into a byte array. Apart from
 * getHttpBytes, which logs and rethrows, failures are swallowed or printed, and methods with a
 * result return null.
 */
package evratix.framework.commonModel;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;

import evratix.framework.io.MemoryStream;
import evratix.framework.runtime.serialization.IBinarySerializable;
import evratix.framework.runtime.serialization.ObjectBinaryInput;
import evratix.framework.runtime.serialization.ObjectBinaryOutput;

public class NHelp
{

	/**
	 * Reverses integer2Bytes: byte i is shifted into position 3-i and masked to drop sign
	 * extension, e.g. byte -128 at i=1 shifts to 0xFF800000 and masks to 0x00800000. A shorter
	 * array fills from the high end: {0x01,0x02} gives 0x01020000.
	 */
	public static int bytes2Integer(byte[] byteVal)
	{
		int result = 0x0;
		for (int i = 0; i < byteVal.length; i++)
		{
			// 逐步还原
			int tmpVal = byteVal[i] << 8 * (3 - i);

			switch (i)
			{
			case 0:
				tmpVal = tmpVal & 0xFF000000;
				break;
			case 1:
				tmpVal = tmpVal & 0x00FF0000;
				break;
			case 2:
				tmpVal = tmpVal & 0x0000FF00;
				break;
			case 3:
				tmpVal = tmpVal & 0x000000FF;
				break;
			}

			result |= tmpVal;
		}

		return result;
	}

	/**
	 * Big-endian: 0x12345678 gives {0x12,0x34,0x56,0x78}.
	 */
	public static byte[] integer2Bytes(int intValue)
	{
		byte result[] = new byte[4];
		result[0] = (byte) ((intValue & 0xFF000000) >> 24);
		result[1] = (byte) ((intValue & 0x00FF0000) >> 16);
		result[2] = (byte) ((intValue & 0x0000FF00) >> 8);
		result[3] = (byte) (intValue & 0x000000FF);

		return result;
	}

	/**
	 * Returns the first non-loopback address in enumeration order, IPv4 or IPv6; null when there
	 * is none or the interfaces can't be listed.
	 */
	public final static InetAddress getLocalIpAddress()
	{
		try
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress())
					{
						return inetAddress;
					}
				}
			}
		}
		catch (SocketException ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Interrupts are swallowed and the interrupt flag stays cleared, so callers rely on their own
	 * flags to stop.
	 */
	public final static void threadSleep()
	{
		try
		{
			Thread.sleep(20);
		}
		catch (InterruptedException e)
		{
		}
	}

	public final static void threadSleep(long time)
	{
		try
		{
			Thread.sleep(time);
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * Interrupts the thread and waits until it has ended. An interrupt of the caller ends the wait
	 * early and is not rethrown.
	 */
	public final static void threadJoin(Thread thread)
	{
		// Interrupting first cuts short a sleep or wait in the target, so join need not wait it
		// out.
		thread.interrupt();
		try
		{
			thread.join();
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * 间隔时间后，只执行一次
	 */
	public final static void setTimerSchedule(GlobalTimer.ThreadTaskRunnable task,
			long delay)
	{
		GlobalTimer.value.setTimerSchedule(task, delay);
	}

	/**
	 * 延迟执行和间隔时间
	 */
	public final static void setTimerSchedule(GlobalTimer.ThreadTaskRunnable task,
			long delay, long period)
	{
		GlobalTimer.value.setTimerSchedule(task, delay, period);
	}

	/**
	 * 返回某个时间距离现在的时间秒差
	 */
	public final static long getNowTimeDifferSec(long forTime)
	{
		// Truncates toward zero: a time 2500 ms ago gives 2, and a future time gives a negative
		// value.
		Date dateNow = new Date();
		long time = dateNow.getTime() - forTime;
		return time / 1000;
	}

	/**
	 * 返回一个类的序列化之后的结果
	 */
	public final static byte[] getSerializable(IBinarySerializable val)
	{
		byte[] res = null;
		MemoryStream ms = null;
		ObjectBinaryOutput binOut = null;
		try
		{
			ms = new MemoryStream();
			binOut = new ObjectBinaryOutput(ms);
			binOut.writeObject(val);
			res = ms.toByteArray();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// Closes the outer stream when it was built, otherwise only the memory stream; res
			// stays null on failure.
			if (binOut != null)
			{
				binOut.close();
			}
			else if (ms != null)
			{
				ms.close();
			}
		}
		return res;
	}

	/**
	 * 返回字节数组反序列化后的结果
	 */
	public final static Object getDeserialize(byte[] data)
	{
		Object res = null;
		MemoryStream ms = null;
		ObjectBinaryInput binIn = null;
		try
		{
			// A null array throws inside the try, so it yields null after the trace is printed.
			ms = new MemoryStream(data, 0, data.length);
			binIn = new ObjectBinaryInput(ms);
			res = binIn.readObject();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (binIn != null)
			{
				binIn.close();
			}
			else if (ms != null)
			{
				ms.close();
			}
		}
		return res;
	}

	/**
	 * 返回Http的网络结果
	 */
	public final static byte[] getHttpBytes(String httpUrl) throws Exception
	{
		byte[] res = null;
		MemoryStream ms = null;
		HttpURLConnection cn = null;
		InputStream inStream = null;
		try
		{
			ms = new MemoryStream();
			URL url = new URL(httpUrl);
			cn = (HttpURLConnection) url.openConnection();
			cn.setDoInput(true);
			cn.connect();
			inStream = cn.getInputStream();

			// Copies in 8 KB chunks until read reports no more bytes.
			byte[] buf = new byte[1024 * 8];
			int readLength = 0;
			do
			{
				readLength = inStream.read(buf, 0, buf.length);
				if (readLength > 0)
				{
					ms.write(buf, 0, readLength);
				}
			} while (readLength > 0);
			res = ms.toByteArray();
		}
		catch (Exception ex)
		{
			// Logged here, then rethrown to the caller; the streams are still closed in finally.
			Log.value.write(ex);
			throw ex;
		}
		finally
		{
			if (inStream != null)
			{
				try
				{
					inStream.close();
				}
				catch (IOException ex)
				{
					Log.value.write(ex);
				}
			}
			if (ms != null)
			{
				ms.close();
			}
		}
		return res;
	}
}
