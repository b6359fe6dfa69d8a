/*
 * STAND-IN (see StandInServer): the shop backend's actions for shop settings, shop pages, changing shops, subscription, domain and the shop's appearance.
 */
package standin;

final class ShopActions {
    private ShopActions() {
    }

    static void register(StandInServer s) {
    }
}
