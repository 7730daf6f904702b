/*
 * Marks a type as Cloneable and requires cloneInstance to return the copy.
 */
package evratix.framework.system;

public interface ICloneable extends Cloneable {

    public Object cloneInstance();

}
