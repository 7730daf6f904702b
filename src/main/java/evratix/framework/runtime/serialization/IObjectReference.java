/*
 * Lets an object return a different real object, given an owner object.
 */
package evratix.framework.runtime.serialization;

public interface IObjectReference {
	Object GetRealObject(Object owner);
}
