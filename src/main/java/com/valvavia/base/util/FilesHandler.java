/*
 * Static helpers over filesystem paths: recursive copy, delete and size, path-string splitting,
 * byte-range reads and MD5 hashing. The recursive helpers call themselves per child entry: copy
 * hands plain files to copyFile, and cleanFolder reuses delete on each entry. Most methods report
 * failure through return values such as -1, false, null or "" instead of throwing; readBytes is
 * the exception and rethrows IOException. No state is shared between calls apart from the logging
 * tag.
 */
package com.valvavia.base.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FilesHandler {

	private static final String FILE_NAME_PATTERN = "[^/\\\\<>*?|\"]+";
	
	private static final String TAG = "FilesHandler";

	/**
	 * Deletes every entry inside the folder but keeps the folder itself. It returns false only
	 * when the path is not a directory; results from the per-entry deletes are ignored, so true
	 * does not mean everything was removed.
	 */
	public static boolean cleanFolder(String path) { // 清空文件夹内容
		LogUtil.debug(TAG, "started to cleanFolder, path:" + path);
		
		File folder = new File(path);
		if (!folder.isDirectory()) {
			LogUtil.info(TAG, "it is not directory, just return. folderPath:" + path);
			return false;
		}

		File[] files = folder.listFiles();
		for (int i = 0; i < files.length; i++) {
			
			LogUtil.debug(TAG, "<Func: cleanFolder>path is : " + files[i].getPath());
			LogUtil.debug(TAG, "<Func: cleanFolder>absolute path is : " + files[i].getAbsolutePath());
			delete(files[i].getPath());
		}
		return true;
	}

	/**
	 * Returns -1 only when the source is missing. For a directory it creates the target and
	 * recurses, mapping each child to to + separator + child name, then returns 0 whatever the
	 * children returned. Plain files go to copyFile.
	 */
	public static int copy(String from, String to) {
		LogUtil.debug(TAG, "copy from:" + from + " to:" + to);

		File tmpFile = new File(from);
		if (!tmpFile.exists()) {
			LogUtil.error(TAG, "failed to copy, path: " + from + "  is not exist.");
			return -1;
		}

		if (tmpFile.isDirectory()) {
			File folder = new File(to);
			if (!folder.exists()) {
				folder.mkdirs();
			}

			File[] list = tmpFile.listFiles();
			for (int i = 0; i < list.length; i++) {
				copy(list[i].getPath(), to + File.separator
						+ list[i].getName());
			}
			
			return 0;
		}

		return copyFile(from, to);
	}

	/**
	 * Streams in 1024-byte chunks. FileOutputStream truncates an existing target. Any exception,
	 * including a missing parent folder, gives -1, and try-with-resources closes both streams.
	 */
	public static int copyFile(String from, String to) {
		LogUtil.debug(TAG, "copyFile from:" + from + " to:" + to);

		try (InputStream is = new FileInputStream(from);
				OutputStream os = new FileOutputStream(to)) {
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
			}

			return 0;
		}
		catch (Exception e) {
			LogUtil.error(TAG, "failed to copy file, erroInfo:" + e.toString());
			return -1;
		}
	}

	/**
	 * Deletes depth-first because File.delete fails on a non-empty directory, so children must go
	 * before their parent. A missing path counts as success. The return value reflects only the
	 * final delete of the top-level path.
	 */
	public static boolean delete(String path) {
		LogUtil.info(TAG, "started to delete, path:" + path);
		if (StringUtils.isNullOrEmpty(path)) {
			LogUtil.info(TAG, "path is null, return");
			return false;
		}

		File tmpFile = new File(path);
		if (!tmpFile.exists()) {
			LogUtil.warn(TAG, "path:" + path + "  unexists, nothing to be deleted, just return.");
			return true;
		}

		if (!tmpFile.isDirectory()) {
			return tmpFile.delete();
		}

		File[] files = tmpFile.listFiles();
		for (int i = 0; i < files.length; i++) {	
			LogUtil.debug(TAG, "<Func: delete>path is : " + files[i].getPath());
			LogUtil.debug(TAG, "<Func: delete>absolute path is : " + files[i].getAbsolutePath());
			delete(files[i].getPath());					
		}

		return tmpFile.delete();
	}

	/**
	 * Same checks as delete, but a directory is never removed and yields false.
	 */
	public static boolean deleteFile(String path) {
		LogUtil.info(TAG, "started to delete, path:" + path);
		if (StringUtils.isNullOrEmpty(path)) {
			LogUtil.info(TAG, "path is null, return");
			return false;
		}

		File tmpFile = new File(path);
		if (!tmpFile.exists()) {
			LogUtil.warn(TAG, "path:" + path + "  unexists, nothing to be deleted, just return.");
			return true;
		}

		if (!tmpFile.isDirectory()) {
			return tmpFile.delete();
		}
		return false;
	}

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	/**
	 * Does a single read of up to nNum bytes from position. It returns null when position is at or
	 * past the end. If fewer bytes remain, it returns a trimmed copy: for a 100-byte file,
	 * position 90 and nNum 16, the result is a 10-byte array. Errors from close are swallowed.
	 */
	public static byte[] readBytes(long position, File tmpFile, int nNum) throws IOException {
		RandomAccessFile accessFile = null;
		int realLen;
		byte[] bufData = new byte[nNum];
		try {
			accessFile = new RandomAccessFile(tmpFile, "r");
			accessFile.seek(position);
			if ((realLen = accessFile.read(bufData)) == -1)
				return null;

			if (realLen == nNum)
				return bufData;
			else {
				byte[] realbuf = new byte[realLen];
				System.arraycopy(bufData, 0, realbuf, 0, realLen);
				return realbuf;
			}

		}
		catch (IOException e) {
			throw e;
		}
		finally {
			try {
				if (accessFile != null)
					accessFile.close();
			}
			catch (IOException e) {
				// DO NOTHING
			}
		}

	}

	/**
	 * Takes the text after the last dot anywhere in the string, so "a/b.tar.gz" gives "gz".
	 * Without a dot it returns null.
	 */
	public static String getExtension(String url) { // 从url中获取扩展名
		int index = url.lastIndexOf(".");
		if (index != -1) {
			return url
					.substring(index + 1);
		}
		return null;
	}
	
	/**
	 * Hashes the whole file in 10 MiB chunks. A null or missing file, or any caught exception,
	 * yields "".
	 */
	public static String getFileMd5(File file){
		String value = "";
		MessageDigest md5 = null;
		RandomAccessFile in = null;
		try {
			 md5 = MessageDigest.getInstance("MD5");
		     if(file == null){
		    	 return "";
		     }
		     if(file.exists() == false){
		    	 return "";
		     }
		     
		     in = new RandomAccessFile(file, "r");
		     byte[] buffer = new byte[10485760] ;
		     
		     int len = 0;
		     while((len = in.read(buffer)) != -1){
		    	 md5.update(buffer,0,len);
		     }
		    
		     // Signum 1 keeps the digest non-negative so toString(16) has no minus sign.
		     BigInteger bi = new BigInteger(1, md5.digest());
		     value = bi.toString(16);
		     
		     // BigInteger drops leading zeros: a digest starting 0x0f prints 31 digits and gets
		     // one "0" prepended.
		     while (value.length() < 32) {
		    	 value = "0" + value;
		     }
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return value;
	}
	
	/**
	 * Reads the file by name from the app's private storage through openFileInput. Unlike
	 * getFileMd5, failure returns null.
	 */
	public static String getInternalFileMd5(Context context, String filename){
		LogUtil.info(TAG, "<Func: getFileMD5> context : "+context+"  filename : "+filename);
		
		InputStream is = null;
		byte[] buf = new byte[1024];
		try {
			is = context.openFileInput(filename);
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			int numRead = 0;
			while ((numRead = is.read(buf)) > 0) {
				md5.update(buf, 0, numRead);
			}
			byte[] digest = md5.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// Pads single-digit bytes: 0x0a becomes "a", written as "0a".
				if (Integer.toHexString(0xFF & digest[i]).length() == 1) {
					sb.append("0").append(Integer.toHexString(0xFF & digest[i]));
				}
				else {
					sb.append(Integer.toHexString(0xFF & digest[i]));
				}
			}
			return sb.toString();

		}
		catch (Exception e) {
			LogUtil.error(TAG, "<Func: getFileMD5> failed.  e : "+e.getMessage());
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * Sums plain-file lengths recursively. A missing path gives 0, and directories add nothing of
	 * their own.
	 */
	public static long getFilesSize(String path) { // 文件长度
		LogUtil.debug(TAG, "started to getFilesSize, path:" + path);
		File tmpFile = new File(path);
		if (!tmpFile.exists()) {
			LogUtil.warn(TAG, "path:" + path + "  unexists, just return.");
			return 0;
		}

		if (!tmpFile.isDirectory()) {
			return tmpFile.length();
		}

		long siz = 0;

		File files[] = tmpFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			siz += getFilesSize(files[i].getPath());
		}
		return siz;
	}
	
	/**
	 * Returns m5Name unchanged for a null or missing file, or one of 4 MiB or less. Larger files
	 * get a sampled hash of 512 blocks of 8 KiB: block i starts at i*(length/512), and the last
	 * block is the final 8 KiB. For an 8 MiB file the step is 16384. Bytes outside the samples
	 * never affect the result. Exceptions give "".
	 */
	public static String getQuickMd5(File tmpFile,String m5Name){
		if(tmpFile == null){
			return m5Name;
		}
		if(tmpFile.exists() == false){
			return m5Name;
		}
		
		if(tmpFile.length() <= 4 * 1024 * 1024){
			return m5Name;
		}
		
		String value = "";
		RandomAccessFile accessFile = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			
			int offsetLen = 8 * 1024;
			int offsetNum = 512;
			byte[] arrBuf = new byte[offsetLen];
			accessFile = new RandomAccessFile(tmpFile,"r");
			int realSize=0;
			
			long offsetTmp = tmpFile.length()/offsetNum;
			for(int i=0;i<512;i++){
				if(i<offsetNum-1){//不是最后一次
					 accessFile.seek(i*offsetTmp);
				}else{
					accessFile.seek(tmpFile.length()-offsetLen);//最后一个8K
				}				
				// Only realSize bytes are hashed, since a read can return less than a full block.
				realSize=accessFile.read(arrBuf,0,offsetLen);
				if(realSize != -1){
					md5.update(arrBuf, 0, realSize);
				}
			}
			
			BigInteger bi = new BigInteger(1, md5.digest());
			value = bi.toString(16);
			while (value.length() < 32) {
				value = "0" + value;
			}

			return value;

		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			if (accessFile != null) {
				try {
					accessFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return "";
	}
	
	/**
	 * "a/b.txt" gives "b.txt". A string without '/' returns null, so a bare name like "b.txt"
	 * gives null.
	 */
	public static String getFileName(String url) { // 从url中获取文件名
		int index = url.lastIndexOf("/");
		if (index != -1) {
			return url.substring(index + 1);
		}
		return null;
	}

	/**
	 * Uses both the last '/' and the last '.', so "a/b.txt" gives "b". If either is missing, the
	 * result is null.
	 */
	public static String getFileNameWIthoutExtension(String url) { // 从url中获取不带扩展名的文件名
		int index = url.lastIndexOf("/");
		int indexOfLastDot = url.lastIndexOf(".");

		if (index != -1 && indexOfLastDot != -1) {
			return url
					.substring(index + 1, indexOfLastDot);
		}
		return null;
	}

	/**
	 * File.renameTo reports failure only through false; no exception is thrown and no reason is
	 * available.
	 */
	public static boolean renameFile(String srcFile, String dstFile) {
		LogUtil.info(TAG, "<func: renameFile> enter, srcFile:" + srcFile + " dstFile:" + dstFile);

		File from = new File(srcFile);
		File to = new File(dstFile);

		return from.renameTo(to);
	}	
}
