/*
 * Server stand-in routes of the balance, deposit, transfer and contacts jobs (see StubServer).
 */
package stubs.server;

final class MoneyRoutes {

    private MoneyRoutes() {
    }

    static void register(StubServer server) {
    }
}
