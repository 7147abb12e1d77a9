/*
 * A short client of the library: wires its classes together as a program does, then for each WORD
 * sends an echo request and a push, and one echo request with an empty text, and prints every
 * answer and notice that comes back.
 *
 * Run (after mvn -B test or mvn -B -q compile):
 *   java -cp target/classes example/ImClientExample.java HOST PORT KEY WORD...
 * KEY is the 16-byte AES key that the server uses too.
 */
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import javax.crypto.spec.SecretKeySpec;

import nsp.common.ArraySegment;
import nsp.common.func.SafeProc0;
import nsp.common.func.SafeProc1;
import nsp.common.func.UnsafeFunc1;
import nsp.common.future.Eventual;
import nsp.im.proto.IDGenerator;
import nsp.im.proto.NoticePacketType;
import nsp.im.proto.PacketRegistry;
import nsp.im.proto.PushPacketType;
import nsp.im.proto.RealClientPacketProcessor;
import nsp.im.proto.RequestPacketType;
import nsp.im.proto.format.IMPlainCoder;
import nsp.im.proto.format.PacketWalker;
import nsp.im.proto.format.SerializeTag;
import nsp.proto.access.AccessCoder;
import nsp.proto.access.AccessProcessor;
import nsp.proto.access.AppType;
import nsp.proto.access.cipher.Cipher;
import nsp.proto.access.cipher.Hasher;
import nsp.proto.io.CoderBasedPacketChannel;
import nsp.proto.io.IOBasedPacketChannel;
import nsp.proto.io.LengthFieldSplitter;
import nsp.proto.io.PlainReadBufferAllocator;
import nsp.proto.io.StreamRawPacketIO;
import nsp.proto.io.TCPConnection;

/**
 * A command-line client that stacks the IM coder, the access layer and TCP framing on one
 * connection, sends its packets, and then waits on one latch for every answer and notice.
 */
public class ImClientExample {
	/**
	 * The body of every packet type used here. Its one field carries SerializeTag order 1, so the
	 * text is the whole body.
	 */
	public static class Text {
		@SerializeTag(order = 1)
		public String text;
	}

	/** AES/ECB/PKCS5Padding under one key, for both channels. */
	static class AesCipher implements Cipher {
		/**
		 * Only the key spec is kept. Every doCipher call builds and initialises a new
		 * javax.crypto.Cipher from it, so no cipher state is shared between calls or threads.
		 */
		private final SecretKeySpec key;

		AesCipher(byte[] key) {
			this.key = new SecretKeySpec(key, "AES");
		}

		@Override
		public int getReserveSize(OpMode opMode, int dataLen) {
			// PKCS5 padding always adds 1 to 16 bytes, so encryption needs the next multiple of 16
			// above dataLen: 20 gives 32, and 32 gives 48. Decryption never yields more bytes than
			// it reads, so dataLen is enough.
			return opMode == OpMode.ENC ? dataLen / 16 * 16 + 16 : dataLen;
		}

		@Override
		public int doCipher(OpMode opMode, ArraySegment input, ArraySegment output) {
			try {
				javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
				aes.init(opMode == OpMode.ENC ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE, key);
				// Both buffers share the segments' arrays, so the result lands in output's array,
				// and the return value is the number of bytes written. An output too short for the
				// result raises ShortBufferException, which is a GeneralSecurityException.
				return aes.doFinal(input.asByteBuffer(), output.asByteBuffer());
			} catch (GeneralSecurityException e) {
				// Key-length errors also arrive here, at the first call rather than at
				// construction. AES accepts only 16, 24 or 32 key bytes, so a KEY of any other
				// UTF-8 length fails in init.
				throw new RuntimeException(e);
			}
		}
	}

	/** CRC32 written as 4 bytes. */
	static class Crc32Hasher implements Hasher {
		@Override
		public int getReserveSize() {
			// Matches the single putInt in doHash.
			return 4;
		}

		@Override
		public void doHash(ArraySegment data, ArraySegment hash) {
			CRC32 crc = new CRC32();
			crc.update(data.asByteBuffer());
			// getValue holds the checksum in the low 32 bits of a long. The cast keeps those bits,
			// and putInt writes them big-endian at the start of hash.
			hash.asByteBuffer().putInt((int) crc.getValue());
		}
	}

	public static void main(String[] args) throws Exception {
		String host = args[0];
		int port = Integer.parseInt(args[1]);
		// The key is the argument's UTF-8 bytes, so a 16-character ASCII word gives the 16 bytes
		// that AES-128 needs.
		byte[] key = args[2].getBytes(StandardCharsets.UTF_8);
		// With exactly three arguments this list is empty, so only the empty-text echo is sent and
		// the latch starts at 1.
		List<String> words = Arrays.asList(args).subList(3, args.length);

		RequestPacketType<Text, Text> echo = new RequestPacketType<>(Text.class, Text.class);
		PushPacketType<Text> say = new PushPacketType<>(Text.class);
		NoticePacketType<Text> heard = new NoticePacketType<>(Text.class);
		PacketRegistry registry = new PacketRegistry();
		// The tests show the coder writes the registered number first in each packet, so these
		// three numbers must match the server's.
		registry.registerRequestType(1, echo);
		registry.registerPushType(2, say);
		registry.registerNotificationType(3, heard);

		ExecutorService pool = Executors.newCachedThreadPool();
		TCPConnection conn = new TCPConnection(pool);
		// connect returns false both when the connection fails and when ten seconds pass with no
		// outcome.
		if (!connect(conn, new InetSocketAddress(host, port))) {
			System.out.println("Cannot connect to " + host + ":" + port);
			pool.shutdownNow();
			System.exit(1);
		}

		AccessCoder accessCoder = new AccessCoder(new AesCipher(key), new Crc32Hasher());
		accessCoder.setSymCipher(new AesCipher(key));
		IOBasedPacketChannel<ArraySegment> rawChannel = new IOBasedPacketChannel<>(new StreamRawPacketIO(
				conn, new LengthFieldSplitter(4, 4, 16), new PlainReadBufferAllocator(4096)));
		AccessProcessor access = new AccessProcessor(
				new CoderBasedPacketChannel<>(rawChannel, accessCoder), (byte) 1, AppType.INSTANT_MESSAGING);
		// incrementAndGet gives each request its own id, counting up from 1, even when requests
		// are inserted from several threads.
		final AtomicInteger ids = new AtomicInteger();
		RealClientPacketProcessor client = new RealClientPacketProcessor(access,
				new IMPlainCoder(registry, new PacketWalker(), StandardCharsets.UTF_8), new IDGenerator() {
					public int genID() {
						return ids.incrementAndGet();
					}
				});

		// Every word is answered once and comes back once as a notice; the empty text is answered once.
		final CountDownLatch pending = new CountDownLatch(words.size() * 2 + 1);
		// Errors that come after every answer has been counted are not printed, such as the last
		// read failing once the connection is closed.
		client.start(new SafeProc1<IOException>() {
			public void invoke(IOException e) {
				if (pending.getCount() > 0) {
					System.out.println("Connection error: " + e);
				}
			}
		});
		// This handler is added before any push is inserted, so the notices caused by the pushes
		// find it.
		client.addPacketHandler(heard, new SafeProc1<Text>() {
			public void invoke(Text notice) {
				System.out.println("notice: " + notice.text);
				pending.countDown();
			}
		});
		for (String word : words) {
			sendEcho(client, echo, word, pending);
			client.insertPacket(say, text(word));
		}
		sendEcho(client, echo, "", pending);

		// false means the ten seconds ran out with answers still missing, and the latch count says
		// how many are missing.
		boolean answered = pending.await(10, TimeUnit.SECONDS);
		if (!answered) {
			System.out.println("Timed out waiting for " + pending.getCount() + " answers");
		}
		client.stop();
		// stop does not wait for the read loop, which may be issuing its next read: let it settle,
		// so that closing fails that read (quietly, in the rescuer) instead of racing it.
		Thread.sleep(200);
		conn.close();
		pool.shutdownNow();
		// The exit status is 0 only when every expected answer arrived, and 1 after a timeout.
		System.exit(answered ? 0 : 1);
	}

	private static boolean connect(TCPConnection conn, InetSocketAddress address) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		// A one-element array lets the anonymous callback store a result that this method reads
		// afterwards. The latch's countDown and await make that write visible to the reading
		// thread.
		final boolean[] connected = new boolean[1];
		Eventual<Void> connecting = conn.connect(address);
		connecting.onSuccess(new SafeProc1<Void>() {
			public void invoke(Void nul) {
				connected[0] = true;
				done.countDown();
			}
		});
		// Any failure just releases the latch and leaves connected false. The Eventual that
		// applyFailure returns is not used.
		connecting.applyFailure(Exception.class, new UnsafeFunc1<Void, Exception>() {
			public Void invoke(Exception e) {
				done.countDown();
				return null;
			}
		});
		// The await result is ignored: after a timeout connected is still false, so a timeout
		// counts as a failed connection.
		done.await(10, TimeUnit.SECONDS);
		return connected[0];
	}

	private static Text text(String s) {
		Text text = new Text();
		text.text = s;
		return text;
	}

	/**
	 * Each of the three outcomes counts the latch down once, so a failed request frees its slot
	 * instead of holding main until the timeout. The tests show exactly one of these handlers runs
	 * per request.
	 */
	private static void sendEcho(RealClientPacketProcessor client, RequestPacketType<Text, Text> echo,
			final String word, final CountDownLatch pending) {
		client.insertPacket(echo, text(word)).handleResponse(new SafeProc1<Text>() {
			public void invoke(Text answer) {
				System.out.println("echo: " + answer.text);
				pending.countDown();
			}
		}).handleBusinessError(new SafeProc1<Short>() {
			public void invoke(Short code) {
				System.out.println("business error " + code + " for \"" + word + "\"");
				pending.countDown();
			}
		}).handleNetworkError(new SafeProc0() {
			public void invoke() {
				System.out.println("network error for \"" + word + "\"");
				pending.countDown();
			}
		});
	}
}
