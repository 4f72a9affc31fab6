/*
 * Holds the service URL paths and API operation names for the csportal service as shared string
 * constants; the class cannot be instantiated.
 */
package com.jaltatia.aic.csportal.utils;

public class CSPortalConstants {
    
    /**
     * Ends with a slash, so an operation name below can be appended directly, e.g. "/csportal/v1/"
     * + "login" gives "/csportal/v1/login".
     */
    public static final String CSPORTALURL = "/csportal/v1/";
    public static final String CSPORTALCOMETDURL = "/csportal/cometd";
    public static final String CSPORTALCHATSERVICE = "/service/csportalchat";

    public static final String CSPORTALAPI_GETSURVEYOPTIONS = "getsurveyoptions";
    public static final String CSPORTALAPI_SUBMITSURVEY = "submitsurvey";
    public static final String CSPORTALAPI_GETLOCALIZEDVALUES = "getlocalizedvalues";
    public static final String CSPORTALAPI_LOGIN = "login";
    public static final String CSPORTALAPI_LOGOUT = "logout";
    public static final String CSPORTALAPI_GETUSER = "getuser";
    public static final String CSPORTALAPI_GETTENANTLIST = "gettenantlist";
    public static final String CSPORTALAPI_ESCALATEMEDIA = "escalatemedia";
    public static final String CSPORTALAPI_GETLANGUAGELIST = "getlanguagelist";
    public static final String CSPORTALAPI_GETTENANTESCALATEOTS = "gettenantescalateopts";

    /**
     * Private constructor blocks creation of instances.
     */
    private CSPortalConstants() {}
    
}
