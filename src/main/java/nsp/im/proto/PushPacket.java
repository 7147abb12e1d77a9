/*
 * One-way push packet: a body tagged with its push type, with no ID because no response is
 * expected.
 */
package nsp.im.proto;

public class PushPacket extends IMPacket {
    private final PushPacketType<?> type;

    public PushPacket(PushPacketType<?> type, Object body) {
        super(body);
        this.type = type;
    }

    public PushPacketType<?> getType() {
        return type;
    }

    @Override
    public String getTypename() {
        return type.toString();
    }
}
