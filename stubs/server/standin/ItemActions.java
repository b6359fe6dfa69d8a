/*
 * STAND-IN (see StandInServer): the shop backend's actions for the item list, item search, creating items, and categories.
 */
package standin;

final class ItemActions {
    private ItemActions() {
    }

    static void register(StandInServer s) {
    }
}
