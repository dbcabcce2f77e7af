/*
 * Plain holder for an entry's name, title, path, author, version, flags and index; toString
 * returns only the name.
 */
package com.hg.util;

public class Record {
    public String name;
    public String title;
    public String path;
    public String author;
    public String version;
    public int flags = 0;
    public int index = 0;


    public Record() {

    }

    public Record(String name, String title, String path, String author, String version, int flags, int index) {
        this.name = name;
        this.title = title;
        this.path = path;
        this.author = author;
        this.version = version;
        this.flags = flags;
        this.index = index;
    }
    
    /**
     * The five-argument form leaves flags and index at zero.
     */
    public Record(String name, String title, String path, String author, String version) {
        this(name, title, path, author, version, 0, 0);
    }

    public String toString() {
        return name;
    }

}
