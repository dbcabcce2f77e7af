/*
 * Offers fixed values for drag and drop or the clipboard, pairing the value at each index with the
 * DataFlavor at the same index.
 */
package com.sollatec.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class ListTransferable implements Transferable {

    private Object[] v;
    private DataFlavor[] f;

    public ListTransferable(Object[] v,DataFlavor[] f) {
        this.v=v;
        this.f=f;
    }
    
    public ListTransferable(Object v,DataFlavor f) {
        this.v=new Object[]{v};
        this.f=new DataFlavor[]{f};
    }    

    public DataFlavor[] getTransferDataFlavors() {
        return f;
    }
    
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for(int i=0;i<f.length;i++){
            // Flavors match by identity, not equals, so only the very instances given to the
            // constructor are recognized.
            if(f[i]==flavor){ 
                return true;
            }
        }
        return false;
    }
    
    public Object getTransferData(DataFlavor df) throws UnsupportedFlavorException, IOException {
        for(int i=0;i<f.length;i++){
            if(f[i]==df){ 
                return v[i];
            }
        }
        // An unmatched flavor yields null rather than an UnsupportedFlavorException.
        return null;
    } 

}
