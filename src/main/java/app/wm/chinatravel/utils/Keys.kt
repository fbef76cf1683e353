/*
 * Holds string constants in a companion object, read as Keys.NAME: base URLs for the API and media
 * folders, preference keys, and field names for requests and responses. Every media folder
 * constant is built by appending a folder path to the private MEDIA_BASE_URL, so changing that one
 * value moves all of them together. Because each is a const val, the compiler inlines the resolved
 * string at each use site.
 */
package app.wm.chinatravel.utils

class Keys {
    companion object {


        //------------------------------------------Non Project Keys-------------------------------------------------------------------------------//
        const val APPID: String = "APPID"

        const val LOCATION: String = "location"
        /**
         * Uses its own host rather than MEDIA_BASE_URL, so changing the media base does not affect
         * it.
         */
        const val WEATHER_IMG_BASE_URL: String = "http://openweathermap.org/img/w/"

        //----------------------------------------------------------------Base URL---------------------------------------------------------------//
        const val BASE_URL: String = "https://www.cityguide.example/"


        /**
         * Private, yet usable in the public constants below, because const concatenation is
         * resolved at compile time and the result is inlined; no caller reads this field at
         * runtime.
         */
        private const val MEDIA_BASE_URL: String = "http://cdn.cityguide.example/uploads/"

        /**
         * For example, VIDEO_BASE_URL is the media base followed by videos/. Each folder constant
         * ends in a slash, so appending a bare file name gives a complete address.
         */
        const val VIDEO_BASE_URL: String = MEDIA_BASE_URL + "videos/"
        const val IMAGE_BASE_URL: String = MEDIA_BASE_URL + "images/"
        const val THEME_PARK_VIDEOS = MEDIA_BASE_URL + "template_theme_park_videos/"
        const val THEME_PARK_IMG = MEDIA_BASE_URL + "template_theme_park_images/"
        const val THEME_PARK_THUMBNAILS_IMG = MEDIA_BASE_URL + "template_theme_park_thumb_images/"

        const val MALL_VIDEOS = MEDIA_BASE_URL + "template_mall_videos/"
        const val MALL = MEDIA_BASE_URL + "template_malls/"
        const val MALL_THUMBNAILS = MEDIA_BASE_URL + "template_mall_thumb_images/"

        const val MOSQUES_VIDEOS = MEDIA_BASE_URL + "template_mosque_videos/"
        const val MOSQUES = MEDIA_BASE_URL + "template_mosque_images/"
        const val MOSQUES_THUMBNAILS = MEDIA_BASE_URL + "template_mosque_thumb_images/"

        const val RESTAURANT_VIDEOS = MEDIA_BASE_URL + "template_restaurant_videos/"
        const val RESTAURANT = MEDIA_BASE_URL + "template_restaurant_images/"
        const val RESTAURANT_THUMBNAILS = MEDIA_BASE_URL + "template_restaurant_images/"

        const val HOTELS = MEDIA_BASE_URL + "template_hotels/"
        const val EVENTS = MEDIA_BASE_URL + "template_event_image/"

        const val NEWS_VIDEOS = MEDIA_BASE_URL + "news_videos/"
        const val NEWS = MEDIA_BASE_URL + "news_images/"
        const val NEWS_THUMBNAILS = MEDIA_BASE_URL + "news_thumb_images/"
        /**
         * Resolves to the same folder as IMAGE_BASE_URL and COMPANIES_IMAGES. These are separate
         * constants, so editing the path of one does not change the others.
         */
        const val NEWS_CATEGORY = MEDIA_BASE_URL + "images/"

        const val ADS_IMG = MEDIA_BASE_URL + "ad_images/"

        const val CITY_BUS_TERMINAL_IMG = MEDIA_BASE_URL + "city_bus_terminals_images/"
        const val CITY_RAILWAYS_IMG = MEDIA_BASE_URL + "city_railway_stations_images/"
        const val CITY_AIRPORT_IMG = MEDIA_BASE_URL + "city_airports_images/"

        const val CATEGORIES_IMG = MEDIA_BASE_URL + "categories_images/"
        const val COUNTRIES_IMG = MEDIA_BASE_URL + "countries_images/"
        const val CITIES_IMG = MEDIA_BASE_URL + "cities_images/"


        const val SPONSORS: String = MEDIA_BASE_URL + "company_logo/"

        const val COMPANIES_IMAGES: String = MEDIA_BASE_URL + "images/"
        const val AMENITIES: String = MEDIA_BASE_URL + "amenity_images/"
        const val TAGS_IMAGES: String = MEDIA_BASE_URL + "uploads/tags/"

        //Preferences Keys
        const val KEY_FEED_JSON: String = "jsonFeed"
        /**
         * These name stored values. Renaming a key's text makes anything saved under the old text
         * unreachable, because preference lookups match the exact string.
         */
        const val KEY_FRIENDS_JSON: String = "jsonFriends"
        const val KEY_FEED_ACTIONS_JSON: String = "jsonFeedActions"
        const val KEY_USER_JSON_DETAILS: String = "jsonUserDetails"
        const val KEY_COUNTRY_JSON: String = "jsonCountry"
        const val KEY_CITY_JSON: String = "jsonCity"
        const val KEY_LANGUAGE: String = "language"

        const val DIALCODE: String = "dial_code"
        //Keys
        const val KEY_USER_ID: String = "user_id"
        /**
         * Only the string value matters to code that looks these keys up. The constant name can be
         * renamed freely, since const values are inlined and carry no link back to the name.
         */
        const val KEY_TOKEN: String = "token"
        const val KEY_MSG: String = "message"

        const val SOUND_KEY: String = "sound_key"
        const val VIBRATE: String = "device_type"
        const val APP_SOUND: String = "device_type"
        const val SEARCH_KEY: String = "search_key"


        const val USER_FCMTOKEN_ID: String = "user_fcm_token_id"

        const val PAGE: String = "page"
        const val KEY_USERFCM_TOKEN_ID: String = "users_fcm_token_id"
        const val CITY_ID: String = "city_id"
        const val CATEGORY_ID: String = "category_id"
        const val ID: String = "id"
        const val FCM_ID: String = "fcm_id"
        const val DEVICE_ID: String = "device_id"
        const val DEVICE_TYPE: String = "device_type"
        /**
         * Unlike the snake_case keys around it, this value is camelCase. Key lookups are
         * case-sensitive, so it must be used exactly as written.
         */
        const val KEY_IS_FIRST_TIME_LAUNCH: String = "isFirstTimeLaunch"
        const val LAT: String = "lat"
        const val LON = "lon"

        /**
         * Holds the same text as KEY_USER_ID, so either constant produces the identical key.
         */
        const val USER_ID: String = "user_id"
        const val NAME = "name"
        const val TITLE: String = "title"
        const val TYPE: String = "type"
        const val EMAIL = "email"
        const val MOBILE = "mobile"
        const val PASSWORD = "password"
        const val GENDER = "gender"
        const val DOB = "dob"
        const val OTP = "otp"
        const val FIRST_NAME: String = "first_name"
        const val LAST_NAME: String = "last_name"
        const val SEARCH_TERM: String = "search_term"
        const val START_DATE = "start_date"
        const val END_DATE = "end_date"

        const val RATING = "rating"
        const val COMMENTS = "comments"

        /**
         * Lookups with these keys match exact text, so the value must stay lowercase as written.
         */
        const val KEY_DATA: String = "data"
        const val KEY_ERRORS: String = "errors"
        const val LOCALE: String = "locale"

        //social Login
        const val LOGINMETHOD: String = "login_method"
    }
}
