package com.hg.util;

import java.io.File;
import java.io.InputStream;

/**
 * 取HG配置文件<br>
 */
public class HgConfig{
    
    /**
     * 获得HG配置对象
     * @return String 可作为url使用
     */
    public static String getHgConf(){
        // Prefers WEB-INF/conf/xdoc.conf under the home path; if it is missing or the check
        // throws, falls back to the copy beside this class.
        String fileName="xdoc.conf";
        String ret=SysMgr.getRealPath("${HOME}WEB-INF/conf/"+fileName);
        try{
            if(!new File(ret).exists()){
                ret=getInnerConf(fileName);
            }           
        }catch(Throwable ex2){
            ret=getInnerConf(fileName);
        }
        return ret;
    }
    public static String getInnerConf(String fileName){
        return "class://"+HgConfig.class.getName()+"/"+fileName;
    }
    /**
     * 获得配置项
     * @param key String
     * @param defaultValue String
     * @return String
     */
    public static String getConf(String key,String defaultValue){
        // The default also goes through getRealPath, so both are resolved the same way.
        String value=SysMgr.getProperty(key,defaultValue);
        return SysMgr.getRealPath(value);
    }
    /**
     * 获得配置项所指定文件的输入流
     * @param key String
     * @param defaultValue String
     * @throws Exception
     * @return InputStream
     */
    public static InputStream getConfIn(String key,String defaultValue) throws Exception{
        String url=getConf(key,defaultValue);
        // The caller owns the returned stream and must close it.
        return new FileUtils(url).openStream();
    }
}
