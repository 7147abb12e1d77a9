/*
 * Checks IMPlainCoder against hand-built byte arrays that spell out the wire layout: type number,
 * id, a short status for responses, then the body fields in order. It also checks the indented
 * output of PacketLogger, and that encoding still works in a separate JVM where the log files
 * cannot be created.
 */
package nsp.im.proto.unittest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import nsp.common.ArraySegment;
import nsp.im.proto.IMPacket;
import nsp.im.proto.NoticePacket;
import nsp.im.proto.NoticePacketType;
import nsp.im.proto.PacketRegistry;
import nsp.im.proto.PushPacket;
import nsp.im.proto.PushPacketType;
import nsp.im.proto.RequestPacket;
import nsp.im.proto.RequestPacketType;
import nsp.im.proto.ResponsePacket;
import nsp.im.proto.debug.PacketLogger;
import nsp.im.proto.format.IMPlainCoder;
import nsp.im.proto.format.PacketWalker;
import nsp.proto.access.unittest.TestCrypto;

import org.junit.Assert;
import org.junit.Test;

public class IMPlainCoderTest {
	private final RequestPacketType<PacketForTests.RichPacket, PacketForTests.SubPacket> reqType =
			new RequestPacketType<>(PacketForTests.RichPacket.class, PacketForTests.SubPacket.class);
	private final PushPacketType<PacketForTests.StringPacket> pushType =
			new PushPacketType<>(PacketForTests.StringPacket.class);
	private final NoticePacketType<PacketForTests.NestPacket> noticeType =
			new NoticePacketType<>(PacketForTests.NestPacket.class);
	/**
	 * A second notice type, so the long-string case can decode a RichPacket body.
	 */
	private final NoticePacketType<PacketForTests.RichPacket> richNoticeType =
			new NoticePacketType<>(PacketForTests.RichPacket.class);
	private final IMPlainCoder coder;
	/**
	 * Same registry, but with ISO-8859-1 instead of UTF-8.
	 */
	private final IMPlainCoder latinCoder;

	public IMPlainCoderTest() {
		PacketRegistry registry = new PacketRegistry();
		registry.registerRequestType(0x101, reqType);
		registry.registerPushType(0x202, pushType);
		registry.registerNotificationType(0x303, noticeType);
		registry.registerNotificationType(0x404, richNoticeType);
		coder = new IMPlainCoder(registry, new PacketWalker(), StandardCharsets.UTF_8);
		latinCoder = new IMPlainCoder(registry, new PacketWalker(), StandardCharsets.ISO_8859_1);
	}

	/**
	 * The expected bytes in encodeRequestAndPush follow these fields in order. "a" and e.s "bc"
	 * get int length prefixes, the list is an int count then its items, b is written raw, and t
	 * gets a short length.
	 */
	static PacketForTests.RichPacket rich() {
		PacketForTests.RichPacket p = new PacketForTests.RichPacket();
		p.s = "a";
		p.e = new PacketForTests.NestElement();
		p.e.s = "bc";
		p.l = new ArrayList<>(Arrays.asList(7));
		p.b = new byte[] {9, 8};
		p.t = "d";
		return p;
	}

	/**
	 * 64 bytes hold every hand-built packet here; the 32768-byte case allocates its own buffer.
	 */
	static ByteBuffer wire() {
		return ByteBuffer.allocate(64);
	}

	/**
	 * Copies only up to the write position, so the unused tail of the buffer is never compared or
	 * decoded.
	 */
	static byte[] done(ByteBuffer buf) {
		return Arrays.copyOf(buf.array(), buf.position());
	}

	@Test
	public void encodeRequestAndPush() {
		// Request layout: type 0x101, id 5, then the RichPacket body.
		byte[] expected = done(wire().putInt(0x101).putInt(5).putInt(1).put((byte) 'a')
				.putInt(2).put("bc".getBytes()).putInt(1).putInt(7).put(new byte[] {9, 8})
				.putShort((short) 1).put((byte) 'd'));
		Assert.assertArrayEquals(expected, TestCrypto.bytes(coder.encode(new RequestPacket(reqType, 5, rich()))));

		PacketForTests.StringPacket push = new PacketForTests.StringPacket();
		push.s = "x";
		// The id slot of a push holds 0.
		expected = done(wire().putInt(0x202).putInt(0).putInt(1).put((byte) 'x'));
		Assert.assertArrayEquals(expected, TestCrypto.bytes(coder.encode(new PushPacket(pushType, push))));

		// Measured in the coder's charset: one byte for \u00e9 in ISO-8859-1
		push.s = "\u00e9";
		// In UTF-8 the same character would take two bytes and give a length of 2.
		expected = done(wire().putInt(0x202).putInt(0).putInt(1).put((byte) 0xE9));
		Assert.assertArrayEquals(expected, TestCrypto.bytes(latinCoder.encode(new PushPacket(pushType, push))));
	}

	@Test
	public void decodeResponses() {
		// Response layout: type, id 9, status 0, then SubPacket's string "hi" and int 42.
		ResponsePacket ok = (ResponsePacket) decode(wire().putInt(0x101).putInt(9).putShort((short) 0)
				.putInt(2).put("hi".getBytes()).putInt(42));
		Assert.assertEquals(9, ok.getId());
		Assert.assertSame(reqType, ok.getType());
		PacketForTests.SubPacket body = (PacketForTests.SubPacket) ok.getBody();
		Assert.assertEquals("hi", body.s);
		Assert.assertEquals(42, (int) body.i);

		// A non-zero status ends the frame after the status, and the decoded body is null.
		ResponsePacket err = (ResponsePacket) decode(wire().putInt(0x101).putInt(9).putShort((short) 3));
		Assert.assertEquals(3, err.getStatus());
		Assert.assertNull(err.getBody());
	}

	@Test
	public void decodeNotice() {
		// Notice layout: type, id 0, then NestPacket's nested string "n" and int 6.
		NoticePacket notice = (NoticePacket) decode(wire().putInt(0x303).putInt(0)
				.putInt(1).put((byte) 'n').putInt(6));
		Assert.assertSame(noticeType, notice.getType());
		PacketForTests.NestPacket body = (PacketForTests.NestPacket) notice.getBody();
		Assert.assertEquals("n", body.e.s);
		Assert.assertEquals(6, (int) body.i);

		// A short prefix of 0x8000 counts 32768 bytes
		notice = (NoticePacket) decode(ByteBuffer.allocate(0x8100).putInt(0x404).putInt(0).putInt(0)
				.putInt(0).putInt(0).put(new byte[2]).putShort((short) 0x8000).put(new byte[0x8000]));
		Assert.assertEquals(0x8000, ((PacketForTests.RichPacket) notice.getBody()).t.length());
	}

	@Test
	public void decodeRejectsUnknownTypeAndShortBody() {
		// 0x999 is 2457, so the message gives the type number in decimal.
		assertDecodeFails(wire().putInt(0x999).putInt(0), "Unknown Packet:2457");
		// The string claims 5 bytes but only one follows; a length of -1 below fails the same way.
		// The message names the body class.
		assertDecodeFails(wire().putInt(0x303).putInt(0).putInt(5).put((byte) 'n'), "Malformatted Packet:NestPacket");
		assertDecodeFails(wire().putInt(0x303).putInt(0).putInt(-1), "Malformatted Packet:NestPacket");
	}

	private IMPacket decode(ByteBuffer buf) {
		return coder.decode(new ArraySegment(done(buf)));
	}

	/**
	 * Assert.fail throws an AssertionError, which is not a RuntimeException, so a decode that does
	 * not fail escapes the catch.
	 */
	private void assertDecodeFails(ByteBuffer buf, String message) {
		try {
			decode(buf);
			Assert.fail(message);
		} catch (RuntimeException e) {
			Assert.assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void loggerIndentsNestedLevels() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PacketLogger.LoggerTransaction transaction = new PacketLogger(new PrintStream(out, true, "UTF-8"))
				.getTransaction(PacketLogger.Direction.SEND);
		transaction.logHeader(0x101, 5);
		transaction.logData(new ArraySegment(new byte[] {1, 2, (byte) 0xAB}));
		transaction.logPacket(new RequestPacket(reqType, 5, rich()));
		transaction.close();

		String log = out.toString("UTF-8");
		Assert.assertTrue(log, log.contains("TypeNumber:0x00000101\n  ID:0x00000005\n"));
		Assert.assertTrue(log, log.contains("Data:3bytes\n01 02 AB\n"));
		Assert.assertTrue(log, log.contains("Packet:RichPacket\ns:a\ne:NestElement:\n    s:bc\nl:1 items\n    7\n"
				+ "b:2 bytes\n    09 08\nt:d\n"));
	}

	/**
	 * Encodes in a JVM of its own whose working directory has folders where the log files go.
	 */
	@Test
	public void encodeWithoutLogFiles() throws Exception {
		// Directories take the two log-file names in the child's working directory, so files with
		// those names cannot be opened there.
		File dir = Files.createTempDirectory("nolog").toFile();
		new File(dir, "packetA.dbg").mkdir();
		new File(dir, "packetB.dbg").mkdir();
		// The child uses the same java binary and classpath, and its output goes to a file in the
		// temporary directory. Exit status 0 means main returned without an uncaught exception.
		Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), IMPlainCoderTest.class.getName())
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out")).start();
		Assert.assertEquals(0, run.waitFor());
	}

	/**
	 * The entry point the subprocess runs; a failed assertion throws out of main and gives a
	 * non-zero exit.
	 */
	public static void main(String[] args) {
		new IMPlainCoderTest().encodeRequestAndPush();
	}
}
