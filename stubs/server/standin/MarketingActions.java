/*
 * STAND-IN (see StandInServer): the shop backend's actions for marketing: vouchers, special offers, items on sale, free shipping.
 */
package standin;

final class MarketingActions {
    private MarketingActions() {
    }

    static void register(StandInServer s) {
    }
}
