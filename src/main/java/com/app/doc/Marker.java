package com.app.doc;

/** A labelled text range; its label is shown as its string form. */
public class Marker {

    public String label;
    public int start;
    public int length;

    public Marker(String label, int start, int length) {
        this.label = label;
        this.start = start;
        this.length = length;
    }

    /**
     * The label is returned as is, with no range details.
     */
    public String toString() {
        return label;
    }
}
