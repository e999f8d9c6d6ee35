// Stand-in for the SmartRefreshLayout library's SpinnerStyle (not served by any registry): how a footer follows the
// pull.
package com.scwang.smartrefresh.layout.constant;

/**
 * Only two styles in this stub; SmartRefreshLayout's SpinnerStyle also has FixedBehind, FixedFront
 * and MatchLayout.
 */
public enum SpinnerStyle {
    Translate, Scale
}
