/*
 * Server stand-in routes of the transactions and receipts jobs (see StubServer).
 */
package stubs.server;

final class TransactionRoutes {

    private TransactionRoutes() {
    }

    static void register(StubServer server) {
    }
}
