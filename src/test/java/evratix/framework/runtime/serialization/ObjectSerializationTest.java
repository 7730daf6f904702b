/*
 * Tests for the object serializer through ObjectBinaryOutput and ObjectBinaryInput. write, read
 * and roundTrip put each value through a MemoryStream. One array carries every supported kind of
 * value: primitives, repeated and empty strings, null, decimals, dates, GUIDs, int enums, arrays,
 * lists, maps, list subclasses, objects with inheritance and cycles, IBinarySerializable types,
 * runtime types, DBNull and Class objects. Further tests check refused values, unknown type names,
 * remote class aliases given by name or by annotation, and class loaders registered by name. Alias
 * registration goes into RuntimeConfigClassResolver before the matching read.
 */
package evratix.framework.runtime.serialization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

import evratix.framework.commonModel.NHelp;
import evratix.framework.io.MemoryStream;
import evratix.framework.io.StreamBinaryWriter;
import evratix.framework.runtime.InvokeContext;
import evratix.framework.runtime.RuntimeError;
import evratix.framework.system.ClassLoaderManager;
import evratix.framework.system.DBNull;
import evratix.framework.system.DateTime;
import evratix.framework.system.IIntEnumValue;
import evratix.framework.system.NotSupportedException;

public class ObjectSerializationTest {

	static class Person implements Serializable {
		int age;
		String name;
		DateTime born;
	}

	/**
	 * Base and Derived check that inherited fields come back and that the two-way next references
	 * stay one cycle.
	 */
	static class Base implements Serializable {
		long id;
	}

	static class Derived extends Base {
		String label;
		Derived next;
	}

	/**
	 * A list subclass, to check that the subclass, not ArrayList, comes back.
	 */
	static class Names extends ArrayList<String> {
	}

	/**
	 * Writes its own data; readObjectData must read the same values in the same order.
	 */
	static class Point implements IBinarySerializable {
		int x;
		String tag;

		@Override
		public void readObjectData(IObjectBinaryReader reader) {
			x = reader.readInt32();
			tag = (String) reader.readObject();
		}

		@Override
		public void writeObjectData(IObjectBinaryWriter writer) {
			writer.writeInt32(x);
			writer.writeObject(tag);
		}
	}

	/**
	 * Enum with explicit int values, unlike Plain below, which the writer refuses.
	 */
	enum Color implements IIntEnumValue {
		RED(5), BLUE(9);

		private final int mValue;

		Color(int value) {
			mValue = value;
		}

		@Override
		public int value() {
			return mValue;
		}
	}

	static class NotSerializable {
	}

	enum Plain {
		A
	}

	static class Remote implements Serializable {
		int x;
		int y;
	}

	@RemoteClassAlias("Server.Models.Tagged, ServerAssembly")
	static class Tagged implements Serializable {
		int x;
		int y;
	}

	public static byte[] write(Object value) {
		MemoryStream out = new MemoryStream();
		new ObjectBinaryOutput(out).writeObject(value);
		return out.toByteArray();
	}

	public static Object roundTrip(Object value) {
		return read(write(value));
	}

	public static Object read(byte[] bytes) {
		// A fresh MemoryStream over the whole array, so reading starts at position zero.
		return new ObjectBinaryInput(new MemoryStream(bytes, 0, bytes.length)).readObject();
	}

	@Test
	public void serializableObjectReadsBackFieldByField() {
		Person person = new Person();
		person.age = 42;
		person.name = "Ada";
		person.born = new DateTime(1815, 12, 10, 8, 30, 0);

		Person back = (Person) roundTrip(person);

		assertEquals(42, back.age);
		assertEquals("Ada", back.name);
		assertEquals(person.born, back.born);
	}

	@Test
	public void everyValueKindReadsBack() {
		UUID guid = UUID.randomUUID();
		DateTime date = new DateTime(2024, 2, 29, 23, 59, 58, 7);
		Names names = new Names();
		names.add("a");
		names.add("");
		names.add("a");
		Map<Object, Object> map = new HashMap<>();
		map.put("k", 1);
		Base base = new Base();
		base.id = 1;
		Derived first = new Derived();
		first.id = 2;
		first.label = "first";
		Derived second = new Derived();
		second.id = 3;
		second.label = "second";
		// first and second point at each other, so a reader without shared references would loop
		// or split them.
		first.next = second;
		second.next = first;
		Point point = new Point();
		point.x = -4;
		point.tag = "first";
		InvokeContext context = new InvokeContext();
		context.setMethodName("add");
		context.setArguments(new Object[] { 2, "x" });
		RuntimeError error = new RuntimeError(new IllegalStateException("broken"), false);

		Object[] values = { true, false, (byte) 7, 'c', (short) -3, 0, 123456, 9L, 1.5f, 2.25d, "rep", "rep", "",
				null, new BigDecimal("-12.345"), date, guid, Color.BLUE, new int[] { 1, -2, 3 },
				new String[] { "x", "", "x", null }, new ArrayList<>(List.of(1, "y")), map, names, base, first,
				second, point, context, error, DBNull.VALUE, Derived.class };

		Object[] back = (Object[]) roundTrip(values);

		assertEquals(values.length, back.length);
		// Indexes 0 to 17, true up to Color.BLUE, compare by equals; the rest need checks by hand.
		for (int i = 0; i < 18; i++) {
			assertEquals("index " + i, values[i], back[i]);
		}
		assertArrayEquals(new int[] { 1, -2, 3 }, (int[]) back[18]);
		assertArrayEquals(new String[] { "x", "", "x", null }, (String[]) back[19]);
		assertEquals(List.of(1, "y"), back[20]);
		assertEquals(map, back[21]);
		assertEquals(Names.class, back[22].getClass());
		assertEquals(names, back[22]);
		assertEquals(1L, ((Base) back[23]).id);
		Derived firstBack = (Derived) back[24];
		assertEquals(2L, firstBack.id);
		assertEquals("first", firstBack.label);
		// assertSame shows the reference was shared, not copied: element 25 is the object
		// first.next points to.
		assertSame(back[25], firstBack.next);
		assertSame(firstBack, firstBack.next.next);
		assertEquals(3L, firstBack.next.id);
		Point pointBack = (Point) back[26];
		assertEquals(-4, pointBack.x);
		assertEquals("first", pointBack.tag);
		InvokeContext contextBack = (InvokeContext) back[27];
		assertEquals("add", contextBack.getMethodName());
		assertArrayEquals(new Object[] { 2, "x" }, contextBack.getArguments());
		RuntimeError errorBack = (RuntimeError) back[28];
		assertEquals("broken", errorBack.getMessage());
		// The error keeps the exception class name as its source.
		assertEquals(IllegalStateException.class.getName(), errorBack.getSource());
		// DBNull reads back as the same singleton object.
		assertSame(DBNull.VALUE, back[29]);
		assertSame(Derived.class, back[30]);
	}

	@Test
	public void binarySerializableThroughNHelp() {
		Point point = new Point();
		point.x = 12;
		point.tag = "p";

		Point back = (Point) NHelp.getDeserialize(NHelp.getSerializable(point));

		assertEquals(12, back.x);
		assertEquals("p", back.tag);
	}

	@Test
	public void unsupportedValuesAndStreamsThrow() {
		// A plain object in an array and an enum without int values must both be refused.
		Object[] unwritable = { new Object[] { new NotSerializable() }, Plain.A };
		for (Object value : unwritable) {
			try {
				write(value);
				fail("written: " + value);
			} catch (NotSupportedException expected) {
			}
		}

		MemoryStream unknownType = new MemoryStream();
		StreamBinaryWriter writer = new StreamBinaryWriter(unknownType);
		writer.writeByte((byte) 14);
		writer.writeByte((byte) 10);
		writer.writeUTF("No.Such.Type, Nowhere");
		// One stream names a type that does not exist and one is a single byte the reader rejects;
		// both must throw NotSupportedException.
		byte[][] unreadable = { unknownType.toByteArray(), { 99 } };
		for (byte[] bytes : unreadable) {
			try {
				read(bytes);
				fail("read: " + bytes[0]);
			} catch (NotSupportedException expected) {
			}
		}
	}

	/** A field-wise object of the named server type with fields x = 3 and y = 4. */
	static byte[] foreignObject(String typeName) {
		MemoryStream stream = new MemoryStream();
		StreamBinaryWriter writer = new StreamBinaryWriter(stream);
		writer.writeByte((byte) 13);
		writer.writeByte((byte) 15);
		writer.writeByte((byte) 14);
		writer.writeByte((byte) 10);
		// The server type name, which the reader resolves through registered aliases.
		writer.writeUTF(typeName);
		// Field count 2, matching the two field names written next.
		writer.writeInt32(2);
		writer.writeByte((byte) 10);
		writer.writeUTF("x");
		writer.writeByte((byte) 10);
		writer.writeUTF("y");
		writer.writeByte((byte) 107);
		writer.writeByte((byte) 5);
		// Values come in the order the names were written: x = 3, then y = 4.
		writer.writeInt32(3);
		writer.writeByte((byte) 5);
		writer.writeInt32(4);
		return stream.toByteArray();
	}

	@Test
	public void remoteClassAliasesResolveForeignTypeNames() {
		// Maps the foreign name to Remote explicitly, before the read that needs it.
		RuntimeConfigClassResolver.registeRemoteClassAlias("Server.Models.Point, ServerAssembly", Remote.class);
		Remote remote = (Remote) read(foreignObject("Server.Models.Point, ServerAssembly"));
		assertEquals(3, remote.x);
		assertEquals(4, remote.y);

		// Registering by class takes the foreign name from the RemoteClassAlias annotation on
		// Tagged.
		RuntimeConfigClassResolver.registeRemoteClassAlias(Tagged.class);
		Tagged tagged = (Tagged) read(foreignObject("Server.Models.Tagged, ServerAssembly"));
		assertEquals(4, tagged.y);
	}

	@Test
	public void classLoadersRegisterByName() {
		ClassLoader loader = getClass().getClassLoader();
		// An unregistered name yields null.
		assertNull(ClassLoaderManager.getClassLoader("test-loader"));

		ClassLoaderManager.registeClassLoader("test-loader", loader);
		assertSame(loader, ClassLoaderManager.getClassLoader("test-loader"));

		ClassLoaderManager.unregisteClassLoader("test-loader");
		// After unregistering, the name yields null again.
		assertNull(ClassLoaderManager.getClassLoader("test-loader"));
	}
}
