/*
 * Turns AccessPacket objects into framed, encrypted and hashed bytes, and back again. encode picks
 * the asymmetric or symmetric cipher by channel and encrypts the payload into the space after a
 * 12-byte header. It then writes the header and appends a hash of the header plus the cipher text.
 * decode checks the header, the length and the hash before it decrypts. The symmetric cipher
 * starts unset, so setSymCipher must be called before any SYM packet is coded.
 */
package nsp.proto.access;

import java.nio.ByteBuffer;
import java.util.Random;

import nsp.common.ArraySegment;
import nsp.proto.access.cipher.Cipher;
import nsp.proto.access.cipher.Hasher;
import nsp.proto.io.PacketCoder;

public class AccessCoder implements  PacketCoder<AccessPacket> {
	private static final byte ASYM_CHANNEL = 1;
	private static final byte SYM_CHANNEL = 2;
	private static final short IM_APP = 1;
	/**
	 * One byte of version, one of channel, two of app, four of length and four of send id.
	 */
	private static final int headLen = 12;

	private final Cipher asymCipher;
	private final Hasher hasher;
	private Cipher symCipher;
	/**
	 * Starts at a random value and goes up by one for each encoded packet, wrapping around on int
	 * overflow.
	 */
	private int sendID;

	public AccessCoder(Cipher asymCipher, Hasher hasher){
		this.asymCipher = asymCipher;
		this.hasher = hasher;
		this.sendID = new Random().nextInt();
	}

	public void setSymCipher(Cipher cipher){
		symCipher = cipher;
	}

	@Override
	public ArraySegment encode(AccessPacket packet){
		boolean asym;
		switch(packet.channel){
			case ASYM: asym = true; break;
			case SYM: asym = false; break;
			default: throw new RuntimeException("Unknown channel");
		}

		Cipher cipher = asym ? asymCipher : symCipher;

		int hashLen = hasher.getReserveSize();
		int reserveLen = cipher.getReserveSize(Cipher.OpMode.ENC, packet.data.getLength());
		// Sized for the cipher's worst case, and the result is trimmed to the real length. For
		// example, a reserve of 48 and a hash of 20 give an 80-byte buffer.
		ArraySegment out = new ArraySegment(new byte[headLen + reserveLen + hashLen]);

		// The cipher text is written first, right after the header, because the header needs the
		// real length.
		int realLen = cipher.doCipher(Cipher.OpMode.ENC, packet.data, out.slice(headLen));

		switch(packet.application){
			case INSTANT_MESSAGING: {
				// header: version, channel, app, data length, send id; hash follows the cipher text
				out.asByteBuffer().put(packet.version).put(asym ? ASYM_CHANNEL : SYM_CHANNEL)
						.putShort(IM_APP).putInt(realLen).putInt(sendID++);
				hasher.doHash(out.slice(0, headLen + realLen), out.slice(headLen + realLen));
				return out.slice(0, headLen + realLen + hashLen);
			}
			default: throw new RuntimeException("Unknown application");
		}
	}

	@Override
	public AccessPacket decode(ArraySegment data){
		ByteBuffer headBuf = data.asByteBuffer();

		byte version = headBuf.get();
		boolean asym;
		byte chNum = headBuf.get();
		switch(chNum){
			case ASYM_CHANNEL: asym = true; break;
			case SYM_CHANNEL: asym = false; break;
			default: throw new RuntimeException("Unknown channel num");
		}
		short appNum = headBuf.getShort();
		switch(appNum){
			case IM_APP: {
				int dataLen = headBuf.getInt();
				int packetID = headBuf.getInt();
				int hashLen = hasher.getReserveSize();
				// Rejects any length that would put the cipher text or the hash outside the
				// buffer. For example, a 132-byte packet with a 20-byte hash allows at most 100.
				if(dataLen < 0 || dataLen > data.getLength() - headLen - hashLen){
					throw new RuntimeException("Invalid data length");
				}
				// The hash covers the header and the cipher text, as encode writes it
				ArraySegment hash = new ArraySegment(new byte[hashLen]);
				hasher.doHash(data.slice(0, headLen + dataLen), hash);
				// ByteBuffer.equals compares the remaining bytes, so this is a byte-for-byte
				// check.
				if(!hash.asByteBuffer().equals(data.slice(headLen + dataLen, hashLen).asByteBuffer())){
					throw new RuntimeException("Hash does not match");
				}
				// A SYM packet needs setSymCipher to have been called first.
				Cipher cipher = asym ? asymCipher : symCipher;
				int reserveLen = cipher.getReserveSize(Cipher.OpMode.DEC, dataLen);
				ArraySegment out = new ArraySegment(new byte[reserveLen]);
				int realLen = cipher.doCipher(Cipher.OpMode.DEC, data.slice(headLen, dataLen), out);

				return new AccessPacket(version, asym ? AccessChannel.ASYM : AccessChannel.SYM,
								AppType.INSTANT_MESSAGING, out.slice(0, realLen));
			}
			default: throw new RuntimeException("Unknown application num");
		}
	}
}
