/*
 * Central table of the app's in-app purchase product IDs, each made by appending a suffix to
 * SHOPITEM_PREFIX, together with string resource IDs for their display names and a few shared
 * static values. itemCodeId and itemNameId are parallel arrays. getProductNameById joins them by
 * index to turn a product ID into a localised name through the given activity's resources. The
 * class also loads a native library on first use and exposes getAppLicenseKey from it. versionName
 * and appContext are open static slots for other code to fill.
 */
package jp.valdefen.alice;

import android.app.Activity;
import android.content.Context;

import jp.valdefen.util.Util;

public final class AppConsts {
	static {
		// Loads the native library named appconsts when the class is first initialised, which has
		// to happen before getAppLicenseKey can be called; if the library cannot be found, loading
		// fails with UnsatisfiedLinkError.
		System.loadLibrary("appconsts");
	}
	
	/**
	 * Mutable shared value that starts empty; this class only declares it, so readers see an empty
	 * string until some other code assigns it.
	 */
	public static String versionName															= "";
	
	/**
	 * Implemented in the native library loaded above; the returned value is produced outside Java.
	 */
	public static native String getAppLicenseKey();
	
// インアプリアイテムID
	public static final String SHOPITEM_PREFIX												= "jp.valdefen.alice.";

// ------------ ゲーム内通貨 -----------------
	public static final String ITEM_ID_CRYSTAL1												= SHOPITEM_PREFIX + "carat1";			//　1カラット
	public static final String ITEM_ID_CRYSTAL5												= SHOPITEM_PREFIX + "carat5";			//　5カラット
	public static final String ITEM_ID_CRYSTAL10											= SHOPITEM_PREFIX + "carat10";			//　10カラット
	public static final String ITEM_ID_CRYSTAL50											= SHOPITEM_PREFIX + "carat50";			//　50カラット
	public static final String ITEM_ID_CRYSTAL100											= SHOPITEM_PREFIX + "carat100";			//　100カラット
	public static final String ITEM_ID_CRYSTAL220											= SHOPITEM_PREFIX + "carat220";			//　220カラット
	public static final String ITEM_ID_CRYSTAL500											= SHOPITEM_PREFIX + "carat500";			//　500カラット
	public static final String ITEM_ID_CRYSTAL980											= SHOPITEM_PREFIX + "carat980";			//　980カラット
	
	public static final String ITEM_ID_CRYSTAL500_1											= SHOPITEM_PREFIX + "carat500.1";   	//　500カラット
	public static final String ITEM_ID_CRYSTAL500_2											= SHOPITEM_PREFIX + "carat500.2";		//　500カラット
	public static final String ITEM_ID_CRYSTAL500_3											= SHOPITEM_PREFIX + "carat500.3";		//　500カラット
	public static final String ITEM_ID_CRYSTAL980_1											= SHOPITEM_PREFIX + "carat980.1";		//　980カラット
	public static final String ITEM_ID_CRYSTAL980_2											= SHOPITEM_PREFIX + "carat980.2";	 	//　980カラット
	public static final String ITEM_ID_CRYSTAL980_3											= SHOPITEM_PREFIX + "carat980.3";  	//　980カラット
	
// サブスクリプション
	// VIP
	public static final String ITEM_ID_SUBSCRIPTION01_01									= SHOPITEM_PREFIX + "vip01.01";
	public static final String ITEM_ID_SUBSCRIPTION02_01									= SHOPITEM_PREFIX + "vip02.01";
	public static final String ITEM_ID_SUBSCRIPTION03_01									= SHOPITEM_PREFIX + "vip03.01";
		
	public static final String ITEM_ID_CRYSTAL10_1											= SHOPITEM_PREFIX + "carat10.1";    	// 10カラット
	public static final String ITEM_ID_CRYSTAL50_1											= SHOPITEM_PREFIX + "carat50.1";		// 50カラット
	public static final String ITEM_ID_CRYSTAL100_1											= SHOPITEM_PREFIX + "carat100.1";		// 100カラット
	public static final String ITEM_ID_CRYSTAL220_1											= SHOPITEM_PREFIX + "carat220.1";		// 220カラット
	
	public static final String ITEM_ID_CRYSTAL40_2022										= SHOPITEM_PREFIX + "carat40.2022";		// 40カラット
	public static final String ITEM_ID_CRYSTAL100_2022										= SHOPITEM_PREFIX + "carat100.2022";	// 100カラット
	public static final String ITEM_ID_CRYSTAL220_2022										= SHOPITEM_PREFIX + "carat220.2022";	// 220カラット
	public static final String ITEM_ID_CRYSTAL540_2022										= SHOPITEM_PREFIX + "carat540.2022";	// 540カラット
	public static final String ITEM_ID_CRYSTAL1000_2022										= SHOPITEM_PREFIX + "carat1000.2022";	// 1000カラット
	
    /**
     * Both this array and pointItemId are declared with no entries, so any loop over them does
     * nothing.
     */
    public static final String[] promoItemId                                                = {
                                                                                                    
                                                                                            };
    public static final String[] pointItemId                                                = {
                                                                                                    
                                                                                            };

// 支払いアイテム一覧
	public static final String[] itemCodeId													= {
																								ITEM_ID_CRYSTAL1, ITEM_ID_CRYSTAL5, ITEM_ID_CRYSTAL10, ITEM_ID_CRYSTAL50,
																								ITEM_ID_CRYSTAL100, ITEM_ID_CRYSTAL220, ITEM_ID_CRYSTAL500, ITEM_ID_CRYSTAL980,
																								ITEM_ID_CRYSTAL500_1, ITEM_ID_CRYSTAL980_1, ITEM_ID_CRYSTAL500_2, ITEM_ID_CRYSTAL980_2,
																								ITEM_ID_CRYSTAL10_1, ITEM_ID_CRYSTAL50_1, ITEM_ID_CRYSTAL100_1, ITEM_ID_CRYSTAL220_1,
																								ITEM_ID_CRYSTAL500_3, ITEM_ID_CRYSTAL980_3,
																								ITEM_ID_CRYSTAL40_2022, ITEM_ID_CRYSTAL100_2022, ITEM_ID_CRYSTAL220_2022,
																								ITEM_ID_CRYSTAL540_2022, ITEM_ID_CRYSTAL1000_2022,
																								// サブスクリプション
																								ITEM_ID_SUBSCRIPTION01_01, ITEM_ID_SUBSCRIPTION02_01, ITEM_ID_SUBSCRIPTION03_01
																							};

										/**
										 * Index i here names the product whose ID is
										 * itemCodeId[i], and both arrays hold 26 entries. Adding,
										 * removing or reordering an entry in one array without the
										 * other makes getProductNameById return the wrong name or
										 * throw ArrayIndexOutOfBoundsException.
										 */
										public static final int[] itemNameId = {	// itemCodeIdと同じ並び
																								R.string.item_name_crystal1, R.string.item_name_crystal5,
																								R.string.item_name_crystal10, R.string.item_name_crystal50,
																								R.string.item_name_crystal100, R.string.item_name_crystal220,
																								R.string.item_name_crystal500, R.string.item_name_crystal980,
																								R.string.item_name_crystal500_1, R.string.item_name_crystal980_1,
																								R.string.item_name_crystal500_2, R.string.item_name_crystal980_2,
																								R.string.item_name_crystal10, R.string.item_name_crystal51,
																								R.string.item_name_crystal102, R.string.item_name_crystal223,
																								R.string.item_name_crystal525, R.string.item_name_crystal1000,
																								R.string.item_name_crystal40_2022, R.string.item_name_crystal100_2022,
																								R.string.item_name_crystal220_2022, R.string.item_name_crystal540_2022,
																								R.string.item_name_crystal1000_2022,
																								// サブスクリプション
																								R.string.item_name_subscription01_01, R.string.item_name_subscription02_01,
																								R.string.item_name_subscription03_01
																							};
																							
	public static final int PURCHASE_ITEM_COUNT												= 11;
	
	/**
	 * Shared static context that stays null until some caller assigns it; nothing in this class
	 * reads it.
	 */
	public static Context appContext														= null;
	
///////////////////////////////////////////////////////////////////////////////////////////////////////
// アイテムIDから商品名を取得
///////////////////////////////////////////////////////////////////////////////////////////////////////
	public static String getProductNameById(String code, Activity activity) {
		// Scans itemCodeId in order and stops at the first ID that contains code as a substring,
		// so shorter IDs listed earlier win. For example, code "carat500" matches
		// ITEM_ID_CRYSTAL500 at index 6 before "carat500.1" at index 8, while a full ID such as
		// "jp.valdefen.alice.vip02.01" matches only itself.
		for(int i=0; i < itemCodeId.length; i++){
			// A null code makes String.contains throw NullPointerException.
			if (itemCodeId[i].contains(code)) {
				Util.dLog(null, (activity == null) + "  " + code);
				// Uses the same index into itemNameId. activity must be non-null at this point,
				// because the log above only reports whether it is null and this call dereferences
				// it.
				return activity.getResources().getString(itemNameId[i]);
			}
		}
		// No ID contains code, so the empty string signals an unknown product.
		return "";
	}
	
}
