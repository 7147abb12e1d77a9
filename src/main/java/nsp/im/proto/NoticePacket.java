/*
 * Server notice packet that carries a body and its notice type; the type name is the simple name
 * of that type's payload class.
 */
package nsp.im.proto;

public class NoticePacket extends IMPacket {
    private final NoticePacketType<?> type;

    public NoticePacket(NoticePacketType<?> type, Object body) {
        super(body);
        this.type = type;
    }

    public NoticePacketType<?> getType() {
        return type;
    }

    @Override
    public String getTypename() {
        return type.toString();
    }
}
