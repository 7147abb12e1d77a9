/*
 * Tracks how much of a segment has been filled: bytes before bytesRead count as read, and the rest
 * is free.
 */
package nsp.proto.io;

import nsp.common.ArraySegment;

public class ReadBuffer {
	private final ArraySegment seg;
	private final int bytesToRead;
	private int bytesRead;

	public ReadBuffer(ArraySegment seg, int bytesToRead){
		this.seg = seg;
		this.bytesToRead = bytesToRead;
	}

	/**
	 * Returns true once the running total passes bytesToRead. For example, a bytesToRead of 1
	 * needs 2 bytes.
	 */
	public boolean advance(int len){
		bytesRead += len;
		if(bytesRead > bytesToRead){
			return true;
		}
		return false;
	}
	public ArraySegment getSegmentRead(){
		return seg.slice(0, bytesRead);
	}
	public ArraySegment getSegmentToRead(){
		return seg.slice(bytesRead, seg.getLength() - bytesRead);
	}
}
