/*
 * A one-argument callback that returns nothing; it serves as the packet and error handlers.
 */
package nsp.common.func;

public interface SafeProc1<A> {
	public void invoke(A a);
}
