/*
 * Loads the settings once, when the class is first used. It reads config/mx_html5.properties
 * relative to the working directory, and if that file is missing or fails to load, it reads
 * mx_html5.properties through the context class loader instead. All static getters read that one
 * shared Properties object, and updateProperties changes values only in memory.
 */
package com.welranix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 加载配置文件，并提供getValue方法
 *
 */
public class NotificationConfig {

	
	private static Properties appProps = new Properties();
	
	static{
		FileInputStream in = null;
		try {
			File f = new File("config/mx_html5.properties");
			// Prints the resolved path, which shows which directory the relative file name was
			// looked up in.
			System.out.println(f.getAbsolutePath());
			in = new FileInputStream(f);
			appProps.load(in);
		} catch (FileNotFoundException e) {
			// The classpath fallback stream is closed by try-with-resources, so only the file
			// stream needs the finally block.
			try (InputStream res = Thread
						.currentThread().getContextClassLoader()
						.getResourceAsStream("mx_html5.properties")) {
				appProps.load(res);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (IOException e) {
			try (InputStream res = Thread
						.currentThread().getContextClassLoader()
						.getResourceAsStream("mx_html5.properties")) {
				appProps.load(res);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}finally {
		    try {
		        // in stays null when opening the file failed, so there is then nothing to close.
		        if (in != null) {
		        	in.close();
		        }
		    } catch(IOException e) {
		    	e.printStackTrace();
		    }
		}
	}
	
	/**
	 * 根据key取value
	 * @param key
	 * @return
	 */
	public static String getValue(String key){
		return appProps.getProperty(key);
	}
	
	/**
	 * 根据key取value,默认为defaultValue
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static String getValue(String key,String defaultValue){
		// Returns defaultValue only when the key is absent from the loaded settings.
		return appProps.getProperty(key,defaultValue);
	}
	
	/**
	 * 更新属性值
	 * @param key
	 * @param value
	 */
	public static void updateProperties(String key, String value) {
		appProps.setProperty(key, value);
	}
}
