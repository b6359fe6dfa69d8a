/*
 * STAND-IN (see StandInServer): the shop backend's actions for customers, their points and vouchers.
 */
package standin;

final class CustomerActions {
    private CustomerActions() {
    }

    static void register(StandInServer s) {
    }
}
