/*
 * Declares the shape of a receive-stream API: stream handling built from a header function and a
 * body function over a caller state type, and a result future chaining handlers for the end value,
 * a Short business error and a network error.
 */
package nsp.im.proto;

import nsp.common.func.SafeFunc1;
import nsp.common.func.SafeFunc2;
import nsp.common.func.SafeProc1;
import nsp.common.func.SafeProc2;

public class RecvStream<P, Q, R> {
    public <T> RecvResultFuture<R, T> handleStream(SafeFunc1<T, P> headerFunc, SafeFunc2<T, T, Q> bodyFunc) {
        return null;
    }

    public static class RecvResultFuture<R, T> {
        public RecvResultFuture<R, T> handleEnd(SafeProc2<T, R> func) {
            return null;
        }

        public RecvResultFuture<R, T> handleBusinessError(SafeProc2<T, Short> func) {
            return null;
        }

        public RecvResultFuture<R, T> handleNetworkError(SafeProc1<T> func) {
            return null;
        }
    }


}
