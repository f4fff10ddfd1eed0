/*
 * Marker interface with no members, extended by both handler types.
 */
package sdk;

public interface ItgBaseHandler {
}
