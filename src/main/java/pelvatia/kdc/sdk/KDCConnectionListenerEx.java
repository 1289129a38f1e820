/*
 * Implemented to receive connection state changes through ConnectionChanged as an int.
 */
package pelvatia.kdc.sdk;

public interface KDCConnectionListenerEx
{
	    void ConnectionChanged(int state);
}
