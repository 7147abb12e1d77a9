/*
 * Client-side contract for sending request and push packets and subscribing to notice packets; a
 * request yields a response future, a push yields nothing.
 */
package nsp.im.proto;

import nsp.common.func.SafeProc1;

public interface ClientPacketProcessor {
    <P, Q> ResponseFuture<Q> insertPacket(RequestPacketType<P, Q> packetType, P packet);

    <P> void insertPacket(PushPacketType<P> packetType, P packet);

    <P> SafeProc1<P> addPacketHandler(NoticePacketType<P> packetType, SafeProc1<P> eventHandler);

    boolean removePacketHandler(NoticePacketType<?> packetType, SafeProc1<?> eventHandler);
}
