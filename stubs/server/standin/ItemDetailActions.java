/*
 * STAND-IN (see StandInServer): the shop backend's actions for item details and the item edit screens.
 */
package standin;

final class ItemDetailActions {
    private ItemDetailActions() {
    }

    static void register(StandInServer s) {
    }
}
