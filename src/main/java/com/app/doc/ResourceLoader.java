/*
 * Looks up resources relative to this class through one static instance; getOwnClass returns the
 * class used for the innerParam.xdoc lookup.
 */
package com.app.doc;

import java.io.InputStream;

public class ResourceLoader {
	public static InputStream openResource(String name){
		return singletone.getClass().getResourceAsStream(name);
	}
	public static Class getOwnClass(){
		return singletone.getClass();
	}
	private static ResourceLoader singletone=new ResourceLoader();
}
