/*
 * An ArrayList that can be transferred, exposing each element as its own data flavor.
 */
package com.sollatec.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 可传递的数据列表
 */
public class TransferableList extends ArrayList implements Transferable {

    private DataFlavor[] f;

    public TransferableList() {
    }
    
    public DataFlavor[] getTransferDataFlavors() {
        //每个元素分别对应一个数据格式
        this.f=new DataFlavor[this.size()];
        for(int i=0;i<this.size();i++){
            this.f[i]=new DataFlavor(this.get(i).getClass(),String.valueOf(i));
        }
        return this.f;
    }
    
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return true;
    } 
    
    public Object getTransferData(DataFlavor df) throws UnsupportedFlavorException, IOException {
        // Until flavors have been built, every request returns null.
        if(this.f!=null){
            for(int i=0;i<this.f.length;i++){
                if(this.f[i]==df){ 
                    return this.get(i);
                }
            }
            return null;
        }else{
            return null;
        }
    } 

}
