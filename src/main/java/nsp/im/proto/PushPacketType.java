/*
 * Identifies a push kind by its payload class, whose simple name serves as the type name of its
 * packets.
 */
package nsp.im.proto;

public class PushPacketType<P> {
    private final Class<P> pushType;

    public PushPacketType(Class<P> pushType) {
        this.pushType = pushType;
    }

    public Class<P> getNotifyType() {
        return pushType;
    }

    @Override
    public String toString() {
        return pushType.getSimpleName();
    }
}
