/*
 * A stand-in for the IM server, not the real one: the other side of the wire, just enough for the
 * example client and for trying the library by hand. JDK classes only.
 *
 * Run: java stubs/ImServer.java PORT KEY   (KEY: the 16-byte AES key that the client uses too)
 *
 * Frame: version byte, channel byte (1 ASYM, 2 SYM), app short (1), data length int, send id int,
 * the AES/ECB/PKCS5Padding cipher text, then a 4-byte CRC32 of header and cipher text. The plain
 * text is the IM head (type number int, id int) and the body.
 * Service: type 1 echoes its string (an empty one is answered with status 1); type 2 is a push,
 * sent on as a notice of type 3 to every client connected.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ImServer {
	private static final int ECHO = 1, PUSH = 2, NOTICE = 3;
	private static final List<Client> clients = new CopyOnWriteArrayList<>();
	private static SecretKeySpec key;

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		key = new SecretKeySpec(args[1].getBytes(StandardCharsets.UTF_8), "AES");
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("stand-in IM server listening on 127.0.0.1:" + port);
			for (int n = 1; ; n++) {
				Client client = new Client(n, server.accept());
				clients.add(client);
				new Thread(client).start();
			}
		}
	}

	private static byte[] aes(int mode, byte[] data) throws GeneralSecurityException {
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		aes.init(mode, key);
		return aes.doFinal(data);
	}

	private static int crc(byte[] data, int len) {
		CRC32 crc = new CRC32();
		crc.update(data, 0, len);
		return (int) crc.getValue();
	}

	private static String string(ByteBuffer body) {
		byte[] bytes = new byte[body.getInt()];
		body.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	static class Client implements Runnable {
		private final int n;
		private final Socket socket;
		private final OutputStream out;
		private byte version = 1;
		private int sendId;

		Client(int n, Socket socket) throws IOException {
			this.n = n;
			this.socket = socket;
			this.out = socket.getOutputStream();
			System.out.println("client " + n + " connected");
		}

		@Override
		public void run() {
			try (Socket s = socket) {
				DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				while (true) {
					byte[] frame = new byte[12];
					try {
						in.readFully(frame);
					} catch (EOFException e) {
						break;
					}
					int len = ByteBuffer.wrap(frame).getInt(4);
					frame = Arrays.copyOf(frame, 12 + len);
					in.readFully(frame, 12, len);
					if (in.readInt() != crc(frame, 12 + len)) {
						System.out.println("client " + n + ": dropped a frame whose CRC does not match");
						continue;
					}
					version = frame[0];
					ByteBuffer im = ByteBuffer.wrap(aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(frame, 12, 12 + len)));
					take(im.getInt(), im.getInt(), im);
				}
			} catch (IOException | GeneralSecurityException | RuntimeException e) {
				System.out.println("client " + n + ": " + e);
			} finally {
				clients.remove(this);
				System.out.println("client " + n + " disconnected");
			}
		}

		private void take(int type, int id, ByteBuffer body) throws IOException, GeneralSecurityException {
			ByteBuffer raw = body.slice();
			if (type == ECHO) {
				String text = string(body);
				System.out.println("client " + n + ": took echo request " + id + " \"" + text + "\"");
				if (text.isEmpty()) {
					send("response " + id + " status 1", head(type, id, 2).putShort((short) 1));
				} else {
					send("response " + id + " status 0 \"" + text + "\"", head(type, id, 2 + raw.remaining())
							.putShort((short) 0).put(raw));
				}
			} else if (type == PUSH) {
				String text = string(body);
				System.out.println("client " + n + ": took push \"" + text + "\"");
				for (Client client : clients) {
					client.send("notice \"" + text + "\"", head(NOTICE, 0, raw.remaining()).put(raw.duplicate()));
				}
			} else {
				System.out.println("client " + n + ": took unknown type " + type + ", ignored");
			}
		}

		private static ByteBuffer head(int type, int id, int bodyLen) {
			return ByteBuffer.allocate(8 + bodyLen).putInt(type).putInt(id);
		}

		private synchronized void send(String what, ByteBuffer im) throws IOException, GeneralSecurityException {
			byte[] cipherText = aes(Cipher.ENCRYPT_MODE, Arrays.copyOf(im.array(), im.position()));
			ByteBuffer frame = ByteBuffer.allocate(12 + cipherText.length + 4);
			frame.put(version).put((byte) 2).putShort((short) 1).putInt(cipherText.length).putInt(sendId++).put(cipherText);
			frame.putInt(crc(frame.array(), frame.position()));
			out.write(frame.array());
			out.flush();
			System.out.println("client " + n + ": sent " + what);
		}
	}
}
