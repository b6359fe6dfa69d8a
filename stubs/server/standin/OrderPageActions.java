/*
 * STAND-IN (see StandInServer): the shop backend's actions for order page settings and order item limits.
 */
package standin;

final class OrderPageActions {
    private OrderPageActions() {
    }

    static void register(StandInServer s) {
    }
}
