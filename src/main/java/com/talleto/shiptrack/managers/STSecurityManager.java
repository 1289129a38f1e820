/*
 * Stores and reads the signed-in user's credentials, EULA acceptance and server-supplied profile
 * and company settings in SharedPreferences, through one lazily created instance. saveUser writes
 * the username and password, which getUsername, both getCredentials forms and getBasicAuthHeader
 * later read back. removeUser wipes every stored key but puts back the navigation state and two
 * device-manager values. saveProfile and saveCompanyDetails copy fields from server JSON into
 * preferences through one editor each, applied once at the end. The logged flag lives only in
 * memory and is separate from the persisted flag that hasLoggedInUser checks.
 */
package com.talleto.shiptrack.managers;

import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.NewRelic;
import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.object_models.STScanCategory;
import com.talleto.shiptrack.object_models.UserConfig;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class STSecurityManager
{
    /**
     * Keys of the map returned by parseUsernameWithBaseEndpoint; getCredentials(String, String)
     * reads the username with the literal "usernameKey", which equals this value.
     */
    public static final String PARSED_USERNAME_KEY = "usernameKey";
    public static final String PARSED_BASE_ENDPOINT_KEY = "baseEndpointKey";
    /**
     * Also the preference key under which saveProfile stores the company's primary name.
     */
    public static final String PROFILE_COMPANY_NAME_SETTING = "PROFILE_COMPANY_NAME_SETTING";

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * half-built object.
     */
    private static volatile STSecurityManager instance = null;
    private static volatile STSecurityManager stSecurityManager = null;
    /**
     * Set at construction and replaceable through setSharedPreferences; saveProfile and
     * saveCompanyDetails ignore it and fetch the app's preferences directly.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Not persisted, so it starts false in each new process; removeUser resets it to false.
     */
    private boolean logged = false;

    //private constructor.
    private STSecurityManager()
    {
        sharedPreferences = ShiptrackApp.getSharedPreferences();
    }

    //Use this to get a pointer to this class anywhere in the app.
    public static final STSecurityManager getInstance()
    {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each building one.
        if (instance == null)
        {
            synchronized (STSecurityManager.class)
            {
                if (instance == null)
                {
                    instance = new STSecurityManager();
                }
            }
        }
        return instance;
    }

    public boolean isLogged()
    {
        return logged;
    }

    public void setLogged(boolean logged)
    {
        this.logged = logged;
    }

    /**
     * Affects every later read and write in this class except saveProfile and saveCompanyDetails,
     * which always use ShiptrackApp.getSharedPreferences().
     */
    public void setSharedPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    /*Save user credentials*/
    public void saveUser(String username, String password)
    {
        try
        {
            SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
            // The username is lowercased on save and again on read; the password is kept exactly
            // as given. A null username throws here and is only logged, so nothing is written.
            preferencesEditor.putString("username", username.toLowerCase());
            preferencesEditor.putString("password", password);
            preferencesEditor.apply();
            STLogger.getInstance().logToConsole("saveUser", "User Saved");
        }
        catch (Exception e)
        {
            STLogger.getInstance().logToConsole("saveUser", "User not saved: " + e.toString());
        }
    }

    /*Remove user credentials*/
    public void removeUser()
    {
        try
        {
            // retrieve values from device manager.
            Boolean deviceManaged = STDevicesManager.getInstance().getConnectSonimKDC();
            // Read before the clear below so the same values can be handed back to the device
            // manager afterwards.
            String appLanguage = STDevicesManager.getInstance().getAppLanguage();

            // retrieve persisted navigation state prior to clearing data.
            String currentNavigationState = sharedPreferences.getString("current_navigation_setting", "");

            //Clear User Data
            SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
            // Removes every key in these preferences, including credentials, EULA acceptance and
            // all saved profile and company settings.
            preferencesEditor.clear();
            preferencesEditor.apply();

            //Put App Settings
            sharedPreferences.edit().putString("current_navigation_setting", currentNavigationState).apply();

            // restore values to device manager (they are cleared)
            STDevicesManager.getInstance().setConnectSonimKDC(deviceManaged);
            STDevicesManager.getInstance().setAppLanguage(appLanguage);

            // Only the in-memory flag changes here; the persisted IsUserLoggedIn flag was already
            // removed by the clear.
            setLogged(false);

            STLogger.getInstance().logToConsole("removeUser", "User Removed");
        }
        catch (Exception e)
        {
            STLogger.getInstance().logToConsole("removeUser", "Error removing user: " + e.toString());
        }
    }

    /*True if there is a username and password stored*/
    public boolean hasLoggedInUser()
    {
        if (sharedPreferences != null)
        {
            // All three must hold: a non-empty username, a non-empty password and a true
            // IsUserLoggedIn flag; saveUser writes only the first two.
            return (
                    !sharedPreferences.getString("username", "").equals("") &&
                            !sharedPreferences.getString("password", "").equals("") &&
                            sharedPreferences.getBoolean("IsUserLoggedIn", false));
        }

        STLogger.getInstance().logToConsole("hasLoggedInUser", "User Pref Not Stored.");
        return false;
    }

    /*Check if user has accepted the EULA*/
    public boolean userHasAcceptedEULA()
    {
        if (sharedPreferences != null)
        {
            // False when the key was never written or after removeUser has cleared it.
            return sharedPreferences.getBoolean("UserHasAcceptedEULA", false);
        }

        STLogger.getInstance().logToConsole("userHasAcceptedEULA", "User Pref Not Stored.");
        return false;
    }

    /*Set the user EULA prefs*/
    public void setUserHasAcceptedEULA(boolean hasAccepted)
    {
        if (sharedPreferences != null)
        {
            // commit() writes to disk synchronously, unlike the apply() calls elsewhere; its
            // success result is ignored.
            sharedPreferences.edit().putBoolean("UserHasAcceptedEULA", hasAccepted).commit();
        }
        else
        {
            STLogger.getInstance().logToConsole("setUserHasAcceptedEULA", "User Pref Not Stored.");
        }
    }

    /*Get the username*/
    public String getUsername()
    {
        try
        {

            // Lowercased again on read; a missing username gives "", and any exception is logged
            // and also gives "".
            return sharedPreferences.getString("username", "").toLowerCase();
        }
        catch (Exception e)
        {
            STLogger.getInstance().logToConsole("getUsername", "Error getting username: " + e.toString());
        }

        return "";
    }

    /*Get the crednetials in JSON format*/
    public JSONObject getCredentials()
    {
        JSONObject userCredentialsJSO = new JSONObject();

        try
        {
            // Missing stored values become empty strings, so both keys are always present.
            userCredentialsJSO.put("name", sharedPreferences.getString("username", "").toLowerCase());
            userCredentialsJSO.put("pass", sharedPreferences.getString("password", ""));
        }
        catch (JSONException e)
        {
            STLogger.getInstance().logToConsole("getUsername", "Error getting user JSON: " + e.toString());
        }

        return userCredentialsJSO;
    }

    /*Get the credentials in JSON format*/
    public JSONObject getCredentials(String username, String password)
    {
        //parse the username
        HashMap<String, String> parsedValues = this.parseUsernameWithBaseEndpoint(username);

        JSONObject userCredentialsJSO = new JSONObject();
        try
        {
            // Unlike stored credentials, the username is not lowercased here.
            userCredentialsJSO.put("name", parsedValues.get("usernameKey"));
            userCredentialsJSO.put("pass", password);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return userCredentialsJSO;
    }

    /*Retrieve the value of this string as Base64 encoded to authorize the user to get jobs*/
    public String getBasicAuthHeader() {

        String loginString;
        try
        {
            // Joins username and password with a colon and Base64-encodes the bytes in the
            // platform default charset; for "bob" and "pw" the result is "Basic Ym9iOnB3".
            loginString = sharedPreferences.getString("username", "") + ":" + sharedPreferences.getString("password", "");

            // NO_WRAP keeps the output on one line, since a line break inside an HTTP header value
            // would split the header.
            byte[] data = Base64.encode(loginString.getBytes(), Base64.NO_WRAP);
            String base64 = new String(data);
            return "Basic ".concat(base64).trim();
        }
        catch (Exception e)
        {
            STLogger.getInstance().logToConsole("getBasicAuthHeader", "Error getting AuthHeader: " + e.toString());
        }

        return "";
    }

    /*
    Extracts the base end point and username.
     */
    public HashMap<String, String> parseUsernameWithBaseEndpoint(String username)
    {
        HashMap<String, String> parsedValues = new HashMap<>();
        if (username != null)
        {
            //parse the username
            String[] valuesList = username.split("/");

            // Defaults so both keys exist for any non-null input, including inputs of three or
            // more parts, which match neither branch.
            parsedValues.put(STSecurityManager.PARSED_USERNAME_KEY, "");
            parsedValues.put(STSecurityManager.PARSED_BASE_ENDPOINT_KEY, "");

            if (valuesList.length == 1)
            {
                parsedValues.put(STSecurityManager.PARSED_USERNAME_KEY, valuesList[0]);
            }
            else if (valuesList.length == 2)
            {
                parsedValues.put(STSecurityManager.PARSED_USERNAME_KEY, valuesList[1]);
                parsedValues.put(STSecurityManager.PARSED_BASE_ENDPOINT_KEY, valuesList[0]);
            }
        }

        // done.
        return parsedValues;
    }

    public void saveProfile(JSONObject object) throws JSONException {

        // Every put is staged on this editor and applied only at the end, so a JSONException from
        // any missing or mistyped field leaves all stored settings unchanged.
        SharedPreferences.Editor preferencesEditor = ShiptrackApp.getSharedPreferences().edit();

        JSONObject mobileSettingsJSO = object.getJSONObject("MobileSettings");
        // getString returns the value as text, so a number such as 60 passes the length check and
        // is stored as 60000; an empty string stores 0, and non-numeric text makes getInt throw.
        if (mobileSettingsJSO.getString("checkForJobsBusinessHoursInterval").length() > 0){
            preferencesEditor.putInt("businessHoursInterval", mobileSettingsJSO.getInt("checkForJobsBusinessHoursInterval") * 1000);
        }else{
            preferencesEditor.putInt("businessHoursInterval", 0);
        }
        if (mobileSettingsJSO.getString("shipTrackEndpoint").length() > 0){
            preferencesEditor.putString("shipTrackEndpoint", mobileSettingsJSO.getString("shipTrackEndpoint"));
        }else{
            preferencesEditor.putString("shipTrackEndpoint", "");
        }if (mobileSettingsJSO.getString("dispatchEndpoint").length() > 0){
            preferencesEditor.putString("dispatchEndpoint", mobileSettingsJSO.getString("dispatchEndpoint"));
        }else{
            preferencesEditor.putString("dispatchEndpoint", "");
        }

        // Both Company and BarcodeValidation must be present, or getJSONObject throws and the
        // whole save is dropped.
        JSONObject barcodeValidationJSO = object.getJSONObject("Company").getJSONObject("BarcodeValidation");
        if (barcodeValidationJSO.getString("droidWhiteListedRegex").length() > 0){
            preferencesEditor.putString("whiteListedRegex", barcodeValidationJSO.getString("droidWhiteListedRegex"));
        }else{
            preferencesEditor.putString("whiteListedRegex", "");
        }
        if (barcodeValidationJSO.getInt("MinLength") != 0){
            preferencesEditor.putInt("validationMinLength", barcodeValidationJSO.getInt("MinLength"));
        }else{
            preferencesEditor.putInt("validationMinLength", 0);
        }
        if (barcodeValidationJSO.getInt("MaxLength") != 0){
            preferencesEditor.putInt("validationMaxLength", barcodeValidationJSO.getInt("MaxLength"));
        }else{
            preferencesEditor.putInt("validationMaxLength", 0);
        }

        // Retrieve and store company name.
        JSONObject companyJSONObject = object.getJSONObject("Company");
        // Nested lookup: Company.Name.Primary must exist as a value, or the save throws.
        String companyName = companyJSONObject.getJSONObject("Name").getString("Primary");

        // store company id.
        if (!companyJSONObject.getString("ID").isEmpty())
        {
            preferencesEditor.putString("profileCompanyID", companyJSONObject.getString("ID"));
        }
        else
        {
            preferencesEditor.putString("profileCompanyID", "");
        }

        // new relic
        NewRelic.setAttribute("company", companyName);

        // continue with company name processing.
        if (companyName != null)
        {
            preferencesEditor.putString(PROFILE_COMPANY_NAME_SETTING, companyName);
        }
        else{
            preferencesEditor.putString(PROFILE_COMPANY_NAME_SETTING, "");
        }

        //Apply Preference changes
        preferencesEditor.apply();
    }

    public void saveCompanyDetails(JSONObject object) throws JSONException {

        // "d" holds a JSON document encoded as a string, so it is parsed a second time into an
        // object.
        String companyDetailsString = object.getString("d");
        JSONObject companyDetailsJSO = new JSONObject(companyDetailsString);
        SharedPreferences.Editor preferencesEditor = ShiptrackApp.getSharedPreferences().edit();

        // isNull is true both for a missing key and for JSON null; in either case any earlier
        // scanCategories value is left as it was.
        if (!companyDetailsJSO.isNull("Categories")) {
            String categories = companyDetailsJSO.getString("Categories");

            Gson gson = new GsonBuilder().create();

            Type type = new TypeToken<ArrayList<STScanCategory>>() {}.getType();
            // Gson needs the TypeToken to keep the element type, so the array becomes a list of
            // STScanCategory and not of generic maps.
            ArrayList<STScanCategory> temp_categoryList = gson.fromJson(categories, type);

            // Filter out empty categories
            ArrayList<STScanCategory> categoryList = new ArrayList<>();
            for (STScanCategory scanCategory : temp_categoryList) {

                // A category is kept if any one of its four code lists is non-empty; for example,
                // one with only unscanned codes survives, while one with all four lists empty is
                // dropped.
                if (
                    scanCategory.getCodes().size()> 0 ||
                        scanCategory.getItemCodes().size()> 0 ||
                        scanCategory.getUnscannedCodes().size()> 0 ||
                        scanCategory.getUngroupContainerCodes().size()> 0
                ){
                    categoryList.add(scanCategory);
                }
            }

            // Stores the filtered list back as JSON text, which is what later readers of
            // scanCategories get.
            preferencesEditor.putString("scanCategories", gson.toJson(categoryList));
        }

        // getString throws if carrierLogo is missing, which abandons the whole save because apply
        // is never reached.
        if (companyDetailsJSO.getString("carrierLogo").length() > 0){
            preferencesEditor.putString("carrierLogo", companyDetailsJSO.getString("carrierLogo"));
        }else{
            preferencesEditor.putString("carrierLogo", "");
        }
        if (!companyDetailsJSO.isNull("EnableAddItemsToJob")){
            preferencesEditor.putBoolean("EnableAddItemsToJob", companyDetailsJSO.getBoolean("EnableAddItemsToJob"));
        }else{
            preferencesEditor.putBoolean("EnableAddItemsToJob", false);
        }
        if (!companyDetailsJSO.isNull("EnableJobETA")){
            preferencesEditor.putBoolean("EnableJobETA", companyDetailsJSO.getBoolean("EnableJobETA"));
        }else{
            preferencesEditor.putBoolean("EnableJobETA", false);
        }
        if (!companyDetailsJSO.isNull("UserCanReAssign")){
            preferencesEditor.putBoolean("UserCanReAssign", companyDetailsJSO.getBoolean("UserCanReAssign"));
        }else{
            preferencesEditor.putBoolean("UserCanReAssign", false);
        }
        // Fields with no else branch keep their earlier stored value when the server sends null or
        // omits them, while fields with an else branch are reset to false or "".
        if (!companyDetailsJSO.isNull("CustomMessageFlag")){
            preferencesEditor.putBoolean("CustomMessageFlag", companyDetailsJSO.getBoolean("CustomMessageFlag"));
        }
        if (!companyDetailsJSO.isNull("CustomMessage")){
            preferencesEditor.putString("CustomMessage", companyDetailsJSO.getString("CustomMessage"));
        }
        if (!companyDetailsJSO.isNull("NewShipmentModeID")){
            preferencesEditor.putString("NewShipmentModeID", companyDetailsJSO.getString("NewShipmentModeID"));
        }
        if (!companyDetailsJSO.isNull("CustomProcID")){
            preferencesEditor.putInt("CustomProcID", companyDetailsJSO.getInt("CustomProcID"));
        }
        if (!companyDetailsJSO.isNull("DispatchEnabled")){
            preferencesEditor.putBoolean("DispatchEnabled", companyDetailsJSO.getBoolean("DispatchEnabled"));
        }
        if (!companyDetailsJSO.isNull("NewShipmentsRequireRefNo")){
            preferencesEditor.putBoolean("NewShipmentsRequireRefNo", companyDetailsJSO.getBoolean("NewShipmentsRequireRefNo"));
        }
        if (!companyDetailsJSO.isNull("ValidCarrierRefBarcodeRegex")){
            preferencesEditor.putString("ValidCarrierRefBarcodeRegex", companyDetailsJSO.getString("ValidCarrierRefBarcodeRegex"));
        }
        if (!companyDetailsJSO.isNull("CreateItemForRefNo")){
            preferencesEditor.putBoolean("CreateItemForRefNo", companyDetailsJSO.getBoolean("CreateItemForRefNo"));
        }
        if (!companyDetailsJSO.isNull("JobScanningModeID")){
            preferencesEditor.putString("JobScanningModeID", companyDetailsJSO.getString("JobScanningModeID"));
        }
        if (!companyDetailsJSO.isNull("UseLocalAddressBook")){
            preferencesEditor.putBoolean("UseLocalAddressBook", companyDetailsJSO.getBoolean("UseLocalAddressBook"));
        }
        if (!companyDetailsJSO.isNull("ValidConsolidationBarcodeRegex")){
            preferencesEditor.putString("ValidConsolidationBarcodeRegex", companyDetailsJSO.getString("ValidConsolidationBarcodeRegex"));
        }
        if (!companyDetailsJSO.isNull("EnableBulkConsolidationScanningOption")){
            preferencesEditor.putBoolean("EnableBulkConsolidationScanningOption", companyDetailsJSO.getBoolean("EnableBulkConsolidationScanningOption"));
        }
        if (!companyDetailsJSO.isNull("ReferenceNumberWatermark")){
            preferencesEditor.putString("ReferenceNumberWatermark", companyDetailsJSO.getString("ReferenceNumberWatermark"));
        }else{
            preferencesEditor.putString("ReferenceNumberWatermark", "");
        }
        if (!companyDetailsJSO.isNull("ReferenceNumberWatermark_fr")){
            preferencesEditor.putString("ReferenceNumberWatermark_fr", companyDetailsJSO.getString("ReferenceNumberWatermark_fr"));
        }else{
            preferencesEditor.putString("ReferenceNumberWatermark_fr", "");
        }
        if (!companyDetailsJSO.isNull("JobScanningMode_Message_En")){
            preferencesEditor.putString("JobScanningMode_Message_En", companyDetailsJSO.getString("JobScanningMode_Message_En"));
        }else{
            preferencesEditor.putString("JobScanningMode_Message_En", "");
        }
        if (!companyDetailsJSO.isNull("JobScanningMode_Message_Fr")){
            preferencesEditor.putString("JobScanningMode_Message_Fr", companyDetailsJSO.getString("JobScanningMode_Message_Fr"));
        }else{
            preferencesEditor.putString("JobScanningMode_Message_Fr", "");
        }

        //Boolean MobileConfigFlags
        boolean showSignatureWaterMark = !companyDetailsJSO.getBoolean("MobileHide_SignatureWatermark");
        preferencesEditor.putBoolean("MobileHide_SignatureWatermark", showSignatureWaterMark);

        // Enabled actions
        ArrayList<String> enabledActionsArray = new ArrayList<>();
        // Each of the three hide flags that is false adds one action name; if only
        // MobileHide_TrackAndTrace is true, the set holds ActionMarkAsDamaged and ActionAddPhotos.
        // Each flag is required, as getBoolean throws when it is missing.
        boolean markAsDamaged = companyDetailsJSO.getBoolean("MobileHide_MarkIemDamaged");
        if (!markAsDamaged)
            enabledActionsArray.add("ActionMarkAsDamaged");
        boolean addPhotos = companyDetailsJSO.getBoolean("MobileHide_ViewAddManifestPhotos");
        if (!addPhotos)
            enabledActionsArray.add("ActionAddPhotos");
        boolean trackAndTrace = companyDetailsJSO.getBoolean("MobileHide_TrackAndTrace");
        if (!trackAndTrace)
            enabledActionsArray.add("ActionTrackAndTrace");
        // Saved as a string set, so the order in which actions were added is not kept.
        preferencesEditor.putStringSet("ActionsEnabled", new HashSet<>(enabledActionsArray));


        if (!companyDetailsJSO.isNull("SupportURL")){
            preferencesEditor.putString("SupportURL", companyDetailsJSO.getString("SupportURL"));
        }else{
            preferencesEditor.putString("SupportURL", "");
        }

        // The minutes value is written only when sign-off is enabled; when it is disabled, an
        // earlier minutes value stays stored.
        if (!companyDetailsJSO.isNull("AutoSignOff_Mobile_Enabled")) {
            boolean autoSignOffEnabled = companyDetailsJSO.getBoolean("AutoSignOff_Mobile_Enabled");
            preferencesEditor.putBoolean("AutoSignOff_Mobile_Enabled", autoSignOffEnabled);
            if (autoSignOffEnabled) {
                preferencesEditor.putInt("AutoSignOff_Mobile_Minutes", companyDetailsJSO.getInt("AutoSignOff_Mobile_Minutes"));
            }
        }

        if (!companyDetailsJSO.isNull("ShowCreatedBy_Mobile")) {
            preferencesEditor.putBoolean("ShowCreatedBy_Mobile", companyDetailsJSO.getBoolean("ShowCreatedBy_Mobile"));
        } else {
            preferencesEditor.putBoolean("ShowCreatedBy_Mobile", false);
        }

        /* * * User Detail Setting - UserDetail * * */
        if (!companyDetailsJSO.isNull("UserDetails")) {
            String userDetailString = companyDetailsJSO.getString("UserDetails");

            Gson gson = new GsonBuilder().create();

            // UserDetails is itself a JSON string, mapped by Gson onto UserConfig, and only two of
            // its booleans are copied into preferences.
            UserConfig userConfig = gson.fromJson(userDetailString, UserConfig.class);
            boolean enableViewingItemStatus = userConfig.isEnableViewingItemStatus();
            boolean allowLoadingJobsForOtherDrivers = userConfig.isAllowLoadingJobsForOtherDrivers();

            preferencesEditor.putBoolean("EnableViewingItemStatusOnMobile", enableViewingItemStatus);
            preferencesEditor.putBoolean("AllowLoadingJobsForOtherDrivers", allowLoadingJobsForOtherDrivers);
        }

        //Apply preference changes
        preferencesEditor.apply();
    }
}
