/*
 * Document element that draws a bitmap inside its box. loadAttributes sets the source, fill mode,
 * outline and inset, and clears the cached image when the source or fill changes, so that getImage
 * rebuilds it on next use. paintContent fetches the image and calls adjustSize, which can resize
 * the box to the image. It then builds a TexturePaint for the chosen drawType and fills the
 * element outline with it. createShape supplies a named outline scaled to the box when shape is
 * set.
 */
package com.app.doc;

import com.hg.util.MapUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;

/**
 * 图象元素
 * 属性:
 *     src:图象地址
 *     url:无src时作为图象地址
 *     drawType:图像填充方式
 *     shape:形状
 */
public class ImageNode extends Box {
    public String source;  //图象地址
    public String drawType; //图像填充方式
    public String shapeName; //形状
    //图像缩放方式
    public static String ZOOM_MODE="zoom";     //全图缩放
    public static String REPEAT_MODE="repeat";   //平铺 
    public static String CENTER_MODE="center";   //居中
    public static String FACT_MODE="fact";     //1:1比例
    public static String ADJUST_MODE="adjust"; //调整大小
    public static String NINE_GRID_MODE="9grid"; //九宫格
    /**
     * Cached bitmap; null means getImage must rebuild it from source.
     */
    public BufferedImage image=null;
    public String flags; //刷新标记
    /**
     * Pixels trimmed from each side, so most modes fill an area of width-2*inset by
     * height-2*inset.
     */
    public int inset; //图像内边距
	protected ContainerNode createCopy(DocData doc){
		return new ImageNode(doc,this.getAttributes());
	}
    public ImageNode(DocData doc,HashMap attrs) {
        super(doc,attrs);
    }
    public ImageNode(DocData doc){
    	super(doc);    	
    }
    protected void initDefaults(){
    	super.initDefaults();
        elementType = "img";
        drawType=ZOOM_MODE;
        shapeName="";
        inset=0;
        source="";
        backImage="";
        fillColor=Color.WHITE;
    }
    public void loadAttributes(HashMap attrs){
    	super.loadAttributes(attrs);
        // data, when present, replaces source first, so the src comparison below is made against
        // it.
        if (attrs.containsKey("data")) {
            this.source = attrs.get("data").toString();
        }
        // url counts only when src is absent, and it is copied into the caller's map as src.
        if (attrs.containsKey("url") && !attrs.containsKey("src")) {
            attrs.put("src", attrs.get("url"));
        }
        // A fill setting, or a src that differs from the current source, drops the cached bitmap
        // so that getImage reloads it.
        if(attrs.containsKey("fillColor") || attrs.containsKey("fillImg") ||(attrs.containsKey("src") && !attrs.get("src").equals(this.source))) {
                image = null; //强制刷新
        }
        this.flags="1111";
        this.source = MapUtil.getString(attrs,"src",this.source);
        this.drawType=MapUtil.getString(attrs, "drawType",drawType);
        this.shapeName=MapUtil.getString(attrs, "shape",shapeName);
        this.inset=MapUtil.getInt(attrs, "inset",inset);
    }
    public HashMap getAttributes(){
    	HashMap attrs=super.getAttributes();
    	attrs.put("src", source);
    	attrs.put("drawType",drawType);
    	attrs.put("shape",shapeName);
    	attrs.put("inset",String.valueOf(inset));
    	// Raw attributes are merged last, so an entry there with the same key overrides the values
    	// just put.
    	attrs.putAll(attributes);
    	return attrs;
    }
    public Object clone(){
    	// The copy is rebuilt from getAttributes, so it starts with no cached bitmap.
    	return new ImageNode(context,this.getAttributes());
    }
    //有形状名时按形状生成外形,并缩放到元素大小
    protected Shape createShape(Graphics2D g2d){
    	if(shapeName.length()>0){
    		Shape shape=GraphicsUtil.shapeFor(shapeName);
    		Rectangle2D rect=shape.getBounds2D();
    		//缩放到元素宽高
    		AffineTransform scale=new AffineTransform();
    		// Example: a 10x20 outline on a 100x100 box scales by 10 and 5; the translate then
    		// moves the scaled bounds to 0,0 of the element.
    		scale.scale(width/rect.getWidth(),height/rect.getHeight());
    		shape=scale.createTransformedShape(shape);
    		Rectangle2D nrect=shape.getBounds2D();
    		AffineTransform pos=new AffineTransform();
    		pos.translate(-nrect.getX(),-nrect.getY());
    		shape=pos.createTransformedShape(shape);
    		return shape;
    	}else{
    		return super.createShape(g2d);
    	}
    }
    public BufferedImage getImage(){
    	// Built lazily from a non-empty source, and a leading $ is stripped from source itself
    	// before loading.
    	if(image==null && source.length()>0){
    		if(source.startsWith("$")) source=source.substring(1);
    		image=GraphicsUtil.createImage(context, this,source, color, fillColor, !Color.WHITE.equals(fillColor) || this.text.length()>0);
    	}
    	return image;
    }
    private TexturePaint createFitPaint(){
        double factor;
        // Comparing aspect ratios picks the limiting side. Example: a 200x100 image in a 100x100
        // box with no inset has ratio 2 > 1, so factor is 0.5, and the 100x50 result gets top
        // (100-50)/2=25.
        if((double)image.getWidth()/image.getHeight()>(double)width/height){
        	//宽图缩放
        	factor=(double)(width-inset*2)/image.getWidth();
        }else{
        	//高图缩放
        	factor=(double)(height-inset*2)/image.getHeight();
        }
        BufferedImage adj=new BufferedImage(width-inset*2,height-inset*2,BufferedImage.TYPE_INT_ARGB);
        int left=(width-inset*2-(int)(image.getWidth()*factor))/2;
        int top=(height-inset*2-(int)(image.getHeight()*factor))/2;
        // Only the first matching suffix applies: left or top pin the offset to zero, and right or
        // bottom double the centring offset to push the image to the far edge.
        if(drawType.endsWith("left")){
        	left=0;
        }else if(drawType.endsWith("top")){
        	top=0;
        }else if(drawType.endsWith("right")){
        	left*=2;
        }else if(drawType.endsWith("bottom")){
        	top*=2;
        }
        adj.getGraphics().drawImage(image,left,top,(int)(image.getWidth()*factor),(int)(image.getHeight()*factor),null);
        return new TexturePaint(adj,new Rectangle(0,0,width-inset*2,height-inset*2));    	
    }
    protected void paintContent(Graphics2D g,Shape shape){
    	image=getImage();
    	// Nothing is drawn without a bitmap; adjustSize runs first so that the sizes below reflect
    	// autosize.
    	if(image==null) return;
    	adjustSize();
    	TexturePaint paint=null ;
    	if(drawType.equals(REPEAT_MODE)){
    	    //填充平铺
    		int fWidth=width-inset*2;
    		int fHeight=height-inset*2;
    		int iCount;
    		// The tile is scaled so that a whole number of copies fits each axis. Example: fWidth
    		// 250 and image width 100 round to 3 copies, cFactorW=300/250=1.2, and the tile width
    		// becomes 100/1.2≈83.3, so three tiles span 250.
    		iCount=(int)Math.round((double)fWidth/image.getWidth());
    		// An area under half the image size rounds to zero copies, so one copy is forced.
    		if(iCount<=0)iCount=1;
    		double cFactorW=((double)(iCount*image.getWidth()))/fWidth;
    		iCount=(int)Math.round((double)fHeight/image.getHeight());
    		if(iCount<=0)iCount=1;
    		double cFactorH=((double)(iCount*image.getHeight()))/fHeight;
    		paint=new TexturePaint(image,new Rectangle2D.Double(0,0,image.getWidth()/cFactorW,image.getHeight()/cFactorH));
    	}else if(drawType.equals(CENTER_MODE)){
    	    // An image larger than the inset area on either axis is fitted as in adjust mode; a
    	    // smaller one is drawn centred on a canvas the size of the box.
    	    if(image.getWidth()>width-inset*2 || image.getHeight()>height-inset*2){
    	    	//图像大,按比例缩放
    	        paint=createFitPaint();	
    	    }else{
    	    	//图像小,居中
    	        BufferedImage adj=new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
                adj.getGraphics().drawImage(image,(width-image.getWidth()-inset*2)/2,(height-image.getHeight()-inset*2)/2,null);
                paint=new TexturePaint(adj,new Rectangle(0,0,width,height));
    	    }
    	}else if(drawType.equals(FACT_MODE)){
    		//1:1比例
    	    BufferedImage adj=new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
            adj.getGraphics().drawImage(image,0,0,null);
            paint=new TexturePaint(adj,new Rectangle(0,0,width,height));              
    	}else if(drawType.startsWith(ADJUST_MODE)){
    	    paint=createFitPaint();
    	}else if(drawType.equals(NINE_GRID_MODE)){
    		int fWidth=width-inset*2;
    		int fHeight=height-inset*2;
    		Rectangle rect=new Rectangle(0,0,image.getWidth()/3, image.getHeight()/3);
    		// The canvas is rounded up to whole cells. Example: fWidth 250 with 30-pixel cells
    		// gives ceil(8.33)*30=270.
    		int fact=(int)(Math.ceil((double)fWidth/rect.width)*rect.width);
    		int factH=(int)(Math.ceil((double)fHeight/rect.height)*rect.height);
    		BufferedImage img=new BufferedImage(fact,factH,image.getType());
    		
    		int cWidth=img.getWidth();
    		int cHeight=img.getHeight();
    		Graphics2D g2d = (Graphics2D)img.getGraphics();
    		
    		// Order runs bottom-right, bottom edge, bottom-left, right edge, centre, left edge,
    		// top-right, top edge, top-left, so on a canvas only one cell wide or high the later
    		// left and top pieces overwrite the overlap.
    		g2d.drawImage(image.getSubimage(image.getWidth()-rect.width,image.getHeight()-rect.height,rect.width, rect.height),null,cWidth-rect.width,cHeight-rect.height);
    		if(cWidth-rect.width*2>0){
    			// The child graphics is translated and clipped to the strip, so tiles anchored at
    			// 0,0 begin at the strip's own origin.
    			Graphics2D childGraphics=(Graphics2D)g2d.create(rect.width, cHeight-rect.height, cWidth-rect.width*2, rect.height);
        		TexturePaint cpaint=new TexturePaint(image.getSubimage(rect.width,image.getHeight()-rect.height,rect.width, rect.height),rect);
        		childGraphics.setPaint(cpaint);
        		childGraphics.fillRect(0, 0, cWidth-rect.width*2, rect.height);
    		}
    		
    		g2d.drawImage(image.getSubimage(0,image.getHeight()-rect.height,rect.width, rect.height),null,0,cHeight-rect.height);
    		
    		if(cHeight-rect.height*2>0){
    			Graphics2D childGraphics=(Graphics2D)g2d.create(cWidth-rect.width, rect.height, rect.width, cHeight-rect.height*2);
        		TexturePaint cpaint=new TexturePaint(image.getSubimage(image.getWidth()-rect.width,rect.height,rect.width, rect.height),rect);
        		childGraphics.setPaint(cpaint);
        		childGraphics.fillRect(0, 0, rect.width, cHeight-rect.height*2);
    		}
    		
    		if(cWidth-rect.width*2>0 && cHeight-rect.height*2>0){
    			Graphics2D childGraphics=(Graphics2D)g2d.create(rect.width, rect.height, cWidth-rect.width*2, cHeight-rect.height*2);
        		TexturePaint cpaint=new TexturePaint(image.getSubimage(rect.width,rect.height,rect.width, rect.height),rect);
        		childGraphics.setPaint(cpaint);
        		childGraphics.fillRect(0, 0, cWidth-rect.width*2, cHeight-rect.height*2);
    		}
    		
    		
    		if(cHeight-rect.height*2>0){
    			Graphics2D childGraphics=(Graphics2D)g2d.create(0, rect.height, rect.width, cHeight-rect.height*2);
        		TexturePaint cpaint=new TexturePaint(image.getSubimage(0,rect.height,rect.width, rect.height),rect);
        		childGraphics.setPaint(cpaint);
        		childGraphics.fillRect(0, 0, rect.width, cHeight-rect.height*2);
    		}
    		
    		g2d.drawImage(image.getSubimage(image.getWidth()-rect.width,0, rect.width, rect.height),null,cWidth-rect.width,0);
    		if(cWidth-rect.width*2>0){
    			Graphics2D childGraphics=(Graphics2D)g2d.create(rect.width, 0, cWidth-rect.width*2, rect.height);
        		TexturePaint cpaint=new TexturePaint(image.getSubimage(rect.width,0,rect.width, rect.height),rect);
        		childGraphics.setPaint(cpaint);
        		childGraphics.fillRect(0, 0, cWidth-rect.width*2, rect.height);
    		}
    		
    		g2d.drawImage(image.getSubimage(0,0, rect.width, rect.height),null,0,0);
    		int mWidth=width-inset*2;
    		int mHeight=height-inset*2;
    		// The tile rectangle scales the rounded-up canvas, for example 270 wide, into the
    		// inset area, for example 250, as a single tile.
    		paint=new TexturePaint(img,new Rectangle(0,0,mWidth,mHeight));
    	}else{
    	    // When the image is larger on both axes it is first drawn down to a bitmap the size of
    	    // the area; otherwise the tile rectangle itself stretches the image to the area.
    	    if(width-inset*2 < image.getWidth() && height-inset*2 < image.getHeight()){
    	    	//图像大于区域,缩小绘制
    	        BufferedImage adj;
    	        try{
    	            adj=new BufferedImage(width-inset*2,height-inset*2,image.getType());
    	        }catch(Exception e){
    	        	adj=new BufferedImage(1,1,image.getType());
    	        }
                adj.getGraphics().drawImage(image,0,0,adj.getWidth(),adj.getHeight(),null);
                paint=new TexturePaint(adj,new Rectangle(0,0,adj.getWidth(),adj.getHeight()));
    	    }else{
    	        //填充缩放 
    	        paint=new TexturePaint(image,new Rectangle(0,0,width-inset*2,height-inset*2));
    	    }
    	}
    	g.setPaint(QueryConfig.wrapPaint(g, paint));
    	// The paint stays anchored at the origin; only the filled outline moves, by minus inset on
    	// each axis.
    	if(inset!=0){
    		//按边距平移区域
	    	AffineTransform move=new AffineTransform();
	    	move.translate(-this.inset, -this.inset);
	    	shape=move.createTransformedShape(shape);
    	}
		g.fill(shape);
	}  	
    public void adjustSize(){
    	boolean flag=false;
    	// Any ItemData child turns off image-based autosize and defers to the inherited sizing.
    	for(int i=0;i<children.size();i++){
    		if(children.get(i) instanceof ItemData){
    			flag=true;
    			break;
    		}
    	}
    	// In autosize mode on an unlocked node the box takes the image's pixel size and is placed
    	// in the page again; without an image the width copies the height.
    	if(!flag && this.sizeMode.equals("autosize") && !(isLocked(this))){
            image=getImage();
            if(image!=null){
                this.width=image.getWidth();
                this.height=image.getHeight();              
                PageLayout layout=context.getPageContext();
                placeInPage(this,layout.width,layout.height);
            }else{
            	this.width=this.height;
            }
    	}else{
    		super.adjustSize();
    	}
    }
}
