/*
 * The application types AccessCoder can frame; it maps INSTANT_MESSAGING to app number 1.
 */
package nsp.proto.access;

public enum AppType {
	INSTANT_MESSAGING
}
