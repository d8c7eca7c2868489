/*
 * Holds the server root address, the image folder and API endpoint addresses built from it, and
 * key strings for stored login data. The address fields are public, static and not final; each is
 * computed once by string concatenation when the class is first initialized. Other classes only
 * read them: the review adapter posts to DELETE_REVIEW, and the catalog-category fragment posts to
 * GET_CATALOGE_CAT, ADD_CATALOGE_CAT and EDIT_CATALOGE_CAT.
 */
package Config;

public class BaseURL {
    /**
     * Static fields initialize in textual order, so this root must stay above every field that
     * appends to it. The derived fields copy its value at class load, so assigning a new root at
     * run time leaves all of them pointing at the old one.
     */
    public static String BASE_URL = "https://classifieds.example/";

    /**
     * Image folders end in a slash so a file name can be appended directly, e.g. IMG_URL + "a.png"
     * gives the root followed by "uploads/admin/category/a.png".
     */
    public static String IMG_URL = BASE_URL + "uploads/admin/category/";
    public static String IMG_SLIDER_URL = BASE_URL + "uploads/admin/slider/";
    public static String IMG_BUSSNESS_URL = BASE_URL + "uploads/admin/business/";
    public static String IMG_PROFILE_URL = BASE_URL + "uploads/admin/profile/";
    public static String IMG_CATALOGE_URL = BASE_URL + "uploads/admin/catalog/";


    /**
     * Each API address is the root plus "index.php/api/" plus an action name. Constant names and
     * action names do not always match (ADD_BOOKMARK uses set_bookmark, ADD_REPLAY uses
     * message_reply, GET_FAVORITE uses favorite), so check the action string here rather than
     * deriving it from the field name.
     */
    public static String GET_SLIDER = BASE_URL + "index.php/api/get_slider";
    public static String GET_CATEGORIES = BASE_URL + "index.php/api/get_categories";
    public static String GET_BUSINESS = BASE_URL + "index.php/api/get_business";
    public static String GET_CITY = BASE_URL + "index.php/api/get_city";
    public static String GET_FEATURED = BASE_URL + "index.php/api/get_featured";
    public static String GET_LOGIN = BASE_URL + "index.php/api/login";
    public static String GET_REGISTER = BASE_URL + "index.php/api/registration";
    public static String GET_REVIEW = BASE_URL + "index.php/api/get_review";
    public static String ADD_REVIEW = BASE_URL + "index.php/api/add_review";
    public static String ADD_MESSAGE = BASE_URL + "index.php/api/add_message";
    public static String GET_MESSAGELIST = BASE_URL + "index.php/api/get_messagelist";
    public static String GET_PROFILE = BASE_URL + "index.php/api/get_profile";
    public static String GET_BUSSINESSLIST = BASE_URL + "index.php/api/get_bussinesslist";
    public static String ADD_BUSSINESS = BASE_URL + "index.php/api/add_bussiness";
    public static String DELETE_BUSSINESS = BASE_URL + "index.php/api/deletebussiness";
    public static String EDIT_BUSSINESS = BASE_URL + "index.php/api/editbussiness";
    public static String ADD_BOOKMARK = BASE_URL + "index.php/api/set_bookmark";
    public static String ADD_REPLAY = BASE_URL + "index.php/api/message_reply";
    /**
     * The catalog-category fragment sends "business_id" to the get action, and "title", "parent",
     * "business_id" and "user_id" to the add and edit actions, with an extra "id" for edit;
     * "parent" is "0" for a top-level category.
     */
    public static String GET_CATALOGE_CAT = BASE_URL + "index.php/api/get_catalog_category";
    public static String ADD_CATALOGE_CAT = BASE_URL + "index.php/api/add_catalog_category";
    public static String DELETE_CATALOGE_CAT = BASE_URL + "index.php/api/delete_catalog_category";
    public static String EDIT_CATALOGE_CAT = BASE_URL + "index.php/api/edit_catalog_category";
    /**
     * The review adapter posts a single "review_id" here and reads "responce", then "data" or
     * "error", from the reply.
     */
    public static String DELETE_REVIEW = BASE_URL + "index.php/api/deletereview";
    public static String ADD_CATALOGE = BASE_URL + "index.php/api/add_catalog";
    public static String GET_CATALOGE = BASE_URL + "index.php/api/get_catalog";
    public static String GET_CATALOGE_BY_BUSSINESS = BASE_URL + "index.php/api/get_catalog_by_business";
    public static String DELETE_CATALOGE = BASE_URL + "index.php/api/delete_catalog";
    public static String GET_MESSAGE_BY_BUSSINESS = BASE_URL + "index.php/api/get_messagelist_by_business";
    public static String EDIT_PROFILE = BASE_URL + "index.php/api/edit_profile";
    public static String FORGOT_PASSWORD = BASE_URL + "index.php/api/forgot_password";
    public static String DELETE_MESSAGE = BASE_URL + "index.php/api/deletemessage";
    public static String CATALOGE_BY_CATEGORY = BASE_URL + "index.php/api/get_catalog_by_category";
    public static String CONTACT_US = BASE_URL + "index.php/api/contactus";
    public static String ABOUT_US = BASE_URL + "index.php/api/aboutus";
    public static String EDIT_CATALOGE = BASE_URL + "index.php/api/edit_catalog";
    public static String GET_FAVORITE = BASE_URL + "index.php/api/favorite";
    public static String JSON_RIGISTER_FCM = BASE_URL + "index.php/api/register_fcm";


    // Sharedpref file name
    public static final String PREFS_NAME = "advanceclassifiedLoginPrefs";
    /**
     * Unlike the addresses above, the preference names and keys are final constants.
     */
    public static final String IS_LOGIN = "isLogin";

    //All User Key
    public static final String KEY_ID = "user_id";
    /**
     * The catalog-category fragment uses KEY_ID to read the logged-in user's id from the map
     * returned by Session_management.getUserDetails(), then sends that id as "user_id".
     */
    public static final String KEY_NAME = "user_fullname";
    public static final String KEY_EMAIL = "user_email";
    public static final String KEY_MOBILE = "user_phone";
    public static final String KEY_STATUS = "user_status";
    public static final String KEY_BDATE = "user_bdate";
    public static final String KEY_TYPE_ID = "user_type_id";
    public static final String KEY_COUNTRY = "user_country";
    public static final String KEY_STATE = "user_state";
    public static final String KEY_CITY = "user_city";
    public static final String KEY_IMAGE = "user_image";

}
