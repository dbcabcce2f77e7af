/*
 * Builds the chart-type chooser. It is an EditableComboBox with one ComboItem per chart type, each
 * pairing a short key with its display text, and the first entry selected.
 */
package com.sollatec.swing;

public class ChartTypes{
    /**
     * The first ComboItem argument is the key that FormField.getValue3 returns; keys are used as
     * spelled.
     */
    public static EditableComboBox createChartTypes(){
        EditableComboBox cb=new EditableComboBox();
        cb.addItem(new ComboItem("pie","饼图"));
        cb.addItem(new ComboItem("pie3d","3D饼图"));
        cb.addItem(new ComboItem("ring","环状图"));
        cb.addItem(new ComboItem("bar","柱图"));
        cb.addItem(new ComboItem("bar3d","3D柱图"));
        cb.addItem(new ComboItem("hbar","横向柱图"));
        cb.addItem(new ComboItem("hbar3d","横向3D柱图"));
        cb.addItem(new ComboItem("line","线图"));
        cb.addItem(new ComboItem("line3d","3D线图"));
        cb.addItem(new ComboItem("stack","堆叠图"));
        cb.addItem(new ComboItem("stack3d","3D堆叠图"));
        cb.addItem(new ComboItem("hstack","横向堆叠图"));
        cb.addItem(new ComboItem("hstack3d","横向3D堆叠图"));
        cb.addItem(new ComboItem("area","面积图"));
        cb.addItem(new ComboItem("radar","雷达图"));
        cb.addItem(new ComboItem("scatter","散点图"));
        cb.addItem(new ComboItem("bubble","气泡图"));
        cb.addItem(new ComboItem("gant","甘特图"));
        cb.addItem(new ComboItem("meter","仪表盘"));
        cb.addItem(new ComboItem("map","地图"));
        // Preselecting index 0 means a new box reports "pie" through FormField.getValue3 until the
        // user picks another type, instead of having no selection.
        cb.setSelectedIndex(0);
        return cb;
    }
}
