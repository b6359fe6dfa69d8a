/*
 * STAND-IN (see StandInServer): the shop backend's actions for stock requests, the shop log, item sync and referral.
 */
package standin;

final class StockLogSyncReferralActions {
    private StockLogSyncReferralActions() {
    }

    static void register(StandInServer s) {
    }
}
