/*
 * Tests the system helpers. EnumUtility is checked for finding constants by name, value and
 * ordinal, and Activator for naming, loading and creating classes. One of those classes is
 * compiled while the test runs and can be found only through a loader registered with
 * ClassLoaderManager. CloneUtility and InvokeContext are checked for deep copies. Counter is the
 * test's own ICloneable: a copy that is a new instance with the same count shows that cloning went
 * through cloneInstance. The plug-in test calls the system Java compiler, so it needs a JDK, where
 * ToolProvider.getSystemJavaCompiler does not return null.
 */
package evratix.framework.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.Test;

import evratix.framework.io.MemoryStream;
import evratix.framework.runtime.ApplicationRuntimeException;
import evratix.framework.runtime.InvokeContext;
import evratix.framework.runtime.RuntimeError;
import evratix.framework.runtime.serialization.ObjectBinaryInput;
import evratix.framework.runtime.serialization.ObjectBinaryOutput;
import evratix.framework.runtime.serialization.ObjectSerializationTest;

public class TypesTest {

	public static class Counter implements ICloneable {
		int count;

		@Override
		public Object cloneInstance() {
			// Returns a new instance with the same count, so a caller can tell a copy (not the
			// same object, equal count) from a shared reference.
			Counter copy = new Counter();
			copy.count = count;
			return copy;
		}
	}

	@Test
	public void enumsParseByNameValueAndOrdinal() {
		assertSame(DateTimeKind.UTC, EnumUtility.parse(DateTimeKind.class, "UTC"));
		// Matching by name is case-sensitive unless the third argument is true.
		assertNull(EnumUtility.parse(DateTimeKind.class, "utc"));
		assertSame(DateTimeKind.UTC, EnumUtility.parse(DateTimeKind.class, "utc", true));
		// An unknown name gives null even when case is ignored; it does not throw.
		assertNull(EnumUtility.parse(DateTimeKind.class, "GMT", true));
		assertSame(DateTimeKind.LOCAL, EnumUtility.parseValue(DateTimeKind.class, 2));
		// No constant has value 7, so parseValue gives null.
		assertNull(EnumUtility.parseValue(DateTimeKind.class, 7));
		assertSame(DateTimeKind.UNSPECIFIED, EnumUtility.parseOrdinal(DateTimeKind.class, 0));
		// A class that is not an enum gives null.
		assertNull(EnumUtility.parseOrdinal(String.class, 0));
		assertArrayEquals(DateTimeKind.values(), (DateTimeKind[]) EnumUtility.getValues(DateTimeKind.class));
		assertArrayEquals(new String[] { "UNSPECIFIED", "UTC", "LOCAL" }, EnumUtility.getNames(DateTimeKind.class));
	}

	@Test
	public void activatorNamesLoadsAndCreatesClasses() throws Exception {
		// For a class from the test's own loader, the name gets a comma and a loader part after
		// the class name.
		String name = Activator.getClassName(Counter.class);
		assertTrue(name, name.startsWith(Counter.class.getName() + ","));
		// A JDK class keeps its plain name.
		assertEquals("java.lang.String", Activator.getClassName(String.class));

		assertSame(Counter.class, Activator.getClass(name));
		assertTrue(Activator.newInstance(name) instanceof Counter);
		assertTrue(Activator.newInstance(Counter.class) instanceof Counter);
		// Unknown names give null from both getClass and newInstance instead of throwing.
		assertNull(Activator.getClass("no.such.Type,nowhere"));
		assertNull(Activator.newInstance("no.such.Type"));

		// A class that only a registered loader holds is found under its "class,loader" name.
		Path dir = Files.createTempDirectory("plug");
		// The source goes under a plug folder that matches its package. With no -d option, javac
		// writes plug/Gadget.class beside it, which is where the URL loader rooted at dir looks.
		Path source = Files.createDirectories(dir.resolve("plug")).resolve("Gadget.java");
		Files.writeString(source, "package plug; public class Gadget implements java.io.Serializable"
				+ " { public int size; public String label; }");
		// run gives 0 on success; the null streams make it use System.in, System.out and
		// System.err.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.toString()));
		URLClassLoader loader = new URLClassLoader(new URL[] { dir.toUri().toURL() });
		Class<?> gadgetClass = loader.loadClass("plug.Gadget");
		String gadgetName = Activator.getClassName(gadgetClass);
		// The loader part of the name is the loader's class name.
		assertEquals("plug.Gadget,java.net.URLClassLoader", gadgetName);
		// Before registration, the name does not resolve, since the application loader cannot see
		// the temporary folder.
		assertNull(Activator.getClass(gadgetName));
		ClassLoaderManager.registeClassLoader(loader);
		try {
			assertSame(gadgetClass, Activator.getClass(gadgetName));
			Object gadget = gadgetClass.getConstructor().newInstance();
			gadgetClass.getField("size").setInt(gadget, 3);
			gadgetClass.getField("label").set(gadget, "dial");
			// The serialized copy must be rebuilt as the same Gadget class from the registered
			// loader, with both field values kept.
			Object copy = ObjectSerializationTest.roundTrip(gadget);
			assertSame(gadgetClass, copy.getClass());
			assertEquals(3, gadgetClass.getField("size").getInt(copy));
			assertEquals("dial", gadgetClass.getField("label").get(copy));
		} finally {
			// Unregistering in finally keeps the loader from staying registered after the test,
			// even when an assertion fails.
			ClassLoaderManager.unregisteClassLoader(loader);
		}
	}

	@Test
	public void copiesCloneWhatIsCloneable() {
		Counter counter = new Counter();
		counter.count = 3;
		// cloneArray clones ICloneable elements, keeps others such as the String as the same
		// reference, and leaves nulls as null.
		Object[] copy = CloneUtility.cloneArray(new Object[] { counter, "shared", null });
		assertNotSame(counter, copy[0]);
		assertEquals(3, ((Counter) copy[0]).count);
		assertSame("shared", copy[1]);
		assertNull(copy[2]);

		InvokeContext context = new InvokeContext();
		context.setRemoteEndPoint("calc");
		context.setMethodName("add");
		context.setArguments(new Object[] { counter });
		context.setInnerException(new RuntimeError(new ApplicationRuntimeException(7, "refused"), true));
		// The copy is expected to be deep: the Counter argument is cloned, and the inner error is
		// a new object that keeps its code, message and stack trace.
		InvokeContext contextCopy = (InvokeContext) context.cloneInstance();
		assertEquals("add", contextCopy.getMethodName());
		assertEquals("calc", contextCopy.getRemoteEndPoint());
		assertNotSame(counter, contextCopy.getArguments()[0]);
		RuntimeError errorCopy = contextCopy.getInnerException();
		assertNotSame(context.getInnerException(), errorCopy);
		assertEquals(7, errorCopy.getErrorCode());
		assertEquals("refused", errorCopy.getMessage());
		// The exception was created in this class, so its stack trace names the test.
		assertTrue(errorCopy.getStackTrace().contains("TypesTest"));

		Class<?>[] types = { String.class, int.class };
		assertArrayEquals(types, (Class<?>[]) CloneUtility.cloneArray(types));
		// Argument types come only from a stream, as in a server's answer.
		MemoryStream out = new MemoryStream();
		// Writes the fields in the order readObjectData reads them: a byte, the end point, the
		// method name, a boolean, the arguments, the argument types, then three nulls.
		ObjectBinaryOutput writer = new ObjectBinaryOutput(out);
		writer.writeByte((byte) 1);
		writer.writeUTF("calc");
		writer.writeUTF("m");
		writer.writeBoolean(false);
		writer.writeObject(new Object[] { "a", 1 });
		writer.writeObject(types);
		for (int i = 0; i < 3; i++) {
			writer.writeObject(null);
		}
		byte[] bytes = out.toByteArray();
		InvokeContext received = new InvokeContext();
		received.readObjectData(new ObjectBinaryInput(new MemoryStream(bytes, 0, bytes.length)));
		// Comparing the serialized bytes of the received context and of its clone checks that the
		// copy keeps the argument types read from the stream.
		assertArrayEquals(ObjectSerializationTest.write(received),
				ObjectSerializationTest.write(received.cloneInstance()));
	}
}
