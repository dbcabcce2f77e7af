package com.hg.data;

/**
 * describe a data block in the file.
 * 
 */
public class Block
{

  /**
   * Position in the data file in blocks. Chain order, not index, gives record order.
   */
  public int index;
  public Block prev;
  public Block next;
  public float offset = 0; // number of records held in this block
  public short length = 0; // end position of valid data in this block
  public short mark = 0; // start of the first record beginning in this block

  /**
   * data buffer of this block, null when not loaded
   */
  public byte[] data;

  public Block(int index)
  {
    this.index = index;
  }
}
