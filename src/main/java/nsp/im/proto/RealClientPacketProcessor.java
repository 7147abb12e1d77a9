/*
 * Implements the client packet processor over an AccessProcessor, encoding packets with a
 * PacketCoder and sending them on the SYM or ASYM channel. Each outgoing request gets an ID from
 * the generator and waits in two ID-keyed maps until its response arrives. The handler installed
 * by start decodes incoming SYM packets, fans notices out to registered handlers and completes
 * pending futures for responses, so start must run before anything is delivered.
 */
package nsp.im.proto;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import nsp.common.ArraySegment;
import nsp.common.func.SafeProc1;
import nsp.common.func.UnsafeFunc1;
import nsp.proto.access.AccessChannel;
import nsp.proto.access.AccessPacketHandler;
import nsp.proto.access.AccessProcessor;
import nsp.proto.io.PacketCoder;

public class RealClientPacketProcessor implements ClientPacketProcessor {
    private final AccessProcessor accessProcessor;
    private final PacketCoder<IMPacket> coder;
    private final IDGenerator idGen;

    /**
     * Per notice type, a concurrent map used as a set of handlers; the Boolean values carry no
     * meaning.
     */
    private final ConcurrentHashMap<NoticePacketType<?>, ConcurrentHashMap<SafeProc1<?>, Boolean>> notifyMap;
    /**
     * Pending futures and requests keyed by request ID; both are added before sending and removed
     * together on a response or a failed send.
     */
    private final ConcurrentHashMap<Integer, ResponseFuture<?>> resIdMap;
    private final ConcurrentHashMap<Integer, RequestPacket> reqIdMap;

    public RealClientPacketProcessor(AccessProcessor accessProcessor, PacketCoder<IMPacket> coder, IDGenerator idGen) {
        this.accessProcessor = accessProcessor;
        this.coder = coder;
        this.idGen = idGen;

        this.notifyMap = new ConcurrentHashMap<>();
        this.reqIdMap = new ConcurrentHashMap<>();
        this.resIdMap = new ConcurrentHashMap<>();
    }

    public void start(SafeProc1<IOException> rescuer) {
        accessProcessor.start(new AccessPacketHandler() {
            @Override
            public void handle(ArraySegment packet, AccessChannel channel) {
                if (channel == AccessChannel.SYM) {
                    IMPacket imPacket = coder.decode(packet);

                    if (imPacket instanceof NoticePacket) {
                        NoticePacket notiPacket = (NoticePacket) imPacket;
                        if (!notifyMap.containsKey(notiPacket.getType()))
                            return;

                        // Every handler registered for the type gets the body; the unchecked cast
                        // relies on each handler having been added for this payload type.
                        for (SafeProc1<?> handler : notifyMap.get(notiPacket.getType()).keySet()) {
                            ((SafeProc1<Object>) handler).invoke(imPacket.getBody());
                        }
                    } else if (imPacket instanceof ResponsePacket) {
                        ResponsePacket resPacket = (ResponsePacket) imPacket;
                        // Removing by ID lets a response complete its request at most once; a
                        // repeated ID finds no entry and is dropped by the next check.
                        ResponseFuture<Object> response = (ResponseFuture<Object>) resIdMap.remove(resPacket.getId());
                        RequestPacket reqPacket = reqIdMap.remove(resPacket.getId());

                        if (reqPacket == null)
                            return;

                        // Status 0 delivers the body as the response; any other value, e.g. 5,
                        // reaches the future as business error code 5.
                        if (resPacket.getStatus() == 0)
                            response.setResponse(resPacket.getBody());
                        else
                            response.setBusinessError(resPacket.getStatus());
                    }
                }
            }
        }, rescuer);
    }

    public void stop() {
        accessProcessor.stop();
    }

    @Override
    public <P, Q> ResponseFuture<Q> insertPacket(RequestPacketType<P, Q> packetType, P packet) {
        ResponseFuture<Q> response = new ResponseFuture<>();

        RequestPacket req = new RequestPacket(packetType, idGen.genID(), packet);
        // Registered before sending so that a response arriving before this method returns can
        // still be matched.
        reqIdMap.put(req.getId(), req);
        resIdMap.put(req.getId(), response);

        ArraySegment raw = coder.encode(req);
        // A body class annotated with Unsafe goes on the ASYM channel, any other on SYM.
        boolean unsafe = packet.getClass().getAnnotation(Unsafe.class) != null;

        accessProcessor.insertPacket(raw, unsafe ? AccessChannel.ASYM : AccessChannel.SYM).applySuccess(new UnsafeFunc1<Void, Boolean>() {
            @Override
            public Void invoke(Boolean successful) throws Exception {
                // After a failed send no response will come, so the entries are dropped and the
                // future reports a network error.
                if (!successful) {
                    reqIdMap.remove(req.getId());
                    resIdMap.remove(req.getId());
                    response.setNetworkError();
                }
                return null;
            }
        });

        return response;
    }

    @Override
    public  <P> void insertPacket(PushPacketType<P> packetType, P packet) {
        // Push packets carry no ID and are not tracked, and the send result is not passed back to
        // the caller.
        PushPacket req = new PushPacket(packetType, packet);

        ArraySegment raw = coder.encode(req);
        boolean unsafe = packet.getClass().getAnnotation(Unsafe.class) != null;

        accessProcessor.insertPacket(raw, unsafe ? AccessChannel.ASYM : AccessChannel.SYM);
    }

    @Override
    public <P> SafeProc1<P> addPacketHandler(NoticePacketType<P> packetType, SafeProc1<P> eventHandler) {
        // putIfAbsent creates the handler set only once even under concurrent calls; adding the
        // same handler twice keeps one entry.
        notifyMap.putIfAbsent(packetType, new ConcurrentHashMap<>());
        notifyMap.get(packetType).put(eventHandler, true);
        return eventHandler;
    }

    @Override
    public boolean removePacketHandler(NoticePacketType<?> packetType, SafeProc1<?> eventHandler) {
        notifyMap.putIfAbsent(packetType, new ConcurrentHashMap<>());
        // True only if this handler was registered for this type.
        return notifyMap.get(packetType).remove(eventHandler) != null;
    }
}
