/*
 * Contract between the fetch service and its client: the service pulls URLs one at a time until
 * null and pushes back each outcome.
 */
package eu.veldatra;

public interface LiveTrackingBackgroundServiceListener
{
	public String getNextHttpRequest();
	public void notifyHttpRequestFinished(boolean success, byte[] response);
}
