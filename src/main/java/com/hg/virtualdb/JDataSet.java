/*
 * Contract for a data set that is named through init, then read with select or changed through map
 * arguments.
 */
package com.hg.virtualdb;

import java.util.List;
import java.util.Map;

public interface JDataSet {
  public void init(String name);
  public List select();
  public void delete(Map mIn);
  public void insert(Map mIn);
  public void update(Map mIn, Map mUp);
}
