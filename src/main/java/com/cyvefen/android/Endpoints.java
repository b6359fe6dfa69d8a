/*
 * Supplies the base addresses the app talks to (REST API, web console, web shop and public
 * website), returning a staging set on the plain http scheme when AppGlobal.DEBUG is set and a
 * production set on https otherwise. Those four getters are static and read the flag on every
 * call. Apart from them, one eagerly created instance holds three resource URLs that only change
 * through its setters.
 */
package com.cyvefen.android;

public class Endpoints {
    /**
     * Created when the class loads and the constructor is private, so getInstance always returns
     * this same non-null object.
     */
    private static Endpoints ourInstance = new Endpoints();
    /**
     * These three fields start null and nothing in this class fills them from the endpoint
     * getters; callers must set them before reading.
     */
    private String itemResURL;
    private String orderResURL;
    private String shopResURL;

    private Endpoints() {
    }

    /**
     * The flag is read on each call, so a change to AppGlobal.DEBUG at runtime changes what later
     * calls return.
     */
    public static String getRestfulAPIEndpoint() {
        if (AppGlobal.DEBUG) {
            return "http://apiportal.staging-store.example/restful/adminapp/v1";
        } else {
            return "https://apiportal.store.example/restful/adminapp/v1";
        }
    }

    public static String getWebConsoleURL() {
        if (AppGlobal.DEBUG) {
            return "http://console.staging-store.example";
        } else {
            return "https://console.store.example";
        }
    }

    public static String getWebShopURL() {
        if (AppGlobal.DEBUG) {
            return "http://shop.staging-store.example";
        } else {
            return "https://shop.store.example";
        }

    }

    public static String getOfficialWebsiteURL() {
        if (AppGlobal.DEBUG) {
            return "http://www.staging-store.example";
        } else {
            return "https://www.store.example";
        }
    }

    public static Endpoints getInstance() {
        return ourInstance;
    }

    public String getItemResURL() {
        return itemResURL;
    }

    public String getOrderResURL() {
        return orderResURL;
    }

    public String getShopResURL() {
        return shopResURL;
    }

    public void setItemResURL(String itemResURL) {
        this.itemResURL = itemResURL;
    }

    public void setOrderResURL(String orderResURL) {
        this.orderResURL = orderResURL;
    }

    public void setShopResURL(String shopResURL) {
        this.shopResURL = shopResURL;
    }
}
