/*
 * Supplies the integer IDs that pair each request with its response.
 */
package nsp.im.proto;

public interface IDGenerator {
    int genID();
}
