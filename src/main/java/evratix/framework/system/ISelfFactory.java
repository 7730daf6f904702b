/*
 * Contract whose CreateInstance returns a newly made object.
 */
package evratix.framework.system;

public interface ISelfFactory {
    Object CreateInstance();
}
