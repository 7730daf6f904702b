package evratix.framework.runtime.serialization;

import static org.junit.Assert.assertEquals;

import java.io.Serializable;

import org.junit.Test;

import evratix.framework.io.MemoryStream;
import evratix.framework.system.DateTime;

public class ObjectSerializationTest {

	static class Person implements Serializable {
		int age;
		String name;
		DateTime born;
	}

	static Object roundTrip(Object value) {
		MemoryStream out = new MemoryStream();
		new ObjectBinaryOutput(out).writeObject(value);
		byte[] bytes = out.toByteArray();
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
}
