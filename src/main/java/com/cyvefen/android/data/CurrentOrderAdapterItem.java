/*
 * Wraps one list row as an int kind code paired with an untyped Object payload, so rows of
 * different shapes can share one list and be told apart by the code.
 */
package com.cyvefen.android.data;

public class CurrentOrderAdapterItem {

    private int orderAdatperListType;

    /**
     * Its class is not enforced here, so a reader must cast it according to the kind code.
     */
    private Object listItemData;

    /**
     * Codes 0 to 4 for orderAdatperListType; the setter does not check that a stored value is one
     * of them.
     */
    public static int CURRENT_ORDER_ADAPTER_TYPE_ORDER = 0;
    public static int CURRENT_ORDER_ADAPTER_TYPE_ORDER_HEADER = 1;
    public static int CURRENT_ORDER_ADAPTER_TYPE_ITEM = 2;
    public static int CURRENT_ORDER_ADAPTER_TYPE_ITEM_HEADER = 3;
    public static int CURRENT_ORDER_ADAPTER_TYPE_MARGIN_BOTTOM = 4;


    public  int getOrderAdatperListType() {
        return orderAdatperListType;
    }

    public void setOrderAdatperListType(int orderAdatperListType) {
        this.orderAdatperListType = orderAdatperListType;
    }

    public Object getListItemData() {
        return listItemData;
    }

    public void setListItemData(Object listItemData) {
        this.listItemData = listItemData;
    }


}
