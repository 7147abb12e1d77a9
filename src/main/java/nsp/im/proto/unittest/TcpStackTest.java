/*
 * Sends one echo request through real TCP to a loopback server thread. The thread reads one frame,
 * decodes it with the test AccessCoder, and writes back the request's type and id with status 0
 * and the rest of the request's body. The client is wired as the example wires it, and the answer
 * passes from the client's callback thread through a one-slot queue.
 */
package nsp.im.proto.unittest;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import nsp.common.ArraySegment;
import nsp.common.func.SafeProc1;
import nsp.im.proto.IDGenerator;
import nsp.im.proto.PacketRegistry;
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
import nsp.proto.io.IOBasedPacketChannel;
import nsp.proto.io.LengthFieldSplitter;
import nsp.proto.io.PlainReadBufferAllocator;
import nsp.proto.io.StreamRawPacketIO;
import nsp.proto.io.TCPConnection;

import org.junit.Assert;
import org.junit.Test;

/**
 * The whole stack, wired as the example client wires it, against a loopback server that answers
 * one request with a response carrying the request's body.
 */
public class TcpStackTest {

	@Test(timeout = 20000)
	public void responseComesBackOverTcp() throws Exception {
		// Port 0 picks a free port; the server accepts one pending connection and listens on
		// loopback only.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread serverThread = new Thread(new Runnable() {
			public void run() {
				AccessCoder serverCoder = TestCrypto.coder();
				try (Socket s = server.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					// The frame is read in two steps: a 12-byte header whose int at offset 4 gives
					// len, then len plus four more bytes. For example, len 20 makes a 36-byte
					// frame.
					byte[] frame = new byte[12];
					in.readFully(frame);
					int len = ByteBuffer.wrap(frame).getInt(4);
					frame = Arrays.copyOf(frame, 12 + len + 4);
					in.readFully(frame, 12, len + 4);
					AccessPacket req = serverCoder.decode(new ArraySegment(frame));
					ByteBuffer im = req.data.asByteBuffer();
					// Copies the type and id ints, inserts status 0, then appends whatever remains
					// of the request's data.
					ByteBuffer res = ByteBuffer.allocate(len + 2).putInt(im.getInt()).putInt(im.getInt())
							.putShort((short) 0).put(im);
					s.getOutputStream().write(TestCrypto.bytes(serverCoder.encode(new AccessPacket(req.version,
							AccessChannel.SYM, AppType.INSTANT_MESSAGING, new ArraySegment(res.array())))));
					// Blocks until the client closes, so the server keeps the socket open while
					// the response is read.
					in.read();
				} catch (Exception e) {
					// Server errors are only printed; the test then fails on the missing answer.
					e.printStackTrace();
				}
			}
		});
		serverThread.start();

		RequestPacketType<StringPacket, StringPacket> echo = new RequestPacketType<>(StringPacket.class, StringPacket.class);
		PacketRegistry registry = new PacketRegistry();
		registry.registerRequestType(1, echo);
		ExecutorService pool = Executors.newCachedThreadPool();
		TCPConnection conn = new TCPConnection(pool);
		final CountDownLatch connected = new CountDownLatch(1);
		// Only success releases the latch, so a failed connect makes the assertion fail after five
		// seconds.
		conn.connect(server.getLocalSocketAddress()).onSuccess(new SafeProc1<Void>() {
			public void invoke(Void nul) {
				connected.countDown();
			}
		});
		Assert.assertTrue(connected.await(5, TimeUnit.SECONDS));

		IOBasedPacketChannel<ArraySegment> rawChannel = new IOBasedPacketChannel<>(new StreamRawPacketIO(
				conn, new LengthFieldSplitter(4, 4, 16), new PlainReadBufferAllocator(4096)));
		RealClientPacketProcessor client = new RealClientPacketProcessor(new AccessProcessor(
				new CoderBasedPacketChannel<>(rawChannel, TestCrypto.coder()), (byte) 1, AppType.INSTANT_MESSAGING),
				new IMPlainCoder(registry, new PacketWalker(), StandardCharsets.UTF_8), new IDGenerator() {
					public int genID() {
						return 9;
					}
				});
		// Errors are ignored, because the read that closing fails during cleanup is expected.
		client.start(new SafeProc1<java.io.IOException>() {
			public void invoke(java.io.IOException e) {
			}
		});
		// One slot holds the single answer, which add inserts from the callback thread.
		final BlockingQueue<StringPacket> answers = new ArrayBlockingQueue<>(1);
		StringPacket body = new StringPacket();
		body.s = "over tcp";
		client.insertPacket(echo, body).handleResponse(new SafeProc1<StringPacket>() {
			public void invoke(StringPacket answer) {
				answers.add(answer);
			}
		});

		// poll returns null on timeout. The answer is checked only after cleanup, so the
		// connection, pool and server close even when the test fails.
		StringPacket answer = answers.poll(10, TimeUnit.SECONDS);
		client.stop();
		// Lets the read loop issue its last read, so that closing fails it rather than races it.
		Thread.sleep(200);
		conn.close();
		pool.shutdownNow();
		server.close();
		Assert.assertNotNull(answer);
		Assert.assertEquals("over tcp", answer.s);
	}
}
