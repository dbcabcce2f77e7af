/*
 * Shows one month as a six-row, seven-column JTable whose model is the panel itself, with year and
 * month spinners and a Today button above it. The spinners hold the shown month. refreshCells
 * reads them and rebuilds six per-row maps from weekday name to day text, and getValueAt serves
 * those maps to the table. applyDate loads a date into the spinners and selectedDay, then
 * refreshes, and spinner changes refresh through stateChanged. Clicking a day cell or Today passes
 * a date to setDate, which hands it to CalendarDelegate.applyDate.
 */
package com.hg.jpdprint;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class CalendarPanel
    extends JComponent
    implements TableModel, MouseListener, ActionListener, ChangeListener {

    private JSpinner yearSpinner = new JSpinner();
    private JSpinner monthSpinner;
    
    private JTable table;
      
    /**
     * Holds one HashMap per table row, keyed by weekday column name. refreshCells overwrites every
     * key of all six maps on each call, so no old day text survives a month change.
     */
    private ArrayList cells;
    
    /**
     * Holds the day of month to highlight. Only applyDate sets it, and it stays the same when the
     * spinners move to another month.
     */
    private int selectedDay;
    
    /**
     * Serves as both the column headers and the map keys. Index 0 must be the Sunday entry,
     * because refreshCells lines columns up with Calendar.DAY_OF_WEEK, where Sunday is 1.
     */
    private static final String[] weekdayNames = new String[] {
    	Resource.getString("Sun"),
        Resource.getString("Mon"),
        Resource.getString("Tue"),
        Resource.getString("Wed"),
        Resource.getString("Thu"),
        Resource.getString("Fri"),
        Resource.getString("Sat")
    };
       
    /**
     * Does not call this panel's own applyDate; the date goes to the static
     * CalendarDelegate.applyDate instead.
     */
    public void setDate(Date date) {
    	CalendarDelegate.applyDate(date);
    }
    
    public CalendarPanel() {
        this(new Date());
    }
    
    /**
     * Goes through toString, so any Number value the spinner model returns parses as an int.
     */
    private int readSpinner(JSpinner spinner) {
        return Integer.parseInt(spinner.getValue().toString());
    }
    
    private void writeSpinner(JSpinner spinner, int value) {
        spinner.setValue(new Integer(value));
    }
    
    public CalendarPanel(Date date) {
        // The pattern has no grouping, so a year shows as four plain digits with no separator.
        yearSpinner.setEditor(new JSpinner.NumberEditor(yearSpinner, "####"));
        yearSpinner.setPreferredSize(new Dimension(60, yearSpinner.getPreferredSize().height));
        
        monthSpinner = new JSpinner();
        monthSpinner.setPreferredSize(new Dimension(48, monthSpinner.getPreferredSize().height));
        
        // The panel is its own TableModel, so the JTable reads rows, headers and cells straight
        // from getRowCount, getColumnName and getValueAt below.
        table = new JTable(this);
        table.addMouseListener(this);
        table.setRowHeight(20);
        table.setCellSelectionEnabled(true);
        
        cells = new ArrayList();
        // Six rows fit any month: a 31-day month that starts on Saturday needs 6 leading blanks
        // plus 31 days, which is 37 of the 42 cells.
        for (int i = 0; i < 6; i ++) {
            cells.add(new HashMap());
        }
        
        this.setLayout(new BorderLayout());
        JPanel northPanel = new JPanel();
        northPanel.add(yearSpinner);
        northPanel.add(monthSpinner);
        JButton todayButton = new JButton(Resource.getString("Today"));
        todayButton.addActionListener(this);
        northPanel.add(todayButton);
        
        this.add(northPanel, BorderLayout.NORTH);
        this.add(new JScrollPane(table), BorderLayout.CENTER);
        
        JPanel lastRow = new JPanel();
        
        this.setPreferredSize(new Dimension(190, 190));
        
        // The date is loaded before the change listeners are added, so setting both spinners here
        // does not fire stateChanged, and refreshCells runs only once.
        applyDate(date);
        
        yearSpinner.addChangeListener(this);
        monthSpinner.addChangeListener(this);
    }

    public void stateChanged(ChangeEvent e) {
        // The month spinner has no bounds, so it can step to 13 or 0. These cases wrap it to 1 or
        // 12 and carry into the year. Each setValue fires this method again, so refreshCells runs
        // several times, and the last run sees both spinners updated.
        if (e.getSource() == monthSpinner) {
            int month = readSpinner(monthSpinner);
            if (month == 13) {
                monthSpinner.setValue(new Integer(1));
                writeSpinner(yearSpinner, readSpinner(yearSpinner) + 1);
            } else if (month == 0) {
                monthSpinner.setValue(new Integer(12));
                writeSpinner(yearSpinner, readSpinner(yearSpinner) - 1);
            }
        }
        refreshCells();
    }
    
    protected void refreshCells() {
        Calendar cal = Calendar.getInstance();
        // start from the first day so that switching months cannot overflow into the next one
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, readSpinner(yearSpinner));
        cal.set(Calendar.MONTH, readSpinner(monthSpinner) - 1);
        // The first day of the next month minus one day is the last day of the chosen month, so
        // dayOfMonth becomes the month's length. For February in a leap year, March 1 minus one
        // day gives 29.
        cal.add(Calendar.MONTH, 1);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        
        // Returns to the first of the chosen month. DAY_OF_WEEK then runs from 1 for Sunday to 7
        // for Saturday.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        
        int start = 0;
        
        for (int row = 0; row < 6; row ++) {
            HashMap map = (HashMap)cells.get(row);
            for (int col = 0; col < 7; col ++) {
                // Row 0 stays blank until the column that matches the first weekday. If the month
                // starts on Wednesday (dayOfWeek 4), columns 0 to 2 are blank and column 3 gets
                // day 1. After the last day, start stays at dayOfMonth and the remaining cells are
                // blanked.
                if (row > 0 || (col + 1 >= dayOfWeek)) {
                    if (start < dayOfMonth) {
                        // Writes start + 1 and then increments, so afterwards start equals the day
                        // number just placed.
                        map.put(weekdayNames[col], String.valueOf(start ++ + 1));
                        // Day 1 is selected first, and a later match on selectedDay moves the
                        // selection there. If the month is shorter than selectedDay, such as 31 in
                        // a 30-day month, day 1 stays selected.
                        if (selectedDay == start || start == 1) {
                            table.setRowSelectionInterval(row, row);
                            table.setColumnSelectionInterval(col, col);
                        }
                    } else {
                        map.put(weekdayNames[col], "");
                    }
                } else {
                    map.put(weekdayNames[col], "");
                }
            }
        }
        
        // The listener methods below ignore registrations, so the table gets no model events;
        // updateUI forces it to redraw with the new cell text.
        table.updateUI();
    }
    
    public void applyDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        writeSpinner(yearSpinner, cal.get(Calendar.YEAR));
        writeSpinner(monthSpinner, cal.get(Calendar.MONTH) + 1);
        selectedDay = cal.get(Calendar.DAY_OF_MONTH);
        refreshCells();
    }
    
    public int getRowCount() {
        return 6;
    }

    public int getColumnCount() {
        return weekdayNames.length;
    }

    public String getColumnName(int columnIndex) {
        return weekdayNames[columnIndex];
    }

    public Class getColumnClass(int columnIndex) {
        return String.class;
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        String v = null;
        if (rowIndex < cells.size()) {
            HashMap map = (HashMap)cells.get(rowIndex);
            if (map != null) {
                v = (String)map.get(weekdayNames[columnIndex]);
            }
        }
        // A missing row or key comes back as an empty string, never null. mouseClicked relies on
        // this to tell blank cells from days.
        if (v == null) {
            return "";
        }
        return v;
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

    }

    /**
     * Listeners are not stored, so no TableModelEvent is ever sent.
     */
    public void addTableModelListener(TableModelListener l) {
    }

    public void removeTableModelListener(TableModelListener l) {
    }

    public void mouseClicked(MouseEvent e) {
        // Reads the cell at the table's current selection, not at the mouse point. Blank cells
        // have length 0 and are ignored.
        Object obj = table.getValueAt(table.getSelectedRow(), table.getSelectedColumn());
        if (((String)obj).length() > 0) {
            // Starts from the current time, so the built date keeps the present time of day,
            // combined with the shown year, month and clicked day.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, readSpinner(yearSpinner));
            cal.set(Calendar.MONTH, readSpinner(monthSpinner) - 1);
            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt((String)obj));
            setDate(cal.getTime());
        }
    }

    public void mousePressed(MouseEvent e) {
        
    }

    public void mouseReleased(MouseEvent e) {
        
    }

    public void mouseEntered(MouseEvent e) {
        
    }

    public void mouseExited(MouseEvent e) {
        
    }

    public void actionPerformed(ActionEvent e) {
        setDate(new Date());
    }

}
