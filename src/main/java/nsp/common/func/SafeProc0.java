/*
 * A no-argument callback that returns nothing; the example uses it for network errors.
 */
package nsp.common.func;

public interface SafeProc0 {
	public void invoke();
}
