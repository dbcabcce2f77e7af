/*
 * Remembers images from another ImageSource by name, with a default capacity of 20.
 */
package com.app.doc;

import java.awt.image.BufferedImage;
import java.util.HashMap;

/** 图片缓存器 */
public class ImageCache implements ImageSource
{
	private ImageSource source=null;
	private int capacity=0;
	private HashMap cache=new HashMap();
	
	public ImageCache(ImageSource source,int capacity)
	{
		this.source=source;
		this.capacity=capacity;
	}
	
	public ImageCache(ImageSource source)
	{
		this(source,20);
	}

	public BufferedImage toImage(Object name)
	{
		if(cache.containsKey(name))
		{
			return (BufferedImage)cache.get(name);
		}
		BufferedImage image=source.toImage(name);
		// With capacity 20 the map grows to 21 entries, and the next miss clears all of them. Null
		// images are not stored, so those names reach the source every time.
		if(cache.size()>capacity) { cache.clear(); }
		if(image!=null)
		{
			cache.put(name,image);
		}
		return image;
	}
}
