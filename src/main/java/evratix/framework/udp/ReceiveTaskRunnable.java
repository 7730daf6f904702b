/*
 * Captures one received payload with its sender address and target callback, so the delivery can
 * be queued on ReceiveTask and run later. Any Exception thrown by receiveCallback is printed and
 * swallowed here, so it never reaches ReceiveTask's runner.
 */
package evratix.framework.udp;

public class ReceiveTaskRunnable implements Runnable {
    private ISocketReceive _socketReceive;
    private IPEndPoint _clientIpEndPoint;
    private byte[] _receiveData;

    public ReceiveTaskRunnable(ISocketReceive socketReceive, IPEndPoint clientIpEndPoint, byte[] receiveData) {
        this._socketReceive = socketReceive;
        this._clientIpEndPoint = clientIpEndPoint;
        this._receiveData = receiveData;
    }

    @Override
    public void run() {
        //如果接收到有效的数据，则视为接收到的有效协议，然后通知调用方法
        try {
            this._socketReceive.receiveCallback(this._clientIpEndPoint, this._receiveData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
