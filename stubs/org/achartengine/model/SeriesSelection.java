// Stand-in for achartengine's SeriesSelection (org.achartengine, not served): the chart point the user touched.
package org.achartengine.model;

public class SeriesSelection {
    private final double xValue;
    private final double value;

    public SeriesSelection(double xValue, double value) {
        this.xValue = xValue;
        this.value = value;
    }

    public double getXValue() {
        return xValue;
    }

    public double getValue() {
        return value;
    }
}
