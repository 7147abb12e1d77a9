/*
 * A one-argument function that may throw any Exception, the form Eventual's composeSuccess,
 * applySuccess and applyFailure take.
 */
package nsp.common.func;

public interface UnsafeFunc1<R, A> {
	public R invoke(A a) throws Exception;
}
