/*
 * Cuts a byte stream into packets framed by a big-endian length field, keeping partial header and
 * packet bytes between calls. First it collects a header of offset plus length bytes. The length
 * field plus adjust gives the full packet size, header included. The packet is then filled and
 * returned whole.
 */
package nsp.proto.io;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import nsp.common.ArraySegment;

public class LengthFieldSplitter implements PacketSplitter{
	// The largest packet the peer may announce: the length field alone sets the buffer size
	private static final int MAX_PACKET_LEN = 1 << 24;

	private final int offset;
	private final int length;
	private final int adjust;

	private byte[] headBuffer;
	private byte[] dataBuffer;
	private int headOff;
	private int dataOff;
	private boolean readingHead;

	public LengthFieldSplitter(int offset, int length, int adjust){
		this.offset = offset;
		this.length = length;
		this.adjust = adjust;

		headBuffer = new byte[offset + length];
		headOff = 0;
		readingHead = true;
	}

	public List<ArraySegment> split(ReadBuffer data){
		ArrayList<ArraySegment> packets = new ArrayList<>();
		ByteBuffer input = data.getSegmentRead().asByteBuffer();

		while(input.hasRemaining()){
			int remaining = input.remaining();
			if(readingHead){
				if(remaining + headOff >= headBuffer.length){
					input.get(headBuffer, headOff, headBuffer.length - headOff);
					int packetLen = getPacketLen();
					// A packet must at least hold its own header and must not exceed 16 MiB. For
					// example, offset 2, length 2, a field of 0x0008 and adjust 0 give an 8-byte
					// packet: 4 header bytes are copied and 4 more are read.
					if(packetLen < offset + length || packetLen > MAX_PACKET_LEN){
						throw new RuntimeException("Invalid packet length");
					}
					dataBuffer = new byte[packetLen];
					System.arraycopy(headBuffer, 0, dataBuffer, 0, offset + length);
					dataOff = offset + length;
					readingHead = false;
				}else{
					input.get(headBuffer, headOff, remaining);
					headOff += remaining;
				}
			}else{
				if(remaining + dataOff >= dataBuffer.length){
					// Reads only up to the end of the packet, leaving later bytes in input for the
					// next header.
					input.get(dataBuffer, dataOff, dataBuffer.length - dataOff);
					packets.add(new ArraySegment(dataBuffer));
					headOff = 0;
					readingHead = true;
				}else{
					input.get(dataBuffer, dataOff, remaining);
					dataOff += remaining;
				}
			}
		}

		return packets;
	}

	public ReadBufferAllocator getBufferAllocator(){
		return null;
	}

	// Reads the big-endian length field and applies the adjustment
	private int getPacketLen(){
		int len = 0;
		// For example, length 2 with bytes 0x01 0x02 gives 258, before adjust is added.
		for(int i = 0; i < length; ++i){
			len <<= 8;
			len += headBuffer[i + offset] & 0xff;
		}
		len += adjust;
		return len;
	}
}
