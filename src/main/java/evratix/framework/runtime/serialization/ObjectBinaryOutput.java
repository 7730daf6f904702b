/*
 * Writes objects and primitive values to one binary writer, little-endian for the public
 * constructor. writeObject goes to an ObjectBinarySerializer built over the same writer, and each
 * primitive write calls the writer directly, so both kinds land in one byte sequence in call
 * order. The public constructor gives the serializer a new ContextData, so reference tables start
 * empty for each output. flush, close and dispose pass through to the writer.
 */
package evratix.framework.runtime.serialization;

import java.math.BigDecimal;
import java.util.UUID;

import evratix.framework.io.IBinaryWriter;
import evratix.framework.io.IStream;
import evratix.framework.io.StreamBinaryWriter;
import evratix.framework.system.BitConverter;
import evratix.framework.system.ByteOrder;
import evratix.framework.system.DateTime;

/**
 * Writes objects through ObjectBinarySerializer and primitives straight to the wrapped writer.
 */
public class ObjectBinaryOutput implements IObjectBinaryWriter {

	/**
	 * Shared with mSerializer; interleaved object and primitive writes appear in the stream in the
	 * order they are made.
	 */
	private final IBinaryWriter mWriter;
	private final ObjectBinarySerializer mSerializer;

	public ObjectBinaryOutput(IStream output) {
		// A new ContextData means no references are shared with any other output.
		this(new StreamBinaryWriter(output, BitConverter.littleEndian), new ObjectBinarySerializer.ContextData());
	}

	/**
	 * The nested payload writer of ObjectBinarySerializer; it shares the reference tables.
	 */
	/*package*/ ObjectBinaryOutput(IBinaryWriter writer, ObjectBinarySerializer.ContextData context) {
		mWriter = writer;
		// The serializer writes to the same writer object as the primitive methods of this class.
		mSerializer = new ObjectBinarySerializer(writer, context);
	}

	@Override
	public void writeObject(Object obj) {
		mSerializer.writeObject(obj);
	}

	@Override
	public void writeBoolean(boolean value) {
		mWriter.writeBoolean(value);
	}

	@Override
	public void writeByte(byte value) {
		mWriter.writeByte(value);
	}

	@Override
	public void writeBytes(byte[] buffer) {
		mWriter.writeBytes(buffer);
	}

	@Override
	public void writeBytes(byte[] buffer, int index, int count) {
		mWriter.writeBytes(buffer, index, count);
	}

	@Override
	public void writeChar(char value) {
		mWriter.writeChar(value);
	}

	@Override
	public void writeDouble(double value) {
		mWriter.writeDouble(value);
	}

	@Override
	public void writeDateTime(DateTime value) {
		mWriter.writeDateTime(value);
	}

	@Override
	public void writeSingle(float value) {
		mWriter.writeSingle(value);
	}

	@Override
	public void writeDecimal(BigDecimal value) {
		mWriter.writeDecimal(value);
	}

	@Override
	public void writeInt16(short value) {
		mWriter.writeInt16(value);
	}

	@Override
	public void writeInt32(int value) {
		mWriter.writeInt32(value);
	}

	@Override
	public void writeInt64(long value) {
		mWriter.writeInt64(value);
	}

	@Override
	public void writeGuid(UUID value) {
		mWriter.writeGuid(value);
	}

	@Override
	public void writeUTF(String value) {
		mWriter.writeUTF(value);
	}

	@Override
	public ByteOrder byteOrder() {
		return mWriter.byteOrder();
	}

	@Override
	public void flush() {
		mWriter.flush();
	}

	@Override
	public void close() {
		mWriter.close();
	}

	@Override
	public void dispose() {
		mWriter.dispose();
	}
}
