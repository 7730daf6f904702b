/*
 * Reads objects and primitive values from one binary reader, little-endian for both public
 * constructors. readObject goes to an ObjectBinaryDeserializer built over that same reader, while
 * each primitive read calls the reader directly, so object and primitive reads can be mixed and
 * always advance one shared position. Each public constructor gives the deserializer a new
 * ContextData, so reference tables never carry over between two inputs made that way. Stream
 * control calls (close, dispose, available, skip) pass through to the reader.
 */
package evratix.framework.runtime.serialization;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.UUID;

import evratix.framework.io.IBinaryReader;
import evratix.framework.io.IStream;
import evratix.framework.io.InputStreamBinaryReader;
import evratix.framework.io.StreamBinaryReader;
import evratix.framework.system.BitConverter;
import evratix.framework.system.ByteOrder;
import evratix.framework.system.DateTime;

/**
 * Reads objects through ObjectBinaryDeserializer, which resolves remote class aliases with
 * RuntimeConfigClassResolver.DEFAULT, and primitives straight from the wrapped reader.
 */
public class ObjectBinaryInput implements IObjectBinaryReader {

	/**
	 * Shared with mDeserializer, so reads through either one move the same stream position.
	 */
	private final IBinaryReader mReader;
	private final ObjectBinaryDeserializer mDeserializer;

	public ObjectBinaryInput(IStream input) {
		// A new ContextData means reference tables start empty for this input.
		this(new StreamBinaryReader(input, BitConverter.littleEndian), new ObjectBinaryDeserializer.ContextData());
	}

	public ObjectBinaryInput(InputStream input) {
		this(new InputStreamBinaryReader(input, BitConverter.littleEndian), new ObjectBinaryDeserializer.ContextData());
	}

	/**
	 * The nested payload reader of ObjectBinaryDeserializer; it shares the reference tables.
	 */
	/*package*/ ObjectBinaryInput(IBinaryReader reader, ObjectBinaryDeserializer.ContextData context) {
		mReader = reader;
		// The deserializer reads from the same reader object as the primitive methods of this
		// class.
		mDeserializer = new ObjectBinaryDeserializer(reader, RuntimeConfigClassResolver.DEFAULT, context);
	}

	@Override
	public Object readObject() {
		// Delegates with null, so the no-argument form and readObject(null) behave identically.
		return readObject(null);
	}

	@Override
	public Object readObject(Object obj) {
		// The argument is passed to the deserializer unchanged.
		return mDeserializer.readObject(obj);
	}

	@Override
	public boolean readBoolean() {
		return mReader.readBoolean();
	}

	@Override
	public byte readByte() {
		return mReader.readByte();
	}

	@Override
	public int readBytes(byte[] buffer, int index, int count) {
		// Returns the count reported by the reader, which callers check because it may be less
		// than count.
		return mReader.readBytes(buffer, index, count);
	}

	@Override
	public byte[] readBytes(int count) {
		return mReader.readBytes(count);
	}

	@Override
	public char readChar() {
		return mReader.readChar();
	}

	@Override
	public double readDouble() {
		return mReader.readDouble();
	}

	@Override
	public BigDecimal readDecimal() {
		return mReader.readDecimal();
	}

	@Override
	public DateTime readDateTime() {
		return mReader.readDateTime();
	}

	@Override
	public float readSingle() {
		return mReader.readSingle();
	}

	@Override
	public short readInt16() {
		return mReader.readInt16();
	}

	@Override
	public int readInt32() {
		return mReader.readInt32();
	}

	@Override
	public long readInt64() {
		return mReader.readInt64();
	}

	@Override
	public String readUTF() {
		return mReader.readUTF();
	}

	@Override
	public UUID readGuid() {
		return mReader.readGuid();
	}

	@Override
	public ByteOrder byteOrder() {
		return mReader.byteOrder();
	}

	@Override
	public void close() {
		mReader.close();
	}

	@Override
	public void dispose() {
		mReader.dispose();
	}

	@Override
	public long available() {
		return mReader.available();
	}

	@Override
	public long skip(long offset) {
		return mReader.skip(offset);
	}
}
