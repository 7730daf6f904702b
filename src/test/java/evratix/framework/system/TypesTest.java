package evratix.framework.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import evratix.framework.runtime.ApplicationRuntimeException;
import evratix.framework.runtime.InvokeContext;
import evratix.framework.runtime.RuntimeError;

public class TypesTest {

	public static class Counter implements ICloneable {
		int count;

		@Override
		public Object cloneInstance() {
			Counter copy = new Counter();
			copy.count = count;
			return copy;
		}
	}

	@Test
	public void enumsParseByNameValueAndOrdinal() {
		assertSame(DateTimeKind.UTC, EnumUtility.parse(DateTimeKind.class, "UTC"));
		assertNull(EnumUtility.parse(DateTimeKind.class, "utc"));
		assertSame(DateTimeKind.UTC, EnumUtility.parse(DateTimeKind.class, "utc", true));
		assertNull(EnumUtility.parse(DateTimeKind.class, "GMT", true));
		assertSame(DateTimeKind.LOCAL, EnumUtility.parseValue(DateTimeKind.class, 2));
		assertNull(EnumUtility.parseValue(DateTimeKind.class, 7));
		assertSame(DateTimeKind.UNSPECIFIED, EnumUtility.parseOrdinal(DateTimeKind.class, 0));
		assertNull(EnumUtility.parseOrdinal(String.class, 0));
		assertArrayEquals(DateTimeKind.values(), (DateTimeKind[]) EnumUtility.getValues(DateTimeKind.class));
		assertArrayEquals(new String[] { "UNSPECIFIED", "UTC", "LOCAL" }, EnumUtility.getNames(DateTimeKind.class));
	}

	@Test
	public void activatorNamesLoadsAndCreatesClasses() {
		String name = Activator.getClassName(Counter.class);
		assertTrue(name, name.startsWith(Counter.class.getName() + ","));
		assertEquals("java.lang.String", Activator.getClassName(String.class));

		assertSame(Counter.class, Activator.getClass(name));
		assertTrue(Activator.newInstance(name) instanceof Counter);
		assertTrue(Activator.newInstance(Counter.class) instanceof Counter);
		assertNull(Activator.getClass("no.such.Type,nowhere"));
		assertNull(Activator.newInstance("no.such.Type"));
	}

	@Test
	public void copiesCloneWhatIsCloneable() {
		Counter counter = new Counter();
		counter.count = 3;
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
		InvokeContext contextCopy = (InvokeContext) context.cloneInstance();
		assertEquals("add", contextCopy.getMethodName());
		assertEquals("calc", contextCopy.getRemoteEndPoint());
		assertNotSame(counter, contextCopy.getArguments()[0]);
		RuntimeError errorCopy = contextCopy.getInnerException();
		assertNotSame(context.getInnerException(), errorCopy);
		assertEquals(7, errorCopy.getErrorCode());
		assertEquals("refused", errorCopy.getMessage());
		assertTrue(errorCopy.getStackTrace().contains("TypesTest"));
	}
}
