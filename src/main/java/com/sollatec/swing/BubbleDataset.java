/*
 * XYZ dataset for bubble charts: addBubble appends an {x, y, z} triple to a series created on
 * first use, and every getter finds a series by its position in insertion order.
 */
package com.sollatec.swing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.jfree.data.xy.AbstractXYZDataset;

class BubbleDataset extends AbstractXYZDataset {
    private LinkedHashMap seriesData = new LinkedHashMap();
	public BubbleDataset() {
		super();
	}

	/**
	 * Walks the keys in insertion order, so each lookup costs time linear in the series count; an
	 * index past the end gives "".
	 */
	public Comparable getSeriesKey(int index) {
        int i = 0;
        for (Iterator keys = seriesData.keySet().iterator(); keys.hasNext();) {
            String key = (String)keys.next();
            if (i == index)
                return key;
            i++;
        }
		return "";
	}

	public void addBubble(String seriesKey, Number x, Number y, Number z) {
        // the series might not exist
		ArrayList series;
        if (!seriesData.containsKey(seriesKey)) {
            series = new ArrayList();
            seriesData.put(seriesKey, series);
        } else
            series = (ArrayList)seriesData.get(seriesKey);
        // Example: adding to "A", then "B", then "A" again makes "A" series 0 with two items, the
        // second holding the third call's values.
        series.add(new Number[] {x, y, z});
	}

	public int getSeriesCount() {
		return seriesData.size();
	}

	public int getItemCount(int series) {
		return ((ArrayList)seriesData.get(getSeriesKey(series))).size();
	}

	/**
	 * Index 0 is x, 1 is y, 2 is z, matching the array built in addBubble.
	 */
	public Number getX(int series, int item) {
        return ((Number[])((ArrayList)seriesData.get(getSeriesKey(series))).get(item))[0];
	}

	public Number getY(int series, int item) {
        return ((Number[])((ArrayList)seriesData.get(getSeriesKey(series))).get(item))[1];
	}

	public Number getZ(int series, int item) {
        return ((Number[])((ArrayList)seriesData.get(getSeriesKey(series))).get(item))[2];
	}

}
