package com.br.tallania.util;

/**
 * Fixed settings of the app. The chat server and the upload server are this machine (the
 * replacement server of stubs/ listens on port 3000); the configs server_ip and upload_ip still
 * override them (ConfigController).
 */
public class AppConstants {

    /**
     * App version code, sent to the server and compared with minimal_app_version.
     */
    public static final int VERSION = 1;

    /**
     * Socket.io base and /login/methods base; no trailing slash.
     */
    public static final String URL_SOCKET = "http://localhost:3000";

    /**
     * Base of POST /upload and GET /file/{bucket}/{id}.
     */
    public static final String URL_UPLOAD = "http://localhost:3000";

    public static final String URL_TERMS = URL_SOCKET + "/terms";

    public static final String APP_PLAYSTORE = "market://details?id=com.br.tallania";

    /**
     * FCM sender of upstream messages; the Firebase stand-in takes any.
     */
    public static final String SENDER_ID = "000000000000";

    /**
     * Web client id for Google sign-in; the sign-in stand-in takes any.
     */
    public static final String DEFAULT_WEB_CLIENT_ID = "000000000000.apps.googleusercontent.com";

    /**
     * Search results come as a list (ResultSearchActivity) rather than one profile at a time.
     */
    public static final boolean SHOW_RESULT_IN_LIST = true;

    /**
     * The "online only" search menu; the list search does not read its setting, so it is hidden.
     */
    public static final boolean SHOW_MENU_SEARCH_ONLINE = false;
}
