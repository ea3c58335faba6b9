/*
 * Measures and clears the app's cache. Sizes come from summing file lengths under Glide's disk
 * cache folder in the app cache directory and under the external temp directory. Clearing goes
 * through Glide's disk and memory caches and the update manager. When the disk cache is cleared
 * from the main thread, the work runs on a new thread and then posts MSG_CLEAR_CACHE through the
 * application object, so a size display can be refreshed once clearing ends.
 */
package com.cyveto.pantv.support;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.telritra.update.UpdateManager;
import com.cyveto.pantv.PanTVApplication;
import com.bumptech.glide.Glide;
import com.valvavia.base.util.AppUpdateFiles;

import java.io.File;
import java.math.BigDecimal;

/**
 * 清除缓存管理类
 */
public class CacheManager {
	
	
	/**
	    * 清除某个文件夹下的所有文件
	    * @param filePath 文件夹路径
	    * @param deleteThisPath 是否删除指定路径的文件
	    */
	private void deleteRecursive(String filePath, boolean deleteThisPath) {
		// An empty or null path does nothing. Children are removed before their parent, so a
		// directory is deleted only if it is empty after that. With deleteThisPath false, the root
		// folder is emptied but kept.
		if (!TextUtils.isEmpty(filePath)) {
			try {
				File file = new File(filePath);
				if (file.isDirectory()) {
					File files[] = file.listFiles();
					for (File child : files) {
						deleteRecursive(child.getAbsolutePath(), true);
					}
				}
				if (deleteThisPath) {
					if (!file.isDirectory()) {
						file.delete();
					} else {
						if (file.listFiles().length == 0) {
							file.delete();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	 /**
	     * 获取文件夹大小
	     */
	    private long calculateDirSize(File file) throws Exception {
	    	// Sums file lengths and recurses into subfolders. listFiles returns null for a missing
	    	// path or a plain file, so those count as 0. Errors are printed and the partial total
	    	// is returned.
	    	long total = 0;
			try {
				File sonFiles[] = file.listFiles();
				if (sonFiles != null) {
					for (File sonFile : sonFiles) {
						total += sonFile.isDirectory() ? calculateDirSize(sonFile) : sonFile.length();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	return total;
	    }
	    
	    private static final int BYTE_RATIO_DEFAULT = 1024;

	    /**
	     * 转换文件大小
	     */
	    private static String formatSize(double size) {
	        // Each step divides by 1024, and the first unit whose value is below 1 ends the chain.
	        // Example: 1536 gives 1.5 K, which is not below 1 M, so the result is "1.50K". An
	        // input of 500 returns "500.0Byte" because the double is concatenated as is.
	        double kiloByte = size / BYTE_RATIO_DEFAULT;
	        if (kiloByte < 1) {
	            return size + "Byte";
	        }
	        double megaByte = kiloByte / BYTE_RATIO_DEFAULT;
	        if (megaByte < 1) {
	            return new BigDecimal(Double.toString(kiloByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "K";

	        }
	        double gigaByte = megaByte / BYTE_RATIO_DEFAULT;
	        if (gigaByte < 1) {
	            return new BigDecimal(Double.toString(megaByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "M";
	        }
	        double teraBytes = gigaByte / BYTE_RATIO_DEFAULT;
	        if (teraBytes < 1) {
	            return new BigDecimal(Double.toString(gigaByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "G";
	        }
	        return new BigDecimal(teraBytes).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "T";
	    }
	    
	    
	    private static CacheManager instance;
		
		public final static int MSG_CLEAR_CACHE = -1052671;
		
		/**
		 * Creates the instance on the first call, with no locking.
		 */
		public static CacheManager getInstance(){
			if (instance==null) {
				instance = new CacheManager();
			}
			return instance;
		}
		
		public void clearAllCache(final Context context) {
			// From the main thread, the disk clear starts on another thread, so this method can
			// return before the disk cache is empty.
			clearGlideDiskCache(context);
			clearGlideMemory(context);
			
			com.telritra.update.UpdateManager.getInstance().deleteOldFiles(context);
	    }
		public void clearGlideDiskCache(final Context context) {
			try {
	            // Glide's clearDiskCache must not run on the main thread, so a new thread is used
	            // there. Off the main thread it runs directly, and no MSG_CLEAR_CACHE is sent.
	            if (Looper.myLooper() == Looper.getMainLooper()) {
	                new Thread(new Runnable() {
	                    @Override
	                    public void run() {
	                        Glide.get(context).clearDiskCache();
	                        PanTVApplication.getInstance().sendEmptyMessageDelayed(MSG_CLEAR_CACHE, 1000);
	                    }
	                }).start();
	            } else {
	                Glide.get(context).clearDiskCache();
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

	    public void clearGlideMemory(final Context context) {
	        try {
	            // Called from any other thread, this does nothing.
	            if (Looper.myLooper() == Looper.getMainLooper()) { //只能在主线程执行
	                Glide.get(context).clearMemory();
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    
	    
	    public String getCacheSizeText(Context context){
	    	 try {
	 	 		// Uses Glide's default disk cache folder name under the app cache directory. Its
	 	 		// size plus the update temp directory's size is formatted, and any exception
	 	 		// yields an empty string.
	 	 		File appCacheFile = new File(context.getCacheDir().getPath() + File.separator + "image_manager_disk_cache");
	 	        long cacheSize = calculateDirSize(appCacheFile);
	 	        
	 	        File appTmpFile = new File(AppUpdateFiles.getExternalTmpDir(context));
	 	        long tmpDirSize = calculateDirSize(appTmpFile);
	 	        return FileUtils.formatSizeWithUnit(cacheSize + tmpDirSize);
	         }catch (Exception e) {
	      		e.printStackTrace();
	      		return "";
	  		}
	    }
	    
	    public long getCacheSize(Context context){
	    	try {
		 		// Reads the same two folders as getCacheSizeText and returns the total as raw
		 		// bytes, or 0 on any exception.
		 		File appCacheFile = new File(context.getCacheDir().getPath() + File.separator + "image_manager_disk_cache");
		        long cacheSize = calculateDirSize(appCacheFile);
		        
		        File appTmpFile = new File(AppUpdateFiles.getExternalTmpDir(context));
		        long tmpDirSize = calculateDirSize(appTmpFile);
		        return  cacheSize + tmpDirSize;
	         }catch (Exception e) {
	      		e.printStackTrace();
	      		return 0;
	  		}
	    }
}
