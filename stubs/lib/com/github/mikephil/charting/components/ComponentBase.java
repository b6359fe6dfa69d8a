// Stand-in for MPAndroidChart, which is not served. Only the members the app calls, written from the callers.
package com.github.mikephil.charting.components;

/**
 * A part of a chart that can be switched off.
 */
public class ComponentBase {

    protected boolean enabled = true;

    /**
     * Never read here, unlike MPAndroidChart, which skips disabled components.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
