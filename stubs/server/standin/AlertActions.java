/*
 * STAND-IN (see StandInServer): the shop backend's actions for alerts: low stock and expiring items.
 */
package standin;

final class AlertActions {
    private AlertActions() {
    }

    static void register(StandInServer s) {
    }
}
