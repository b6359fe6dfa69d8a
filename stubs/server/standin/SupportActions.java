/*
 * STAND-IN (see StandInServer): the shop backend's actions for support messages and the user's own account.
 */
package standin;

final class SupportActions {
    private SupportActions() {
    }

    static void register(StandInServer s) {
    }
}
