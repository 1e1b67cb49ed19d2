// Stand-in for android.support.v8.renderscript.ScriptIntrinsicBlur (support RenderScript, not served): blurs
// the input allocation into the output one with a box blur of the set radius (a horizontal then a vertical
// pass of running sums over each ARGB channel).
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private int radius = 5;
    private Allocation input;

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        this.radius = Math.round(radius);
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int width = input.getType().width;
        int height = input.getType().height;
        int[] rows = new int[input.pixels.length];
        for (int y = 0; y < height; y++) {
            blurLine(input.pixels, rows, y * width, 1, width);
        }
        for (int x = 0; x < width; x++) {
            blurLine(rows, output.pixels, x, width, height);
        }
    }

    /** Averages each of the count pixels from start (step apart) with its neighbours within the radius. */
    private void blurLine(int[] in, int[] out, int start, int step, int count) {
        int[] sums = new int[4];
        int inWindow = 0;
        // window of the first pixel: 0..radius
        for (int i = 0; i <= radius && i < count; i++) {
            add(sums, in[start + i * step], 1);
            inWindow++;
        }
        for (int i = 0; i < count; i++) {
            out[start + i * step] = (sums[0] / inWindow) << 24 | (sums[1] / inWindow) << 16
                    | (sums[2] / inWindow) << 8 | sums[3] / inWindow;
            int leaving = i - radius;
            if (leaving >= 0) {
                add(sums, in[start + leaving * step], -1);
                inWindow--;
            }
            int entering = i + radius + 1;
            if (entering < count) {
                add(sums, in[start + entering * step], 1);
                inWindow++;
            }
        }
    }

    private static void add(int[] sums, int color, int sign) {
        sums[0] += sign * (color >>> 24);
        sums[1] += sign * (color >> 16 & 0xff);
        sums[2] += sign * (color >> 8 & 0xff);
        sums[3] += sign * (color & 0xff);
    }
}
