/*
 * Holds app-wide constants and a few mutable static fields that any class can read or change:
 * result codes, add-type flags, storage file names and service URLs.
 */
package com.jalsavel.business.entity;

public class MyEntity {


    /**
     * Non-final, so this and the other non-final statics act as global state shared by all
     * callers.
     */
    public static boolean isReading=false;


    public static int SkExType=1;
    /**
     * 1*60*1000 evaluates to 60000.
     */
    public static  int TimeLen=1*60*1000;


    /**
     * The two result codes have different values (100 and 111), so a receiver can tell the two
     * outcomes apart.
     */
    public  static  final int UNBAND_SUCC_RESULT_CODE=100;
    public  static  final int DEL_PWD_SUCC_RESULT_CODE=111;


    /**
     * The five add-type flags take the distinct values 0 to 4, so a single int can say which kind
     * of add is meant.
     */
    public static  final int FLAG_JALSAVEL_AMMETER_ADD=0;
    public static  final int FLAG_FENGDIAN_AMMETER_ADD=1;
    public static  final int FLAG_FENGDIAN_AMMETER_SON_ADD=2;
    public static  final int FLAG_JALSAVEL_SMOKE_ADD=3;
    public static  final int FLAG_JALSAVEL_AMMETER_APS_ADD=4;

    public final static String AMMETER_PWD = "YOUR_AMMETER_PASSWORD";//电表默认密码
    public final static String AMMETER_FlAG = "YTL_";//电表特征

    /**
     * Shared zero-length array for callers that need an empty byte array. The field is not final,
     * so any caller can replace it.
     */
    public static byte byteZero[] = new byte[0];

    public static String RemainOpenCount="RemainOpenCount";
    public  static String TimeFile="TimeFile";
    public  static String  StrengthFile="StrengthFile";
    public  static String PowerFile="PowerFile";
    public  static String LogFile="LocalLogs";
    public  static String HuiChuanFile="HuiChuanData";
    public static String LogIdx="logidx";


    /**
     * 文件名
     */
    public static String UserFile="UserInfo";
    public static String BleKeyFile="BleKey";
    public static String PropertyFile="PropertyList";
    public static String WifiFile="WifiFile";
    public static String PeopleFile="PeopleFile";
    public static String TenantTaskFile="TenantTaskFile";
    public static String TaskFile="TaskInfo";


    /**
     * Ends with "?", so callers append query parameters directly.
     */
    public  static String  jalsavelUrl="http://api.pms.example/index.php?";


    public static final int ZHIJIEBANGDING = 0;
    public static final int NORMALBANGDING = 1;
    public static final int SENDBANGDING = 2;

    public static boolean isReady=true;
    public static boolean CanClickFlag=true;

    /**
     * Ends with "token=", so a caller appends the token value to form the full request URL.
     */
    public static  String mPmsUrl="http://mpms.example/index.php?op=LodgeunitList&token=";
    public static final String GwName="ZKBGW1";
    public static String DOWNLOAD_APK_SUCCESS = "downloadAPKSuccess";
    public static String updateAppUrl="http://pubres.example/upgrade/bizApp/versionUpdate.json";
}
