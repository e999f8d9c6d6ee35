// Stand-in for Android-PickerView's WheelView (com.bigkoo, not served by any registry): only its DividerType.
package com.bigkoo.pickerview.lib;

public class WheelView {
    /**
     * The library's DividerType has more values than FILL.
     */
    public enum DividerType {
        FILL
    }
}
