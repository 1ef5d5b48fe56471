/*
 * Casts an object to whatever type the caller expects, without a check.
 */
package localhost.gearwatch.other;

public class Util {

	@SuppressWarnings("unchecked")
	public static <T> T typecast(Object obj) {
		return (T) obj;
	}
}
