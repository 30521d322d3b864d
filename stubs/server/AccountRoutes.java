/*
 * Server stand-in routes of the account and settings jobs (see StubServer).
 */
package stubs.server;

final class AccountRoutes {

    private AccountRoutes() {
    }

    static void register(StubServer server) {
    }
}
