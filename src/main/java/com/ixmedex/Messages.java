/*
 * Holds the message ids shared by NotificationCenter and its handlers. Most ids are non-final
 * statics that start at 0 and can be assigned at run time; the final ones are fixed negative
 * values.
 */
package com.ixmedex;

public class Messages {
    /**
     * Non-final ints are not constant expressions, so they cannot be switch case labels; handlers
     * compare them with ==, as MainApplication and NotificationCenter do.
     */
    public static int Msg_System_Configuration;
    public static int Msg_Process_Ads_Initialization;
    public static int Msg_Process_AdsConsent;
    public static int Msg_Request_Ad_Status;
    public static int Msg_Load_Ad;
    public static int Msg_Show_Ad;

    public static int Msg_Set_PlayerName;

    public static int Msg_Scores_PrepareToSwitch;
    public static int Msg_Scores_NoNetwork;
    public static int Msg_Scores_RequestNetwork;
    public static int Msg_Request_GameService_Connect;
    public static int Msg_Show_RankView;
    public static int Msg_Get_BuildInfo;
    public static int Msg_Device_Get_TopNotchHeight;
    public static int Msg_Device_Get_BottomNotchHeight;

    public static int Msg_IAP_RequestProducts;
    public static int Msg_IAP_ProductsSkuStatus;
    public static int Msg_IAP_PurchaseItem;
    public static int Msg_IAP_RestorePurchases;
    public static int Msg_IAP_Transaction;

    public static int Msg_Native_Message;
    public static int Msg_Platform_Message;

    public static int Msg_Consent_Result;
    public static int Msg_Show_Alert_Dialog;
    public static int Msg_Alert_Dialog_Result;
    public static int Msg_AgeGate_Result;
    public static int Msg_AdsConsent_Result;
    public static int Msg_Ads_Initialization_Completed;
    public static int Msg_Analytics_Log_Event;

    public static int Msg_Pause;
    public static int Msg_Resume;
    public static int Msg_Ad_WillAppear;
    public static int Msg_Ad_DidDisappear;
    public static int Msg_Ad_Rewarded;
    public static int Msg_Ad_Failed;

    /**
     * Fixed ids run from -100 down to -111, with -109 not used; Msg_Init_Services (-111) is one of
     * the two ids that make MainApplication start services.
     */
    public static final int Msg_Android_Permissions_Settings_Ready = -100;
    public static final int Msg_Launch_Android_Permissions_Settings = -101;
    public static final int Msg_On_Back_Pressed = -102;
    public static final int Msg_On_Destroy = -103;
    public static final int Msg_On_Stop = -104;
    public static final int Msg_On_Start = -105;
    public static final int Msg_Terminate  = -106;
    public static final int Dialog_PermissionStorageSuggest  = -107;
    public static final int Dialog_PermissionStorageDeny  = -108;
    public static final int Msg_IAP_RequestProductSkus  = -110;
    public static final int Msg_Init_Services  = -111;

    /**
     * Another run-time id, 0 until assigned, like the others above.
     */
    public static int Msg_Send_Mail;


}
