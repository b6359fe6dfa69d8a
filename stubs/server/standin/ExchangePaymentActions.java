/*
 * STAND-IN (see StandInServer): the shop backend's actions for exchange rates and payment settings.
 */
package standin;

final class ExchangePaymentActions {
    private ExchangePaymentActions() {
    }

    static void register(StandInServer s) {
    }
}
