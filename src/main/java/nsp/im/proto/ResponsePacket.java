/*
 * Response packet: echoes the request type and ID, adds a status where 0 means success, and
 * carries the response body; the processor matches it to its pending request by ID.
 */
package nsp.im.proto;

public class ResponsePacket extends IMPacket {
    private final RequestPacketType<?, ?> type;
    private final int id;
    private final short status;

    public ResponsePacket(RequestPacketType<?, ?> type, int id, short status, Object body) {
        super(body);
        this.type = type;
        this.id = id;
        this.status = status;
    }

    public RequestPacketType<?, ?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public short getStatus() {
        return status;
    }

    @Override
    public String getTypename() {
        return type.toString();
    }
}
