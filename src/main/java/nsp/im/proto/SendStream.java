/*
 * Declares the shape of a send-stream API: a caller state value and a function typed over it and a
 * controller that sends P packets and ends with a Q, plus a result future chaining handlers for
 * the response, a Short business error and a network error.
 */
package nsp.im.proto;

import nsp.common.func.SafeFunc1;
import nsp.common.func.SafeProc1;
import nsp.common.func.SafeProc2;

public class SendStream<P, Q, R> {
    public <T> SendResultFuture<R, T> handleStream(T initVal, SafeFunc1<T, SendStreamController<P, Q>> func) {
        return null;
    }

    public static class SendStreamController<P, Q> {
        public void sendPacket(P packet){}
        public void endStream(Q packet){}
    }

    public static class SendResultFuture<R, T> {
        public SendResultFuture<R, T> handleResponse(SafeProc2<T, R> func) {
            return null;
        }

        public SendResultFuture<R, T>  handleBusinessError(SafeProc2<T, Short> func) {
            return null;
        }

        public void handleNetworkError(SafeProc1<T> func) {
        }
    }
}
