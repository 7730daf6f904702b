/*
 * Collects the chunks of one message id into slots indexed by dataIndex until none is null, then
 * joins each chunk's first dataLength bytes in index order. equals compares only id, so getKey's
 * zero-slot probe locates an entry in a list.
 */
package evratix.framework.udp;

import java.util.Date;
import java.util.UUID;

import evratix.framework.io.MemoryStream;

/***
 * UDP数据包合并
 */
public class UdpServicePecketMerge
{
	public UUID id;
	public SocketPecket[] listPacket;
	public Date lastMergeDate;
	
	public UdpServicePecketMerge(UUID id, int packetCount)
	{
		this.id = id;
		this.listPacket = new SocketPecket[packetCount];
		this.lastMergeDate = new Date();
	}
	
	public static final UdpServicePecketMerge getKey(UUID id)
	{
		return new UdpServicePecketMerge(id, 0);
	}
	
	public boolean isMergeOver()
	{
		for (SocketPecket packet : this.listPacket)
		{
			if (packet == null)
			{
				return false;
			}
		}
		
		return true;
	}
	
	public byte[] getData()
	{
		byte[] result = null;
		
		MemoryStream ms = new MemoryStream();
		try
		{
			for (SocketPecket packet : this.listPacket)
			{
				// Runs only after isMergeOver has returned true, so no slot is null here.
				ms.write(packet.data, 0, packet.dataLength);
			}
			result = ms.toByteArray();
		}
		finally
		{
			ms.close();
		}
		
		return result;
	}
	
	@Override
	public boolean equals(Object o)
	{
		UdpServicePecketMerge val = null;
		if (o instanceof UdpServicePecketMerge)
		{
			val = (UdpServicePecketMerge)o;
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
