/*
 * Receiving-side record of one request id: listDIRT holds each chunk's first-arrival time for
 * duplicate detection, state becomes 1 when the handler finishes, and equals compares only id.
 */
package evratix.framework.udp;

import java.util.UUID;

/**
 * UDP发送回复监视器
 */
public final class UdpServiceReceiveMonitoring extends SocketMonitoring
{
	public UdpServiceReceiveMonitoring(UUID id, int dataCount)
	{
		this.id = id;
		listDIRT = new long[dataCount];
	}
	
	public UUID id;
	public int state;
	
	
	@Override
	public boolean equals(Object o)
	{
		UdpServiceReceiveMonitoring val = null;
		if (o instanceof UdpServiceReceiveMonitoring)
		{
			val = (UdpServiceReceiveMonitoring)o;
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
}
