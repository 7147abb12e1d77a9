/*
 * A two-argument callback that returns nothing and declares no checked exceptions.
 */
package nsp.common.func;

public interface SafeProc2<A, B> {
	public void invoke(A a, B b);
}
