// Stand-in for the segmented-control library's segment click listener (JitPack only), under the name its callers use.
package y.a.a.a.a.b.i;

import y.a.a.a.a.b.h.d;

public interface a {
    /** Called when a segment is clicked, with that segment. */
    void a(d segment);
}
