/*
 * Holds one string value exposed through a getter.
 */
package ibto.android.perioda.model;

public class Label {

	private String value;

	public String getValue() {
		return value;
	}
}
