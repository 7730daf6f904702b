/*
 * Integer act-type codes; BUS_DATA alone is negative, while the callback and wait codes are
 * positive: 1 to 3, then 9.
 */
package evratix.framework.udp;

public class UdpServiceActTypeConstant {
	public static final int BUS_DATA = -1;
	public static final int SYS_RECEIVE_CALLBACK = 1;
	public static final int SYS_RECEIVE_CALLBACK_WAIT = 2;
	public static final int SYS_RECEIVE_CALLBACK_OVER = 3;	
	
	public static final int SYS_RECEIVE_WAIT = 9;
}
