/*
 * Runs PacketWalker against a Mockito mock of PacketVisitor and checks which visit calls each
 * sample packet produces. A mock returns null by default, so the tests that go into nested objects
 * or lists stub visitElement and visitList to return the same instance they receive.
 */
package nsp.im.proto.unittest;

import static org.mockito.Matchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

import nsp.im.proto.format.PacketVisitor;
import nsp.im.proto.format.PacketWalker;

import org.junit.Before;
import org.junit.Test;

public class PacketWalkerTest {
	private PacketWalker walker;
	private PacketVisitor visitor;
	
	@Before
	public void setUp(){
		walker = new PacketWalker();
		visitor = mock(PacketVisitor.class);
	}
	
	@Test
	public void walkBasicPacket() throws IOException{
		PacketForTests.BasicPacket packet = new PacketForTests.BasicPacket();
		Integer i = 3;
		Long l = 4L;
		byte[] b1 = {3,3};
		byte[] b2 = {8,3,2,4};
		String s = "hello";
		packet.s = s;
		packet.i = i;
		packet.l = l;
		packet.b1 = b1;
		packet.b2 = b2;
		walker.walk(packet, visitor);
		
		verify(visitor).visitInt(i);
		verify(visitor).visitLong(l);
		// Untagged-length strings and byte arrays are both visited with int.class as their prefix
		// type.
		verify(visitor).visitVarString(s, int.class);
		verify(visitor).visitVarBytes(b1, int.class);
		verify(visitor).visitBytes(b2, 4);
		
		// Five tagged fields give exactly five visitField calls and five matching leaveField
		// calls.
		verify(visitor,times(5)).visitField(any(Field.class));
		verify(visitor,times(5)).leaveField();
	}

	@Test
	public void encodeSubPacket() throws IOException{
		PacketForTests.SubPacket packet = new PacketForTests.SubPacket();
		String s = "hello";
		Integer i = 3;
		packet.s = s;
		packet.i = i;
		walker.walk(packet, visitor);

		// Both fields carry order 1 but sit in different classes, so no duplicate error is raised,
		// and both are visited.
		verify(visitor).visitVarString(s, int.class);
		verify(visitor).visitInt(i);
	}
	
	@Test
	public void encodeNestPacket() throws IOException{
		PacketForTests.NestPacket packet = new PacketForTests.NestPacket();
		PacketForTests.NestElement e = new PacketForTests.NestElement();
		packet.e = e;
		
		String s = "hello";
		Integer i = 3;
		packet.i = i;
		e.s = s;

		// Returns the nested element itself so that its own field s is walked and reaches
		// visitVarString.
		when(visitor.visitElement(e, PacketForTests.NestElement.class)).thenReturn(e);

		walker.walk(packet, visitor);

		verify(visitor).visitElement(e, PacketForTests.NestElement.class);
		verify(visitor).visitVarString(s, int.class);
		verify(visitor).visitInt(i);
		verify(visitor).leaveElement();
	}

	@Test
	public void encodeListPacket() throws IOException{
		PacketForTests.ListPacket packet = new PacketForTests.ListPacket();
		ArrayList<Integer> l = new ArrayList<>();
		packet.l = l;
		l.add(3);
		l.add(5);
		l.add(7);

		// doReturn is used because visitList returns ArrayList<?>. With when(...).thenReturn(l),
		// the wildcard capture type would not accept an ArrayList<Integer>.
		doReturn(l).when(visitor).visitList(l);

		walker.walk(packet, visitor);

		verify(visitor).visitList(l);
		// Three list elements give three visitInt calls, between one visitList and one leaveList.
		verify(visitor,times(3)).visitInt(any(Integer.class));
		verify(visitor).leaveList();
	}

	@Test
	public void encodeNestListPacket() throws IOException{
		byte[] b1 = {2,3};
		byte[] b2 = {1,1};
		ArrayList<byte[]> l1 = new ArrayList<>();
		l1.add(b1);
		l1.add(b2);
		ArrayList<byte[]> l2 = new ArrayList<>();
		ArrayList<ArrayList<byte[]>> l = new ArrayList<>();
		l.add(l1);
		l.add(l2);
		
		PacketForTests.NestListPacket packet = new PacketForTests.NestListPacket();
		packet.l = l;

		// Each of the three lists is stubbed, including the empty l2. l2 still gets its own
		// visitList and leaveList, so leaveList is called three times: once for the outer list and
		// once for each inner list.
		doReturn(l1).when(visitor).visitList(l1);
		doReturn(l2).when(visitor).visitList(l2);
		doReturn(l).when(visitor).visitList(l);

		walker.walk(packet, visitor);

		verify(visitor).visitBytes(b1, 2);
		verify(visitor).visitBytes(b2, 2);
		verify(visitor,times(3)).leaveList();
	}
}
