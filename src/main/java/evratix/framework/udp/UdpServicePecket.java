/*
 * Carries a UDP packet's credentials, UUID, type codes, chunk counters and payload, and converts
 * them to and from bytes with the framework's binary streams. deserialize reads fields in exactly
 * the order serialize writes them, so both must change together. Errors are logged, not thrown:
 * serialize then returns null, deserialize false.
 */
package evratix.framework.udp;

import java.io.Serializable;
import java.util.UUID;

import evratix.framework.commonModel.Log;
import evratix.framework.io.MemoryStream;
import evratix.framework.runtime.serialization.ObjectBinaryInput;
import evratix.framework.runtime.serialization.ObjectBinaryOutput;

public class UdpServicePecket implements Serializable{
	public String udpUid;
	public String udpPwd;
	public UUID id;
	public int actType;
	public int commandType;
	public int dataCount;
	public int dataIndex;
	public int dataLength;
	public byte[] data;

	public byte[] serialize(){
		byte[] result = null;
		MemoryStream ms = null;	
		ObjectBinaryOutput binOut = null;
		
		try{
			ms = new MemoryStream();
			binOut = new ObjectBinaryOutput(ms);
			
			binOut.writeUTF(udpUid);
			binOut.writeUTF(udpPwd);
			binOut.writeGuid(id);
			binOut.writeInt32(actType);
			binOut.writeInt32(commandType);
			
			binOut.writeInt32(dataCount);
			binOut.writeInt32(dataIndex);
			binOut.writeInt32(dataLength);			
			// deserialize reads back exactly dataLength bytes here, so dataLength should equal
			// data's length.
			binOut.writeBytes(data);
			result = ms.toByteArray();
		}
		catch(Exception ex){
			Log.value.write(ex);
		}
		finally{
			if(binOut != null)
				binOut.close();
			if(ms != null)
				ms.close();
		}
		
		return result;
	}
	
	public boolean deserialize(byte[] bytes){
		boolean result = true;
		MemoryStream ms = null;	
		ObjectBinaryInput binIn = null;
		
		try{
			// A null array throws here inside the try, so it is logged and reported as false.
			ms = new MemoryStream(bytes,0,bytes.length);
			binIn = new ObjectBinaryInput(ms);
			
			udpUid = binIn.readUTF();
			udpPwd = binIn.readUTF();
			id = binIn.readGuid();
			actType = binIn.readInt32();
			commandType = binIn.readInt32();
			
			dataCount = binIn.readInt32();
			dataIndex = binIn.readInt32();			
			dataLength = binIn.readInt32();
			// Rejects negative or oversized lengths before reading; a 40-byte buffer claiming 500
			// bytes fails here.
			if(dataLength < 0 || dataLength > bytes.length){
				throw new IllegalArgumentException("Invalid data length: " + dataLength);
			}
			data = binIn.readBytes(dataLength);
		}
		catch(Exception ex){
			// Fields read before the failure keep their new values.
			result = false;
			Log.value.write(ex);
		}
		finally{
			if(binIn != null)
				binIn.close();
			if(ms != null)
				ms.close();
		}
		
		return result;
	}
}
