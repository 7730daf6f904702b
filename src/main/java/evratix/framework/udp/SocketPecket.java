/*
 * Turns one message into bytes with ObjectBinaryOutput and reads it back with ObjectBinaryInput.
 * The message holds credentials, operation id, action type, command, and the count, index and
 * length of a data chunk. Both methods walk the fields in the same fixed order, so a field added
 * to one must go at the same position in the other.
 */
package evratix.framework.udp;

import java.io.Serializable;
import java.util.UUID;

import evratix.framework.io.MemoryStream;
import evratix.framework.runtime.serialization.ObjectBinaryInput;
import evratix.framework.runtime.serialization.ObjectBinaryOutput;

public class SocketPecket implements Serializable {
    /// <summary>
    /// UDP用户名称
    /// </summary>
    public String udpUid;
    /// <summary>
    /// UDP用户密码
    /// </summary>
    public String udpPwd;
    /// <summary>
    /// 命令类型
    /// </summary>
    public int commandType;
    /// <summary>
    /// 数据总条数
    /// </summary>
    public int dataCount;
    /// <summary>
    /// 索引
    /// </summary>
    public int dataIndex;
    /// <summary>
    /// 需要读取多少数据
    /// </summary>
    public int dataLength;
    /// <summary>
    /// 逻辑上发送的数据
    /// </summary>
    public byte[] data;

    /// <summary>
    /// 当前一次操作标识
    /// </summary>
    public UUID id;
    /// <summary>
    /// 当前一次动作标识
    /// </summary>
    public int actType;

    /// <summary>
    /// 对象序列化
    /// </summary>
    /// <returns>保存后的字节</returns>
    public byte[] serialize() {
        // Stays null when writing fails, so callers must check for null rather than an empty
        // array.
        byte[] result = null;

        MemoryStream ms = null;
        ObjectBinaryOutput binOut = null;
        try {
            //序列化主数据
            ms = new MemoryStream();
            binOut = new ObjectBinaryOutput(ms);
            //序列化用户名和密码
            binOut.writeUTF(this.udpUid);
            binOut.writeUTF(this.udpPwd);

            binOut.writeGuid(this.id);
            binOut.writeInt32(this.actType);

            //数据
            binOut.writeInt32(this.commandType);
            binOut.writeInt32(this.dataCount);
            binOut.writeInt32(this.dataIndex);
            binOut.writeInt32(this.dataLength);
            // deserialize reads data back as exactly dataLength bytes, so dataLength has to agree
            // with the bytes written for data here.
            binOut.writeBytes(this.data);

            result = ms.toByteArray();

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (binOut != null) {
                binOut.close();
            }
            if (ms != null) {
                ms.close();
            }
        }
        return result;
    }

    /// <summary>
    /// 字节反系列化对象
    /// </summary>
    /// <param name="val">字节值</param>
    /// <returns>反系列化是否成功</returns>
    public boolean deserialize(byte[] val) {
        // Any exception while reading, including a null val failing on val.length, returns false;
        // fields read before the failure keep their new values, so the object is left partly
        // overwritten.
        boolean result = true;

        MemoryStream ms = null;
        ObjectBinaryInput binIn = null;
        try {

            //反序列化主数据
            ms = new MemoryStream(val, 0, val.length);
            binIn = new ObjectBinaryInput(ms);
            //用户名和密码
            this.udpUid = binIn.readUTF();
            this.udpPwd = binIn.readUTF();

            this.id = binIn.readGuid();
            this.actType = binIn.readInt32();

            //数据
            this.commandType = binIn.readInt32();
            this.dataCount = binIn.readInt32();
            this.dataIndex = binIn.readInt32();
            this.dataLength = binIn.readInt32();
            this.data = binIn.readBytes(this.dataLength);

        } catch (Exception ex) {
            result = false;
            ex.printStackTrace();

        } finally {
            if (binIn != null) {
                binIn.close();
            }
            if (ms != null) {
                ms.close();
            }
        }
        return result;
    }
}
