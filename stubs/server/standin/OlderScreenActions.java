/*
 * STAND-IN (see StandInServer): the shop backend's actions for the screens of the older versions that no current action serves.
 */
package standin;

final class OlderScreenActions {
    private OlderScreenActions() {
    }

    static void register(StandInServer s) {
    }
}
