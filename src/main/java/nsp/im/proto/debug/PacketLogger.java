/*
 * Records each packet that IMPlainCoder codes as a text block in a debug file. A coder opens a
 * LoggerTransaction per packet and appends the header, raw data and a field dump through
 * logHeader, logData and logPacket. Closing the transaction writes the block to the shared
 * instance's stream. The static instance is built once when the class loads, so every transaction
 * in the process writes to the same file.
 */
package nsp.im.proto.debug;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import nsp.common.ArraySegment;
import nsp.common.BytesUtils;
import nsp.im.proto.IMPacket;
import nsp.im.proto.format.PacketWalker;
import nsp.im.proto.format.PrintVisitor;

public class PacketLogger {

	public static PacketLogger instance;
	
	static {
		// Both files are created if absent. The less recently modified one is truncated and
		// reused, so the other still holds the previous run's log. On equal times packetA.dbg is
		// used. On IOException, the log is dropped, so the coders still work.
		try {
			File fa = new File("packetA.dbg");
			File fb = new File("packetB.dbg");
			fa.createNewFile();
			fb.createNewFile();
			File f = fa.lastModified() > fb.lastModified() ? fb : fa;
			instance = new PacketLogger(new PrintStream(new FileOutputStream(f)));
		} catch (IOException e) {
			e.printStackTrace();
			instance = new PacketLogger(new PrintStream(new OutputStream() {
				@Override
				public void write(int b) {
				}
			}));
		}
	}
	
	public enum Direction {
		RECEIVE, SEND
	}
	
	private PrintStream out;
	
	public PacketLogger(PrintStream out) {
		this.out = out;
	}
	
	public LoggerTransaction getTransaction(Direction dir) {
		// Each transaction gets its own PacketWalker, used only to dump the body in logPacket.
		return new LoggerTransaction(dir, new PacketWalker());
	}
	
	public class LoggerTransaction implements Closeable {

		/**
		 * Text collects here and reaches the stream only in close, so a transaction that is never
		 * closed logs nothing.
		 */
		private StringBuilder logBuilder;
		private Direction dir;
		private PacketWalker walker;
		
		public LoggerTransaction(Direction dir, PacketWalker walker) {
			this.logBuilder = new StringBuilder();
			this.dir = dir;
			this.walker = walker;
			logBuilder.append('<');
			// The block opens with '<' and 16 dashes, and close ends it with the same 16 dashes
			// and '>', framing one packet.
			logBuilder.append(separatorLine(16));
			logBuilder.append('\n');
			logBuilder.append(dir == Direction.SEND ? "Write " : "Read ");
			logBuilder.append("Packet Start\n\n");
		}
		
		public void logHeader(int typeNum, int id) {
			logBuilder.append("Head:\n");
			logBuilder.append("  TypeNumber:" + BytesUtils.hexStr(typeNum) + "\n");
			logBuilder.append("  ID:" + BytesUtils.hexStr(id) + "\n\n");
		}
		
		public void logData(ArraySegment seg) {
			logBuilder.append("Data:" + seg.getLength() + "bytes\n");
			for (String s : BytesUtils.hexStr(seg, 10)) {
				logBuilder.append(s).append('\n');
			}
			logBuilder.append('\n');
		}
		
		public void logPacket(IMPacket packet) {
			logBuilder.append("Packet:" + packet.getTypename() + "\n");
			// IMPlainCoder.decode leaves the body null for a response with a non-zero status, so
			// such packets log as Failure.
			if (packet.getBody() != null) {
				PrintVisitor pv = new PrintVisitor(0);
				walker.walk(packet.getBody(), pv);
				logBuilder.append(pv.getString());
			} else {
				logBuilder.append("Failure\n");
			}
			logBuilder.append("\n");
		}
		
		@Override
		public void close() throws IOException {
			logBuilder.append(dir == Direction.SEND ? "Write " : "Read ");
			logBuilder.append("Packet End\n");
			logBuilder.append(separatorLine(16));
			logBuilder.append(">\n");
			// println adds a line break after the final '>' line, which leaves a blank line
			// between blocks.
			out.println(logBuilder.toString());
		}
		
		private String separatorLine(int count) {
			StringBuilder lineBuilder = new StringBuilder();
			for (int i = 0; i < count; i++) {
				lineBuilder.append("-");
			}
			return lineBuilder.toString();
		}
	}
}
