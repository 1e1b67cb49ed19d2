// Stand-in for android.support.v8.renderscript.Type (support RenderScript, not served): an allocation's size.
package android.support.v8.renderscript;

public class Type {
    final int width;
    final int height;

    Type(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
