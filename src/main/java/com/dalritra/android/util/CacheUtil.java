/*
 * Static helpers that read, write and delete files under the directory string returned by
 * Tools.get_file_path(), plus one appender for a fixed log file. Each name is appended to that
 * string without a separator, so the string must already end with one. getCacheStr and
 * getCacheStream return null for a missing or unreadable file rather than throwing.
 */
package com.dalritra.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalritra.android.debug.DebugUtil;

import dalrevo.tools.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 缓存管理 所有关于存缓数据的操作 进行统一管理
 */
public class CacheUtil {

	// ********************************文件操作**********************************

	/**
	 * @param fileName
	 *            文件名
	 */
	public static String getCacheStr(String fileName) {

		// Stays null when the file is missing or a read fails.
		String result = null;

		File fileList = new File(Tools.get_file_path() + fileName);
		// 判断文件是否存在
		if (fileList.exists()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(fileList));
				StringBuffer str = new StringBuffer();
				String tempString = "";
				// readLine drops the line breaks, so a file holding "a" and "b" on two lines comes
				// back as "ab".
				while ((tempString = reader.readLine()) != null) {
					str.append(tempString);
				}
				reader.close();
				result = str.toString();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param fileName
	 *            文件名
	 */
	public static boolean hasCache(String fileName) {
		DebugUtil.e("check file " + Tools.get_file_path() + fileName);
		File file = new File(Tools.get_file_path() + fileName);
		return file.exists();
	}

	/**
	 * 获得文件
	 * 
	 * @param fileName
	 *            文件名
	 */
	public static File getCacheFile(String fileName) {
		File file = new File(Tools.get_file_path() + fileName);
		return file;
	}

	/** 获取文件路径 */
	public static String getCacheFileUrl(String fileName) {
		return Tools.get_file_path() + fileName;
	}

	/**
	 * 文件的MD5码
	 * 
	 * @param fileName
	 *            文件名
	 */
	public static String getCacheMd5(String fileName) {
		return MD5.getMD5(getCacheFile(fileName));
	}

	/**
	 * 获得文件流
	 * 
	 * @param fileName
	 *            文件名
	 */
	public static FileInputStream getCacheStream(String fileName) {
		File file = new File(Tools.get_file_path() + fileName);
		FileInputStream inputStream = null;
		if (!file.exists()) {
			// 文件不存在,
		} else {
			// 文件存在
			try {
				// The caller owns the returned stream and must close it; null means the file does
				// not exist or could not be opened.
				inputStream = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		return inputStream;
	}

	/**
	 * 获得图片
	 * 
	 * @param fileName
	 *            文件名
	 * @param options
	 *            Bitmap的参数
	 */
	public static Bitmap getCacheBitmap(String fileName, BitmapFactory.Options options) {
		// decodeFile returns null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(Tools.get_file_path() + fileName, options);
	}

	/**
	 * 保存字符串到SD卡
	 * 
	 * @param str
	 *            需要保存的字符串
	 * @param fileName
	 *            要保存的文件名
	 */
	public static boolean saveStringToNative(String fileName, String str) {
		// Overwrites any existing content, because wirteStrToFile opens the file without append;
		// returns false on an IOException.
		File file = new File(Tools.get_file_path() + fileName);
		try {
			wirteStrToFile(file, str);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 保存新字符串到SD卡
	 */
	public static boolean replaceStringToNative(String fileName, String str) {

		File file = new File(Tools.get_file_path() + fileName);
		try {
			// Deletes and recreates an existing file before writing; if the file is absent, the
			// writer creates it.
			if (file.exists()) {
				file.delete();
				file.createNewFile();
			}
			wirteStrToFile(file, str);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 将字符串写入指定文件
	 * 
	 * @param file
	 * @param str
	 * @throws IOException
	 */
	public static void wirteStrToFile(File file, String str) throws IOException {

		FileWriter fw = new FileWriter(file, false);
		// The finally block closes the writer even when write or flush throws, and the exception
		// still reaches the caller.
		try {
			fw.write(str);
			fw.flush();
		} finally {
			fw.close();
		}
	}

	/**
	 * Set when the class loads and updated by each wirteStrToFileAppend call, so each entry
	 * records the time since the previous one.
	 */
	public static long currentTime = System.currentTimeMillis();

	/**
	 * 将字符串追加写入日志文件
	 */
	public static void wirteStrToFileAppend(String str) {
		File file = new File("/sdcard/melog");
		try {
			// Elapsed time is logged in whole seconds by integer division, so 2999 ms logs as 2;
			// no line break is added between entries.
			long tempcurrentTime = System.currentTimeMillis();
			FileWriter fw = new FileWriter(file, true);
			fw.write(str + "  " + ((tempcurrentTime - currentTime) / 1000) + "秒    ");
			currentTime = tempcurrentTime;
			fw.flush();
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除指定缓存
	 */
	public static void removeCache(String fileName) {

		File file = new File(Tools.get_file_path() + fileName);
		if (file.exists() == true) {
			file.delete();
		}
	}

	/**
	 * 删除所有缓存
	 */
	public static void removeAllCache() {
		File sdPath = new File(Tools.get_file_path());

		if (sdPath.exists() == true) {
			File dirFile = sdPath;
			// Deletes only the direct children of the directory; File.delete does not remove a
			// subdirectory that still has contents.
			File[] files = dirFile.listFiles();
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		}
	}

	/** eut缓存删除 */
	public static void removeEutCache() {
		DebugUtil.e("CacheUtil removeEutCache");
		// Same deletion of every direct child as removeAllCache.
		File sdPath = new File(Tools.get_file_path());

		if (sdPath.exists() == true) {
			File dirFile = sdPath;
			File[] files = dirFile.listFiles();
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		}
	}

}
