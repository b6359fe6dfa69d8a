/*
 * STAND-IN (see StandInServer): the shop backend's actions for postage settings.
 */
package standin;

final class PostageActions {
    private PostageActions() {
    }

    static void register(StandInServer s) {
    }
}
