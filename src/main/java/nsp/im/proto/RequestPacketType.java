/*
 * Describes a request kind by its request and response payload classes; the request class's simple
 * name is the type name, and instances compare by identity.
 */
package nsp.im.proto;

public class RequestPacketType<P, Q> {
    private final Class<P> requestType;
    private final Class<Q> responseType;

    public RequestPacketType(Class<P> requestType, Class<Q> responseType) {
        this.requestType = requestType;
        this.responseType = responseType;
    }

    public Class<P> getRequestType() {
        return requestType;
    }

    public Class<Q> getResponseType() {
        return responseType;
    }

    @Override
    public String toString() {
        return requestType.getSimpleName();
    }
}
