/*
 * Unchecked error PacketWalker throws for an inaccessible field or unsupported type.
 */
package nsp.im.proto.format;

public class InvalidInterfaceException extends RuntimeException {

	private static final long serialVersionUID = 8985992707013059146L;

	public InvalidInterfaceException(String message) {
		super(message);
	}
}
