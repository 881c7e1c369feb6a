/*
 * Stand-in for the app's own content server (see StubServer). Not part of the app.
 */
package stubserver;

class ContentServer {
	static void register() {
	}
}
