/*
 * Formats an int as 0x plus eight hex digits, and a segment as lines of space-separated hex pairs.
 * A line ends whenever the read position reaches a multiple of bytesPerLine: with 16 per line, 20
 * bytes give lines of 16 and 4.
 */
package nsp.common;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class BytesUtils {
	public static String hexStr(int val){
		return String.format("0x%08X", val);
	}

	/**
	 * One line of space-separated hex bytes for every bytesPerLine bytes.
	 */
	public static List<String> hexStr(ArraySegment seg, int bytesPerLine){
		List<String> lines = new ArrayList<>();
		ByteBuffer buf = seg.asByteBuffer();
		StringBuilder line = new StringBuilder();
		while(buf.hasRemaining()){
			line.append(String.format("%02X", buf.get()));
			if(buf.position() % bytesPerLine == 0 || !buf.hasRemaining()){
				lines.add(line.toString());
				line = new StringBuilder();
			}else{
				line.append(' ');
			}
		}
		return lines;
	}
}
