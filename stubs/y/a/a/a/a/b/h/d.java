// Stand-in for the segmented-control library's segment holder (JitPack only), under the name its callers use: c.b is the segment's position.
package y.a.a.a.a.b.h;

import android.view.View;

public final class d {
    /** The segment's view. */
    public final View a;
    public final Data c;

    public d(View view, int position) {
        a = view;
        c = new Data(position);
    }

    public static final class Data {
        /** Position of the segment among the control's segments, from 0. */
        public final int b;

        public Data(int position) {
            b = position;
        }
    }
}
