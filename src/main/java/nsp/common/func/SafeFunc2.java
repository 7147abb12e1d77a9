/*
 * A two-argument function that returns a result and declares no checked exceptions.
 */
package nsp.common.func;

public interface SafeFunc2<R, A, B> {
	public R invoke(A a, B b);
}
