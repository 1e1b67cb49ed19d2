// Stand-in for achartengine's PointStyle (org.achartengine, not served): how LineChart marks each point.
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
