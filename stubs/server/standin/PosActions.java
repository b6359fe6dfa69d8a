/*
 * STAND-IN (see StandInServer): the shop backend's actions for the point of sale.
 */
package standin;

final class PosActions {
    private PosActions() {
    }

    static void register(StandInServer s) {
    }
}
