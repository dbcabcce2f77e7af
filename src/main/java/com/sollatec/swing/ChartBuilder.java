/*
 * Turns a row set into a JFreeChart, draws it, and serves as its own URL and tooltip generator so
 * that each drawn item can become a clickable or hover area. render stores the format strings and
 * label overrides in fields, builds the chart once through createChartPanel and caches it in
 * chart, attaches itself to the resulting plot, and draws with an entity collection.
 * createChartPanel picks axis labels from the column count, hands the rows to one of the dataset
 * builders, then sets the legend, palette, fonts and colors. getToolTipAreas and getUrlAreas turn
 * the entities collected by that draw into device-space shapes. The generators read fields that
 * render sets, so render must run before them.
 */
package com.sollatec.swing;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.ColorUtil;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.Reflect;
import com.hg.util.ValueConverter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DialShape;
import org.jfree.chart.plot.MeterInterval;
import org.jfree.chart.plot.MeterPlot;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.RingPlot;
import org.jfree.chart.plot.SpiderWebPlot;
import org.jfree.chart.plot.ThermometerPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.urls.CategoryURLGenerator;
import org.jfree.chart.urls.PieURLGenerator;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.category.IntervalCategoryDataset;
import org.jfree.data.gantt.Task;
import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.gantt.TaskSeriesCollection;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.DefaultValueDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.data.xy.XYZDataset;
import org.jfree.ui.RectangleEdge;
import org.jfree.util.TableOrder;

/**
* Builds charts of various types from a row set and serves as URL and tooltip
* generator for them.
* 
* The chart types supported are:
* <ul>
* <li>  pie, pie3d, ring, bar, bar3d, hbar, hbar3d, stack, stack3d, hstack, hstack3d </li>
* <li>  line, line3d, area, scatter, bubble, gant, thermometer, meter, radar </li>
* </ul>
*/
public class ChartBuilder implements 
	PieURLGenerator,
    CategoryURLGenerator,
    XYURLGenerator,
    PieToolTipGenerator,
    CategoryToolTipGenerator,
    XYToolTipGenerator
{

	/**
	 * MessageFormat pattern for item links. An empty string turns links off. render replaces it on
	 * every call.
	 */
	private String urlFormat = null;
	/**
	 * MessageFormat pattern for item tooltips. An empty string makes every tooltip generator
	 * return null.
	 */
	private String tooltipFormat = null;
	/**
	 * When non-empty, it replaces the domain axis label taken from the column names. It also
	 * supplies the Gantt category axis label.
	 */
	private String domainLabelOverride = "";
	private String rangeLabelOverride = "";
	/**
	 * Recognised values are left, top, right, bottom and hidden. Any other value leaves the legend
	 * to the type-based removal rules in createChartPanel.
	 */
	private String legendPosition = "";

	/**
	* The generated chart
	*/
	public JFreeChart chart = null;

	/**
	* Constant for pie style  charts
	*/
	public static final String PIE = "pie";
	/**
	* Constant for pie 3D style  charts
	*/
	public static final String PIE_3D = "pie3d";
	/**
	* Constant for ring style  charts
	*/
	public static final String RING = "ring";
	/**
	* Constant for bar style  charts
	*/
	public static final String BAR = "bar";
	/**
	* Constant for bar 3D style  charts
	*/
	public static final String BAR_3D = "bar3d";
	/**
	* Constant for horizontal bar style  charts
	*/
	public static final String HBAR = "hbar";
	/**
	* Constant for horizontal bar 3D style  charts
	*/
	public static final String HBAR_3D = "hbar3d";
	/**
	* Constant for stacked bar style  charts
	*/
	public static final String STACK = "stack";
	/**
	* Constant for stacked bar 3D style  charts
	*/
	public static final String STACK_3D = "stack3d";
	/**
	* Constant for horizontal stacked bar style  charts
	*/
	public static final String HSTACK = "hstack";
	/**
	* Constant for horizontal stacked bar 3D style  charts
	*/
	public static final String HSTACK_3D = "hstack3d";
	/**
	* Constant for line style  charts
	*/
	public static final String LINE = "line";
	/**
	* Constant for line 3D style  charts
	*/
	public static final String LINE_3D = "line3d";
	/**
	* Constant for area style  charts
	*/
    public static final String AREA = "area";

    /**
    * Constant for scatter style  charts
    */
    public static final String SCATTER = "scatter";

    /**
    * Constant for bubble style  charts
    */
    public static final String BUBBLE = "bubble";

    /**
    * Constant for Gantt style  charts
    */
    public static final String GANT = "gant";

    /**
    * Constant for thermometer style  charts
    */
    public static final String THERMOMETER = "thermometer";

    /**
    * Constant for meter style  charts
    */
    public static final String METER = "meter";

    /**
    * Constant for radar style charts
    */
    public static final String RADAR = "radar";

    /**
     * Set from column short names in createChartPanel. The dataset builders clear it when column
     * names become series or section keys.
     */
    private String domainLabel = "";

    /**
     * Range axis counterpart of domainLabel, set and cleared in the same places.
     */
    private String rangeLabel = "";

    //-------------------------------------------------------------------------------
	/*
	* Default constructor
	*/
	public ChartBuilder() {
	}


	//-------------------------------------------------------------------------------
	/*
	* Returns a url for this pie chart
	*/
	public String generateURL(PieDataset dataset, Comparable k,	int i)
	{
        // A null result leaves the pie section without a link.
        String url = null;
        if (urlFormat.length() > 0)
        {
            // {0} is the URL-encoded section key and {1} the value formatted for the default
            // locale, e.g. key "North America" and value 1234.5 give "North+America" and "1,234.5"
            // in an English locale.
            url = MessageFormat.format(urlFormat, new String[] {
                encodeUrl(k.toString()),
                NumberFormat.getNumberInstance().format(dataset.getValue(k))
            });
        }
		return url;
	}

	//-------------------------------------------------------------------------------
	private String encodeUrl(String url) {
        try {
            // The platform must support UTF-8, so the fallback of returning the text unencoded is
            // reached only if the encoder throws.
            return URLEncoder.encode(url, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return url;
        }
    }


	//-------------------------------------------------------------------------------
	/*
	* Returns a url for this category chart
	*/
	public String generateURL(CategoryDataset dataset, int i, int j)
	{
        String url = null;
        if (urlFormat.length() > 0)
        {
            // i indexes the dataset row (the series) and j the column (the category). {0} is the
            // encoded category, {1} the series key as plain text, {2} the formatted value.
            url = MessageFormat.format(urlFormat, new String[] {
                encodeUrl(dataset.getColumnKey(j).toString()),
                dataset.getRowKey(i).toString(),
                NumberFormat.getNumberInstance().format(dataset.getValue(i, j))
            });
        }
		return url;
	}

	//-------------------------------------------------------------------------------
	/*
	* Returns a url for this xy chart
	*/
	public String generateURL(XYDataset dataset, int i, int j)
	{
        String url = null;
        if (urlFormat.length() > 0)
        {
            // XY items have no keys, so the pattern gets only {0} the x value and {1} the y value
            // of item j in series i, both locale-formatted.
            url = MessageFormat.format(urlFormat, new String[] {
                NumberFormat.getNumberInstance().format(dataset.getXValue(i, j)),
                NumberFormat.getNumberInstance().format(dataset.getYValue(i, j))
            });
        }
		return url;
	}

	//-------------------------------------------------------------------------------
	/*
	* Returns a tooltip for this pie chart
	*/
    public String generateToolTip(PieDataset dataset, Comparable k)
	{
        String tip = null;
        if (tooltipFormat.length() > 0)
        {
            // Unlike the link pattern, the key in {0} is inserted as plain text. {1} is the
            // formatted value.
            tip = MessageFormat.format(tooltipFormat, new String[] {
                k.toString(),
                NumberFormat.getNumberInstance().format(dataset.getValue(k))
            });
        }
		return tip;
	}

	//-------------------------------------------------------------------------------
	/*
	* Returns a tooltip for this category chart
	*/
    public String generateToolTip(CategoryDataset dataset, int i, int j)
	{
        String tip = null;
        if (tooltipFormat.length() > 0)
        {
            // Uses the same placeholder order as the category link: {0} category, {1} series, {2}
            // value.
            tip = MessageFormat.format(tooltipFormat, new String[] {
                dataset.getColumnKey(j).toString(),
                dataset.getRowKey(i).toString(),
                NumberFormat.getNumberInstance().format(dataset.getValue(i, j))
            });
        }
		return tip;
	}

	//-------------------------------------------------------------------------------
	/*
	* Returns a tooltip for this xy chart
	*/
    public String generateToolTip(XYDataset dataset, int i, int j)
	{
        String tip = null;
        if (tooltipFormat.length() > 0)
        {
            // {0} is x and {1} is y of item j in series i.
            tip = MessageFormat.format(tooltipFormat, new String[] {
                NumberFormat.getNumberInstance().format(dataset.getXValue(i, j)),
                NumberFormat.getNumberInstance().format(dataset.getYValue(i, j))
            });
        }
		return tip;
	}

	//-------------------------------------------------------------------------------
	/*
	* Returns a list of tooltip areas for this chart
	*/
	public List getToolTipAreas(Graphics2D g2, Object renderInfo)
	{
        // The list stays empty when no chart has been built or renderInfo is not a
        // ChartRenderingInfo, so callers can always iterate over it.
        List maps = new ArrayList();
        if (chart!= null && renderInfo instanceof ChartRenderingInfo)
		{
			// Entities are added to this collection when render passes the same info object to
			// chart.draw.
			EntityCollection entities = ((ChartRenderingInfo)renderInfo).getEntityCollection();
            if (entities != null)
			{
                for (Iterator i = entities.iterator(); i.hasNext(); )
				{
                    ChartEntity ce = (ChartEntity)i.next();
                    // Entities whose tooltip text is null or empty are skipped, for instance when
                    // the generator returned null because tooltipFormat was empty.
                    if (ce.getToolTipText() != null && ce.getToolTipText().length() > 0)
					{
						Shape s = ce.getArea();
                        // Entity areas are in chart drawing coordinates. Applying g2's current
                        // transform maps them to device space, so g2 should carry the transform it
                        // had during render or the areas will be offset.
                        maps.add(new ChartMapArea(ce.getToolTipText(), g2.getTransform().createTransformedShape(s)));
					}
				}
			}
		}
		return maps;
	}

	//-------------------------------------------------------------------------------
	/*
	* Returns a list of url areas for this chart
	*/
	public List getUrlAreas(Graphics2D g2, Object renderInfo)
	{
        // Mirrors getToolTipAreas, but keeps entities that have link text instead of tooltip text.
        List maps = new ArrayList();
        if (chart != null && renderInfo instanceof ChartRenderingInfo)
		{
			EntityCollection entities = ((ChartRenderingInfo)renderInfo).getEntityCollection();
            if (entities != null)
			{
                for (Iterator i = entities.iterator(); i.hasNext(); )
				{
                    ChartEntity ce = (ChartEntity)i.next();
                    if (ce.getURLText() != null && ce.getURLText().length() > 0)
					{
						Shape s = ce.getArea();
                        // The same transform rule as for tooltip areas applies here.
                        maps.add(new ChartMapArea(ce.getURLText(), g2.getTransform().createTransformedShape(s)));
					}
				}
			}
		}
		return maps;
	}

	//-------------------------------------------------------------------------------
	/*
	* Renders the chart onto the graphics context.  The return value is the rendering info to get
	* the tooltip and url areas
	*/
	public ChartRenderingInfo render(
		Graphics2D g2,
		RowSet rs,
		String urlFormat,
		String tooltipFormat,
		String title,
		String subTitle,
		String type,
		String domainLabelOverride,
		String rangeLabelOverride,
		String legendPosition,
		String fontName,
		int fontSize,
		Color color,
		String clrNames,
		int width,
		int height)
	{
		// colors stays null when clrNames is empty, and null is what the palette suppliers then
		// receive.
		Color[] colors = null;
		if (clrNames.length() > 0)
		{
			// Names are comma separated, and each is parsed with black passed as the fallback
			// color. For example, "red,green" yields a two-entry array.
			String[] names = clrNames.split(",");
			colors = new Color[names.length];
			for (int i = 0; i < colors.length; i ++)
			{
				colors[i] = ColorUtil.parseColor(names[i], Color.BLACK);
			}
		}
		// These fields are overwritten on every call, even when a cached chart is reused. The
		// generators therefore use the latest formats, while labels already built into a cached
		// chart stay as first set.
		this.urlFormat = urlFormat;
		this.tooltipFormat = tooltipFormat;
		this.domainLabelOverride = domainLabelOverride;
		this.rangeLabelOverride = rangeLabelOverride;
		this.legendPosition = legendPosition;

		// The chart is built only once per builder, so later calls redraw that first chart
		// whatever row set, type or title they pass. If building throws HgException, chart stays
		// null and an empty rendering info is returned.
		if (this.chart == null && rs != null)
		{
			try
			{
				// createChartPanel ends by returning a new ChartPanel, so this cast holds. Only
				// the chart inside the panel is kept.
				ChartPanel panel = (ChartPanel)createChartPanel(rs, title, subTitle, type, fontName, fontSize, color, colors);
				this.chart = panel.getChart();
				// A fully transparent background lets whatever g2 already painted show around the
				// plot.
				this.chart.setBackgroundPaint(new Color(0,0,0,0));
				this.chart.getPlot().setOutlinePaint(color);
				// Copies g2's rendering hints, such as antialiasing, so the chart is drawn with
				// the same settings.
				this.chart.setRenderingHints(g2.getRenderingHints());
			}
			catch (HgException e)
			{
			}
		}
		// A fresh entity collection on each call gathers the hit areas of this draw only.
		ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
		if (this.chart != null)
		{
			Plot plot = this.chart.getPlot();
			// For multiple pie charts, the generators go on the inner pie chart's plot, which
			// draws each small pie.
			if (plot instanceof MultiplePiePlot)
			{
				plot = ((MultiplePiePlot)plot).getPieChart().getPlot();
			}
			// Generators are reattached on every draw. Pie plots take them directly, while
			// category and XY plots take them on their renderer.
			if (plot instanceof PiePlot)
			{
				((PiePlot)plot).setURLGenerator(this);
				((PiePlot)plot).setToolTipGenerator(this);
			}
			else if (plot instanceof PiePlot3D)
			{
				((PiePlot3D)plot).setURLGenerator(this);
				((PiePlot3D)plot).setToolTipGenerator(this);
			}
			else if (plot instanceof RingPlot)
			{
				((RingPlot)plot).setURLGenerator(this);
				((RingPlot)plot).setToolTipGenerator(this);
			}
			else if (plot instanceof CategoryPlot)
			{
				((CategoryPlot)plot).getRenderer().setItemURLGenerator(this);
				((CategoryPlot)plot).getRenderer().setToolTipGenerator(this);
			}
			else if (plot instanceof XYPlot)
			{
				((XYPlot)plot).getRenderer().setURLGenerator(this);
				((XYPlot)plot).getRenderer().setToolTipGenerator(this);
			}
			// Draws at g2's origin into a rectangle one pixel wider and taller than width by
			// height.
			this.chart.draw(g2, new Rectangle2D.Double(0, 0, width + 1, height + 1), info);
		}
		// Returned even when nothing was drawn, in which case its entity collection is empty.
		return info;
	}
//-------------------------------------------------------------------------------
	/**
	* The important method to generate a chart panel from a row set using the specified
	* data and display types .  The title is put at the top of the chart.
	* The row set size determines the number of "sets" in the chart .  A set of data
	* is represented by one row -- so 5 rows of data will be represented by 5 sets (typically
	* displayed as 5 side by side bars in most charts).
	* Single column data returns simply numerical values
	*
	* The row set data types are utilized in this chart generation as follows:
	* <ul>
	* <li> 1 column -> <b>values</b>
	* <li> 2 columns -> <b>labels,values</b>
	* <li> 3 or more columns -> <b>series,labels,values</b>
	* </ul>
	* @return JPanel a panel displaying a chart of the specified type.
	* @param rs com.hg.data.RowSet
	* @param title java.lang.String
	* @param type java.lang.String
	* @exception com.hg.util.HgException
	*/
	public JPanel createChartPanel(
		RowSet rs,
		String title,
		String subTitle,
		String type,
		String fontName,
		int fontSize,
		Color foregroundColor,
		Color[] colors) throws com.hg.util.HgException
	{
		// Axis labels come from column short names. For example, columns region, month, sales give
		// a bar chart the domain "region" and range "sales", while line, line3d, scatter and area
		// take "month" as the domain.
		int fields = rs.fieldSize();
		// With one column only the range label is set, and domainLabel keeps whatever an earlier
		// call left in it. With no columns both labels keep their previous values.
		if (fields == 1)			// just a list of values (no lables)
		{
			rangeLabel = rs.fieldAt(0).getShortName();
		}
		else if (fields == 2)		// use first column as labels
		{
			rangeLabel = rs.fieldAt(1).getShortName();
			domainLabel = rs.fieldAt(0).getShortName();
		}
		else if (fields > 2)		// use first column as series
		{
			if (type.equals(BUBBLE))
			{
				// Three bubble columns are x, y and size, so columns 0 and 1 label the axes. With
				// four or more columns, column 0 is the series and columns 1 and 2 hold x and y.
				if (fields == 3)
				{
					rangeLabel = rs.fieldAt(1).getShortName();
					domainLabel = rs.fieldAt(0).getShortName();
				}
				else if (fields > 3)
				{
					rangeLabel = rs.fieldAt(2).getShortName();
					domainLabel = rs.fieldAt(1).getShortName();
				}
			}
			else
			{
				if (type.equals(SCATTER) || type.equals(LINE) || type.equals(LINE_3D) || type.equals(AREA))
				{
					domainLabel = rs.fieldAt(1).getShortName();
					rangeLabel = rs.fieldAt(2).getShortName();
				}
				else
				{
					domainLabel = rs.fieldAt(0).getShortName();
					rangeLabel = rs.fieldAt(2).getShortName();
				}
			}
		}
		// Overrides win over column names. Trimming also strips blanks that come from the names.
		if (domainLabelOverride.length() > 0)
		{
			domainLabel = domainLabelOverride;
		}
		if (rangeLabelOverride.length() > 0)
		{
			rangeLabel = rangeLabelOverride;
		}
		domainLabel = domainLabel.trim();
		rangeLabel = rangeLabel.trim();

		JPanel panel = null;
		// This local variable shadows the field, which only render sets from the returned panel.
		JFreeChart chart = null;
		if (type.equals(PIE) || type.equals(RING))
		{
			Plot plot;
			// Only column 0 is tested for being numeric. For example, two numeric columns over
			// three rows give a multiple pie chart with one pie per row key of the category
			// dataset, while labels such as "East" in column 0 give a single pie.
			if (rs.fieldSize() > 2 || (rs.size () > 1 && isNumericColumn(rs)))
			{
				CategoryDataset ds = createCategoryDataset(rs, true);

				chart = ChartFactory.createMultiplePieChart(title, ds, TableOrder.BY_ROW, true, true, true);
				JFreeChart pieChart;
				if (type.equals(PIE))
				{
					pieChart = ((MultiplePiePlot)chart.getPlot()).getPieChart();
					plot = pieChart.getPlot();
				}
				else
				{
					// The ring case uses a new RingPlot without data as the per-pie template
					// inside the multiple pie plot.
					plot = new RingPlot((PieDataset)null);
					pieChart = new JFreeChart(plot);
					((MultiplePiePlot)chart.getPlot()).setPieChart(pieChart);
				}
				// The palette is installed on the outer multiple pie plot.
				chart.getPlot().setDrawingSupplier(new PaletteDrawingSupplier(colors, 255));
				pieChart.removeLegend();
				pieChart.setBackgroundPaint(null);
				// Each small pie gets a bold title at its bottom in the requested font and size.
				TextTitle t = new TextTitle("Series Title", FontFactory.createFont(fontName, Font.BOLD, fontSize));
				t.setPosition(RectangleEdge.BOTTOM);
				pieChart.setTitle(t);
			}
			else {
				if (type.equals(PIE))
				{
					chart = ChartFactory.createPieChart(title, createPieDataset(rs), true, true, true);
					plot = chart.getPlot();
				}
				else
				{
					chart = ChartFactory.createRingChart(title, createPieDataset(rs), true, true, true);
					plot = chart.getPlot();
				}
			}
			// The label shows key, value and percentage, e.g. "East=250(25.00%)". It also applies
			// to ring and 3D pie plots.
			if (plot instanceof PiePlot)
			{
				((PiePlot)plot).setLabelGenerator(
					new StandardPieSectionLabelGenerator(
						"{0}={1}({2})",
						NumberFormat.getNumberInstance(),
						new DecimalFormat("0.00%")));
			}
		}
		else if (type.equals(PIE_3D))
		{
			Plot plot;
			// Uses the same single-or-multiple rule as the flat pie.
			if (rs.fieldSize() > 2 || (rs.size () > 1 && isNumericColumn(rs)))
			{
				CategoryDataset ds = createCategoryDataset(rs, true);

				chart = ChartFactory.createMultiplePieChart3D(title, ds, TableOrder.BY_ROW, true, true, true);
				plot = chart.getPlot();
				// Palette for the outer multiple pie plot.
				plot.setDrawingSupplier(new PaletteDrawingSupplier(colors));

				JFreeChart pieChart = ((MultiplePiePlot)plot).getPieChart();
				plot = pieChart.getPlot();
				pieChart.removeLegend();
				pieChart.setBackgroundPaint(null);
				TextTitle t = new TextTitle("Series Title", FontFactory.createFont(fontName, Font.BOLD, fontSize));
				t.setPosition(RectangleEdge.BOTTOM);
				pieChart.setTitle(t);
			}
			else {
				chart = ChartFactory.createPieChart3D(title, createPieDataset(rs), true, true, true);
				plot = chart.getPlot();
			}
			if (plot instanceof PiePlot3D)
			{
				((PiePlot3D)plot).setLabelGenerator(
					new StandardPieSectionLabelGenerator(
						"{0}={1}({2})",
						NumberFormat.getNumberInstance(),
						new DecimalFormat("0.00%")));
				// The 3D pie plot, single or inner, also gets its own palette.
				plot.setDrawingSupplier(new PaletteDrawingSupplier(colors));
			}
		}
		else if (type.equals(BUBBLE))
		{
			XYZDataset ds = createBubbleDataset(rs);
			chart = ChartFactory.createBubbleChart(
				title, domainLabel, rangeLabel, ds, PlotOrientation.VERTICAL, true, true, true);

			Plot plot = chart.getPlot();
			// A palette set here is kept, because the common styling step installs one only on
			// plots that lack it.
			plot.setDrawingSupplier(new PaletteDrawingSupplier(colors));
		}
		else if (type.equals(SCATTER))
		{
			XYDataset ds = createXYDataset(rs);
			// No palette is set here, so the common styling step below adds one.
			chart = ChartFactory.createScatterPlot(
				title, domainLabel, rangeLabel, ds, PlotOrientation.VERTICAL, true, true, true);

		}
		else if (type.equals(GANT))
		{
			// A Gantt chart labels its category axis from the override or the trimmed first column
			// name, replacing any label picked above. Its date axis gets an empty label.
			if (domainLabelOverride.length() > 0)
			{
				domainLabel = domainLabelOverride.trim();
			}
			else
			{
				domainLabel = rs.fieldAt(0).getShortName().trim();
			}

			chart = ChartFactory.createGanttChart(title, domainLabel, "", createGanttDataset(rs), true, true, true);
			// The Gantt value axis is a date axis, and its ticks use DateUtil's pattern instead of
			// the locale default.
			DateAxis axis = (DateAxis)chart.getCategoryPlot().getRangeAxis(0);
			axis.setDateFormatOverride(new SimpleDateFormat(DateUtil.dateFormat));
		}
		else if (type.equals(METER))
		{
			// Only the first row is read: column 0 is the needle value, 1 and 2 the bounds, 3 the
			// units and 4 the coloured sections. An empty row set gives an empty row, so every
			// column takes its fallback.
			Row row = null;
			if (rs.size() > 0)
			{
				row = rs.get(0);
			}
			else
			{
				row = new Row(new HashMap());
			}
			// add a value indicator
			DefaultValueDataset data = new DefaultValueDataset();
			// 50 is the fallback passed for the needle value when the first column is absent.
			data.setValue(new Integer(
					ValueConverter.toInt(row.fieldSize() > 0 ? row.get(0) : "", 50)));
			MeterPlot plot = new LabelledMeterPlot(this, data);

			plot.setMeterAngle(180);
			plot.setDialShape(DialShape.CHORD);

			Range range = null;
			try
			{
				// Bounds fall back to 0 and 100. Range throws when lower exceeds upper, e.g. 100
				// and 0, and the catch then uses 0 to 100.
				range = new Range(
						ValueConverter.toInt(row.fieldSize() > 1 ? row.get(1) : "", 0),
						ValueConverter.toInt(row.fieldSize() > 2 ? row.get(2) : "", 100));
			}
			catch (Exception e)
			{
				range = new Range(0, 100);
			}
			// Upper bound, used as the end of any section whose end is missing or unreadable.
			int hi = (int)range.getUpperBound();
			plot.setRange(range);
			plot.setUnits(row.fieldSize() > 3 ? row.get(3).toString() : "");

			if (row.fieldSize() > 4)		// we have some ranges
			{
				// Sections are separated by semicolons and each is written as end,color,label.
				// They are chained, with each starting where the previous ended, beginning at the
				// range's lower bound. For example, range 0 to 100 with "30;70;100" gives 0–30,
				// 30–70 and 70–100.
				String[] sections = row.get(4).toString().split(";");
				int low;
				low = (int)range.getLowerBound();
				Range r;
				for (int i = 0; i < sections.length; i ++)
				{
					String[] parts = sections[i].split(",");
					try
					{
						r = new Range(low, parts.length > 0 ? ValueConverter.toInt((Object)parts[0], hi) : hi);
					}
					catch (Exception e)
					{
						// An end below the start makes Range throw. The section then collapses to
						// the single point low, and the next section starts there.
						r = new Range (low, low);
					}
					Color c = ColorUtil.parseColor(parts.length > 1 ? parts[1] : "", Color.LIGHT_GRAY);
					// Section colors keep their hue but are forced to alpha 128, half of the 0–255
					// scale.
					c = new Color(c.getRed(), c.getGreen(), c.getBlue(), 128);
					plot.addInterval(
						new MeterInterval(parts.length > 2 ? parts[2] : "", r, c, new BasicStroke(), c));
					low = (int)r.getUpperBound();
				}
			}
			else {
				// Without sections the dial gets ten equal bands of width d. For example, range 0
				// to 100 gives d = 10 and bands 0–10 up to 90–100.
				double d = (range.getUpperBound() - range.getLowerBound()) / 10d;
				for (int i = 1; i <= 10; i ++)
				{
					plot.addInterval(new MeterInterval("", new Range((i - 1) * d, i * d)));
				}
			}
			plot.setDialBackgroundPaint(Color.LIGHT_GRAY);
			plot.setNeedlePaint(Color.BLACK);
			plot.setValuePaint(Color.BLACK);
			plot.setDialOutlinePaint(Color.BLACK);

			// The final true requests a legend, and the legend rule below removes it for meters.
			chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
		}
		else if (type.equals(THERMOMETER))
		{
			Row row = null;
			if (rs.size() > 0)
			{
				row = rs.get(0);
			}
			else
			{
				row = new Row(new HashMap());
			}
			// add a value indicator
			DefaultValueDataset data = new DefaultValueDataset();
			// Same row layout as the meter for value and bounds, with 50 as the value fallback.
			data.setValue(new Integer(
					ValueConverter.toInt(row.fieldSize() > 0 ? row.get(0) : "", 50)));
			ThermometerPlot plot = new ThermometerPlot(data);

			Range range = null;
			try
			{
				range = new Range(
						ValueConverter.toInt(row.fieldSize() > 1 ? row.get(1) : "", 0),
						ValueConverter.toInt(row.fieldSize() > 2 ? row.get(2) : "", 100));
			}
			catch (Exception e)
			{
				range = new Range(0, 100);
			}
			plot.setRange(range.getLowerBound(), range.getUpperBound());
			// Column 3 is parsed as ThermometerPlot's integer units code, and "2" is parsed when
			// the column is absent.
			plot.setUnits(
				ValueConverter.parseInt(row.fieldSize() > 3 ? row.get(3).toString() : "2"));
			chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
		}
		else
		{
			// Chooses how the category dataset is keyed. With at most two columns, only types
			// containing bar or stack get false. With more columns, only types starting with line,
			// radar or area get true. For example, a two-column bar chart gets false, so each
			// label becomes its own series, and a three-column line3d gets true.
			boolean groupByColumn = true;
			if (rs.fieldSize() <= 2)
			{
				groupByColumn = type.indexOf("stack") >= 0 || type.indexOf("bar") >= 0 ? false : true;
			}
			else
			{
				groupByColumn = type.indexOf("line") == 0 || type.indexOf("radar") == 0 || type.indexOf("area") == 0 ? true : false ;
			}
			CategoryDataset ds = createCategoryDataset(rs, groupByColumn);
			// Overrides are applied again because createCategoryDataset may have cleared both
			// labels.
			if (domainLabelOverride.length() > 0)
			{
				domainLabel = domainLabelOverride;
			}
			if (rangeLabelOverride.length() > 0)
			{
				rangeLabel = rangeLabelOverride;
			}
			domainLabel = domainLabel.trim();
			rangeLabel = rangeLabel.trim();

			if (type.equals(BAR))
			{
				chart = ChartFactory.createBarChart(
					title, domainLabel, rangeLabel, ds, PlotOrientation.VERTICAL, true, true, true);
			}
			else if (type.equals(BAR_3D))
			{
				chart = ChartFactory.createBarChart3D(
					title, domainLabel, rangeLabel, ds, PlotOrientation.VERTICAL, true, true, true);
			}
			else if (type.equals(HBAR))
			{
				chart = ChartFactory.createBarChart(
					title, domainLabel, rangeLabel, ds, PlotOrientation.HORIZONTAL, true, true, true);
			}
			else if (type.equals(HBAR_3D))
			{
				chart = ChartFactory.createBarChart3D(
					title, domainLabel, rangeLabel, ds, PlotOrientation.HORIZONTAL, true, true, true);
			}
			else if (type.equals(STACK))
			{
				chart = ChartFactory.createStackedBarChart(
					title, domainLabel, rangeLabel, ds, PlotOrientation.VERTICAL, true, true, true);
			}
			else if (type.equals(STACK_3D))
			{
				chart = ChartFactory.createStackedBarChart3D(
					title, domainLabel, rangeLabel, ds, PlotOrientation.VERTICAL, true, true, true);
			}
			else if (type.equals(HSTACK))
			{
				chart = ChartFactory.createStackedBarChart(
					title, domainLabel, rangeLabel, ds, PlotOrientation.HORIZONTAL, true, true, true);
			}
			else if (type.equals(HSTACK_3D))
			{
				chart = ChartFactory.createStackedBarChart3D(
					title, domainLabel, rangeLabel, ds, PlotOrientation.HORIZONTAL, true, true, true);
			}
			else if (type.equals(LINE))
			{
				chart = ChartFactory.createLineChart(
					title, domainLabel, rangeLabel, ds, PlotOrientation.VERTICAL, true, true, true);
				// Integer tick units keep the value axis from showing fractional steps, and
				// visible shapes mark every point.
				CategoryPlot plot = (CategoryPlot)chart.getPlot();
				NumberAxis axis = (NumberAxis)plot.getRangeAxis();
				axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
				((LineAndShapeRenderer)plot.getRenderer()).setShapesVisible(true);
			}
			else if (type.equals(LINE_3D))
			{
				chart = ChartFactory.createLineChart3D(
					title, domainLabel, rangeLabel, ds, PlotOrientation.VERTICAL, true, true, true);
			}
			else if (type.equals(RADAR))
			{
				// The radar is built directly as a spider web plot with this palette and a default
				// legend. Axis labels are not used.
				SpiderWebPlot plot = new SpiderWebPlot(ds);
				plot.setDrawingSupplier(new PaletteDrawingSupplier(colors));
				chart = new JFreeChart(title, plot);

			}
			else if (type.equals(AREA))
			{
				chart = ChartFactory.createAreaChart(
					title, domainLabel, rangeLabel, ds, PlotOrientation.VERTICAL, true, true, true);
				// The area chart gets an explicit palette only with more than two columns.
				// Otherwise the common step supplies one.
				if (rs.fieldSize() > 2)
				{
					((CategoryPlot)chart.getPlot()).setDrawingSupplier(new PaletteDrawingSupplier(colors));
				}
			}
			else
			{
				// Any unrecognised type falls back to a vertical bar chart.
				chart = ChartFactory.createBarChart(
					title, domainLabel, rangeLabel, ds, PlotOrientation.VERTICAL, true, true, true);
			}

			// Every category-based type gets 15% margin above the highest value and domain grid
			// lines. Category labels turn 45 degrees with more than three rows, and item values
			// are shown on each bar or point.
			if (chart.getPlot() instanceof CategoryPlot)
			{
				CategoryPlot plot = (CategoryPlot)chart.getPlot();
				plot.getRangeAxis().setUpperMargin(0.15);
				plot.setDomainGridlinesVisible(true);
				CategoryAxis axis = plot.getDomainAxis();
				if (rs.size() > 3)
				{
					axis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
				}

				CategoryItemRenderer renderer = plot.getRenderer();
				renderer.setItemLabelGenerator(new StandardCategoryItemLabelGenerator());
				renderer.setItemLabelsVisible(true);
			}

		}

		// Explicit positions take precedence over the removal rules. For example, a Gantt chart
		// with "left" keeps its legend.
		if (legendPosition.equals("left"))
		{
			// Every chart built above is created with a legend, so getLegend is non-null in these
			// position branches.
			chart.getLegend().setPosition(RectangleEdge.LEFT);
		}
		else if (legendPosition.equals("top"))
		{
			chart.getLegend().setPosition(RectangleEdge.TOP);
		}
		else if (legendPosition.equals("right"))
		{
			chart.getLegend().setPosition(RectangleEdge.RIGHT);
		}
		else if (legendPosition.equals("bottom"))
		{
			chart.getLegend().setPosition(RectangleEdge.BOTTOM);
		}
		else if (legendPosition.equals("hidden") ||
				(((rs.fieldSize() <= 2) || type.equals(BUBBLE)) && rs.fieldSize() <= 3 &&
					type.indexOf("stack") < 0 && type.indexOf("bar") < 0) ||
					type.equals(GANT) || type.equals(METER) || type.equals(RING) ||
					type.indexOf("pie") >= 0 ||
					(type.indexOf("line") >= 0 && rs.size()==1) ||
					((type.indexOf("stack") >= 0 || type.indexOf("bar") >= 0) && isNumericColumn(rs)))
		{
			chart.removeLegend();
		}

		// Styling targets the inner pie plot for multiple pie charts.
		Plot plot = chart.getPlot();
		if (plot instanceof MultiplePiePlot)
		{
			plot = ((MultiplePiePlot)plot).getPieChart().getPlot();
		}
		// The plot background is white at alpha 128.
		plot.setBackgroundPaint(new Color(255, 255, 255, 128));
		// Palettes already installed by the branches above are kept. Only plots without one get
		// the default palette here.
		if (!(plot.getDrawingSupplier() instanceof PaletteDrawingSupplier))
		{
			plot.setDrawingSupplier(new PaletteDrawingSupplier(colors, 255));
		}
		// The title becomes 10 points larger than fontSize and the subtitle 2 points larger, e.g.
		// 22 and 14 for fontSize 12. Each keeps its existing style.
		Font f = chart.getTitle().getFont();
		chart.getTitle().setPaint(foregroundColor);
		chart.getTitle().setFont(applyFont(FontFactory.createFont(fontName, f.getStyle(), fontSize + 10), title));
		if (subTitle.length() > 0)
		{
			TextTitle t = new TextTitle(subTitle);
			t.setPaint(foregroundColor);
			t.setFont(applyFont(FontFactory.createFont(fontName, t.getFont().getStyle(), fontSize + 2), subTitle));
			chart.addSubtitle(t);
		}

		// The legend may have been removed above, so its fonts are set only when it still exists.
		if (chart.getLegend() != null)
		{
			f = chart.getLegend().getItemFont();
			chart.getLegend().setItemFont(FontFactory.createFont(fontName, f.getStyle(), fontSize));
			// setItemPaint is called reflectively since not every JFreeChart version has it
			try {
				// Any failure, including a missing method, is swallowed, so the legend keeps its
				// default item color.
				Reflect.invoke(chart.getLegend(),
						"setItemPaint", new Object[] {foregroundColor}, new Class[] {Class.forName("java.awt.Paint")});
			}
			catch (Throwable t)
			{
			}
		}
		// Axis label fonts go through fontForText with the label text, while tick label fonts do
		// not.
		if (plot instanceof PiePlot)
		{
			PiePlot pie = (PiePlot)plot;
			pie.setLabelFont(FontFactory.createFont(fontName, pie.getLabelFont().getStyle(), fontSize));
			pie.setLabelPaint(foregroundColor);
		}
		else if (plot instanceof CategoryPlot)
		{
			CategoryPlot cat = (CategoryPlot)plot;
			f = cat.getRangeAxis().getLabelFont();
			cat.getRangeAxis().setLabelFont(FontFactory.fontForText(FontFactory.createFont(fontName, f.getStyle(), fontSize), rangeLabel));

			f = cat.getRangeAxis().getTickLabelFont();
			cat.getRangeAxis().setTickLabelFont(FontFactory.createFont(fontName, f.getStyle(), fontSize));

			f = cat.getDomainAxis().getLabelFont();
			cat.getDomainAxis().setLabelFont(FontFactory.fontForText(FontFactory.createFont(fontName, f.getStyle(), fontSize), domainLabel));

			f = cat.getDomainAxis().getTickLabelFont();
			cat.getDomainAxis().setTickLabelFont(FontFactory.createFont(fontName, f.getStyle(), fontSize));

			// When the renderer has no item label font, the range tick font just set is reused so
			// item labels match the axis.
			f = cat.getRenderer().getItemLabelFont();
			if (f != null)
			{
				cat.getRenderer().setItemLabelFont(FontFactory.createFont(fontName, f.getStyle(), fontSize));
			}
			else
			{
				cat.getRenderer().setItemLabelFont(cat.getRangeAxis().getTickLabelFont());
			}
			cat.getRangeAxis().setLabelPaint(foregroundColor);
			cat.getRangeAxis().setTickLabelPaint(foregroundColor);
			cat.getDomainAxis().setLabelPaint(foregroundColor);
			cat.getDomainAxis().setTickLabelPaint(foregroundColor);
			cat.getRenderer().setItemLabelPaint(foregroundColor);
		}
		else if (plot instanceof XYPlot)
		{
			XYPlot xy = (XYPlot)plot;
			f = xy.getDomainAxis().getLabelFont();
			xy.getDomainAxis().setLabelFont(FontFactory.fontForText(FontFactory.createFont(fontName, f.getStyle(), fontSize), domainLabel));

			f = xy.getDomainAxis().getTickLabelFont();
			xy.getDomainAxis().setTickLabelFont(FontFactory.createFont(fontName, f.getStyle(), fontSize));

			f = xy.getRangeAxis().getLabelFont();
			xy.getRangeAxis().setLabelFont(FontFactory.fontForText(FontFactory.createFont(fontName, f.getStyle(), fontSize), rangeLabel));

			f = xy.getRangeAxis().getTickLabelFont();
			xy.getRangeAxis().setTickLabelFont(FontFactory.createFont(fontName, f.getStyle(), fontSize));

			xy.getRangeAxis().setLabelPaint(foregroundColor);
			xy.getRangeAxis().setTickLabelPaint(foregroundColor);
			xy.getDomainAxis().setLabelPaint(foregroundColor);
			xy.getDomainAxis().setTickLabelPaint(foregroundColor);
		}
		else if (plot instanceof SpiderWebPlot)
		{
			SpiderWebPlot xy = (SpiderWebPlot)plot;
			f = xy.getLabelFont();
			xy.setLabelFont(FontFactory.createFont(fontName, f.getStyle(), fontSize));

			xy.setLabelPaint(foregroundColor);
		}
		else if (plot instanceof MeterPlot)
		{
			MeterPlot p = (MeterPlot)plot;
			p.setTickLabelFont(FontFactory.createFont(fontName, p.getTickLabelFont().getStyle(), fontSize));
			p.setValueFont(FontFactory.createFont(fontName, p.getValueFont().getStyle(), fontSize));

			p.setValuePaint(foregroundColor);
		}
		// The 400 by 300 preferred size only matters when the panel is laid out in Swing. render
		// draws at its own width and height.
		panel = new ChartPanel(chart);
		panel.setPreferredSize(new Dimension(400, 300));
		return panel;
	}

	/**
	 * Passes the font and its text to FontFactory.fontForText, for titles and subtitles.
	 */
	private static Font applyFont(Font font, String text){
		return FontFactory.fontForText(font, text);
	}

	/**
	 * Each row is one task: column 0 is the name, 1 the start, 2 the end and 3 the percent
	 * complete. All tasks go into one series named after column 0's full name.
	 */
	private IntervalCategoryDataset createGanttDataset(RowSet rs) throws com.hg.util.HgException
	{
		TaskSeries series = new TaskSeries(rs.fieldSize() > 0 ? rs.fieldAt(0).name : "");
		for (int i = 0; i < rs.size(); i ++)
		{
			Row row = rs.get(i);
			// The current time is passed as the fallback for start and end dates, including when
			// those columns are absent.
			Task t = new Task(row.get(0).toString(),
				ValueConverter.toDate(rs.fieldSize() > 1 ? row.get(1).toString() : "", new Date()),
				ValueConverter.toDate(rs.fieldSize() > 2 ? row.get(2).toString() : "", new Date()));
			if (rs.fieldSize() > 3)
			{
				t.setPercentComplete(ValueConverter.toDouble(row.get(3).toString(), 0d));
			}
			series.add(t);
		}
		TaskSeriesCollection ds = new TaskSeriesCollection();
		ds.add(series);
		return ds;
	}

	/**
	 * Tests column 0 only. The result is true when every non-empty cell text parses as a double.
	 * Empty cells are skipped, so an empty row set gives true, and a null cell becomes the text
	 * "null", which fails. For example, "12", "", "3.5" gives true, while "12", "East" gives
	 * false.
	 */
	private boolean isNumericColumn(RowSet rs) throws com.hg.util.HgException
	{
		boolean result = true;
		for (int i = 0; i < rs.size(); i ++)
		{
			String s = String.valueOf(rs.getCellValue(i, 0));
			if (s.length() > 0)
			{
				try {
					Double.parseDouble(s);
				}
				catch (Exception e)
				{
					result = false;
				}
			}
		}
		return result;
	}
	private DefaultPieDataset createPieDataset(RowSet rs) throws com.hg.util.HgException
	{
		DefaultPieDataset ds = new DefaultPieDataset();
		int fields = rs.fieldSize();
		// createChartPanel reaches this numeric path only with at most one row. Each column name
		// then becomes a section holding that row's value, e.g. columns q1,q2 with row (3,4) give
		// q1=3 and q2=4.
		if (fields > 0 && isNumericColumn(rs))
		{
			// Column names become the section keys, so the axis labels taken from them are
			// cleared.
			domainLabel = "";
			rangeLabel = "";
			for (int i = 0; i < rs.size(); i ++)
			{
				for (int j = 0; j < fields; j ++)
				{
					ds.setValue(rs.fieldAt(j).name, ValueConverter.asDouble(rs.getCellValue(i, j)));
				}
			}
		}
		else if (fields == 1)		// just a list of values (no series name)
		{
			for (int i = 0; i < rs.size(); i ++)
			{
				// One non-numeric column: sections are keyed by 1-based row position "1", "2" and
				// so on.
				ds.setValue(String.valueOf(i + 1), ValueConverter.asDouble(rs.getCellValue(i, 0)));
			}
		}
		else if (fields == 2)		// first column holds the labels, second the values
		{
			for (int i = 0; i < rs.size(); i ++)
			{
				// Two columns: a repeated label replaces the earlier section value with the later
				// one.
				ds.setValue(String.valueOf(rs.getCellValue(i, 0)), ValueConverter.asDouble(rs.getCellValue(i, 1)));
			}
		}

		return ds;
	}


	/**
	 * rowSeries true makes the first key given to addValue the series and the second the category.
	 * false swaps them, except in the wide-format path, which always uses column names as series.
	 */
	private CategoryDataset createCategoryDataset(RowSet rs, boolean rowSeries) throws com.hg.util.HgException
	{
		DefaultCategoryDataset ds = new DefaultCategoryDataset();
		int fields = rs.fieldSize();
		// Numeric column 0 means every column is data. Records are numbered "1".."n" as keys, or
		// "" when there is a single record. For example, rowSeries true with columns a,b over two
		// rows gives series a and b, each with categories "1" and "2".
		if (fields > 0 && isNumericColumn(rs))
		{
			for (int i = 0; i < rs.size(); i ++)
			{
				for (int j = 0; j < fields; j ++)
				{
					if (rowSeries)
					{
						ds.addValue(ValueConverter.asDouble(rs.getCellValue(i, j)), rs.fieldAt(j).name,
							(rs.size() > 1 ? String.valueOf(i + 1) : ""));
					}
					else
					{
						ds.addValue(ValueConverter.asDouble(rs.getCellValue(i, j)),
							(rs.size() > 1 ? String.valueOf(i + 1) : ""), rs.fieldAt(j).name);
					}
				}
			}
			// Column names are now dataset keys, so the axis labels are cleared.
			domainLabel = "";
			rangeLabel = "";

		}
		else if (fields == 1)		// just a list of values (no series name)
		{
			for (int i = 0; i < rs.size(); i ++)
			{
				// The single series or category is "", and the other key is the 1-based row
				// position.
				if (rowSeries)
					ds.addValue(ValueConverter.asDouble(rs.getCellValue(i, 0)), "",
						String.valueOf(i + 1));
				else
					ds.addValue(ValueConverter.asDouble(rs.getCellValue(i, 0)), String.valueOf(i + 1),
						"");
			}
		}
		else if (fields == 2)		// first column holds the labels, second the values
		{
			for (int i = 0; i < rs.size(); i ++)
			{
				// The label from column 0 becomes the category when rowSeries is true, and its own
				// series when it is false.
				if (rowSeries)
					ds.addValue(ValueConverter.asDouble(rs.getCellValue(i, 1)), "",
						String.valueOf(rs.getCellValue(i, 0)));
				else
					ds.addValue(ValueConverter.asDouble(rs.getCellValue(i, 1)),
						String.valueOf(rs.getCellValue(i, 0)), "");
			}
		}
		else if (fields > 2)			// 1st column is series, 2nd is the label, 3rd is the value
		{
			// a repeated first column value means the rows are series, label, value triples
			boolean convert = false;
			ArrayList values = new ArrayList();
			for (int i = 0; i < rs.size(); i ++)
			{
				// The text of each first-column cell is compared, so "1" and 1 count as the same
				// value.
				if (values.contains(String.valueOf(rs.getCellValue(i, 0))))
				{
					convert = true;
					break;
				}
				values.add(String.valueOf(rs.getCellValue(i, 0)));
			}

			// a non-numeric 2nd column is a label column, not a value column
			for (int i = 0; i < rs.size(); i ++)
			{
				String s = String.valueOf(rs.getCellValue(i, 1));
				// One non-empty, unparseable second-column cell is enough to switch to long
				// format.
				if (s.length() > 0)
				{
					try {
						Double.parseDouble(s);
					}
					catch (Exception e)
					{
						convert = true;
					}
				}
			}

			if (convert)		// series, label and value per row
			{
				// Long format, e.g. rows (East,Jan,5) and (West,Jan,7) with rowSeries true give
				// series East and West, each with a Jan value. Columns beyond the third are
				// ignored.
				for (int i = 0; i < rs.size(); i ++)
				{
					if (rowSeries)
						ds.addValue(ValueConverter.asDouble(rs.getCellValue(i, 2)),
							String.valueOf(rs.getCellValue(i, 0)),
							String.valueOf(rs.getCellValue(i, 1)));
					else
						ds.addValue(ValueConverter.asDouble(rs.getCellValue(i, 2)),
							String.valueOf(rs.getCellValue(i, 1)),
							String.valueOf(rs.getCellValue(i, 0)));
				}
			}
			else {
				// first column is the label, every further column a series of values
				for (int i = 0; i < rs.size(); i ++)
				{
					// Wide format, e.g. columns name,q1,q2 with row (East,1,2) give series q1 and
					// q2 under category East.
					for (int j = 1; j < fields; j ++)
					{
						ds.addValue(ValueConverter.asDouble(rs.getCellValue(i, j)),
							rs.fieldAt(j).name,
							String.valueOf(rs.getCellValue(i, 0)));
					}
				}
				// Column names became series keys, so the axis labels taken from them are cleared.
				domainLabel = "";
				rangeLabel = "";
			}
		}

		return ds;
	}

	private XYDataset createXYDataset(RowSet rs) throws com.hg.util.HgException
	{
		int fields = rs.fieldSize();
		XYSeriesCollection cln = new XYSeriesCollection();
		if (fields == 1)		// just a list of values (no series name)
		{
			XYSeries series = new XYSeries("");
			for (int i = 0; i < rs.size(); i ++)
			{
				// One column: x is the 1-based row position and y the cell value.
				series.add(i + 1, ValueConverter.asDouble(rs.getCellValue(i, 0)));
			}
			cln.addSeries(series);
		}
		else if (fields == 2)		// x and y values
		{
			XYSeries series = new XYSeries("");
			for (int i = 0; i < rs.size(); i ++)
			{
				// Two columns: column 0 is x and column 1 is y, in a single series with an empty
				// name.
				series.add(ValueConverter.asDouble(rs.getCellValue(i, 0)), ValueConverter.asDouble(rs.getCellValue(i, 1)));
			}
			cln.addSeries(series);
		}
		else if (fields >= 3)			// 1st column is series, 2nd is x, 3rd is y
		{
			// Maps each first-column text to its series, so rows of the same series may be spread
			// across the row set. Series are added in order of first appearance, and columns past
			// the third are ignored.
			HashMap map = new HashMap();
			XYSeries series = null;
			for (int i = 0; i < rs.size(); i ++)
			{
				String key = (String)rs.getCellValue(i, 0).toString();
				if (!map.containsKey(key))
				{
					series = new XYSeries(key);
					cln.addSeries(series);
					map.put(key, series);
				}
				else {
					series = (XYSeries)map.get(key);
				}
				series.add(ValueConverter.asDouble(rs.getCellValue(i, 1)), ValueConverter.asDouble(rs.getCellValue(i, 2)));
			}
		}
		return cln;
	}

	private XYZDataset createBubbleDataset(RowSet rs) throws com.hg.util.HgException
	{
		BubbleDataset ds = new BubbleDataset();
		int fields = rs.fieldSize();
		if (fields == 1)		// just a list of values (no series name)
		{
			for (int i = 0; i < rs.size(); i ++)
			{
				// One column: x is the 1-based position, y the value, and every bubble gets size 1
				// in the series "".
				ds.addBubble("", new Integer(i + 1), new Double(ValueConverter.asDouble(rs.getCellValue(i, 0))), new Integer(1));
			}
		}
		else if (fields == 2)		// x and y values
		{
			for (int i = 0; i < rs.size(); i ++)
			{
				// Two columns give x and y, with a fixed size of 1.
				ds.addBubble("", new Double(ValueConverter.asDouble(rs.getCellValue(i, 0))), new Double(ValueConverter.asDouble(rs.getCellValue(i, 1))), new Integer(1));
			}
		}
		else if (fields == 3)		// x, y and bubble size
		{
			for (int i = 0; i < rs.size(); i ++)
			{
				// Three columns are x, y and size, all in the unnamed series.
				ds.addBubble("", new Double(ValueConverter.asDouble(rs.getCellValue(i, 0))),
						new Double(ValueConverter.asDouble(rs.getCellValue(i, 1))),
						new Double(ValueConverter.asDouble(rs.getCellValue(i, 2))));

			}
		}
		else if (fields >= 4)			// 1st column is series, then x, y and bubble size
		{
			for (int i = 0; i < rs.size(); i ++)
			{
				// Four or more columns: column 0 names the series, and columns 1 to 3 are x, y and
				// size. Further columns are ignored.
				ds.addBubble(rs.getCellValue(i, 0).toString(),
					new Double(ValueConverter.asDouble(rs.getCellValue(i, 1))),
						new Double(ValueConverter.asDouble(rs.getCellValue(i, 2))),
						new Double(ValueConverter.asDouble(rs.getCellValue(i, 3))));

			}
		}
		return ds;
	}
}
