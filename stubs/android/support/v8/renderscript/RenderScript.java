// Stand-in for android.support.v8.renderscript.RenderScript (support RenderScript, not served): the context
// the other stand-ins take; their work is done in plain Java on the calling thread.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
