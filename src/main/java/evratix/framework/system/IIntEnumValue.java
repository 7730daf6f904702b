/*
 * Gives an enum constant an integer that EnumUtility.parseValue matches against.
 */
package evratix.framework.system;

public interface IIntEnumValue {
	
	public int value();

}
