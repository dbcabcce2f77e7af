/*
 * Keeps an ordered list of records in memory and, once the list grows, moves it into a block file
 * so only a window of records stays cached. Subclasses serialize records through readValue,
 * writeValue and skipValues, which call the protected primitive readers and writers. Those
 * primitives move a byte cursor through a doubly linked chain of fixed-size Blocks whose link
 * order is record order, not file order. getObj, setObj, addObj and remove go through
 * ensureCached: when the index falls outside the window, or the window has grown to maxCacheSize,
 * it calls flushCache to splice the changed window back into the chain and loadRange to read the
 * window that holds the index. writeData saves the chain layout and free-block list beside the
 * data file and readData rebuilds them, so the two must be used on the same base path.
 */
package com.hg.data;

import com.hg.util.FileUtil;
import com.hg.util.FileUtils;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.SysMgr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

/**
 * a virtue storage for storing a series data objects in a file. <br>
 * the objects also flush to the local storage when the numbers of objects is
 * larger than a value that can leave in the memory.
 * 
 */
public abstract class Storage
{

  // all of these values can be set through the system properties in config()
  public static int MIN_CACHE_SIZE = 1000;
  /**
   * Once the cache holds this many records, the next access flushes and reloads the window; with
   * the defaults it is 1000 + 1000 / 5 = 1200, computed before config runs.
   */
  private static int maxCacheSize = MIN_CACHE_SIZE + MIN_CACHE_SIZE / 5;
  /**
   * Bytes per block; a block's byte position in the data file is its index times this value, so
   * files written with another size are read at the wrong positions.
   */
  private static short blockSize = 4096;
  /**
   * How many empty blocks allocateBlocks appends to the file each time the free list runs out.
   */
  private static int spaceBlockCount = 1024;
  /**
   * Directory for data files when no local base path is set; config resolves it through
   * SysMgr.getRealPath.
   */
  private static String tmpPath = "";

  /**
   * the data file of this object
   */
  protected RandomAccessFile file;
  /**
   * Blocks that hold no live data; takeFreeBlock always takes the front one, and blocks released
   * by a flush are appended at the back for reuse.
   */
  private LinkedList freeBlocks;
  /**
   * Byte cursor inside currentBlock's buffer; readers and writers advance it and switch blocks
   * when it reaches currentBlock.length.
   */
  private short offset;
  /**
   * Set whenever the cache changes, so that ensureCached and writeData write the window back
   * before anything else is loaded.
   */
  protected boolean dirty = false;
  /**
   * Records of the current window; until the first spill it holds every record and cacheOffset
   * stays 0.
   */
  private ArrayList cache = new ArrayList();
  /**
   * Record index of cache element 0; once a window is loaded it is a multiple of MIN_CACHE_SIZE.
   */
  private int cacheOffset = 0;
  /**
   * Head of the block chain in record order; null until the first flush.
   */
  private Block firstBlock;
  /**
   * Block the cursor works in; takeFreeBlock links each new block directly after it.
   */
  private Block currentBlock;
  private Block cacheHead; // 缓冲区头块
  private short headLength; // 缓冲区头块数据开始位置
  private short tailLength; // 缓冲区尾块数据结束位置
  /**
   * Records passed so far in currentBlock, counted in half steps: 0.5 is added when a record
   * starts and 0.5 when it ends, so a record split across two blocks counts 0.5 in each, and a
   * value like 3.5 means a record is still open.
   */
  private float position;
  private Block tailBlock; // 缓冲区尾块
  /**
   * Record positions within cacheHead and tailBlock where the window starts and ends, in the same
   * half-step units as position.
   */
  private float headOffset;
  private float tailOffset;
  /**
   * Number of blocks laid out in the data file so far; the next allocated block gets this index.
   */
  private int allocatedBlocks = 0;
  private int recordCount;
  protected String basePathOverride; // 指定数据文件存放路径

  /**
   * Writes the whole buffer at index * blockSize, so block.data must be loaded and exactly
   * blockSize long.
   */
  private void writeBlock(Block block) throws HgException
  {
    try
    {
      file.seek(block.index * blockSize);
      file.write(block.data);
    } catch (Exception e)
    {
      throw new HgException("\u5199\u5165\u6570\u636e\u5757\u5931\u8d25", e);
    }
  }

  /**
   * Pops the front free block, gives it a fresh zeroed buffer sized for writing, and links it into
   * the chain right after currentBlock and before whatever followed it, so a flush can insert new
   * blocks between existing ones. The cursor is reset to the start of the new block; the caller
   * must save the previous block first, since currentBlock is replaced here.
   */
  private void takeFreeBlock() throws HgException
  {
    if (freeBlocks == null)
    {
      freeBlocks = new LinkedList();
    }

    if (freeBlocks.size() == 0)
    {
      allocateBlocks();
    }
    Block block = (Block)freeBlocks.get(0);
    block.data = new byte[blockSize];
    block.length = blockSize;
    block.offset = 0;
    block.prev = null;
    block.next = null;
    // The very first block starts the chain; the following branch then sees block == currentBlock
    // and leaves its links empty.
    if (firstBlock == null)
    {
      firstBlock = block;
      currentBlock = firstBlock;
    }
    if (block != currentBlock)
    {
      block.prev = currentBlock;
      if (currentBlock.next != null)
      {
        block.next = currentBlock.next;
        currentBlock.next.prev = block;
      }
      currentBlock.next = block;
      currentBlock = block;
    }
    offset = 0;
    position = 0;
    freeBlocks.remove(0);
  }

  /**
   * Opens the data file on first use, then writes spaceBlockCount zero-filled blocks from the end
   * of the allocated area and records each as free; with the defaults one call grows the file by
   * 1024 × 4096 = 4194304 bytes.
   */
  private void allocateBlocks() throws HgException
  {
    byte[] buf = new byte[blockSize];
    try
    {
      if (file == null)
      {
        try
        {
          file = new RandomAccessFile(dataFileName(), "rw");
        } catch (Exception e)
        {
          throw new HgException("\u521b\u5efa\u8bb0\u5f55\u96c6\u6587\u4ef6\u5931\u8d25", e);
        }
      }
      // add spaceBlockCount empty blocks to the file
      file.seek(allocatedBlocks * blockSize);
      for (int i = 0; i < spaceBlockCount; i++)
      {
        file.write(buf);
        Block block = new Block(allocatedBlocks++);
        freeBlocks.add(block);
      }
    } catch (Exception e)
    {
      throw new HgException("\u5206\u914d\u6570\u636e\u7a7a\u95f4\u5931\u8d25", e);
    }
  }

  /**
   * Replaces the block's buffer with a fresh one read from index * blockSize; a null block makes
   * the access to its index throw, which is wrapped in HgException.
   */
  private void readBlock(Block block) throws HgException
  {
    try
    {
      file.seek(block.index * blockSize);
      block.data = new byte[blockSize];
      file.read(block.data);
    } catch (Exception e)
    {
      throw new HgException("\u8bfb\u6570\u636e\u5757\u5931\u8d25", e);
    }
  }

  /**
   * Subclasses return true to keep every record in the cache and never touch the file.
   */
  protected boolean isCacheDisabled()
  {
    return false;
  }

  /**
   * Does nothing while recordCount is 0, so an empty storage only grows its in-memory list.
   * Otherwise the window is reloaded when index lies outside [cacheOffset, cacheOffset +
   * cache.size()) or the cache has grown to maxCacheSize; pending changes are flushed first so
   * that the reload reads the current chain.
   */
  private void ensureCached(int index) throws HgException
  {
    if (MIN_CACHE_SIZE <= 0 || isCacheDisabled())
    {
      return;
    }
    if (recordCount > 0)
    {
      if (index < cacheOffset || index >= (cacheOffset + cache.size())
          || cache.size() >= maxCacheSize)
      {
        if (dirty)
        {
          flushCache();
        }
        // index / MIN_CACHE_SIZE is integer division, so the window start is index rounded down to
        // a multiple of MIN_CACHE_SIZE: index 2345 with 1000 gives 2000.
        int offset = (int)Math.ceil(index / MIN_CACHE_SIZE) * MIN_CACHE_SIZE;
        // A full window is MIN_CACHE_SIZE records and is cut short near the end; for example,
        // recordCount 2500 with start 2000 loads 500 records.
        if (offset + MIN_CACHE_SIZE < recordCount)
        {
          loadRange(offset, MIN_CACHE_SIZE);
        }
        else
        {
          loadRange(offset, recordCount - offset);
        }
        cacheOffset = offset;
      }
    }
  }

  /**
   * Writes the cache back into the chain in place of the window it was loaded from. The blocks
   * strictly between cacheHead and tailBlock are released, and cacheHead is cut back to the data
   * before the window. The data after the window in tailBlock is moved to the front of that block,
   * or the block is dropped when nothing is left. Writing then resumes at headLength in cacheHead,
   * and takeFreeBlock inserts each new block before the tail remainder, so records after the
   * window keep their order.
   */
  private void flushCache() throws HgException
  {
    if (cacheHead != null && tailBlock != null)
    {
      if (cacheHead != tailBlock)
      {
        Block block = cacheHead.next;
        cacheHead.next = tailBlock;
        tailBlock.prev = cacheHead;
        while (block != tailBlock)
        {
          releaseBlock(block);
          block = block.next;
        }
        cacheHead.length = headLength;
        cacheHead.offset = headOffset;
        // tailLength bytes and tailOffset records belonged to the window; for example, a tail of
        // length 3000 read up to byte 1200 keeps 1800 bytes.
        tailBlock.length = (short)(tailBlock.length - tailLength);
        tailBlock.offset = tailBlock.offset - tailOffset;
        if (tailBlock.length > 0)
        {
          readBlock(tailBlock);
          System.arraycopy(tailBlock.data, tailLength, tailBlock.data, 0,
              tailBlock.length);
          writeBlock(tailBlock);
          tailBlock.data = null;
          tailBlock.mark = 0;
        }
        else
        {
          cacheHead.next = tailBlock.next;
          if (tailBlock.next != null)
          {
            tailBlock.next.prev = cacheHead;
          }
          releaseBlock(tailBlock);
          tailBlock = cacheHead.next;
        }
        currentBlock = cacheHead;
      }
      else
      { // block head = block tail
        // With head and tail in one block, the bytes after the window are copied into a new block
        // linked after cacheHead, so the cache can then be written over cacheHead from headLength
        // without overwriting them.
        float tailOff = tailBlock.offset - tailOffset;
        if (tailOff > 0)
        {
          short tailLen = (short)(tailBlock.length - tailLength);
          currentBlock = cacheHead;
          takeFreeBlock();
          currentBlock.length = tailLen;
          currentBlock.offset = tailOff;
          currentBlock.mark = 0;
          readBlock(tailBlock);
          System.arraycopy(tailBlock.data, tailLength, currentBlock.data, 0,
              tailLen);
          writeBlock(currentBlock);
        }
        cacheHead.length = headLength;
        cacheHead.offset = headOffset;
        currentBlock = cacheHead;
      }
      // Reloads cacheHead and places the cursor after its kept data, with position at its kept
      // record count, so that new records continue that count.
      readBlock(currentBlock);
      offset = headLength;
      position = (float)currentBlock.offset;

    }
    else
    {
      // No window has been loaded yet, so the cache holds every record: the chain an earlier
      // flush wrote is released and the chain is started anew.
      for (Block block = firstBlock; block != null; block = block.next)
      {
        releaseBlock(block);
      }
      firstBlock = null;
      currentBlock = null;
      takeFreeBlock();
    }
    // write to current block
    currentBlock.length = blockSize;
    for (int j = 0; j < cache.size(); j++)
    {
      if (remainingInBlock() == 0)
      {
        saveCurrentBlock();
        takeFreeBlock();
      }
      // Each record sits between the two half steps; with checks on, they set currentBlock.mark to
      // where the first record beginning in the block starts.
      advanceCursor(true);
      writeValue(cache.get(j));
      advanceCursorMark(true);
    }
    // Saving stores position as the last block's record count; its length then becomes the byte
    // cursor, which marks the end of valid data.
    saveCurrentBlock();
    position = 0;
    currentBlock.length = offset;
  }

  /**
   * First half step of a record: if it starts while position is 0, the block's first record begins
   * at byte 0, so mark becomes 0.
   */
  private void advanceCursor(boolean withCheck)
  {
    position += 0.5;
    if (withCheck && position == 0.5)
    {
      currentBlock.mark = 0;
    }
  }

  /**
   * Second half step: reaching exactly 0.5 here means the record began in the previous block and
   * ended in this one, so the next record starts at offset, which becomes mark.
   */
  private void advanceCursorMark(boolean withCheck)
  {
    position += 0.5;
    if (withCheck && position == 0.5)
    {
      currentBlock.mark = offset;
    }
  }

  /**
   * Only queues the block; its buffer and links are reset when takeFreeBlock hands it out again.
   */
  private void releaseBlock(Block block)
  {
    freeBlocks.add(block);
  }

  /**
   * Walks the chain adding each block's record count until the total reaches index, then loads
   * that block and moves the cursor to the record. A nonzero mark means the block opens with the
   * end of a record from the previous block, so the cursor starts at mark and that half is
   * counted. For counts 10.5 and 8.5 and index 12, the totals are 10.5 and 19; the search backs up
   * to 10.5, adds 0.5 to get 11, skips 1 record and leaves position at 1.5. If index exceeds the
   * total, no block is chosen and the cursor is left unchanged.
   */
  private void locateBlock(int index) throws HgException
  {
    Block block = firstBlock;
    float pos = 0;
    while (block != null)
    {
      pos += block.offset;
      if (pos >= index)
      {
        pos -= block.offset;
        currentBlock = block;
        readBlock(currentBlock);
        offset = currentBlock.mark;
        if (offset > 0)
        {
          position = 0.5f;
          pos += 0.5;
        }
        skipValues((int)(index - pos));
        position += (index - pos);
        break;
      }
      block = block.next;
    }
  }

  /**
   * Positions at index, records where the window starts (block, byte, record count), reads count
   * records into the cache, then records where it ends. flushCache uses these six values to splice
   * the window back, and dirty is cleared because the cache now matches the file.
   */
  private void loadRange(int index, int count) throws HgException
  {
    locateBlock(index);
    cacheHead = currentBlock;
    headLength = offset;
    headOffset = position;
    resizeCache(count);
    for (int j = 0; j < count; j++)
    {
      if (remainingInBlock() == 0)
      {
        advanceBlock();
      }
      advanceCursor(false);
      cache.set(j, readValue());
      advanceCursorMark(false);
    }
    tailBlock = currentBlock;
    tailLength = offset;
    tailOffset = position;
    // advanceBlock drops each buffer it leaves, so only the cursor's block still holds one;
    // dropping it leaves no block data in memory.
    if (currentBlock != null)
    {
      currentBlock.data = null;
    }
    position = 0;
    dirty = false;
  }

  /**
   * Moves reading to the next block in the chain and drops the old buffer; a missing next block
   * makes readBlock throw HgException.
   */
  private void advanceBlock() throws HgException
  {
    currentBlock.data = null;
    currentBlock = currentBlock.next;
    readBlock(currentBlock);
    position = 0;
    offset = 0;
  }

  /**
   * Bytes left before currentBlock.length: the full block size for a block being written, the end
   * of valid data for a block being read.
   */
  private int remainingInBlock()
  {
    return currentBlock.length - offset;
  }

  /**
   * Writes the buffer, stores position as the block's record count and drops the buffer; a block
   * with no buffer is skipped, so a second call does nothing.
   */
  private void saveCurrentBlock() throws HgException
  {
    if (currentBlock != null && currentBlock.data != null)
    {
      writeBlock(currentBlock);
      currentBlock.offset = (float)position;
      currentBlock.data = null;
    }
  }

  private void writeByte(byte v) throws HgException
  {
    if (remainingInBlock() == 0)
    {
      saveCurrentBlock();
      takeFreeBlock();
    }
    currentBlock.data[offset++] = v;
  }

  /**
   * Copies as much as fits into the current block, saves it, takes a fresh block and repeats until
   * the rest fits, so one value can span several blocks.
   */
  private void writeBytes(byte[] v) throws HgException
  {
    int i = 0;
    while (true)
    {
      if (i + remainingInBlock() >= v.length)
      {
        System.arraycopy(v, i, currentBlock.data, offset, v.length - i);
        offset += v.length - i;
        break;
      }
      System.arraycopy(v, i, currentBlock.data, offset, remainingInBlock());
      i += remainingInBlock();
      saveCurrentBlock();
      takeFreeBlock();
    }
  }

  protected void writeBoolean(boolean v) throws HgException
  {
    writeByte((byte)(v ? 1 : 0));
  }

  /**
   * Values are written high byte first, the same order DataOutputStream uses; the readers below
   * put them together the same way.
   */
  protected void writeShort(short v) throws HgException
  {
    writeByte((byte)((v >>> 8) & 0xff));
    writeByte((byte)((v >>> 0) & 0xff));
  }

  protected void writeInt(int v) throws HgException
  {
    writeByte((byte)((v >>> 24) & 0xff));
    writeByte((byte)((v >>> 16) & 0xff));
    writeByte((byte)((v >>> 8) & 0xff));
    writeByte((byte)((v >>> 0) & 0xff));
  }

  protected void writeLong(long v) throws HgException
  {
    writeByte((byte)((v >>> 56) & 0xff));
    writeByte((byte)((v >>> 48) & 0xff));
    writeByte((byte)((v >>> 40) & 0xff));
    writeByte((byte)((v >>> 32) & 0xff));
    writeByte((byte)((v >>> 24) & 0xff));
    writeByte((byte)((v >>> 16) & 0xff));
    writeByte((byte)((v >>> 8) & 0xff));
    writeByte((byte)((v >>> 0) & 0xff));
  }

  protected void writeDate(Date v) throws HgException
  {
    writeLong(v.getTime());
  }

  protected void writeFloat(float v) throws HgException
  {
    writeInt(Float.floatToIntBits(v));
  }

  protected void writeDouble(double v) throws HgException
  {
    writeLong(Double.doubleToLongBits(v));
  }

  /**
   * Stores a four-byte length and then the bytes in the platform default charset; null and the
   * empty string both store length 0 and read back as the empty string.
   */
  protected void writeString(String v) throws HgException
  {
    if (v != null)
    {
      byte[] buf = v.getBytes();
      writeInt(buf.length);
      writeBytes(buf);
    }
    else
    {
      writeInt(0);
    }
  }

  /**
   * Moves into the next block when the current one is used up, so a multi-byte value can be split
   * between blocks.
   */
  private byte readByte() throws HgException
  {
    if (remainingInBlock() == 0)
    {
      advanceBlock();
    }
    return currentBlock.data[offset++];
  }

  /**
   * Gathers bytes across block ends; the remaining check avoids a zero-length copy when the cursor
   * sits at the very end of a block.
   */
  private byte[] readBytes(int count) throws HgException
  {
    byte[] buf = new byte[count];
    int i = 0;
    while (true)
    {
      if (i + remainingInBlock() >= count)
      {
        System.arraycopy(currentBlock.data, offset, buf, i, count - i);
        offset += count - i;
        break;
      }
      if (remainingInBlock() > 0)
      {
        System.arraycopy(currentBlock.data, offset, buf, i, remainingInBlock());
        i += remainingInBlock();
      }
      advanceBlock();
    }
    return buf;
  }

  /**
   * Moves only the byte cursor within currentBlock; it does not cross to the next block or change
   * position.
   */
  protected void skipBytes(int count) throws HgException
  {
    offset += count;
  }

  protected boolean readBoolean() throws HgException
  {
    boolean v;
    v = readByte() != 0 ? true : false;
    return v;
  }

  protected short readShort() throws HgException
  {
    short v;
    v = (short)(((readByte() & 0xff) << 8) + ((readByte() & 0xff) << 0));
    return v;
  }

  protected int readInt() throws HgException
  {
    int v;
    v = ((readByte() & 0xff) << 24) + ((readByte() & 0xff) << 16)
        + ((readByte() & 0xff) << 8) + ((readByte() & 0xff) << 0);
    return v;
  }

  protected long readLong() throws HgException
  {
    long v;
    // The low int is masked to 32 bits so its sign does not spill into the high half.
    v = (long)(((long)readInt() << 32) + (readInt() & 0xffffffffL));
    return v;
  }

  protected Date readDate() throws HgException
  {
    Date v;
    v = new Date(readLong());
    return v;
  }

  protected float readFloat() throws HgException
  {
    float v;
    v = Float.intBitsToFloat(readInt());
    return v;
  }

  protected double readDouble() throws HgException
  {
    double v;
    v = Double.longBitsToDouble(readLong());
    return v;
  }

  protected String readString() throws HgException
  {
    String v;
    int size = readInt();
    if (size == 0)
    {
      return "";
    }
    v = new String(readBytes(size));
    return v;
  }

  /**
   * Pads with nulls or trims from the end so that loadRange can fill slots 0 to size - 1 by index.
   */
  private void resizeCache(int size)
  {
    if (cache.size() < size)
    {
      int add = size - cache.size();
      for (int j = 0; j < add; j++)
      {
        cache.add(null);
      }
      return;
    }
    if (cache.size() > size)
    {
      int del = cache.size() - size;
      for (int j = 0; j < del; j++)
      {
        cache.remove(size);
      }
      return;
    }
  }

  /**
   * readValue must consume exactly the bytes writeValue produced for one record, and skipValues
   * must move the cursor past count records, because locateBlock and the window bookkeeping count
   * in whole records.
   */
  protected abstract void skipValues(int count) throws HgException;

  protected abstract Object readValue() throws HgException;

  protected abstract void writeValue(Object obj) throws HgException;

  /**
   * get the object at a index in the storage.
   */
  public Object getObj(int index) throws HgException
  {
    // The window for index is loaded first, so the cache slot is index - cacheOffset.
    if (index >= 0 && index < this.size())
    {
      ensureCached(index);
      return cache.get(index - cacheOffset);
    }
    throw new HgException("\u8bb0\u5f55\u7d22\u5f15\u8d8a\u754c");
  }

  public Object setObj(int index, Object obj) throws HgException
  {
    if (index >= 0 && index < this.size())
    {
      ensureCached(index);
      // The converted object is both stored and returned, so the caller sees what the storage
      // holds.
      obj = convert(obj);
      cache.set(index - cacheOffset, obj);
      dirty = true;
      return obj;
    }
    throw new HgException("\u8bb0\u5f55\u7d22\u5f15\u8d8a\u754c");
  }

  protected Object convert(Object obj)
  {
    return obj; // override in subclasses
  }

  public Object addObj(Object obj) throws HgException
  {
    return addObj(recordCount, obj);
  }

  public Object addObj(int index, Object obj) throws HgException
  {
    // An index past the end becomes an append. The window can grow past MIN_CACHE_SIZE until it
    // reaches maxCacheSize; the next ensureCached then spills it.
    if (index > recordCount)
    {
      index = recordCount;
    }
    if (index > 0)
    {
      ensureCached(index - 1); // 缓冲区必须能够反映index之前的数据
    }
    else
    {
      ensureCached(0);
    }
    obj = convert(obj);
    cache.add(index - cacheOffset, obj);
    recordCount++;
    dirty = true;
    return obj;
  }

  public void remove(int index) throws HgException
  {
    // An index above recordCount is clamped to recordCount before the window is loaded.
    if (index > recordCount)
    {
      index = recordCount;
    }
    ensureCached(index);
    cache.remove(index - cacheOffset);
    recordCount--;
    dirty = true;
  }

  /**
   * return the number of the objects in the storage.
   */
  public int size()
  {
    return recordCount;
  }

  private String dataFileName()
  {
    // The data file is the base path plus .dat; the chain layout and free list go beside it as
    // .lbk and .fbk.
    return new StringBuffer().append(basePath()).append(".dat").toString();
  }

  private String basePath()
  {
    // A local override is used as it is; otherwise a per-object name under tmpPath, built from
    // hashCode, is used.
    if (basePathOverride != null && FileUtils.isLocalPath(basePathOverride))
    {
      return basePathOverride;
    }
    return newBasePath();
  }

  private String newBasePath()
  {
    new File(tmpPath).mkdirs();
    return new StringBuffer().append(FileUtils.withTrailingSlash(tmpPath))
        .append(this.hashCode()).toString();
  }

  /**
   * delete the data file and the index files of this storage.
   * 
   * @throws HgException
   */
  public void dropFully() throws HgException
  {
    {
      // Closes the open file before deleting it, then removes the layout and free-list files; the
      // in-memory state is left as it is.
      File f = new File(dataFileName());
      if (f.exists())
      {
        try
        {
          file.close();
        } catch (Exception e)
        {
          // DO NOTHING
        }
        f.delete();
      }
      f = new File(new StringBuffer().append(basePath()).append(".lbk")
          .toString());
      if (f.exists())
        f.delete();
      f = new File(new StringBuffer().append(basePath()).append(".fbk")
          .toString());
      if (f.exists())
        f.delete();
    }
  }

  /**
   * save all the data to local file from the memory.
   * 
   * @throws HgException
   */
  public void writeData() throws HgException
  {
    try
    {
      // Picks the working base: a temporary one when no override is set, the override itself when
      // it is local, or a temporary copy of a non-local override, into which the existing files
      // are copied first (the .dat only while no file is open).
      String tmpFilePathBak = "";
      if (basePathOverride == null)
      {
        tmpFilePathBak = newBasePath();
      }
      else if (FileUtils.isLocalPath(basePathOverride))
      {
        tmpFilePathBak = basePathOverride;
      }
      else
      {
        tmpFilePathBak = newBasePath();
        if (file == null)
        {
          FileUtil
              .copyPath(new StringBuffer().append(basePathOverride)
                  .append(".dat").toString(), new StringBuffer()
                  .append(tmpFilePathBak).append(".dat").toString());
        }
        FileUtil
            .copyPath(new StringBuffer().append(basePathOverride)
                .append(".lbk").toString(), new StringBuffer()
                .append(tmpFilePathBak).append(".lbk").toString());
        FileUtil
            .copyPath(new StringBuffer().append(basePathOverride)
                .append(".fbk").toString(), new StringBuffer()
                .append(tmpFilePathBak).append(".fbk").toString());
      }
      // A pending window is flushed and, when one was loaded before, loaded again, so the cache
      // again mirrors the file and cacheOffset stays valid.
      if (dirty)
      {
        flushCache();
        if (cacheHead != null)
        {
          loadRange(cacheOffset, cache.size());
        }
        dirty = false;
      }
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
          new FileOutputStream(new StringBuffer().append(basePath())
              .append(".lbk").toString())));
      // The .lbk layout is recordCount, then allocatedBlocks, then one entry per block in chain
      // order (index, record count, valid length, mark); readData reads it back in the same order.
      out.writeInt(recordCount);
      out.writeInt(allocatedBlocks);
      Block block = firstBlock;
      while (block != null)
      {
        out.writeInt(block.index);
        out.writeFloat(block.offset);
        out.writeShort(block.length);
        out.writeShort(block.mark);
        block = block.next;
      }
      out.close();
      // The free list is written only when one exists; readData opens the .fbk file and reports
      // its absence as an error only when recordCount is positive.
      if (freeBlocks != null)
      {
        out = new DataOutputStream(new BufferedOutputStream(
            new FileOutputStream(new StringBuffer().append(basePath())
                .append(".fbk").toString())));
        for (int i = 0; i < freeBlocks.size(); i++)
        {
          out.writeInt(((Block)freeBlocks.get(i)).index);
        }
        out.close();
      }

      // For a non-local override the finished files are copied back from the working base.
      if (basePathOverride != null && !FileUtils.isLocalPath(basePathOverride))
      {
        FileUtil.copyPath(new StringBuffer().append(tmpFilePathBak)
            .append(".dat").toString(), new StringBuffer()
            .append(basePathOverride).append(".dat").toString());
        FileUtil.copyPath(new StringBuffer().append(tmpFilePathBak)
            .append(".lbk").toString(), new StringBuffer()
            .append(basePathOverride).append(".lbk").toString());
        FileUtil.copyPath(new StringBuffer().append(tmpFilePathBak)
            .append(".fbk").toString(), new StringBuffer()
            .append(basePathOverride).append(".fbk").toString());
      }
    } catch (Exception e)
    {
      throw new HgException("\u5199\u5165\u8bb0\u5f55\u96c6\u9519\u8bef", e);
    }
  }

  /**
   * load all the data save in the local file to the memory.
   * 
   * @throws HgException
   */
  public void readData() throws HgException
  {
    try
    {
      // Chooses the working base as writeData does, copying all three files in for a non-local
      // override.
      String tmpFilePathBak = "";
      if (basePathOverride == null)
      {
        tmpFilePathBak = newBasePath();
      }
      else if (FileUtils.isLocalPath(basePathOverride))
      {
        tmpFilePathBak = basePathOverride;
      }
      else
      {
        tmpFilePathBak = newBasePath();
        FileUtil
            .copyPath(new StringBuffer().append(basePathOverride)
                .append(".dat").toString(), new StringBuffer()
                .append(tmpFilePathBak).append(".dat").toString());
        FileUtil
            .copyPath(new StringBuffer().append(basePathOverride)
                .append(".lbk").toString(), new StringBuffer()
                .append(tmpFilePathBak).append(".lbk").toString());
        FileUtil
            .copyPath(new StringBuffer().append(basePathOverride)
                .append(".fbk").toString(), new StringBuffer()
                .append(tmpFilePathBak).append(".fbk").toString());
      }
      DataInputStream in = new DataInputStream(new BufferedInputStream(
          new FileInputStream(new StringBuffer().append(tmpFilePathBak)
              .append(".lbk").toString())));
      recordCount = in.readInt();
      allocatedBlocks = in.readInt();
      Block prev = null;
      // Entries are linked in the order they were written, which rebuilds the chain in record
      // order; their buffers stay unloaded.
      while (in.available() > 0)
      {
        Block block = new Block(in.readInt());
        block.offset = in.readFloat();
        block.length = in.readShort();
        block.mark = in.readShort();
        if (prev != null)
        {
          prev.next = block;
          block.prev = prev;
        }
        else
        {
          firstBlock = block;
          currentBlock = firstBlock;
        }
        prev = block;
      }
      in.close();
      freeBlocks = new LinkedList();
      in = new DataInputStream(new BufferedInputStream(new FileInputStream(
          new StringBuffer().append(tmpFilePathBak).append(".fbk").toString())));
      while (in.available() > 0)
      {
        freeBlocks.add(new Block(in.readInt()));
      }
      in.close();
      if (file == null)
      {
        file = new RandomAccessFile(dataFileName(), "rw");
      }
      // The first window is loaded at once, so getObj can serve index 0 without a reload.
      ensureCached(0);
    } catch (Exception e)
    {
      // Errors are rethrown only when recordCount is positive at that moment; otherwise they are
      // swallowed.
      if (recordCount > 0)
      {
        throw new HgException("\u8bfb\u53d6\u8bb0\u5f55\u96c6\u9519\u8bef", e);
      }
    }
  }

  /**
   * close and delete the data file and reset the cached state.
   * 
   * @throws HgException
   */
  public void clear() throws HgException
  {
    // Deletes the data file only when one is open and keeps the .lbk and .fbk files; all chain,
    // window and cursor state is reset, so the storage starts out empty again.
    if (file != null)
    {
      try
      {
        file.close();
        file = null;
        File f = new File(dataFileName());
        f.delete();
      } catch (Exception e)
      {
        throw new HgException("\u6e05\u9664\u4e34\u65f6\u6570\u636e\u6587\u4ef6\u5931\u8d25", e);
      }
    }
    recordCount = 0;
    firstBlock = null;
    cacheOffset = 0;
    cache.clear();
    if (freeBlocks != null)
    {
      freeBlocks.clear();
    }
    cacheHead = null;
    tailBlock = null;
    currentBlock = null;
    cacheOffset = 0;
    allocatedBlocks = 0;
    position = 0;
    offset = 0;
    dirty = false;
  }

  protected void finalize() throws Throwable
  {
    try
    {
      super.finalize();
      // Storage without a local override is cleared when the object is collected; data under a
      // local override path stays on disk.
      if (basePathOverride == null || !FileUtils.isLocalPath(basePathOverride))
      {
        clear();
      }
    } catch (HgException e)
    {
      Log.error(e.getStackTraceMsg());
    }
  }

  /**
   * Reads each setting from SysMgr, falling back to the current value; since maxCacheSize was
   * already set to 1200, setting only storage.minCacheSize leaves it unchanged.
   */
  public static void config()
  {
    Storage.MIN_CACHE_SIZE = Integer.parseInt(SysMgr.getProperty(
        "storage.minCacheSize", String.valueOf(MIN_CACHE_SIZE)));
    Storage.maxCacheSize = Integer.parseInt(SysMgr.getProperty(
        "storage.maxCacheSize", String.valueOf(maxCacheSize)));
    Storage.blockSize = Short.parseShort(SysMgr.getProperty(
        "storage.blockSize", String.valueOf(blockSize)));
    Storage.spaceBlockCount = Integer.parseInt(SysMgr.getProperty(
        "storage.spaceBlockCount", String.valueOf(spaceBlockCount)));
    Storage.tmpPath = SysMgr.getRealPath(SysMgr.getProperty("storage.tmpPath",
        Storage.tmpPath));
  }

  /**
   * Runs config once when the class loads, so every Storage uses the configured sizes.
   */
  static
  {
    Storage.config();
  }
}
