/*
 * STAND-IN (see StandInServer): the shop backend's actions for reports.
 */
package standin;

final class ReportActions {
    private ReportActions() {
    }

    static void register(StandInServer s) {
    }
}
