/*
 * Server stand-in routes of the home, navigation and web page jobs (see StubServer).
 */
package stubs.server;

final class HomeRoutes {

    private HomeRoutes() {
    }

    static void register(StubServer server) {
    }
}
