/*
 * Server stand-in routes of the products and ordering jobs (see StubServer).
 */
package stubs.server;

final class OrderRoutes {

    private OrderRoutes() {
    }

    static void register(StubServer server) {
    }
}
