/*
 * Base type that each request handler extends by implementing process.
 */
package zennelio.ioNA.handlers;

public abstract class HttpHandler {
	public abstract void process(Request request) throws Exception;
}
