// Stand-in for android.support.v8.renderscript.Element (support RenderScript, not served): the pixel kind;
// only U8_4 (four 8-bit channels, as in an ARGB_8888 bitmap) is used.
package android.support.v8.renderscript;

public class Element {

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
