/*
 * A one-argument function that returns a result and declares no checked exceptions.
 */
package nsp.common.func;

public interface SafeFunc1<R, A> {
	public R invoke(A a);
}
