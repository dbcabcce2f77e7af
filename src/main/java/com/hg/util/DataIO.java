package com.hg.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 二进制数据输入输出<br>
 */
public class DataIO {

  private final static byte[] encodePerm={
	  3,5,1,2,7,0,4,6,
  };
  private final static byte[] decodePerm={
	  5,2,3,0,6,1,7,4
  };
  // 占位口令，可通过 sys.netPassword 配置
  private static byte[] xorKey = {0,0,0,0,0,0,0,0};

  static {
    //读取配置的异或口令
    config();
  }
  
  /**
   * 以UTF格式写字符串
   * @param str String
   * @param out DataOutput
   * @throws IOException
   * @return int
   */
  public static int writeUTF(String str, DataOutput out) throws IOException{

    int strlen = str.length();
    int utflen = 0;
    char[] charr = new char[strlen];
    int c, count = 0;

    str.getChars(0, strlen, charr, 0);

    for (int i = 0; i < strlen; i++) {
      c = charr[i];
      if ((c >= 0x0001) && (c <= 0x007F))
        utflen++;
      else if (c > 0x07FF)
        utflen += 3;
      else
        utflen += 2;
    }

    byte[] bytearr = null;
      bytearr = new byte[utflen + 4];
      bytearr[count++] = (byte) ( (utflen >>> 24) & 0xFF);
      bytearr[count++] = (byte) ( (utflen >>> 16) & 0xFF);
      bytearr[count++] = (byte) ( (utflen >>> 8) & 0xFF);
      bytearr[count++] = (byte) ( (utflen >>> 0) & 0xFF);

    for (int i = 0; i < strlen; i++) {
      c = charr[i];
      if ((c >= 0x0001) && (c <= 0x007F))
        bytearr[count++] = (byte) c;
      else if (c > 0x07FF) {
        bytearr[count++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
        bytearr[count++] = (byte) (0x80 | ((c >> 6) & 0x3F));
        bytearr[count++] = (byte) (0x80 | ( (c >> 0) & 0x3F));
      }
      else {
        bytearr[count++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
        bytearr[count++] = (byte) (0x80 | ( (c >> 0) & 0x3F));
      }
    }
    out.write(bytearr);
    return utflen+4;

  }
  public static String readUTF(DataInput in) throws IOException{
    int utflen = in.readInt();
    StringBuffer str = new StringBuffer(utflen);
    byte[] bytearr = new byte[utflen];
    int c, char2, char3;
    int count = 0;

    in.readFully(bytearr, 0, utflen);

    while (count < utflen) {
      c = (int) bytearr[count] & 0xff;
      switch (c >> 4) {
        case 0:

        case 1:

        case 2:

        case 3:

        case 4:

        case 5:

        case 6:

        case 7:
          /* 0xxxxxxx*/
          count++;
          str.append((char) c);
          break;
        case 12:

        case 13:
          /* 110x xxxx   10xx xxxx*/
          count += 2;
          if (count > utflen)
            throw new UTFDataFormatException();
          char2 = (int) bytearr[count - 1];
          if ( (char2 & 0xC0) != 0x80)
            throw new UTFDataFormatException();
          str.append((char) ( ( (c & 0x1F) << 6) | (char2 & 0x3F)));
          break;

        case 14:
          /* 1110 xxxx  10xx xxxx  10xx xxxx */
          count += 3;
          if (count > utflen){
            throw new UTFDataFormatException();
          }
          char2 = (int) bytearr[count - 2];
          char3 = (int) bytearr[count - 1];
          if ( ( (char2 & 0xC0) != 0x80) || ( (char3 & 0xC0) != 0x80)){
            throw new UTFDataFormatException();
          }
          str.append((char) ( ( (c & 0x0F) << 12) | ( (char2 & 0x3F) << 6) |
                       ( (char3 & 0x3F) << 0)));
          break;
        default:
          /* 10xx xxxx,  1111 xxxx */
          throw new UTFDataFormatException();
      }
    }
    return new String(str);
  }

  /**
   * 写字符串（压缩并加密存储）
   * @param str String
   * @param out DataOutput
   * @throws IOException
   * @return int 返回数据长度
   */
  public static int write(String str,DataOutput out)throws IOException{
      byte[] data=zip(str);
      out.writeInt(data.length);
      encode(data, 0);
      out.write(data);
      return data.length+4;
  }
  public static String read(DataInput in)throws IOException{
      int len=in.readInt();
      byte[] data=new byte[len];
      in.readFully(data);
      decode(data,0);
      return unzip(data);
  }



  /**
   * 重新排列组装数据
   * @param data  byte[] 要重新编排的数据
   * @param startPos int 开始进行排列的位置
   */
  public static void encode(byte data[],int startPos){
    byte[] tmp=new byte[8];
    int len=Math.round((data.length-startPos)/8);
    //重新排列
    for(int i=0;i<len;i++){
      System.arraycopy(data,startPos+i*8,tmp,0,8);
      for(int j=0;j<encodePerm.length;j++){
        data[startPos+i*8+j]=tmp[encodePerm[j]];
      }
    }
    //按位异或
    for(int i=startPos;i<data.length;i++){
      data[i]=(byte)(data[i]^xorKey[(i-startPos)%8]);
    }
  }
  /**
   * 重新排列还原数据
   * @param data  byte[] 要重新编排的数据
   * @param startPos int 开始进行还原的位置
   */
  public static void decode(byte data[],int startPos){
    //按位异或
    for(int i=startPos;i<data.length;i++){
      data[i]=(byte)(data[i]^xorKey[(i-startPos)%8]);
    }
    byte[] tmp=new byte[8];
    int len=Math.round((data.length-startPos)/8);
    //重新排列
    for(int i=0;i<len;i++){
      System.arraycopy(data,startPos+i*8,tmp,0,8);
      for(int j=0;j<decodePerm.length;j++){
        data[startPos+i*8+j]=tmp[decodePerm[j]];
      }
    }
  }

  /**
   * 解压数据
   * @param data byte[]
   * @return String
   * @throws IOException
   */
  public final static String unzip(byte[] data)throws IOException{
      //解压数据
      ByteArrayOutputStream bout=null;
      ByteArrayInputStream bin=null;
      ZipInputStream zipin=null;
      try{
          bout=new ByteArrayOutputStream();
          bin=new ByteArrayInputStream(data);
          zipin=new ZipInputStream(bin);
          byte[] buf=new byte[1024];
          int n=-1;
          zipin.getNextEntry();
          while((n=zipin.read(buf))!=-1){
              bout.write(buf,0,n);
          }
          return bout.toString();

      }finally{
          if(zipin!=null){try{zipin.close();}catch(IOException ex){}}
          if(bin!=null){try{bin.close();}catch(IOException ex){}}
          if(bout!=null){try{bout.close();}catch(IOException ex){}}
      }
  }

  /**
   * 压缩字符串
   * @param str String
   * @throws IOException
   * @return byte[]
   */
   public final static byte[] zip(String str)throws IOException{
      //压缩数据
      ByteArrayOutputStream bout=null;
      ZipOutputStream zipout=null;
      try{
          bout=new ByteArrayOutputStream();
          //将数据压缩
          zipout=new ZipOutputStream(bout);
          zipout.putNextEntry(new ZipEntry("0"));
          zipout.write(str.getBytes());
          zipout.closeEntry();
          return bout.toByteArray();
      }finally{
          if(zipout!=null){try{zipout.close();}catch(IOException ex){}}
          if(bout!=null){try{bout.close();}catch(IOException ex){}}
      }
  }

  public static void config(){
      try{
          String strPswd=SysMgr.getProperty("sys.netPassword","");
          if(strPswd.length()>0){
              String arr[]=strPswd.split(",");
              for(int i=0;i<arr.length && i<8;i++){
                  try{
                      xorKey[i]=Byte.parseByte(arr[i].trim());
                  }catch(Exception ex2){}
              }
          }
      }catch(Exception ex){
          Log.log("网络数据加密传输口令配置错误\n"+HgException.getStackTraceMsg(ex));
      }
  }
  public static void main(String args[]){
    try{
        Log.log(unzip(zip("网络数据加密传输口令配置错误")));
    }catch(IOException ex2){
        Log.log(HgException.getStackTraceMsg(ex2));
    }
  }

}
