/*
 * STAND-IN (see StandInServer): the shop backend's actions for couriers, shop notes, suppliers and staff.
 */
package standin;

final class CourierNoteSupplierStaffActions {
    private CourierNoteSupplierStaffActions() {
    }

    static void register(StandInServer s) {
    }
}
