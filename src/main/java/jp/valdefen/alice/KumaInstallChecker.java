/*
 * Checks whether one specific companion package is installed and opens either that app or its
 * store page, using the Context stored by Init. Until Init has been called, checkInstallKumaHome
 * reports false and both launch methods return without starting anything.
 */
package jp.valdefen.alice;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class KumaInstallChecker {
	private static Context context = null;
	private static final String ktbPackageName = "jp.valdefen.ktbnews";
	private static final String ktbActivityName = "jp.valdefen.ktbnews.KtbNewsTabActivity";
	
	public static void Init(Context c){
		context = c;
	}
	
	
	public static boolean checkInstallKumaHome(){
		boolean isInstalled = false;
		
		if(context != null){
			List<ApplicationInfo> applicationList = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
			for (ApplicationInfo a : applicationList) {
				// System apps are skipped, and the package name must match exactly.
				if ((a.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM){
					continue;
				}
				
				if(ktbPackageName.equals(a.packageName)){
					isInstalled = true;
					break;
				}
			}
		}
		
		Log.d("KumaInstallChecker", "Has KtBHome App = " + isInstalled);
		return isInstalled;
	}

	public static void launchKumaHomeApp(){
		if(context != null){
			 Intent intent = new Intent();
		     intent.setClassName(ktbPackageName, ktbActivityName);
		     // The intent names an explicit component. If that package or activity is absent,
		     // startActivity throws ActivityNotFoundException, so callers check
		     // checkInstallKumaHome first.
		     context.startActivity(intent);
		}
	}
	public static void launchKumaHomeMarket(){
		if(context != null){
	        // Opens the package's store details page through an ACTION_VIEW intent on a market
	        // URI.
	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ktbPackageName));
	        context.startActivity(intent);
		}
	}
}
