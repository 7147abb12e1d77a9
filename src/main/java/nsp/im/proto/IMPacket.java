/*
 * Base for every IM packet: holds an untyped body and lets each subclass report a type name.
 */
package nsp.im.proto;

public abstract class IMPacket {
    private final Object body;

    public IMPacket(Object body) {
        this.body = body;
    }

    public abstract String getTypename();

    public Object getBody() {
        return body;
    }
}
