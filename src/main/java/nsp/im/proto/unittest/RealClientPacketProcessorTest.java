/*
 * Drives RealClientPacketProcessor over a mocked raw channel. Outgoing frames are captured from
 * insertPacket and decoded with the shared test AccessCoder, and incoming frames are built with
 * that coder and fed to the receiver captured from start. The fixed id 77 makes every hand-built
 * response match the request. The tests check that exactly one request handler fires, which access
 * channel a body uses, notice handler add and remove, and the push layout.
 */
package nsp.im.proto.unittest;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import nsp.common.ArraySegment;
import nsp.common.func.SafeProc0;
import nsp.common.func.SafeProc1;
import nsp.common.future.Eventual;
import nsp.im.proto.IDGenerator;
import nsp.im.proto.NoticePacketType;
import nsp.im.proto.PacketRegistry;
import nsp.im.proto.PushPacketType;
import nsp.im.proto.RealClientPacketProcessor;
import nsp.im.proto.RequestPacketType;
import nsp.im.proto.format.IMPlainCoder;
import nsp.im.proto.format.PacketWalker;
import nsp.im.proto.unittest.PacketForTests.StringPacket;
import nsp.proto.access.AccessChannel;
import nsp.proto.access.AccessCoder;
import nsp.proto.access.AccessPacket;
import nsp.proto.access.AccessProcessor;
import nsp.proto.access.AppType;
import nsp.proto.access.unittest.TestCrypto;
import nsp.proto.io.CoderBasedPacketChannel;
import nsp.proto.io.PacketChannel;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class RealClientPacketProcessorTest {
	/**
	 * The processor is built with this version, received frames carry it, and the push test
	 * expects it on outgoing frames.
	 */
	private static final byte VERSION = 2;
	private final RequestPacketType<StringPacket, StringPacket> echo =
			new RequestPacketType<>(StringPacket.class, StringPacket.class);
	/**
	 * A request whose UnsafePacket body the tests expect to travel on ASYM rather than SYM.
	 */
	private final RequestPacketType<PacketForTests.UnsafePacket, StringPacket> secret =
			new RequestPacketType<>(PacketForTests.UnsafePacket.class, StringPacket.class);
	private final PushPacketType<StringPacket> push = new PushPacketType<>(StringPacket.class);
	private final NoticePacketType<StringPacket> notice = new NoticePacketType<>(StringPacket.class);
	private final AccessCoder accessCoder = TestCrypto.coder();
	private PacketChannel<ArraySegment> raw;
	private RealClientPacketProcessor processor;
	private SafeProc1<ArraySegment> receiver;
	private SafeProc1<StringPacket> onResponse;
	private SafeProc1<Short> onBusinessError;
	private SafeProc0 onNetworkError;

	@Before
	public void setUp() {
		PacketRegistry registry = new PacketRegistry();
		registry.registerRequestType(1, echo);
		registry.registerRequestType(4, secret);
		registry.registerPushType(2, push);
		registry.registerNotificationType(3, notice);
		raw = Mockito.mock(PacketChannel.class);
		// Every send completes at once as true unless a test re-stubs it.
		Mockito.when(raw.insertPacket(Matchers.any(ArraySegment.class))).thenReturn(Eventual.fromValue(true));
		processor = new RealClientPacketProcessor(
				new AccessProcessor(new CoderBasedPacketChannel<>(raw, accessCoder), VERSION, AppType.INSTANT_MESSAGING),
				new IMPlainCoder(registry, new PacketWalker(), StandardCharsets.UTF_8),
				new IDGenerator() {
					public int genID() {
						return 77;
					}
				});
		// No error handler is given. The first procedure passed on to the raw channel's start is
		// the receiver that incoming frames are fed to.
		processor.start(null);
		ArgumentCaptor<SafeProc1> started = ArgumentCaptor.forClass(SafeProc1.class);
		Mockito.verify(raw).start(started.capture(), Matchers.any(SafeProc1.class));
		receiver = started.getValue();
		onResponse = Mockito.mock(SafeProc1.class);
		onBusinessError = Mockito.mock(SafeProc1.class);
		onNetworkError = Mockito.mock(SafeProc0.class);
	}

	private static StringPacket text(String s) {
		StringPacket p = new StringPacket();
		p.s = s;
		return p;
	}

	private void request(StringPacket body) {
		processor.insertPacket(echo, body).handleResponse(onResponse)
				.handleBusinessError(onBusinessError).handleNetworkError(onNetworkError);
	}

	/** Feeds an IM packet in as the server sends it: framed and encrypted on SYM. */
	private void receive(ByteBuffer im) {
		// Only the bytes written so far form the packet.
		ArraySegment data = new ArraySegment(im.array(), 0, im.position());
		receiver.invoke(accessCoder.encode(new AccessPacket(VERSION, AccessChannel.SYM, AppType.INSTANT_MESSAGING, data)));
	}

	private AccessPacket sent() {
		ArgumentCaptor<ArraySegment> frame = ArgumentCaptor.forClass(ArraySegment.class);
		// atLeastOnce combined with getValue yields the most recent frame, so after several sends
		// this reports the last one.
		Mockito.verify(raw, Mockito.atLeastOnce()).insertPacket(frame.capture());
		return accessCoder.decode(frame.getValue());
	}

	@Test
	public void responseReachesOnlyHandleResponse() {
		request(text("ping"));
		// Type 1, id 77, status 0, then "pong" with its length of 4.
		receive(ByteBuffer.allocate(32).putInt(1).putInt(77).putShort((short) 0).putInt(4).put("pong".getBytes()));
		ArgumentCaptor<StringPacket> body = ArgumentCaptor.forClass(StringPacket.class);
		Mockito.verify(onResponse).invoke(body.capture());
		Assert.assertEquals("pong", body.getValue().s);
		Mockito.verifyZeroInteractions(onBusinessError, onNetworkError);
	}

	@Test
	public void errorStatusReachesOnlyHandleBusinessError() {
		request(text("ping"));
		// Status 5 and no body.
		receive(ByteBuffer.allocate(32).putInt(1).putInt(77).putShort((short) 5));
		Mockito.verify(onBusinessError).invoke((short) 5);
		Mockito.verifyZeroInteractions(onResponse, onNetworkError);
	}

	@Test
	public void failedSendReachesOnlyHandleNetworkError() {
		// The send now completes as false, so the network error handler runs straight away,
		// without any frame being received.
		Mockito.when(raw.insertPacket(Matchers.any(ArraySegment.class))).thenReturn(Eventual.fromValue(false));
		request(text("ping"));
		Mockito.verify(onNetworkError).invoke();
		Mockito.verifyZeroInteractions(onResponse, onBusinessError);
	}

	@Test
	public void unsafePayloadGoesOnAsym() {
		request(text("ping"));
		Assert.assertEquals(AccessChannel.SYM, sent().channel);
		PacketForTests.UnsafePacket hidden = new PacketForTests.UnsafePacket();
		hidden.s = "key";
		processor.insertPacket(secret, hidden);
		Assert.assertEquals(AccessChannel.ASYM, sent().channel);
	}

	@Test
	public void noticeReachesEveryAddedHandler() {
		// addPacketHandler returns the handler, which is what removePacketHandler takes. The
		// second removal of the same handler returns false.
		SafeProc1<StringPacket> first = processor.addPacketHandler(notice, Mockito.mock(SafeProc1.class));
		SafeProc1<StringPacket> second = processor.addPacketHandler(notice, Mockito.mock(SafeProc1.class));
		SafeProc1<StringPacket> removed = processor.addPacketHandler(notice, Mockito.mock(SafeProc1.class));
		Assert.assertTrue(processor.removePacketHandler(notice, removed));
		Assert.assertFalse(processor.removePacketHandler(notice, removed));

		// Notice type 3, id 0, then "hi" with its length of 2.
		receive(ByteBuffer.allocate(32).putInt(3).putInt(0).putInt(2).put("hi".getBytes()));
		Mockito.verify(first).invoke(Matchers.any(StringPacket.class));
		Mockito.verify(second).invoke(Matchers.any(StringPacket.class));
		Mockito.verifyZeroInteractions(removed);
	}

	@Test
	public void pushGoesOutWithItsTypeNumber() {
		processor.insertPacket(push, text("yo"));
		AccessPacket frame = sent();
		Assert.assertEquals(VERSION, frame.version);
		ByteBuffer im = frame.data.asByteBuffer();
		// The frame starts with the push number 2, then id 0, then the length 2 of "yo".
		Assert.assertEquals(2, im.getInt());
		Assert.assertEquals(0, im.getInt());
		Assert.assertEquals(2, im.getInt());
	}
}
