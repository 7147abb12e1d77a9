/*
 * Maps wire type numbers to packet type objects and back, with a separate pair of hash maps for
 * requests, notices and pushes. Each register call writes both directions, so an encoder can find
 * the number for a type and a decoder the type for a number. Lookups return null for anything not
 * registered.
 */
package nsp.im.proto;

import java.util.HashMap;

public class PacketRegistry {
    /**
     * Keys are packet type objects, which do not override equals or hashCode, so a lookup must use
     * the very instance that was registered.
     */
    private final HashMap<RequestPacketType<?, ?>, Integer> requestMap = new HashMap<>();
    private final HashMap<Integer, RequestPacketType<?, ?>> requestRMap = new HashMap<>();
    private final HashMap<NoticePacketType<?>, Integer> notifyMap = new HashMap<>();
    private final HashMap<Integer, NoticePacketType<?>> notifyRMap = new HashMap<>();
    private final HashMap<PushPacketType<?>, Integer> pushMap = new HashMap<>();
    private final HashMap<Integer, PushPacketType<?>> pushRMap = new HashMap<>();

    /**
     * A later call with the same number or the same type overwrites the earlier entry in that map.
     */
    public void registerRequestType(int typeNumber, RequestPacketType<?, ?> type) {
        requestMap.put(type, typeNumber);
        requestRMap.put(typeNumber, type);
    }

    public void registerNotificationType(int typeNumber, NoticePacketType<?> type) {
        notifyMap.put(type, typeNumber);
        notifyRMap.put(typeNumber, type);
    }

    public void registerPushType(int typeNumber, PushPacketType<?> type) {
        pushMap.put(type, typeNumber);
        pushRMap.put(typeNumber, type);
    }

    public Integer getRequestTypeNumber(RequestPacketType<?, ?> type) {
        return requestMap.get(type);
    }

    public RequestPacketType<?, ?> getRequestType(int typeNumber) {
        return requestRMap.get(typeNumber);
    }

    public Integer getNotifyTypeNumber(NoticePacketType<?> type) {
        return notifyMap.get(type);
    }

    public NoticePacketType<?> getNotifyType(int typeNumber) {
        return notifyRMap.get(typeNumber);
    }

    public Integer getPushTypeNumber(PushPacketType<?> type) {
        return pushMap.get(type);
    }

    public PushPacketType<?> getPushType(int typeNumber) {
        return pushRMap.get(typeNumber);
    }
}
