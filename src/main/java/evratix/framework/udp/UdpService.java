/*
 * Implements a request/reply protocol over the ISocketSend listener chosen in init. Outgoing
 * payloads are cut into 1280-byte chunks that share one UUID and carry a count and an index. Each
 * data or reply chunk is resent every 2500 ms until an acknowledgement zeroes its slot in a
 * monitor's listDIST or the retry limit is reached, and the peer's chunks are deduplicated and
 * reassembled before a subclass handler runs. A sender calls send and gets a
 * UdpServiceSendMonitoring whose state becomes 1 on acknowledgements, 2 when the whole reply
 * arrives, or -1 when retries run out or no feedback comes within timeout. On the receiving side,
 * a UdpServiceReceiveMonitoring per request id records chunk arrival, a wait task sends
 * keep-alives while the handler runs, and the handler's result returns under the same id as
 * SYS_RECEIVE_CALLBACK chunks.
 */
package evratix.framework.udp;

import static evratix.framework.udp.SocketActTypeConstant.*;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import evratix.framework.commonModel.BaseQueueTaskExecute;
import evratix.framework.commonModel.GlobalTimer;
import evratix.framework.commonModel.NHelp;
import evratix.framework.io.ByteArrayPool;

/**
 * UDP服务
 */
public abstract class UdpService implements ISocketCallback
{
	/**
	 * 获取Socket类型
	 * @return
	 */
	protected SocketTypeEnum getSocketType()
	{
		// init() calls this from the constructor, so an override runs before the subclass's own
		// fields are initialised; any value other than UDP selects TcpListener.
		return SocketTypeEnum.UDP;
	}
	@Override
	public byte[] getReceiveBuffer()
	{
		// Each receive buffer is taken from the shared pool; receiveCallback hands it back right
		// after deserialising the packet.
		return ByteArrayPool.takeBuffer();
	}
	@Override
	public void internetRate(int typeVal, int byteLength)
	{
	}
	
	/**
	 * Payload of every acknowledgement and keep-alive packet, and the reply sent when the handler
	 * throws.
	 */
	private static final byte[] EMPTY_DATA = new byte[0];//空数据
	/**
	 * Id given to BUS_DATA_NOT_STATE packets; these are neither retransmitted nor looked up in any
	 * monitor.
	 */
	private static final UUID EMPTY_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");//空的UUID
	
	/**
	 * 发送命令时使用的无效命令码标记
	 */
	private static final int UDP_EMPTY_COMMAND_TYPE = -1;
	
	/**
	 * 发送回调数据时的等待时间（毫秒）
	 */
	private static final int SEND_CALLBACK_DATA_TIME = 2500;
	/**
	 * 接收到数据后等待的时间（毫秒）
	 */
	private static final int SEND_CALLBACK_WAIT_TIME = 500;
	
	/**
	 * 发送数据时每一包的长度（核心字节数）
	 */
	private static final int PACKET_KERNEL_SIZE_SEND = 1280;
	
	/**
	 * 是否需要在接收到数据后等待
	 */
	private static final boolean IsSendReceiveCallbackWait = false;
	
	/**
	 * Milliseconds, read on every check, so a change applies to the next check. With the default
	 * 8000: send monitors expire after 8000 ms without feedback, the retry check is 8000/2500+1 =
	 * 4, receive monitors are queued for removeER 16000 ms after their reply ends, and merge
	 * buffers are dropped after 32000 ms idle.
	 */
	private long timeout = 8000;
	
	/**
	 * 获取等待处理时间
	 * @return
	 */
	public long getTimeout()
	{
		return timeout;
	}
	/**
	 * 设置获取等待处理时间
	 * @param val
	 */
	public void setTimeout(long val)
	{
		this.timeout = val;
	}
	
	/**
	 * Socket监听数据发送对象
	 */
	private ISocketSend socketListener = null;
	
	/**
	 * 消息接收后等待回复队列执行对象
	 *
	 */
	public final class ReceiveCallbackWaitTask extends BaseQueueTaskExecute<ReceiveCallbackWaitTaskObject>
	{
		/**
		 * Keep-alive loop for a request being handled: while the receive monitor's state is still
		 * 0, it waits until 500 ms after the last feedback, then sends SYS_RECEIVE_CALLBACK_WAIT
		 * and re-enqueues itself. For example, an object dequeued 120 ms after the last feedback
		 * sleeps 380 ms. Once the handler's finally block sets state to 1, the object is not
		 * re-enqueued and the loop ends.
		 */
		@Override
		protected void run(ReceiveCallbackWaitTaskObject val)
		{
			if (0 == val.receiveMonitoring.state)
			{
				long ft = val.feedbackTime;
				long sleepTime = System.currentTimeMillis() - ft;//本次消息循环的等待时间
				if (SEND_CALLBACK_WAIT_TIME > sleepTime)
				{
					try {
						Thread.sleep(SEND_CALLBACK_WAIT_TIME - sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// Rechecked after the sleep because the handler may have finished meanwhile;
				// without it, one more keep-alive would follow the reply.
				if (0 == val.receiveMonitoring.state)
				{
					//加入后续循环
					super.enqueueQueue(val);
					//如果遇到等待发送命令是否执行的数据，则返回空发消息告诉服务端现在还在等待保持消息队列活跃状态
					val.service.sendSingle(val.packetId, val.clientIpEndPoint, SYS_RECEIVE_CALLBACK_WAIT, UDP_EMPTY_COMMAND_TYPE, val.packetDataCount, val.packetDataIndex, EMPTY_DATA);
					// Reset so the next round again waits a full 500 ms from this keep-alive.
					val.feedbackTime = System.currentTimeMillis();
				}
			}
		}
	}
	
	/**
	 * Retransmission loop for each tracked BUS_DATA or SYS_RECEIVE_CALLBACK chunk: run waits until
	 * 2500 ms after the last send and checks whether the chunk's listDIST slot is still nonzero;
	 * if so, exec resends the stored bytes and re-enqueues the object. With the default timeout
	 * the check is 4 >= sendRetryNumber, and sendSingle starts the count at 1, so a chunk that is
	 * never acknowledged goes out 5 times in total before the cycle stops.
	 */
	public final class ReceiveCallbackSendTask extends BaseQueueTaskExecute<ReceiveCallbackSendTaskObject>
	{
		/**
		 * 执行发送
		 * @param val
		 */
		private void exec(ReceiveCallbackSendTaskObject val)
		{
			// A false return is not acted on here; the next run sees isContinue false and ends the
			// cycle.
			val.isContinue = val.service.socketListener.send(val.clientIpEndPoint, val.packetSerializeData);
			val.sendDate = System.currentTimeMillis();
			val.sendRetryNumber++;
			//加入下一次发送
			super.enqueueQueue(val);
		}
		
		/**
		 * 运行发送
		 * @param val
		 */
		private void runControlTaskBySend(final ReceiveCallbackSendTaskObject val)
		{
			// For this side's own request chunks. If the send monitor is already gone (completed,
			// failed or expired), nothing is done and the object is simply not re-enqueued.
			if (val.isContinue)
			{
				UdpServiceSendMonitoring sm = null;
				UdpServiceSendMonitoring objKey = new UdpServiceSendMonitoring(val.packetId);
				synchronized (val.service.listSendMonitoring)
				{
					int objIndex = val.service.listSendMonitoring.indexOf(objKey);
					if (objIndex > -1)
					{
						sm = val.service.listSendMonitoring.get(objIndex);
					}
				}
				if (null != sm)
				{
					// Nonzero means no SYS_RECEIVE_WAIT or SYS_RECEIVE_CALLBACK_WAIT has zeroed
					// this chunk's slot yet, so it still needs resending.
					long feedbackTime = sm.listDIST[val.packetDataIndex];
					if (0 != feedbackTime)
					{
						if (((val.service.getTimeout() / SEND_CALLBACK_DATA_TIME) + 1) >= val.sendRetryNumber)
						{
							exec(val);
						}
						else
						{
							val.isContinue = false;
						}
					}
					else
					{
						// The chunk was acknowledged. If the monitor has had no feedback for over
						// 2000 ms the request is marked failed; otherwise the loop ends without
						// re-enqueueing.
						if (((System.currentTimeMillis() - 2000) > sm.feedbackTime))
						{
							val.isContinue = false;
						}
					}
				}
			}
			
			// -1 only takes effect if the monitor is not already 2 or -1;
			// updateUdpServiceSendMonitoring also wakes waiters and removes the monitor.
			if (!val.isContinue)
			{
				//标记发送失败
				val.service.updateUdpServiceSendMonitoring(val.packetId, -1, null);
			}
		}
		
		/**
		 * 运行接收
		 * @param val
		 */
		private void runControlTaskByReceive(final ReceiveCallbackSendTaskObject val)
		{
			// For reply chunks this side sends back. The slot is zeroed by the peer's
			// SYS_RECEIVE_CALLBACK_OVER. Once it is zero or the retry limit is reached, the cycle
			// stops and the id goes through remove and the delayed removeER. A missing monitor
			// just ends the cycle.
			if (val.isContinue)
			{
				UdpServiceReceiveMonitoring rm = val.service.listReceiveMonitoring.get(val.packetId);
				if (null != rm)
				{
					long feedbackTime = rm.listDIST[val.packetDataIndex];
					if (0 != feedbackTime)
					{
						if (((val.service.getTimeout() / SEND_CALLBACK_DATA_TIME) + 1) >= val.sendRetryNumber)
						{
							exec(val);
						}
						else
						{
							val.isContinue = false;
						}
					}
					else
					{
						val.isContinue = false;
					}
				}
			}
			
			if (!val.isContinue)
			{
				//最后移除
				boolean removeRM = false;
				synchronized (val.service.listReceiveMonitoring)
				{
					removeRM = val.service.listReceiveMonitoring.remove(val.packetId);
				}
				if (removeRM)
				{
					ReceiveMonitoringRemoveTaskObject rmrto = new ReceiveMonitoringRemoveTaskObject();
					// removeER for this id runs no earlier than 2 × timeout from now, 16000 ms by
					// default.
					rmrto.exeDate = System.currentTimeMillis() + (UdpService.this.getTimeout() * 2);
					rmrto.packetId = val.packetId;
					rmrto.service = val.service;
					val.service.receiveMonitoringRemoveTaskValue.enqueueQueue(rmrto);
				}
			}
		}

		/**
		 * Sleeps only what remains of 2500 ms since sendDate; for example, an object dequeued 300
		 * ms after a send sleeps 2200 ms. Only BUS_DATA and SYS_RECEIVE_CALLBACK objects are
		 * queued, so the else branch handles reply chunks.
		 */
		@Override
		protected void run(ReceiveCallbackSendTaskObject val)
		{
			long sleepTime = System.currentTimeMillis() - val.sendDate;//本次消息循环的等待时间
			if (SEND_CALLBACK_DATA_TIME > sleepTime)
			{
				NHelp.threadSleep(SEND_CALLBACK_DATA_TIME - sleepTime);
			}
			
			if (BUS_DATA == val.actType)
			{
				runControlTaskBySend(val);
			}
			else
			{
				runControlTaskByReceive(val);
			}
		}
	}
	
	/**
	 * Per-chunk retransmission state; packetSerializeData keeps the serialised packet, so resends
	 * skip rebuilding it.
	 */
	public final class ReceiveCallbackSendTaskObject
	{
		/**
		 * 是否继续处理下去
		 */
		public boolean isContinue = true;
		/**
		 * 动作指令（-1：控制命令，1：返回回调值）
		 */
		public int actType;

		public UdpService service;
		public IPEndPoint clientIpEndPoint;
		public UUID packetId;
		public int packetDataCount;
		public int packetDataIndex;
		public byte[] packetSerializeData;
		/**
		 * 执行次数
		 */
		public int sendRetryNumber;
		/**
		 * Time of the latest transmission and the base for the 2500 ms wait in run.
		 */
		public long sendDate;
	}
	
	/**
	 * 接收监视器的延迟删除队列
	 */
	private final ReceiveMonitoringRemoveTask receiveMonitoringRemoveTaskValue = new ReceiveMonitoringRemoveTask();
	
	/**
	 * 延迟删除队列
	 *
	 */
	public class ReceiveMonitoringRemoveTask extends BaseQueueTaskExecute<ReceiveMonitoringRemoveTaskObject>
	{
		/**
		 * Sleeps until exeDate, with no sleep if that time has passed, then calls removeER for the
		 * id under the dictionary lock.
		 */
		@Override
		protected void run(ReceiveMonitoringRemoveTaskObject val)
		{
			long sleepTime = val.exeDate - System.currentTimeMillis();//本次消息循环的等待时间
			if (0 < sleepTime)
			{
				NHelp.threadSleep(sleepTime);
			}

			synchronized (val.service.listReceiveMonitoring)
			{
				val.service.listReceiveMonitoring.removeER(val.packetId);
			}
		}
	}
	public class ReceiveMonitoringRemoveTaskObject
	{
		public UUID packetId;
		public UdpService service;
		public long exeDate;
	}
	
	/**
	 * Keep-alive state; receiveMonitoring is the same object whose state the handler path sets to
	 * 1, which stops the loop.
	 */
	public final class ReceiveCallbackWaitTaskObject
	{
		public ReceiveCallbackWaitTaskObject(
			UdpService service,
			UUID packetId,
			IPEndPoint clientIpEndPoint,
			int packetDataCount,
			int packetDataIndex,
			long feedbackTime,
			UdpServiceReceiveMonitoring receiveMonitoring
		)
		{
			this.service = service;
			this.packetId = packetId;
			this.clientIpEndPoint = clientIpEndPoint;
			this.packetDataCount = packetDataCount;
			this.packetDataIndex = packetDataIndex;
			this.feedbackTime = feedbackTime;
			this.receiveMonitoring = receiveMonitoring;
		}
		
		public UdpService service;
		public UUID packetId;
		public IPEndPoint clientIpEndPoint;
		public int packetDataCount;
		public int packetDataIndex;
		/**
		 * Time of the last feedback, initially the moment handling started.
		 */
		public long feedbackTime = 0;
		public UdpServiceReceiveMonitoring receiveMonitoring;
	}
	
	private final ReceiveCallbackWaitTask receiveCallbackWaitTaskValue = new ReceiveCallbackWaitTask();
	
	private final ReceiveCallbackSendTask receiveCallbackSendTaskValue = new ReceiveCallbackSendTask();
	
	/**
	 * 等待处理回复的总监视器（全局的监视，客户端发起给服务器）
	 */
	private final DictionaryER<UUID, UdpServiceReceiveMonitoring> listReceiveMonitoring = new DictionaryER<UUID, UdpServiceReceiveMonitoring>();
	/**
	 * 发送等待回复的监视器
	 */
	private final List<UdpServiceSendMonitoring> listSendMonitoring = new Vector<UdpServiceSendMonitoring>(16);
	/**
	 * 如果消息处理包过多，则对其进行合并
	 */
	private final Vector<UdpServicePecketMerge> listPacketMerge = new Vector<UdpServicePecketMerge>(8);
	
	/**
	 * UdpService
	 * @throws IOException 
	 */
	protected UdpService() throws IOException
	{
		this.init();
		
		//监听数据发送回调
    	NHelp.setTimerSchedule(new GlobalTimer.ThreadTaskRunnable()
		{
			// Every 128 ms, expires send monitors. A monitor whose feedbackTime is older than
			// timeout (for example 9000 ms ago with the default 8000) becomes -1 unless it already
			// reached 2; then its waiters are woken and it is removed. Entries are read by index,
			// with the size rechecked under the lock, because other threads add and remove entries
			// during the scan.
			@Override
			public void run(GlobalTimer.ThreadTask obj)
			{
				for (int i = 0; i < listSendMonitoring.size(); i++)
				{
					UdpServiceSendMonitoring usm = null;
					synchronized (listSendMonitoring)
					{
						if (listSendMonitoring.size() > i)
						{
							usm = listSendMonitoring.get(i);
						}
					}
					if (usm != null)
					{
						if ((System.currentTimeMillis() - getTimeout()) > usm.feedbackTime)
						{
							synchronized (usm)
							{
								if (usm.state != 2)
								{
									usm.state = -1;
								}
							}
							if (usm.state == 2 || usm.state == -1)
							{
								synchronized (usm)
								{
									usm.notifyWaitAll();
								}
								synchronized (listSendMonitoring)
								{
									listSendMonitoring.remove(usm);
								}
							}
						}
					}
				}
			}
		},
		128L, 128L);
    	
    	//清理合并包数据
    	NHelp.setTimerSchedule(new GlobalTimer.ThreadTaskRunnable()
		{
			// Every 16 s, drops merge buffers that have received no chunk for 4 × timeout,
			// together with the receive monitor of the same id. For example, a last chunk 40000 ms
			// ago with the default timeout gives 40000 − 32000 = 8000 > 0, so the buffer is
			// removed.
			@Override
			public void run(GlobalTimer.ThreadTask obj)
			{
				for (int i = 0; i < listPacketMerge.size(); i++)
				{
					UdpServicePecketMerge val = null;
					synchronized (listPacketMerge)
					{
						if (listPacketMerge.size() > i)
						{
							val = listPacketMerge.get(i);
						}
					}
					if (null != val)
					{
						long ts = System.currentTimeMillis() - (val.lastMergeDate.getTime() + (UdpService.this.getTimeout() * 4));
						if (0 < ts)
						{
							synchronized (listPacketMerge)
							{
								listPacketMerge.remove(val);
							}
							synchronized (listReceiveMonitoring)
							{
								listReceiveMonitoring.removeER(val.id);
							}
						}
					}
				}
			}
		},
		16000L, 16000L);
	}
	
	/**
	 * Initiation
	 * @throws IOException 
	 */
	private void init() throws IOException
	{
		SocketTypeEnum ste = getSocketType();
		if (ste == SocketTypeEnum.UDP)
		{
			this.socketListener = new UdpListener(this);
		}
		else
		{
			this.socketListener = new TcpListener(this);
		}
	}
	
	/**
	 * 获取动态的UID
	 * @return 动态返回UID
	 */
    protected abstract String getUid();
    /**
     * 获取动态的PWD
     * @return 动态返回PWD
     */
    protected abstract String getPwd();
    
    /**
     * Finds the send monitor by id, since equals compares only id. callbackData is overwritten on
     * every call, but state only changes while it is not yet 2 or -1, so a terminal state sticks.
     * On reaching 2 or -1, waiters in waitComplete are woken and the monitor leaves the list. For
     * example, state 1 updated to 2 stores the reply, notifies and removes the monitor.
     */
    private void updateUdpServiceSendMonitoring(UUID packetId, int state, byte[] data)
    {
    	UdpServiceSendMonitoring obj = null;
		UdpServiceSendMonitoring objKey = new UdpServiceSendMonitoring(packetId);
		synchronized (UdpService.this.listSendMonitoring)
		{
			int objIdx = UdpService.this.listSendMonitoring.indexOf(objKey);
			if (objIdx > -1)
			{
				obj = UdpService.this.listSendMonitoring.get(objIdx);
			}
		}
		if (null != obj)
		{
			boolean isRemove = false;
			synchronized (obj)
			{
				obj.callbackData = data;
				
				if (obj.state != 2 && obj.state != -1)
				{
					obj.state = state;
				}
				if (obj.state == 2 || obj.state == -1)
				{
					obj.notifyWaitAll();
					isRemove = true;
				}
			}
			if (isRemove)
			{
				synchronized (UdpService.this.listSendMonitoring)
				{
					UdpService.this.listSendMonitoring.remove(obj);
				}
			}
		}
    }
    
	/**
	 * 接收数据事件回调方法
	 * @param clientIpEndPoint 客户端数据地址信息
	 * @param receiveData 接收的数据
	 */
	@Override
    public void receiveCallback(IPEndPoint clientIpEndPoint, byte[] receiveData)
    {
		// The pooled buffer is returned whether or not the packet parses; packets that fail to
		// parse are dropped without reply.
		SocketPecket packet = new SocketPecket();
		boolean isDeserializeSuccess = packet.deserialize(receiveData);
		ByteArrayPool.returnBuffer(receiveData);
		if (isDeserializeSuccess)
		{
			receiveCallbackExecuteCore(clientIpEndPoint, packet);
		}
    }
	
	/**
	 * Handles one incoming chunk in this order: acknowledgements, monitor bookkeeping, duplicate
	 * detection for BUS_DATA, reassembly of multi-chunk data and replies, then the action for the
	 * packet type. Acknowledgements go out even for duplicates, so a lost acknowledgement is
	 * repeated when the peer retransmits.
	 */
	private void receiveCallbackExecuteCore(IPEndPoint clientIpEndPoint, SocketPecket packet)
	{
		// Stateless commands skip validation, acknowledgement and reassembly, and get no reply.
		if (BUS_DATA_NOT_STATE == packet.actType)
		{
			//不需要返回值的指令执行
			receiveCallbackDataHandleByNotState(clientIpEndPoint, packet.commandType, packet.data);
			return;
		}
		
		// Drops chunks with impossible indices, for example dataCount 3 with dataIndex 3.
		if (packet.dataCount < 1 || packet.dataIndex < 0 || packet.dataIndex >= packet.dataCount)
		{
			return;
		}
		
		if (BUS_DATA == packet.actType)
		{
			// Acknowledges the request chunk; the peer zeroes its listDIST slot on receipt, which
			// stops its retransmission.
			this.sendSingle(packet.id, clientIpEndPoint, SYS_RECEIVE_WAIT, UDP_EMPTY_COMMAND_TYPE, packet.dataCount, packet.dataIndex, EMPTY_DATA);
		}
		else if (SYS_RECEIVE_CALLBACK == packet.actType)
		{
			// Acknowledges a reply chunk so the peer's runControlTaskByReceive stops resending it.
			this.sendSingle(packet.id, clientIpEndPoint, SYS_RECEIVE_CALLBACK_OVER, UDP_EMPTY_COMMAND_TYPE, packet.dataCount, packet.dataIndex, EMPTY_DATA);
		}
		
		if (SYS_RECEIVE_WAIT == packet.actType || SYS_RECEIVE_CALLBACK_WAIT == packet.actType || SYS_RECEIVE_CALLBACK == packet.actType)
		{
			UdpServiceSendMonitoring obj = null;
			UdpServiceSendMonitoring objKey = new UdpServiceSendMonitoring(packet.id);
			synchronized (this.listSendMonitoring)
			{
				int objIdx = this.listSendMonitoring.indexOf(objKey);
				if (objIdx > -1)
				{
					obj = this.listSendMonitoring.get(objIdx);
				}
			}
			if (null != obj)
			{
				if (SYS_RECEIVE_CALLBACK == packet.actType)
				{
					// Sized from the first reply chunk to arrive; checked again under the lock so
					// two threads do not both allocate.
					if (null == obj.listDIRT)
					{
						synchronized (obj)
						{
							if (null == obj.listDIRT)
							{
								obj.listDIRT = new long[packet.dataCount];
							}
						}
					}
					// Guards against a later chunk with an index beyond the first chunk's
					// dataCount.
					if (packet.dataIndex < obj.listDIRT.length)
					{
						obj.listDIRT[packet.dataIndex] = System.currentTimeMillis();
					}
				}
				else
				{
					// A wait or keep-alive refreshes feedbackTime, which keeps the 128 ms timer
					// and the 2000 ms check from failing the request, and zeroes the chunk's slot
					// so its retransmission stops.
					obj.feedbackTime = System.currentTimeMillis();
					long[] dist = obj.listDIST;
					if (null != dist && packet.dataIndex < dist.length)
					{
						dist[packet.dataIndex] = 0;
					}
				}
			}
		}
		else if (SYS_RECEIVE_CALLBACK_OVER == packet.actType)
		{
			// Acknowledgement of one of this side's reply chunks; zeroing its slot ends that
			// chunk's retransmission.
			UdpServiceReceiveMonitoring obj = this.listReceiveMonitoring.get(packet.id);
			if (obj != null)
			{
				obj.feedbackTime = System.currentTimeMillis();
				long[] dist = obj.listDIST;
				if (null != dist && packet.dataIndex < dist.length)
				{
					dist[packet.dataIndex] = 0;
				}
			}
		}
		
		boolean isExists = false;
		UdpServiceReceiveMonitoring receiveMonitoring = null;
		if (BUS_DATA == packet.actType)
		{
			// Get-or-create runs under the lock, so concurrent chunks of one request share one
			// monitor.
			synchronized (this.listReceiveMonitoring)
			{
				receiveMonitoring = this.listReceiveMonitoring.get(packet.id);
				if (receiveMonitoring == null)
				{
					receiveMonitoring = new UdpServiceReceiveMonitoring(packet.id, packet.dataCount);
					this.listReceiveMonitoring.put(packet.id, receiveMonitoring);
				}
			}
			// The monitor may have been created by an earlier chunk with a smaller dataCount.
			if (packet.dataIndex >= receiveMonitoring.listDIRT.length)
			{
				return;
			}
			synchronized (receiveMonitoring)
			{
				// The first arrival stores a timestamp. A retransmitted chunk finds it set and is
				// marked a duplicate, so it is neither merged nor handled again.
				if (0 == receiveMonitoring.listDIRT[packet.dataIndex])
				{
					receiveMonitoring.listDIRT[packet.dataIndex] = System.currentTimeMillis();
				}
				else
				{
					isExists = true;
				}
			}
		}
		
		// isExists can only be true for a BUS_DATA duplicate; every other type continues.
		if (!isExists)
		{
			boolean canExecute = true;
			//只合并带数据的命令和回复包，确认和保持活跃的控制包不占合并的位置
			if (packet.dataCount > 1 && (BUS_DATA == packet.actType || SYS_RECEIVE_CALLBACK == packet.actType))
			{
				UdpServicePecketMerge obj = null;
				synchronized (this.listPacketMerge)
				{
					// A probe with the same id; indexOf finds the buffer because equals compares
					// only id.
					UdpServicePecketMerge key = UdpServicePecketMerge.getKey(packet.id);
					int idx = this.listPacketMerge.indexOf(key);
					if (idx > -1)
					{
						obj = this.listPacketMerge.get(idx);
					}
					if (null == obj)
					{
						obj = new UdpServicePecketMerge(packet.id, packet.dataCount);
						this.listPacketMerge.add(obj);
					}
				}
				if (packet.dataIndex >= obj.listPacket.length)
				{
					return;
				}
				// Refreshed so the 16 s cleanup timer measures idleness from the latest chunk.
				obj.listPacket[packet.dataIndex] = packet;
				obj.lastMergeDate = new Date();
				// When every slot is filled, the buffer leaves the list and this packet carries
				// the joined data. For example, a 3000-byte message in chunks of 1280, 1280 and
				// 440 proceeds only on whichever chunk arrives last.
				if (obj.isMergeOver())
				{
					synchronized (this.listPacketMerge)
					{
						this.listPacketMerge.remove(obj);
					}
					packet.data = obj.getData();
				}
				else
				{
					canExecute = false;//不需要做
				}
			}
			
			// Only a partial reply reaches here with a type in this list, and it marks the request
			// as received (state 1); a partial BUS_DATA does nothing.
			if (!canExecute)
			{
				if (SYS_RECEIVE_WAIT == packet.actType || SYS_RECEIVE_CALLBACK_WAIT == packet.actType || SYS_RECEIVE_CALLBACK == packet.actType)
				{
					updateUdpServiceSendMonitoring(packet.id, 1, null);
				}
			}
			else
			{
				if (SYS_RECEIVE_WAIT == packet.actType || SYS_RECEIVE_CALLBACK_WAIT == packet.actType)
				{
					updateUdpServiceSendMonitoring(packet.id, 1, null);
				}
				else if (SYS_RECEIVE_CALLBACK == packet.actType)
				{
					// The complete reply sets state 2 with its data, waking waitComplete.
					updateUdpServiceSendMonitoring(packet.id, 2, packet.data);
				}
				else if (BUS_DATA == packet.actType)
				{
					// The keep-alive task starts before the handler, so the peer hears
					// SYS_RECEIVE_CALLBACK_WAIT during long handling; it runs until the finally
					// below sets state to 1.
					ReceiveCallbackWaitTaskObject waitTaskObject = new ReceiveCallbackWaitTaskObject(
							this,
							packet.id,
							clientIpEndPoint,
							packet.dataCount,
							packet.dataIndex,
							System.currentTimeMillis(),
							receiveMonitoring);
					this.receiveCallbackWaitTaskValue.enqueueQueue(waitTaskObject);
					
					byte[] callbackData = null;
					try
					{
						callbackData = receiveCallbackDataHandle(clientIpEndPoint, packet.commandType, packet.data);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						// A throwing handler still produces a reply, an empty one, so the peer's
						// request completes.
						callbackData = EMPTY_DATA;
					}
					finally
					{
						receiveMonitoring.state = 1;
					}
					
					// The reply reuses the request id and passes the receive monitor, whose
					// listDIST then tracks the reply chunks for runControlTaskByReceive.
					this.sendSplit(receiveMonitoring, packet.id, clientIpEndPoint, SYS_RECEIVE_CALLBACK, UDP_EMPTY_COMMAND_TYPE, callbackData);
				}
			}
		}
	}

	/**
	 * 接收数据事件回调执行方法，用于处理解析出来的数据内容，返回值可返回自定义类型
	 * @param clientIpEndPoint 客户端信息
	 * @param commandType 命令信息类型
	 * @param receiveData 数据内容
	 * @return 
	 */
	protected abstract byte[] receiveCallbackDataHandle(IPEndPoint clientIpEndPoint, int commandType, byte[] receiveData);
	
	/**
	 * 接收数据事件回调执行方法，用于处理解析出来的数据内容，不返回值
	 * @param clientIpEndPoint 客户端信息
	 * @param commandType 命令信息类型
	 * @param receiveData 数据内容
	 */
	protected abstract void receiveCallbackDataHandleByNotState(IPEndPoint clientIpEndPoint, int commandType, byte[] receiveData);

    /**
     * 发送数据方法
     * @param targetIpEndPoint 目标地址
     * @param commandType 命令类型
     * @param sendData 发送数据
     * @return 获取发送监视对象，用于判断当前的状态//state：2.成功，1.客户端接收成功
     */
    public UdpServiceSendMonitoring send(IPEndPoint targetIpEndPoint, int commandType, byte[] sendData)
    {
    	// Each call gets a fresh random id. The returned monitor is already registered, so callers
    	// can call waitComplete and then read state and callbackData.
    	return this.sendSplit(null, UUID.randomUUID(), targetIpEndPoint, BUS_DATA, commandType, sendData);
    }
    
    /**
     * 发送数据方法
     * @param targetIpEndPoint 目标地址
     * @param commandType 命令类型
     * @param sendData 发送数据
     * @throws Exception
     */
    public void sendByNotState(IPEndPoint targetIpEndPoint, int commandType, byte[] sendData) throws Exception
    {
    	// Only single-chunk payloads are allowed, with no acknowledgement or retry; for example,
    	// 1280 bytes go out and 1281 throws.
    	if (sendData.length <= PACKET_KERNEL_SIZE_SEND)
		{
    		sendSingle(EMPTY_UUID, targetIpEndPoint, BUS_DATA_NOT_STATE, commandType, 1, 0, sendData);
		}
		else
		{
			throw new Exception(String.format("Send Length='%d' Overflow Max Length='%d' Error.", sendData.length, PACKET_KERNEL_SIZE_SEND));
		}
    }
    
    /**
     * 按包长度拆分数据后逐包发送
     * @param rm 接收监视器，可为null
     * @param id
     * @param targetIpEndPoint
     * @param actType
     * @param commandType
     * @param sendData
     * @return
     */
    private UdpServiceSendMonitoring sendSplit(UdpServiceReceiveMonitoring rm, UUID id, IPEndPoint targetIpEndPoint, int actType, int commandType, byte[] sendData)
    {
    	// Returned on both paths, but registered in listSendMonitoring only when rm is null, that
    	// is for outgoing requests; for replies, the receive monitor tracks the chunks instead.
    	UdpServiceSendMonitoring result = new UdpServiceSendMonitoring(id);
    	
    	int dataCount = 0;
    	int dataIndex = 0;
    	// Ceiling of length / 1280 with a minimum of one: 0 bytes gives 1 empty chunk, 2560 gives
    	// 2, and 3000 gives 2 + 1 = 3.
    	int count = (sendData.length / PACKET_KERNEL_SIZE_SEND);
		if (0 == count)
		{
			dataCount = 1;
		}
		else
		{
			if (count * PACKET_KERNEL_SIZE_SEND < sendData.length)
			{
				dataCount = count + 1;//如果大于整数倍，则需要加上这个块
			}
			else
			{
				dataCount = count;
			}
		}
		
		result.feedbackTime = System.currentTimeMillis();
		result.listDIST = new long[dataCount];
		if (rm == null)
		{
			//send 的监视器在发送前登记，否则先到的回复找不到它
			synchronized (this.listSendMonitoring)
			{
				this.listSendMonitoring.add(result);
			}
		}
		else
		{
			// A fresh listDIST replaces any earlier one on the receive monitor.
			rm.feedbackTime = System.currentTimeMillis();
			rm.listDIST = new long[dataCount];
		}
		
		if (1 == dataCount)
		{
			//发送前记录，先到的确认才能将其清零
			result.listDIST[dataIndex] = System.currentTimeMillis();
			if (rm != null)
			{
				rm.listDIST[dataIndex] = System.currentTimeMillis();
			}
			
			// The whole array is sent as the single chunk without copying.
			sendSingle(id, targetIpEndPoint, actType, commandType, dataCount, dataIndex, sendData);
			
			return result;
		}
		else
		{
			int readIndex = 0;
			int dataLength = 0;
			for (int i = 0; i < dataCount; i++)
			{
				dataIndex = i;
				// Full 1280-byte chunks, then the remainder; for 3000 bytes that is 1280, 1280,
				// 440.
				dataLength = (sendData.length - readIndex >= PACKET_KERNEL_SIZE_SEND) ? PACKET_KERNEL_SIZE_SEND : (sendData.length - readIndex);
				
				byte[] sendDataPacket = new byte[dataLength];
				System.arraycopy(sendData, readIndex, sendDataPacket, 0, dataLength);
				readIndex += dataLength;
				
				result.listDIST[dataIndex] = System.currentTimeMillis();
				if (rm != null)
				{
					rm.listDIST[dataIndex] = System.currentTimeMillis();
				}
				
				sendSingle(id, targetIpEndPoint, actType, commandType, dataCount, dataIndex, sendDataPacket);
			}
			return result;
		}
    }
	/**
	 * Serialises one chunk with the credentials from getUid and getPwd, and sends it. Only
	 * BUS_DATA and SYS_RECEIVE_CALLBACK chunks enter the retransmission queue, starting with
	 * sendRetryNumber 1 and the listener's result as isContinue. Acknowledgements and keep-alives
	 * are sent once.
	 */
	private void sendSingle(UUID id, IPEndPoint targetIpEndPoint, int actType, int commandType, int dataCount, int dataIndex, byte[] sendData)
	{
		 SocketPecket packet = new SocketPecket();
		 packet.udpUid = this.getUid();
		 packet.udpPwd = this.getPwd();
		 /*0：空指令，-1：控制命令，1.返回回调值，-2.不需要返回回调值，2.客户端等待服务器操作状态的指令，
		 9：控制命令返回数据包接收成功，3：服务器回复客户端数据接收成功*/
		 packet.actType = actType;
		 /*执行的命令类型*/
		 packet.commandType = commandType;
		 packet.id = id;
		 packet.dataCount = dataCount;
		 packet.dataIndex = dataIndex;
		 packet.dataLength = sendData.length;
		 packet.data = sendData;
		 
		 byte[] packetBytes = packet.serialize();
		 boolean isContinue = this.socketListener.send(targetIpEndPoint, packetBytes);
		 if (BUS_DATA == actType || SYS_RECEIVE_CALLBACK == actType)
		 {
			 ReceiveCallbackSendTaskObject rcsto = new ReceiveCallbackSendTaskObject();
			 rcsto.isContinue = isContinue;
			 rcsto.actType = actType;
			 rcsto.service = this;
			 rcsto.clientIpEndPoint = targetIpEndPoint;
			 rcsto.packetId = packet.id;
			 rcsto.packetDataCount = packet.dataCount;
			 rcsto.packetDataIndex = packet.dataIndex;
			 rcsto.packetSerializeData = packetBytes;
			 rcsto.sendRetryNumber++;
			 rcsto.sendDate = System.currentTimeMillis();
			 this.receiveCallbackSendTaskValue.enqueueQueue(rcsto);
		 }
	}
}
