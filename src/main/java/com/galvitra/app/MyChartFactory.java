package com.galvitra.app;

import android.content.Context;

import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Builds the chart views of the graph screens.
 */
public class MyChartFactory {

    /**
     * A view drawing the dataset as a time chart, with the nights ([start, end] pairs in epoch
     * milliseconds) shaded.
     */
    public static GraphicalView getMyTimeChartView(Context context, XYMultipleSeriesDataset dataset,
                                                   XYMultipleSeriesRenderer renderer, List<double[]> nights) {
        return new GraphicalView(context, new MyTimeChart(dataset, renderer, nights));
    }
}
