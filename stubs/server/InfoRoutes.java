/*
 * Server stand-in routes of the notifications, blog, FAQ, contact, testimonials and other pages jobs (see StubServer).
 */
package stubs.server;

final class InfoRoutes {

    private InfoRoutes() {
    }

    static void register(StubServer server) {
    }
}
