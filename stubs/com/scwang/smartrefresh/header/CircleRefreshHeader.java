// Stand-in for the SmartRefreshLayout header library's CircleRefreshHeader (not served by any registry): only its
// callback b, run when the header's own animation is over (the committed b implements it).
package com.scwang.smartrefresh.header;

import android.content.Context;
import android.view.View;

public class CircleRefreshHeader extends View {

    public CircleRefreshHeader(Context context) {
        super(context);
    }

    interface b {
        void a();
    }
}
