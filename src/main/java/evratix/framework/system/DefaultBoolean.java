/*
 * Three-state flag whose DEFAULT is distinct from TRUE and FALSE, each with a fixed integer from
 * value().
 */
package evratix.framework.system;

public enum DefaultBoolean implements IIntEnumValue {

	DEFAULT(0),
	TRUE(1),
	FALSE(2);

	private final int mValue;
	
	private DefaultBoolean( int value ) {
		mValue = value;
	}

	@Override
	public final int value() {
		return mValue;
	}

}
