/*
 * Collects signs that the device is rooted, has certain modification tools installed, or is
 * running in an emulator, and reports them as a bitmask plus a comma-separated list of labels.
 * init must be called first: it stores the Context used for package queries and clears the label
 * list, and without it the package scans are skipped. checkRooted combines isDeviceRooted,
 * isInstalledTools and the kernel-module check. Every hit goes through log, which appends its
 * label to detectList for getDetectedList to return.
 */
package jp.valdefen.alice;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class CheatAppsChecker {
    private static String TAG = "AppsChecker";
	private static boolean isDebuggable;
	private static Context context;
	
	private static String detectList = "";
	public static final int MASK_HAS_SUPERUSER		= 1 << 0;
	public static final int MASK_HAS_DEVICEFAKER	= 1 << 1;
	public static final int MASK_HAS_MEMSPECTOR		= 1 << 2;
	public static final int MASK_HAS_GAMECIH		= 1 << 3;
	public static final int MASK_ON_BLUESTACKS		= 1 << 29;
	public static final int MASK_JAILBROKEN			= 1 << 30;
	/**
	 * This is the sign bit, so any result carrying this flag is a negative int; callers must test
	 * bits with & rather than checking whether the result is greater than zero.
	 */
	public static final int MASK_ROOTED				= 1 << 31;

	public static void init(Context c){
		context = c;
		detectList= "";
	}


	public static int checkRooted(){

		int rtn = 0;
		if (isDeviceRooted()){
			// Plain assignment works only because rtn is still 0 here, and the later steps use |
			// so they add to it. For example, rooted plus a memory-inspection tool gives (1 << 31)
			// | (1 << 2).
			rtn = MASK_ROOTED;
		}
		rtn |= isInstalledTools();
		
		if (isRunningOnBlueStacks()){
			rtn = rtn | MASK_ON_BLUESTACKS;
		}
		return rtn;
	}

	//====================================================================
	//
	// チェック結果のリスト保持
	//
	public static String getDetectedList() { 
		return detectList; 
	} 

	//====================================================================
	//
	// ROOT化チェック
	//
	public static boolean isDeviceRooted() {
		// ---------------------------------------------------------
		//１．Androidのビルドタグが"test-keys"だった場合	
		//すべてのリリースビルドは"release-keys"のため、"test-keys"の場合はroot化されている。
		String tags = android.os.Build.TAGS;
		// Build.TAGS can be null, hence the check. Every hit returns at once, so at most one root
		// reason is recorded per call.
		if (tags != null && tags.contains("test-keys")) {
			log("build-tag");
			return true;
		}
		
		// ---------------------------------------------------------
		//２．rootのパスがあるか
		try {
            // Any exception from these file checks, such as a SecurityException, is swallowed, and
            // the method moves on to the package scan.
            if((new File("/system/app/Superuser.apk")).exists()) {
				log("Superuser.apk");
                return true;
            }
            else if((new File("/system/app/SuperUser.apk")).exists()) {
				log("SuperUser.apk");
                return true;
            }

            else if((new File("/system/bin/su")).exists()) {
				log("bin/su");
                return true;
            }
            else if((new File("/system/xbin/su")).exists()) {
				log("xbin/su");
                return true;
            }
			
		} catch (Exception e) { }
		
		// ---------------------------------------------------------
		//３．root化ツール検出
		if(context != null){
			List<ApplicationInfo> applicationList = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
			for (ApplicationInfo a : applicationList) {
				// System apps are skipped, so only user-installed packages are matched by name
				// prefix.
				if ((a.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM){
					continue;
				}
				
				if (a.packageName.startsWith("eu.chainfire.supersu")) {
					log("SuperSU");
					return true;
				}

				if (a.packageName.startsWith("com.noshufou.android.su")) {
					log("Superuser");
					return true;
				}
			}
		}
		
		return false;
	}

	//====================================================================
	//
	// 改造ツール検出
	//
	public static int isInstalledTools() {
		int hasTool = 0;
		if(context == null){
			return 0;
		}

		// Unlike isDeviceRooted, this loop does not stop at a hit, so one call can set several
		// tool bits and log each of them.
		List<ApplicationInfo> applicationList = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo a : applicationList) {
			if ((a.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM){
				continue;
			}

			if (a.packageName.startsWith("com.hexview.android.memspector")) {
				log("Memspector");
				hasTool = hasTool | MASK_HAS_MEMSPECTOR;
			}

			if (a.packageName.startsWith("com.cih.game_cih")) {
				log("GameCIH");
				hasTool = hasTool | MASK_HAS_GAMECIH;
			}
			
			if (a.packageName.startsWith("jp.kbc.ma34.devicefaker")) {
				log("DeviceFaker");
				hasTool = hasTool | MASK_HAS_DEVICEFAKER;
			}
		}
		return hasTool;
	}

	//====================================================================
	//
	// BlueStacks検証
	//
	public static boolean isRunningOnBlueStacks(){
		boolean result = false;
		
		try {
			String strLine;
			BufferedReader reader = new BufferedReader(new FileReader("/proc/modules"));
			try {
				// Loop reading the kernel modules
				while ((strLine = reader.readLine()) != null) {
					// Each /proc/modules line starts with the module name followed by a space;
					// lines without a space are ignored.
					final int sep = strLine.indexOf(' ');
					if (sep != -1) {
						final String moduleName = strLine.substring(0, sep);
						if (moduleName.startsWith("bst")) {
							// BlueStacks kernel module found
							result = true;
							log("BlueStacks");
							break;
						}
					}
				}
			} catch (Exception ex) {
			} finally {
                // Best-effort close
                reader.close();
			}
		} catch (IOException ex) {
		}
		// Also false when /proc/modules cannot be opened, since that IOException is caught.
		return result;
		
	}
	
	//---------------------------------------------------------------------
	// log
	//---------------------------------------------------------------------
	private static void log(String w) {
		// Logcat output depends on isDebuggable, but the label is recorded either way.
		if (isDebuggable)Log.i(TAG, w);
		addList(w);
	}
	private static void addList(String l) {
		// Labels accumulate with a trailing comma: "build-tag" then "Memspector" gives
		// "build-tag,Memspector,". The list grows on every check until init clears it, so repeated
		// checkRooted calls repeat labels.
		detectList = detectList + l + ",";
	}
	

}
