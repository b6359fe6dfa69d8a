/*
 * STAND-IN (see StandInServer): the shop backend's actions for orders and their details.
 */
package standin;

final class OrderActions {
    private OrderActions() {
    }

    static void register(StandInServer s) {
    }
}
