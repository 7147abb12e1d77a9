/*
 * Holds the outcome of one request as a promise of a three-way value: the response, a Short
 * business error code, or a network error. The setters complete the promise and each handler
 * subscribes to it, running only for its own variant, so handlers can be chained in any order.
 */
package nsp.im.proto;

import nsp.common.func.SafeProc0;
import nsp.common.func.SafeProc1;
import nsp.common.future.Promise;
import nsp.common.tuple.Either3;

public class ResponseFuture<P> {
    private final Promise<Either3<P, Short, Void>> future = new Promise<>();

    /**
     * Returns what the promise's setValue reports for this attempt.
     */
    public boolean setResponse(P response) {
        return future.setValue(Either3.make1(response));
    }

    /**
     * For a response status of 5, this stores variant 2 holding 5, which every handleBusinessError
     * handler then receives.
     */
    public boolean setBusinessError(short err) {
        return future.setValue(Either3.make2(err));
    }

    public boolean setNetworkError() {
        return future.setValue(Either3.make3(null));
    }

    public ResponseFuture<P> handleResponse(SafeProc1<P> handler) {
        future.getEventual().onSuccess(new SafeProc1<Either3<P, Short, Void>>() {
            @Override
            public void invoke(Either3<P, Short, Void> packet) {
                if (packet.is1())
                    handler.invoke(packet.get1());
            }
        });

        return this;
    }

    public ResponseFuture<P> handleBusinessError(SafeProc1<Short> handler) {
        future.getEventual().onSuccess(new SafeProc1<Either3<P, Short, Void>>() {
            @Override
            public void invoke(Either3<P, Short, Void> packet) {
                if (packet.is2())
                    handler.invoke(packet.get2());
            }
        });

        return this;
    }

    public ResponseFuture<P> handleNetworkError(SafeProc0 handler) {
        future.getEventual().onSuccess(new SafeProc1<Either3<P, Short, Void>>() {
            @Override
            public void invoke(Either3<P, Short, Void> packet) {
                if (packet.is3())
                    handler.invoke();
            }
        });

        return this;
    }
}
