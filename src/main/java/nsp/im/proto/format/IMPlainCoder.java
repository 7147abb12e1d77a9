/*
 * Converts IMPackets to and from bytes by walking the body reflectively with different visitors.
 * Encoding fills nulls, measures, allocates the header plus the body size and writes sequentially.
 * Decoding reads the header, picks a notice or response type from the registry, builds an empty
 * body and fills it from the buffer. Each call runs inside a PacketLogger transaction, so the
 * block is written whether coding succeeds or throws.
 */
package nsp.im.proto.format;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import nsp.common.ArraySegment;
import nsp.im.proto.IMPacket;
import nsp.im.proto.NoticePacket;
import nsp.im.proto.NoticePacketType;
import nsp.im.proto.PacketRegistry;
import nsp.im.proto.PushPacket;
import nsp.im.proto.RequestPacket;
import nsp.im.proto.RequestPacketType;
import nsp.im.proto.ResponsePacket;
import nsp.im.proto.debug.PacketLogger;
import nsp.im.proto.utils.PacketUtils;
import nsp.proto.io.PacketCoder;

/**
 * Request and push wire layout: type number int, id int (0 for a push, which has none), then body
 * fields in walker order. Response layout:
 * type number, id, short status code, then a body only when the status is 0.
 */
public class IMPlainCoder implements PacketCoder<IMPacket> {

	private final PacketRegistry registry;
	private final PacketWalker walker;
	/**
	 * The same charset serves measuring and encoding, so string byte counts match what is written.
	 */
	private final Charset charset;
	
	public IMPlainCoder(PacketRegistry registry, PacketWalker walker, Charset charset) {
		this.registry = registry;
		this.walker = walker;
		this.charset = charset;
	}
	
	@Override
	public ArraySegment encode(IMPacket packet) {
		try (PacketLogger.LoggerTransaction transaction = PacketLogger.instance.getTransaction(PacketLogger.Direction.SEND)) {
			// Fix Packet
			walker.walk(packet.getBody(), new FixVisitor());
			// Logged after the fix walk, since PrintVisitor reads list sizes and byte array
			// lengths.
			transaction.logPacket(packet);
			
			// Encode Packet
			if (packet instanceof RequestPacket || packet instanceof PushPacket) {
				// Measure Size
				MeasureVisitor mv = new MeasureVisitor(this.charset);
				walker.walk(packet.getBody(), mv);
				// Eight extra bytes hold the two header ints. Example: a body of one int and a
				// UTF-8 String "ab" with the default int prefix measures 4 + 4 + 2 = 10, so 18
				// bytes are allocated.
				int size = mv.getSize() + 8;
				
				// Encode
				ArraySegment seg = new ArraySegment(new byte[size]);
				ByteBuffer buf = seg.asByteBuffer();
				
				// Encode Head
				Integer typeNum = (packet instanceof PushPacket)
						? registry.getPushTypeNumber(((PushPacket) packet).getType())
						: registry.getRequestTypeNumber(((RequestPacket) packet).getType());
				// This throws before any header byte is written into the allocated buffer.
				if (typeNum == null) {
					throw new RuntimeException("Type Not Registered");
				}
				int id = (packet instanceof PushPacket) ? 0 : ((RequestPacket)packet).getId();
				buf.putInt(typeNum).putInt(id);
				transaction.logHeader(typeNum, id);
				
				// Encode Body
				walker.walk(packet.getBody(), new SeqEncodeVisitor(buf, this.charset));
				transaction.logData(seg);
				return seg;
			} else {
				// Only requests and pushes are sent. Any other packet is logged but yields null.
				return null;
			}
		} catch (IOException e) {
			// Never occur
			throw new RuntimeException(e);
		}
	}

	@Override
	public IMPacket decode(ArraySegment seg) {
		try (PacketLogger.LoggerTransaction transaction = PacketLogger.instance.getTransaction(PacketLogger.Direction.RECEIVE)) {
			transaction.logData(seg);
			
			// Decode Head
			ByteBuffer buf = seg.asByteBuffer();
			// A segment shorter than 8 bytes throws BufferUnderflowException here, outside the
			// catch that guards the body.
			int typeNum = buf.getInt();
			int id = buf.getInt();
			transaction.logHeader(typeNum, id);
			
			IMPacket packet = null;
			// Notice types are checked first, so a number registered as both is decoded as a
			// notice; a notice has no status code, and its id is not kept.
			NoticePacketType<?> notiType = registry.getNotifyType(typeNum);
			if (notiType != null) {
				packet =  new NoticePacket(notiType, 
						PacketUtils.getEmptyInstance(notiType.getNotifyType()));
			} else {
				RequestPacketType<?, ?> resType = registry.getRequestType(typeNum);
				if (resType != null) {
					short stcode = buf.getShort();
					Object body = (stcode == 0) ? PacketUtils.getEmptyInstance(resType.getResponseType()) : null;
					packet = new ResponsePacket(resType, id, stcode, body);
				} else {
					throw new RuntimeException("Unknown Packet:" + typeNum);
				}
			}
			
			// Decode Body
			if (packet.getBody() != null) {
				try {
					walker.walk(packet.getBody(), new SeqDecodeVisitor(buf, this.charset));
				} catch (BufferUnderflowException e) {
					throw new RuntimeException("Malformatted Packet:" + packet.getTypename());
				}
			}
			
			transaction.logPacket(packet);
			return packet;
		} catch (IOException e) {
			// Never occur
			throw new RuntimeException(e);
		}
	}

}
