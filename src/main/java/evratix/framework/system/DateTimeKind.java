/*
 * Labels what a DateTime's ticks are measured against; value() is the number stored in its kind
 * bits.
 */
package evratix.framework.system;

public enum DateTimeKind implements IIntEnumValue {

	UNSPECIFIED(0),
	UTC(1),
	LOCAL(2);

	private final int mValue;
	
	private DateTimeKind( int value ) {
		mValue = value;
	}

	@Override
	public final int value() {
		return mValue;
	}

}
