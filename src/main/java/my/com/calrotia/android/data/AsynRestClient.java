/*
 * Wraps each server call the app makes as a static method that fills form parameters and passes
 * them, with a caller-supplied response handler, to one shared asynchronous HTTP client. All
 * endpoint addresses are built once, when the class loads, from a base address that a system
 * property can override. The web-service calls add an opcode to one API script, and the image
 * paths point at upload folders under the same base. Each method sets the shared client's timeout,
 * builds a fresh RequestParams, and issues a GET for the three parameterless lookups or a POST for
 * the rest. Results reach the caller only through the handler.
 */
package my.com.calrotia.android.data;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

public class AsynRestClient {

    /**
     * Read once at class load; the fields below are concatenated at that moment, so assigning a
     * new value here later changes none of them, and they must stay declared after this field.
     */
    public static String url = System.getProperty("calrotia.server.url", "http://203.0.113.10/spare-sys/pages/");

    /**
     * Each endpoint below is this text plus an opcode name; adding "rtvstates" gives the address
     * ending in "opcode=rtvstates".
     */
    public static String webserviceUrl = url + "api/mobile.php?opcode=";
    /**
     * The destination folder is not part of this string; uploadFile appends it verbatim after
     * "putfolder=".
     */
    public static String uploadUrl = url + "api/upload.php?putfolder=";

    /**
     * These prefixes end in a slash so a caller can append a bare file name, as the spare parts
     * list adapter does with productImagePath.
     */
    public static String companyLogoPath = url + "uploads/companylogo/";
    public static String requestImagePath = url + "uploads/request/";
    public static String sliderImagePath = url + "uploads/sliderv2/";
    public static String slider2ImagePath = url + "uploads/slider2v2/";
    public static String productImagePath = url + "uploads/companyproduct/";
    public static String promotionImagePath = url + "uploads/promotion/";
    public static String featurePath = url + "uploads/companyfeature/";
    public static String productGroupUrl = url + "uploads/productgroup/";

    /**
     * Milliseconds, applied to the shared client by every request method just before it sends.
     */
    public static int timeOutMillis = 20000;

    /**
     * One client serves every call, and setTimeout changes this shared object, so a new timeout
     * value affects all requests issued afterwards.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Holds the same text as uploadUrl; uploadFile builds on uploadUrl, not on this field.
     */
    public static String uploadFileUrl = AsynRestClient.url + "api/upload.php?putfolder=";

    public static String retrieveParamUrl = webserviceUrl + "rtvparms";
    public static String retrieveStateUrl = webserviceUrl + "rtvstates";
    public static String retrieveAreaUrl = webserviceUrl + "rtvareas";
    public static String searchCompaniesUrl = webserviceUrl + "searchcompaniesv2";
    public static String retrieveSlider1ImageUrl = webserviceUrl + "rtvsliderv2image";
    public static String retrieveSlider2ImageUrl = webserviceUrl + "rtvslider2v2image";
    public static String retrieveCompanyDetailUrl = webserviceUrl + "companydetailv2";
    public static String retrieveCompanyProductUrl = webserviceUrl + "companyproduct";
    public static String retrievePromotionUrl = webserviceUrl + "rtvpromotion";
    public static String retrieveVehicleModelUrl = webserviceUrl + "rtvvehiclemodel";
    public static String searchRequestUrl = webserviceUrl + "searchpart";
    public static String requestPartUrl = webserviceUrl + "requestpart";
    public static String registerCompanyUrl = webserviceUrl + "regcompany";
    public static String registerMobileUserUrl = webserviceUrl + "regmobileuser";
    public static String retrieveFeatureCompanyUrl = webserviceUrl + "rtvcompanyfeaturev2";
    public static String searchSparePartsUrl = webserviceUrl + "searchspareparts";
    public static String retrieveSparePartsDetailUrl = webserviceUrl + "rtvsparepartsdetail";
    public static String updateUsernameUrl = webserviceUrl + "updateusername";
    public static String retrieveProductGroupUrl = webserviceUrl + "rtvproductgroup";
    public static String retrieveProductGroupDetailUrl = webserviceUrl + "rtvproductgroupdetail";

    public static void retrieveParam(AsyncHttpResponseHandler responseHandler){
        client.setTimeout(timeOutMillis);
        RequestParams params = new RequestParams();
        // An empty parameter set is sent as a GET; nothing is returned, and the server reply
        // arrives only in responseHandler.
        client.get(retrieveParamUrl, params, responseHandler);
    }

    public static void retrieveArea(String country, String state, AsyncHttpResponseHandler responseHandler){
        client.setTimeout(timeOutMillis);
        RequestParams params = new RequestParams();
        params.put("country", country);
        params.put("state", state);
        // Unlike the GET lookups, this is a POST, so country and state travel as form fields in
        // the request body.
        client.post(retrieveAreaUrl, params, responseHandler);
    }

    public static void retrieveState(String country, AsyncHttpResponseHandler responseHandler){
        client.setTimeout(timeOutMillis);
        RequestParams params = new RequestParams();
        params.put("country", country);
        client.post(retrieveStateUrl, params, responseHandler);
    }

    /**
     * Several form names differ from the Java names, for example businessType goes out as
     * businesstype; page and limit are integers added as form values beside the text filters.
     */
    public static void searchCompanies(String token,String name,String country,String state,String city,String businessType,String sparepartstype,String vehicleBrand,String vehicleModel,String mainProduct,String productBrand,int page,int limit, AsyncHttpResponseHandler responseHandler){
        client.setTimeout(timeOutMillis);
        RequestParams params = new RequestParams();
        params.put("token",token);
        params.put("name",name);
        params.put("country", country);
        params.put("state", state);
        params.put("city", city);
        params.put("businesstype", businessType);
        params.put("sparepartstype", sparepartstype);
        params.put("vehiclebrand", vehicleBrand);
        params.put("vehiclemodel", vehicleModel);
        params.put("mainproduct", mainProduct);
        params.put("productbrand", productBrand);
        params.put("page", page);
        params.put("limit", limit);
        client.post(searchCompaniesUrl, params, responseHandler);
    }

    public static void retrieveSlider1Image(AsyncHttpResponseHandler responseHandler){
        client.setTimeout(timeOutMillis);
        RequestParams params = new RequestParams();
        // Both slider lookups take no input and use GET, like retrieveParam.
        client.get(retrieveSlider1ImageUrl, params, responseHandler);
    }

    public static void retrieveSlider2Image(AsyncHttpResponseHandler responseHandler){
        client.setTimeout(timeOutMillis);
        RequestParams params = new RequestParams();
        client.get(retrieveSlider2ImageUrl, params, responseHandler);
    }

    public static void retrieveCompanyDetail(String token,String companyId, AsyncHttpResponseHandler responseHandler){
        client.setTimeout(timeOutMillis);
        RequestParams params = new RequestParams();
        params.put("token", token);
        // The company is sent as company_id together with the caller's token.
        params.put("company_id", companyId);
        client.post(retrieveCompanyDetailUrl, params, responseHandler);
    }

    public static void retrieveCompanyProduct(String companyId, AsyncHttpResponseHandler responseHandler){
        client.setTimeout(timeOutMillis);
        RequestParams params = new RequestParams();
        params.put("company_id", companyId);
        client.post(retrieveCompanyProductUrl, params, responseHandler);
    }

    /**
     * Unlike searchCompanies, this search sends no token.
     */
    public static void searchRequest(String country,String state,String city,String vehicleBrand,int page,int limit, AsyncHttpResponseHandler responseHandler){
        client.setTimeout(timeOutMillis);
        RequestParams params = new RequestParams();
        params.put("country", country);
        params.put("state", state);
        params.put("city", city);
        params.put("vehiclebrand", vehicleBrand);
        params.put("page", page);
        params.put("limit", limit);
        client.post(searchRequestUrl, params, responseHandler);
    }

    /**
     * Posts the file under the field image to uploadUrl followed by folder, so a folder of
     * "request" gives an address ending in "putfolder=request".
     */
    public static void uploadFile(String imagePath, String folder, AsyncHttpResponseHandler responseHandler) {
        client.setTimeout(timeOutMillis);
        File myFile = new File(imagePath);
        RequestParams params = new RequestParams();
        try {
            // Adding a File throws FileNotFoundException when it cannot be opened, so the failure
            // surfaces here before any network call.
            params.put("image", myFile);
        } catch (FileNotFoundException e) {
            // A missing or unreadable file fails the upload instead of posting without it.
            responseHandler.sendFailureMessage(0, null, null, e);
            // Returning stops a request from being sent after the handler has been told of the
            // failure; status 0 with null headers and body marks that no HTTP exchange took place.
            return;
        }
        client.post(uploadUrl + folder, params, responseHandler);
    }

    public static void createRequest(String brand, String model, String name, String phone, String city, String state, String country, String email, String imagesArray,String token,String deviceId,String deviceInfo, AsyncHttpResponseHandler responseHandler){
        client.setTimeout(timeOutMillis);
        RequestParams params = new RequestParams();
        params.put("brand", brand);
        params.put("model", model);
        params.put("name", name);
        params.put("phone", phone);
        params.put("city", city);
        params.put("state", state);
        params.put("country", country);
        params.put("email", email);
        // imagesArray is a single String, so any set of uploaded image names goes out as one text
        // field named images.
        params.put("images", imagesArray);
        params.put("token", token);
        params.put("device_id", deviceId);
        params.put("device_info", deviceInfo);
        client.post(requestPartUrl, params, responseHandler);
    }

    /**
     * Each argument becomes one form field, mostly under a snake_case or hyphenated name, for
     * example contactMobile1 is sent as contact-mobile-1 and website as url.
     */
    public static void registerCompany(String logoName,String companyName,String companyRegNo,String address1, String city, String state, String country, String postcode, String contactName, String phone, String fax, String email,String website, String contactMobile1, String contactName1, String contactMobile2, String contactName2, String contactMobile3, String contactName3, String businessType, String sparepartsType, String vehicleBrand, String mainProduct, String productBrand, String personInChargeName,String personInChargePhone,String introducer,String introducerCompany,String introducerPhone,String deviceId,String deviceInfo,String otherBusinessType,String otherSparepartsType,String otherVehicleBrand,String otherMainProduct,String otherProductBrand,String description, AsyncHttpResponseHandler responseHandler){
        client.setTimeout(timeOutMillis);
        RequestParams params = new RequestParams();
        params.put("logo", logoName);
        params.put("name", companyName);
        params.put("regno", companyRegNo);
        params.put("addr1", address1);
        params.put("city", city);
        params.put("state", state);
        params.put("country", country);
        params.put("postcode", postcode);
        params.put("cname", contactName);
        params.put("phone", phone);
        params.put("fax", fax);
        params.put("email", email);
        params.put("url", website);
        params.put("contact-mobile-1", contactMobile1);
        params.put("contact-name-1", contactName1);
        params.put("contact-mobile-2", contactMobile2);
        params.put("contact-name-2", contactName2);
        params.put("contact-mobile-3", contactMobile3);
        params.put("contact-name-3", contactName3);
        params.put("business_type", businessType);
        params.put("spareparts_type", sparepartsType);
        params.put("vehicle_brand", vehicleBrand);
        params.put("main_product", mainProduct);
        params.put("product_brand", productBrand);
        params.put("person_in_charge_handphone", personInChargePhone);
        params.put("person_in_charge", personInChargeName);
        params.put("introducer", introducer);
        params.put("introducer_company", introducerCompany);
        params.put("introducer_phone", introducerPhone);
        params.put("device_id", deviceId);
        params.put("device_info", deviceInfo);
        params.put("other_business_type", otherBusinessType);
        params.put("other_spareparts_type", otherSparepartsType);
        params.put("other_vehicle_brand", otherVehicleBrand);
        params.put("other_main_product", otherMainProduct);
        params.put("other_product_brand", otherProductBrand);
        params.put("description", description);
        client.post(registerCompanyUrl, params, responseHandler);
    }

    public static void retrievePromotion(String token, String companyId,AsyncHttpResponseHandler responseHandler){
        client.setTimeout(timeOutMillis);
        RequestParams params = new RequestParams();
        // Sends the same token and company_id pair as retrieveCompanyDetail, to the promotion
        // opcode.
        params.put("token", token);
        params.put("company_id", companyId);
        client.post(retrievePromotionUrl, params, responseHandler);
    }

    public static void registerMobileUser(String phone, String name, String email, String deviceid, String app_version, AsyncHttpResponseHandler responseHandler){
        client.setTimeout(timeOutMillis);
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        // The name argument is sent under the field username, the same field updateUsername uses.
        params.put("username", name);
        params.put("email", email);
        params.put("device_id", deviceid);
        params.put("app_version", app_version);
        client.post(registerMobileUserUrl, params, responseHandler);
    }

    public static void retrieveFeatureCompany(String token,AsyncHttpResponseHandler responseHandler){
        client.setTimeout(timeOutMillis);
        RequestParams params = new RequestParams();
        params.put("token",token);
        client.post(retrieveFeatureCompanyUrl, params, responseHandler);
    }

    public static void retrieveVehicleModel(String brandId, AsyncHttpResponseHandler responseHandler){
        client.setTimeout(timeOutMillis);
        RequestParams params = new RequestParams();
        // brandId goes out as the field brand, the only value this request carries.
        params.put("brand", brandId);
        client.post(retrieveVehicleModelUrl, params, responseHandler);
    }

    public static void searchSpareParts(String token, String companyId, String description, String vehicleBrand, String vehicleModel, String productBrand, String mainProduct, String state, String city, String country, int page, int limit,AsyncHttpResponseHandler responseHandler){
        client.setTimeout(timeOutMillis);
        RequestParams params = new RequestParams();
        // Logs each filter at error level before posting, without the token; appending " " turns a
        // null argument into the text "null " in the log.
        Log.e("company_id",companyId+" ");
        Log.e("description",description+" ");
        Log.e("vehiclebrand",vehicleBrand+" ");
        Log.e("vehiclemodel",vehicleModel+" ");
        Log.e("productbrand",productBrand+" ");
        Log.e("mainproduct",mainProduct+" ");
        Log.e("state",state+" ");
        // City is written with the empty string in front instead of a trailing space, so a null
        // city logs as "null" with no space.
        Log.e("city",""+city);
        Log.e("country",country+" ");
        Log.e("page",page+" ");
        Log.e("limit",limit+" ");
        Log.e("searchSparePartsUrl",searchSparePartsUrl);
        params.put("token", token);
        params.put("company_id", companyId);
        params.put("description", description);
        params.put("vehiclebrand", vehicleBrand);
        params.put("vehiclemodel", vehicleModel);
        params.put("productbrand", productBrand);
        params.put("mainproduct", mainProduct);
        params.put("state", state);
        params.put("city", city);
        params.put("country", country);
        params.put("page", page);
        params.put("limit", limit);
        client.post(searchSparePartsUrl, params, responseHandler);
    }

    public static void retrieveSparePartsDetail(String token,String productId,String ignoreRoleCheck,AsyncHttpResponseHandler responseHandler){
        client.setTimeout(timeOutMillis);
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("id", productId);
        // ignoreRoleCheck is passed through as text under ignorerolecheck; this method does no
        // checking of its own.
        params.put("ignorerolecheck", ignoreRoleCheck);
        client.post(retrieveSparePartsDetailUrl, params, responseHandler);
    }

    public static void updateUsername(String token,String username,AsyncHttpResponseHandler responseHandler){
        client.setTimeout(timeOutMillis);
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("username", username);
        client.post(updateUsernameUrl, params, responseHandler);
    }

    /**
     * Only the token is sent; the group list has no filters or paging.
     */
    public static void retrieveProductGroup(String token,AsyncHttpResponseHandler responseHandler){
        client.setTimeout(timeOutMillis);
        RequestParams params = new RequestParams();
        params.put("token", token);
        client.post(retrieveProductGroupUrl, params, responseHandler);
    }

    /**
     * Like searchSpareParts but keyed by a product group id and without state, city or country;
     * page and limit are again sent as integers.
     */
    public static void retrieveProductGroupDetail(String token,String id,String description,String vehicleBrand,String vehicleModel,String productBrand,String mainProduct,int page,int limit,AsyncHttpResponseHandler responseHandler){
        client.setTimeout(timeOutMillis);
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("id", id);
        params.put("description", description);
        params.put("vehiclebrand", vehicleBrand);
        params.put("vehiclemodel", vehicleModel);
        params.put("productbrand", productBrand);
        params.put("mainproduct", mainProduct);
        params.put("page", page);
        params.put("limit", limit);
        client.post(retrieveProductGroupDetailUrl, params, responseHandler);
    }

}
