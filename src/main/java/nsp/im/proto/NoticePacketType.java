/*
 * Identifies a notice kind by its payload class; since equals is not overridden, instances compare
 * by identity as map keys.
 */
package nsp.im.proto;

public class NoticePacketType<P>  {
    private final Class<P> notifyType;

    public NoticePacketType(Class<P> notifyType) {
        this.notifyType = notifyType;
    }

    public Class<P> getNotifyType() {
        return notifyType;
    }

    @Override
    public String toString() {
        return notifyType.getSimpleName();
    }
}
