/*
 * Tests that AccessCoder builds and checks wire frames, and that the wrappers around it turn
 * packets into bytes and back. Frames are made with the XOR cipher and CRC32 hasher from
 * TestCrypto. The first two tests read raw frame bytes directly. The processor test takes the
 * callback that AccessProcessor registers on a mock channel and calls it by hand. The last two
 * tests use a mock PacketCoder, set up in setUp, that maps one packet to one segment and back.
 */
package nsp.proto.access.unittest;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

import nsp.common.ArraySegment;
import nsp.common.func.SafeProc1;
import nsp.common.future.Eventual;
import nsp.proto.access.AccessChannel;
import nsp.proto.access.AccessCoder;
import nsp.proto.access.AccessPacket;
import nsp.proto.access.AccessPacketHandler;
import nsp.proto.access.AccessProcessor;
import nsp.proto.access.AppType;
import nsp.proto.io.CoderBasedPacketChannel;
import nsp.proto.io.CoderBasedPacketIO;
import nsp.proto.io.PacketChannel;
import nsp.proto.io.PacketCoder;
import nsp.proto.io.PacketIO;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class AccessCoderTest {
	/**
	 * The two channels get different XOR keys, so a frame enciphered under the wrong channel's key
	 * would fail the byte check below.
	 */
	private final AccessCoder coder = TestCrypto.coder();
	private final byte[] data = {1, 2, 3, 4, 5};

	@Test
	public void roundTripOnBothChannels() {
		for (AccessChannel ch : AccessChannel.values()) {
			byte[] frame = TestCrypto.bytes(coder.encode(
					new AccessPacket((byte) 7, ch, AppType.INSTANT_MESSAGING, new ArraySegment(data))));

			// Header is 12 bytes: version, channel byte (ASYM 1, SYM 2), application short 1, then
			// the cipher text length. Bytes 8 to 11 are not checked.
			ByteBuffer buf = ByteBuffer.wrap(frame);
			Assert.assertEquals(7, buf.get());
			Assert.assertEquals(ch == AccessChannel.ASYM ? 1 : 2, buf.get());
			Assert.assertEquals(1, buf.getShort());
			Assert.assertEquals(data.length, buf.getInt());
			int key = ch == AccessChannel.ASYM ? TestCrypto.ASYM_KEY : TestCrypto.SYM_KEY;
			// The XOR cipher keeps the data length, so the cipher text starts at byte 12 with
			// data[0] XOR the channel key.
			Assert.assertEquals(data[0] ^ key, frame[12]);
			CRC32 crc = new CRC32();
			// The CRC covers the header and the cipher text. It is stored big-endian in the 4
			// bytes right after them.
			crc.update(frame, 0, 12 + data.length);
			Assert.assertEquals((int) crc.getValue(), ByteBuffer.wrap(frame, 12 + data.length, 4).getInt());
			// 12 + 5 + 4 = 21 bytes in total.
			Assert.assertEquals(12 + data.length + 4, frame.length);

			AccessPacket back = coder.decode(new ArraySegment(frame));
			Assert.assertEquals(7, back.version);
			Assert.assertEquals(ch, back.channel);
			Assert.assertEquals(AppType.INSTANT_MESSAGING, back.application);
			Assert.assertArrayEquals(data, TestCrypto.bytes(back.data));
		}
	}

	@Test
	public void decodeRejectsBadChannelLengthAndHash() {
		byte[] frame = TestCrypto.bytes(coder.encode(
				new AccessPacket((byte) 1, AccessChannel.SYM, AppType.INSTANT_MESSAGING, new ArraySegment(data))));
		byte[] badChannel = frame.clone();
		badChannel[1] = 9;
		assertDecodeFails(badChannel, "Unknown channel num");
		byte[] tooLong = frame.clone();
		// Byte 7 is the low byte of the big-endian length. Setting it to 10 claims 10 bytes, but
		// only 5 bytes of cipher text plus 4 hash bytes follow.
		tooLong[7] = (byte) (data.length + 5);
		assertDecodeFails(tooLong, "Invalid data length");
		byte[] tampered = frame.clone();
		// Flipping one cipher bit leaves the header valid, so only the CRC check can catch it.
		tampered[12] ^= 1;
		assertDecodeFails(tampered, "Hash does not match");
	}

	private void assertDecodeFails(byte[] frame, String message) {
		try {
			coder.decode(new ArraySegment(frame));
			Assert.fail(message);
		} catch (RuntimeException e) {
			Assert.assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void processorRejectsOtherVersionOrApp() {
		PacketChannel<AccessPacket> ch = Mockito.mock(PacketChannel.class);
		AccessPacketHandler handler = Mockito.mock(AccessPacketHandler.class);
		// The processor is built for version 3 and INSTANT_MESSAGING. A packet must match both to
		// reach the handler.
		new AccessProcessor(ch, (byte) 3, AppType.INSTANT_MESSAGING).start(handler, null);
		ArgumentCaptor<SafeProc1> started = ArgumentCaptor.forClass(SafeProc1.class);
		Mockito.verify(ch).start(started.capture(), Matchers.any(SafeProc1.class));

		started.getValue().invoke(new AccessPacket((byte) 3, AccessChannel.ASYM, AppType.INSTANT_MESSAGING, seg));
		Mockito.verify(handler).handle(seg, AccessChannel.ASYM);
		for (AccessPacket other : Arrays.asList(
				new AccessPacket((byte) 4, AccessChannel.SYM, AppType.INSTANT_MESSAGING, seg),
				new AccessPacket((byte) 3, AccessChannel.SYM, null, seg))) {
			try {
				started.getValue().invoke(other);
				Assert.fail();
			} catch (RuntimeException e) {
				// The handler must have seen only the first, matching packet.
				Mockito.verifyNoMoreInteractions(handler);
			}
		}
	}

	private final PacketCoder<Object> objCoder = Mockito.mock(PacketCoder.class);
	/**
	 * JUnit builds a fresh instance for each test, so these fields exist before any test body or
	 * setUp runs.
	 */
	private final ArraySegment seg = new ArraySegment(data);
	private final Object packet = new Object();

	@Before
	public void setUp() {
		Mockito.when(objCoder.encode(packet)).thenReturn(seg);
		Mockito.when(objCoder.decode(seg)).thenReturn(packet);
	}

	@Test
	public void coderBasedIOEncodesWritesAndDecodesReads() {
		PacketIO<ArraySegment> raw = Mockito.mock(PacketIO.class);
		Mockito.when(raw.read()).thenReturn(Eventual.fromValue(seg));

		CoderBasedPacketIO<Object> io = new CoderBasedPacketIO<>(raw, objCoder);
		io.write(packet);
		Mockito.verify(raw).write(seg);
		SafeProc1<Object> handler = Mockito.mock(SafeProc1.class);
		io.read().onSuccess(handler);
		// The test expects the decoded packet to reach the handler before onSuccess returns.
		Mockito.verify(handler).invoke(packet);
	}

	@Test
	public void coderBasedChannelEncodesInsertsAndDecodesReads() {
		PacketChannel<ArraySegment> raw = Mockito.mock(PacketChannel.class);
		CoderBasedPacketChannel<Object> ch = new CoderBasedPacketChannel<>(raw, objCoder);
		ch.insertPacket(packet);
		Mockito.verify(raw).insertPacket(seg);
		SafeProc1<Object> handler = Mockito.mock(SafeProc1.class);
		ch.start(handler, null);
		ArgumentCaptor<SafeProc1> started = ArgumentCaptor.forClass(SafeProc1.class);
		Mockito.verify(raw).start(started.capture(), Matchers.any(SafeProc1.class));
		// Feeding the raw callback the encoded segment must hand the decoded packet to the outer
		// handler.
		started.getValue().invoke(seg);
		Mockito.verify(handler).invoke(packet);
	}
}
