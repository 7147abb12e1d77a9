package nsp.common;

import java.nio.ByteBuffer;

/**
 * A view of part of a byte array. Slices and buffers share the array, so writes through them land
 * in it.
 */
public class ArraySegment {
	private final byte[] array;
	private final int offset;
	private final int length;

	public ArraySegment(byte[] array){
		this(array, 0, array.length);
	}

	public ArraySegment(byte[] array, int offset, int length){
		this.array = array;
		this.offset = offset;
		this.length = length;
	}

	public int getLength(){
		return length;
	}

	public ArraySegment slice(int offset){
		return slice(offset, length - offset);
	}

	public ArraySegment slice(int offset, int length){
		return new ArraySegment(array, this.offset + offset, length);
	}

	/**
	 * Position 0 is the segment's first byte and the limit is its length.
	 */
	public ByteBuffer asByteBuffer(){
		return ByteBuffer.wrap(array, offset, length).slice();
	}
}
