/*
 * Empty defaults for every JDataSet operation; select returns a new empty list each call, and the
 * others do nothing.
 */
package com.hg.virtualdb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractJDataSet implements JDataSet {
	public void init(String name){}
	public List select(){ return new ArrayList(); }
	public void delete(Map mIn){}
	public void insert(Map mIn){}
	public void update(Map mIn, Map mUp){}
}
