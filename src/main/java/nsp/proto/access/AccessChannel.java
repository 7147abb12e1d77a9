/*
 * Selects which cipher AccessCoder uses for a packet: the asymmetric one or the symmetric one.
 */
package nsp.proto.access;

public enum AccessChannel {
	ASYM,
	SYM
}
