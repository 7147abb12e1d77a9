/*
 * Request packet: a body tagged with its request type and an ID that the matching response echoes,
 * so the processor can complete the right future.
 */
package nsp.im.proto;

public class RequestPacket extends IMPacket {
    private final RequestPacketType<?, ?> type;
    private final int id;

    public RequestPacket(RequestPacketType<?, ?> type, int id, Object body) {
        super(body);
        this.type = type;
        this.id = id;
    }

    public RequestPacketType<?, ?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    @Override
    public String getTypename() {
        return type.toString();
    }
}
