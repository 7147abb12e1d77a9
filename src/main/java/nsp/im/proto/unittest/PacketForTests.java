/*
 * Sample packet classes covering each shape the walker handles: numbers, strings and byte arrays,
 * inheritance, nested objects, lists, nested lists, and the length annotations.
 */
package nsp.im.proto.unittest;

import java.util.ArrayList;

import nsp.im.proto.Unsafe;
import nsp.im.proto.format.BytesLength;
import nsp.im.proto.format.LengthType;
import nsp.im.proto.format.SerializeTag;

public class PacketForTests {

	public static class BasicPacket{
		@SerializeTag(order=1)
		public Integer i;
		@SerializeTag(order=2)
		public Long l;
		@SerializeTag(order=3)
		public String s;
		@SerializeTag(order=4)
		public byte[] b1;
		@SerializeTag(order=5)
		@BytesLength(4)
		public byte[] b2;
	}
	
	public static class StringPacket{
		@SerializeTag(order=1)
		public String s;
	}
	
	/**
	 * Reusing order 1 is allowed because order is unique only within one class level. Superclass
	 * fields come first, so the walk is s then i.
	 */
	public static class SubPacket extends StringPacket{
		@SerializeTag(order=1)
		public Integer i;
	}
	
	public static class NestElement{
		@SerializeTag(order=1)
		public String s;
	}
	
	/**
	 * The walk follows the order values, not the declaration order, so e is visited before i.
	 */
	public static class NestPacket{
		@SerializeTag(order=2)
		public Integer i;
		@SerializeTag(order=1)
		public NestElement e;
	}
	
	public static class ListPacket{
		@SerializeTag(order=1)
		public ArrayList<Integer> l;
	}

	/**
	 * The length annotation on the list reaches the innermost byte arrays, which are each visited
	 * as 2 fixed bytes.
	 */
	public static class NestListPacket{
		@BytesLength(2)
		@SerializeTag(order=1)
		public ArrayList<ArrayList<byte[]>> l;
	}

	/**
	 * The inherited s first, then a nested element, a list, fixed bytes and a short-prefixed string.
	 */
	public static class RichPacket extends StringPacket{
		@SerializeTag(order=1)
		public NestElement e;
		@SerializeTag(order=2)
		public ArrayList<Integer> l;
		@BytesLength(2)
		@SerializeTag(order=3)
		public byte[] b;
		@LengthType(short.class)
		@SerializeTag(order=4)
		public String t;
	}

	@Unsafe
	public static class UnsafePacket extends StringPacket{
	}
}
