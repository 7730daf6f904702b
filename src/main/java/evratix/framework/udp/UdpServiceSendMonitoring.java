/*
 * Sender-side record of one request id: state is 0 when created, 1 after an acknowledgement, 2
 * once the full reply is in callbackData, and -1 on failure or timeout; equals compares only id.
 */
package evratix.framework.udp;

import java.util.UUID;

import evratix.framework.commonModel.Log;

/**
 * UDP接收回复监视器（发送方）
 */
public final class UdpServiceSendMonitoring extends SocketMonitoring
{
	public UdpServiceSendMonitoring(UUID id)
	{
		this.id = id;
	}
	
	public UUID id;
	public int state;
	public byte[] callbackData;
	
	
	@Override
	public boolean equals(Object o)
	{
		UdpServiceSendMonitoring val = null;
		if (o instanceof UdpServiceSendMonitoring)
		{
			val = (UdpServiceSendMonitoring)o;
		}
		
		if (val == null)
		{
			return false;
		}
		else
		{
			if (this.id != val.id && !this.id.equals(val.id))
			{
				return false;
			}
			else
			{
				return true;
			}
		}
	}

	/**
	 * Polls every 20 ms while state is 0 or 1; notifyWaitAll wakes it sooner.
	 */
	public synchronized void waitComplete()
	{
	  while (this.state == 0 || this.state == 1)
	  {
		  try
		  {
	    	super.wait(20);
		  }
		  catch (InterruptedException e)
		  {
			  Log.value.write(e.getMessage());
			  //保留中断状态并结束等待，调用方可查看 state
			  Thread.currentThread().interrupt();
			  return;
		  }
	  }
	}
	
	public synchronized void notifyWaitAll()
	{
		super.notifyAll();
	}

}
