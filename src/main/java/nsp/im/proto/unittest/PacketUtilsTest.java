/*
 * Checks two reflection helpers. getListenedType follows a handler's SafeProc1 type argument
 * through a subclass that fixes it, and falls back to IMPacket for a raw handler. getPacketFields
 * rejects two fields that share one SerializeTag order.
 */
package nsp.im.proto.unittest;

import nsp.common.func.SafeProc1;
import nsp.im.proto.IMPacket;
import nsp.im.proto.ResponsePacket;
import nsp.im.proto.format.InvalidInterfaceException;
import nsp.im.proto.format.SerializeTag;
import nsp.im.proto.utils.PacketHandlerUtils;
import nsp.im.proto.utils.PacketUtils;

import org.junit.Assert;
import org.junit.Test;

public class PacketUtilsTest {
	/**
	 * Only M reaches SafeProc1, so the listened type must come from Base's second argument, not
	 * its first.
	 */
	public static class Base<T, M> implements SafeProc1<M> {
		public void invoke(M packet) {
		}
	}

	public static class ResponseHandler extends Base<String, ResponsePacket> {
	}

	@SuppressWarnings("rawtypes")
	public static class RawHandler implements SafeProc1 {
		public void invoke(Object packet) {
		}
	}

	public static class DuplicatedOrder {
		@SerializeTag(order=1)
		public Integer a;
		@SerializeTag(order=1)
		public Integer b;
	}

	@Test
	public void listenedTypeFollowsTypeArguments() {
		Assert.assertEquals(ResponsePacket.class, PacketHandlerUtils.getListenedType(new ResponseHandler()));
		Assert.assertEquals(IMPacket.class, PacketHandlerUtils.getListenedType(new RawHandler()));
	}

	@Test(expected = InvalidInterfaceException.class)
	public void duplicatedOrderIsRejected() {
		PacketUtils.getPacketFields(DuplicatedOrder.class);
	}
}
