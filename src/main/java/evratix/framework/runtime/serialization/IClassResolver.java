/*
 * Maps a type name to a Class, so types can be found by name.
 */
package evratix.framework.runtime.serialization;

public interface IClassResolver {
	Class<?> findClass(String typeName);
}
