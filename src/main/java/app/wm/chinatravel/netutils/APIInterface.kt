/*
 * Declares the app's HTTP endpoints as a Retrofit service interface. Retrofit turns it into a
 * proxy whose methods send nothing when called. Each call only builds a Call<String> for its
 * relative path, and the caller must run that with execute() or enqueue() and parse the raw string
 * body itself. Most requests carry a locale value and many also carry device_id and device_type,
 * so callers supply these on every call; no state is shared here. None of the paths starts with a
 * slash, so each resolves under the path of the base URL the Retrofit instance is built with.
 */
package app.wm.chinatravel.netutils

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface APIInterface {


    @Multipart
    @POST("update/profile")
    fun UpdateProfie(
        @Part("locale") locale: String,
        @Part("first_name") first_name: String?,
        @Part("last_name") last_name: String?,
        @Part("email") email: String?,
        @Part("dial_code") dial_code: String?,
        @Part("dob") dob: String?,
        @Part("mobile") mobile: String?,
        @Part("location") location: String?,
        @Part parts: MultipartBody.Part
    ): Call<String>

    /**
     * Paged listing with optional filters: a null category_id or city_id is omitted. For example,
     * tag_id [3, 7] with page 2 produces tag_id[]=3&tag_id[]=7&page=2, with the brackets
     * percent-encoded in the URL.
     */
    @GET("category/hotels/listing")
    fun HotelList(
        @Query("locale") locale: String?,
        @Query("category_id") category_id: String?,
        @Query("city_id") city_id: String?,
        @Query("tag_id[]") tag_id: ArrayList<Int>,
        @Query("page") page: Int
    ): Call<String>

    /**
     * Same query shape as HotelList but sent to the mosques listing path, so the same null and
     * list rules apply.
     */
    @GET("category/mosques/listing")
    fun MosquesList(
        @Query("locale") locale: String?,
        @Query("category_id") category_id: String?,
        @Query("city_id") city_id: String?,
        @Query("tag_id[]") tag_id: ArrayList<Int>,
        @Query("page") page: Int
    ): Call<String>

    /**
     * Same query shape as HotelList, aimed at the theme parks listing path.
     */
    @GET("category/theme_parks/listing")
    fun ThemePark(
        @Query("locale") locale: String?,
        @Query("category_id") category_id: String?,
        @Query("city_id") city_id: String?,
        @Query("tag_id[]") tag_id: ArrayList<Int>,
        @Query("page") page: Int
    ): Call<String>

    /**
     * Requests the mall reviews path by id and page. mallReviewList below builds an identical
     * request, so either method yields the same response.
     */
    @GET("category/mall/reviews")
    fun TourReviewList(
        @Query("locale") locale: String?,
        @Query("id") id: String?,
        @Query("page") page: Int
    ): Call<String>

    @GET("category/mall/reviews")
    fun mallReviewList(
        @Query("locale") locale: String?,
        @Query("id") id: String?,
        @Query("page") page: Int
    ): Call<String>

    /**
     * Loads the mall gallery for the given id, one page at a time.
     */
    @GET("category/mall/gallery")
    fun TourMediaList(
        @Query("locale") locale: String?,
        @Query("id") id: String?,
        @Query("page") page: Int
    ): Call<String>

    /**
     * Despite the general name, this hits the theme_park gallery path, not a shared media
     * endpoint.
     */
    @GET("category/theme_park/gallery")
    fun MediaList(
        @Query("locale") locale: String?,
        @Query("id") id: String?,
        @Query("page") page: Int
    ): Call<String>

    @GET("category/mosque/gallery")
    fun MosqueMediaList(
        @Query("locale") locale: String?,
        @Query("id") id: String?,
        @Query("page") page: Int
    ): Call<String>

    /**
     * Restaurant gallery, paged like the other gallery calls; a null id is omitted from the query.
     */
    @GET("category/restaurant/gallery")
    fun RestaurantMediaList(
        @Query("locale") locale: String?,
        @Query("id") id: String?,
        @Query("page") page: Int
    ): Call<String>

    @GET("category/hotel/reviews")
    fun HotelReviewList(
        @Query("locale") locale: String?,
        @Query("id") id: String?,
        @Query("page") page: Int
    ): Call<String>


    /**
     * Despite the general name, this reads theme_park reviews only.
     */
    @GET("category/theme_park/reviews")
    fun ReviewList(
        @Query("locale") locale: String?,
        @Query("id") id: String?,
        @Query("page") page: Int
    ): Call<String>

    @GET("category/restaurant/reviews")
    fun RestaurantReviewList(
        @Query("locale") locale: String?,
        @Query("id") id: String?,
        @Query("page") page: Int
    ): Call<String>


    /**
     * Form POST of locale and id to the mall like path. TourUnLike below sends the same two fields
     * to the matching unlike path, so toggling means choosing which of the two to call.
     */
    @POST("category/mall/like")
    @FormUrlEncoded
    fun TourLike(
        @Field("locale") locale: String?,
        @Field("id") id: String?
    ): Call<String>

    @POST("category/mall/unlike")
    @FormUrlEncoded
    fun TourUnLike(
        @Field("locale") locale: String?,
        @Field("id") id: String?
    ): Call<String>

    /**
     * Like and unlike for mosques follow the same two-field form as the mall pair above.
     */
    @POST("category/mosque/like")
    @FormUrlEncoded
    fun MosqueLike(
        @Field("locale") locale: String?,
        @Field("id") id: String?
    ): Call<String>

    @POST("category/mosque/unlike")
    @FormUrlEncoded
    fun MosqueUnLike(
        @Field("locale") locale: String?,
        @Field("id") id: String?
    ): Call<String>

    /**
     * Hotel like/unlike pair, with the same fields as the other category like calls.
     */
    @POST("category/hotel/like")
    @FormUrlEncoded
    fun HotelLike(
        @Field("locale") locale: String?,
        @Field("id") id: String?
    ): Call<String>

    @POST("category/hotel/unlike")
    @FormUrlEncoded
    fun HotelUnLike(
        @Field("locale") locale: String?,
        @Field("id") id: String?
    ): Call<String>

    /**
     * Theme park like/unlike pair; only the path differs from the hotel pair.
     */
    @POST("category/theme_park/like")
    @FormUrlEncoded
    fun ParkLike(
        @Field("locale") locale: String?,
        @Field("id") id: String?
    ): Call<String>

    @POST("category/theme_park/unlike")
    @FormUrlEncoded
    fun ParkUnLike(
        @Field("locale") locale: String?,
        @Field("id") id: String?
    ): Call<String>

    /**
     * Restaurant like; restaurantLike below posts the same fields to the same path.
     */
    @POST("category/restaurant/like")
    @FormUrlEncoded
    fun RestaurantLike(
        @Field("locale") locale: String?,
        @Field("id") id: String?
    ): Call<String>

    @POST("category/restaurant/unlike")
    @FormUrlEncoded
    fun RestaurantUnLike(
        @Field("locale") locale: String?,
        @Field("id") id: String?
    ): Call<String>

    /**
     * Same path and fields as RestaurantLike above, so both produce identical requests.
     */
    @POST("category/restaurant/like")
    @FormUrlEncoded
    fun restaurantLike(
        @Field("locale") locale: String?,
        @Field("id") id: String?
    ): Call<String>

    @POST("category/restaurant/unlike")
    @FormUrlEncoded
    fun restaurantUnLike(
        @Field("locale") locale: String?,
        @Field("id") id: String?
    ): Call<String>

    /**
     * Event unlike and like use the same locale/id form as the other category toggles.
     */
    @POST("category/event/unlike")
    @FormUrlEncoded
    fun EventUnLike(
        @Field("locale") locale: String?,
        @Field("id") id: String?
    ): Call<String>

    @POST("category/event/like")
    @FormUrlEncoded
    fun EventLike(
        @Field("locale") locale: String?,
        @Field("id") id: String?
    ): Call<String>

    /**
     * Check-in requests for the listed categories share one shape: a form POST of locale and id to
     * the category's check_in path.
     */
    @POST("category/hotel/check_in")
    @FormUrlEncoded
    fun HotelCheckIn(
        @Field("locale") locale: String?,
        @Field("id") id: String?
    ): Call<String>

    @POST("category/theme_park/check_in")
    @FormUrlEncoded
    fun ParkCheckIn(
        @Field("locale") locale: String?,
        @Field("id") id: String?
    ): Call<String>

    @POST("category/mall/check_in")
    @FormUrlEncoded
    fun TourCheckIn(
        @Field("locale") locale: String?,
        @Field("id") id: String?
    ): Call<String>

    @POST("category/mosque/check_in")
    @FormUrlEncoded
    fun MosqueCheckIn(
        @Field("locale") locale: String?,
        @Field("id") id: String?
    ): Call<String>

    @POST("category/restaurant/check_in")
    @FormUrlEncoded
    fun RestaurantCheckIn(
        @Field("locale") locale: String?,
        @Field("id") id: String?
    ): Call<String>

    /**
     * Detail lookups take id and category_id as query parameters. Any of them left null is dropped
     * from the URL rather than sent blank.
     */
    @GET("category/event/details")
    fun EventDetails(
        @Query("locale") locale: String?,
        @Query("id") id: String?,
        @Query("category_id") category_id: String?
    ): Call<String>

    @GET("category/mall/details")
    fun TourDetails(
        @Query("locale") locale: String?,
        @Query("id") id: String?,
        @Query("category_id") category_id: String?
    ): Call<String>

    @GET("category/mosque/details")
    fun MosqueDetails(
        @Query("locale") locale: String?,
        @Query("id") id: String?,
        @Query("category_id") category_id: String?
    ): Call<String>

    @GET("category/hotel/details")
    fun HotelDetails(
        @Query("locale") locale: String?,
        @Query("id") id: String?,
        @Query("category_id") category_id: String?
    ): Call<String>

    @GET("category/theme_park/details")
    fun ParkDetails(
        @Query("locale") locale: String?,
        @Query("id") id: String?,
        @Query("category_id") category_id: String?
    ): Call<String>

    @GET("category/restaurant/details")
    fun RestaurantDetails(
        @Query("locale") locale: String?,
        @Query("id") id: String?,
        @Query("category_id") category_id: String?
    ): Call<String>

    /**
     * Review text and rating travel as form fields, so spaces are encoded as +. rating is a
     * string, so a value of "4" is sent as rating=4 with no numeric checks here.
     */
    @POST("category/hotel/post_review")
    @FormUrlEncoded
    fun HotelPostReview(
        @Field("locale") locale: String?,
        @Field("id") id: String?,
        @Field("rating") rating: String?,
        @Field("comments") comments: String?,
        @Field("title") title: String?
    ): Call<String>

    /**
     * Same review fields as HotelPostReview, sent to the theme park path.
     */
    @POST("category/theme_park/post_review")
    @FormUrlEncoded
    fun ThemeParkPostReview(
        @Field("locale") locale: String?,
        @Field("id") id: String?,
        @Field("rating") rating: String?,
        @Field("comments") comments: String?,
        @Field("title") title: String?
    ): Call<String>

    @POST("category/mall/post_review")
    @FormUrlEncoded
    fun MallPostReview(
        @Field("locale") locale: String?,
        @Field("id") id: String?,
        @Field("rating") rating: String?,
        @Field("comments") comments: String?,
        @Field("title") title: String?
    ): Call<String>

    @POST("category/restaurant/post_review")
    @FormUrlEncoded
    fun RestaurentPostReview(
        @Field("locale") locale: String?,
        @Field("id") id: String?,
        @Field("rating") rating: String?,
        @Field("comments") comments: String?,
        @Field("title") title: String?
    ): Call<String>

    /**
     * Same path and fields as HotelPostReview, so the two produce identical requests.
     */
    @POST("category/hotel/post_review")
    @FormUrlEncoded
    fun HotelPostReviews(
        @Field("locale") locale: String?,
        @Field("id") id: String?,
        @Field("rating") rating: String?,
        @Field("comments") comments: String?,
        @Field("title") title: String?
    ): Call<String>

    /**
     * Event listing adds start_date and end_date to the usual filters. These strings are passed
     * through untouched, so their format is whatever the caller and server agree on, and a null
     * date is omitted.
     */
    @GET("category/events/listing")
    fun EventList(
        @Query("locale") locale: String?,
        @Query("category_id") category_id: String?,
        @Query("city_id") city_id: String?,
        @Query("tag_id[]") tag_id: ArrayList<Int>,
        @Query("start_date") start_date: String?,
        @Query("end_date") end_date: String?,
        @Query("page") page: Int
    ): Call<String>

    /**
     * Restaurant listing with the shared filter, tag and page query shape.
     */
    @GET("category/restaurants/listing")
    fun Restaurant(
        @Query("locale") locale: String?,
        @Query("category_id") category_id: String?,
        @Query("city_id") city_id: String?,
        @Query("tag_id[]") tag_id: ArrayList<Int>,
        @Query("page") page: Int
    ): Call<String>

    /**
     * Mall listing, using the same query shape as the other category listings.
     */
    @GET("category/malls/listing")
    fun TourList(
        @Query("locale") locale: String?,
        @Query("category_id") category_id: String?,
        @Query("city_id") city_id: String?,
        @Query("tag_id[]") tag_id: ArrayList<Int>,
        @Query("page") page: Int
    ): Call<String>


    /**
     * Password reset sends user_id as a Long via its text form, so 42L becomes user_id=42. The new
     * password goes in the form body, not the URL.
     */
    @POST("forgot/password/reset")
    @FormUrlEncoded
    fun Resetpwd(
        @Field("locale") locale: String?,
        @Field("user_id") user_id: Long,
        @Field("otp") otp: String?,
        @Field("password") password: String?
    ): Call<String>

    /**
     * Posts user_id and otp to forgot/password. forgotPwd below uses the same path with dial_code
     * and mobile instead; the two names differ only in letter case, which Kotlin treats as
     * distinct methods.
     */
    @POST("forgot/password")
    @FormUrlEncoded
    fun ForgotPwd(
        @Field("locale") locale: String?,
        @Field("user_id") user_id: String?,
        @Field("otp") otp: String?
    ): Call<String>

    /**
     * Starts the forgot-password flow from a phone number: dial_code and mobile rather than a user
     * id.
     */
    @POST("forgot/password")
    @FormUrlEncoded
    fun forgotPwd(
        @Field("locale") locale: String?,
        @Field("dial_code") dial_code: String?,
        @Field("mobile") mobile: String?
    ): Call<String>

    /**
     * OTP check for the forgot-password flow, keyed by user_id and otp.
     */
    @POST("forgot/otp/verfy")
    @FormUrlEncoded
    fun ForgotOtpVerify(
        @Field("locale") locale: String?,
        @Field("user_id") user_id: String?,
        @Field("otp") otp: String?
    ): Call<String>

    /**
     * OTP verification that also registers the device through device_id and device_type alongside
     * the code.
     */
    @POST("verify/otp")
    @FormUrlEncoded
    fun OtpVerify(
        @Field("locale") locale: String?,
        @Field("user_id") user_id: String?,
        @Field("device_id") deviceId: String?,
        @Field("device_type") deviceType: String?,
        @Field("otp") otp: String?
    ): Call<String>

    /**
     * Posts to otp/resend. ResendOTP below posts the same fields to resend/otp, a different path,
     * so the two are not interchangeable.
     */
    @POST("otp/resend")
    @FormUrlEncoded
    fun ResendOtp(
        @Field("locale") locale: String?,
        @Field("user_id") user_id: String?
    ): Call<String>

    @POST("resend/otp")
    @FormUrlEncoded
    fun ResendOTP(
        @Field("locale") locale: String?,
        @Field("user_id") user_id: String?
    ): Call<String>

    @POST("app/terms/conditions")
    @FormUrlEncoded
    fun Terms(
        @Field("locale") locale: String?
    ): Call<String>

    /**
     * Same locale-only form POST as Terms, for the privacy policy path.
     */
    @POST("app/privacy/policy")
    @FormUrlEncoded
    fun PrivacyPolicy(
        @Field("locale") locale: String?
    ): Call<String>

    @POST("app/about/us")
    @FormUrlEncoded
    fun AboutUs(
        @Field("locale") locale: String?
    ): Call<String>

    /**
     * locale is non-null here, so it is always sent. newsId is an Int and always present, while a
     * null order_by or created_at is dropped.
     */
    @GET("news/comments/listing")
    fun getNewsComments(
        @Query("locale") locale: String,
        @Query("order_by") order_by: String?,
        @Query("created_at") created_at: String?,
        @Query("news_id") newsId: Int
    ): Call<String>

    /**
     * Every parameter is non-null, so every field is always present. The comment text is sent
     * under the name description.
     */
    @POST("news/save/comments")
    @FormUrlEncoded
    fun postNewsComment(
        @Field("locale") locale: String,
        @Field("device_id") deviceId: String,
        @Field("device_type") deviceType: String,
        @Field("news_id") newsId: Int,
        @Field("description") comment: String
    ): Call<String>

    /**
     * News like and unlike take an Int id that is always sent, unlike the nullable String ids of
     * the category toggles.
     */
    @POST("news/like")
    @FormUrlEncoded
    fun likeNews(
        @Field("locale") locale: String,
        @Field("id") id: Int
    ): Call<String>

    @POST("news/unlike")
    @FormUrlEncoded
    fun unlikeNews(
        @Field("locale") locale: String,
        @Field("id") id: Int
    ): Call<String>

    /**
     * GET with id and categoryId as non-null Ints, so both always appear in the query.
     */
    @GET("news/details")
    fun getNewsDetail(
        @Query("locale") locale: String,
        @Query("id") id: Int,
        @Query("category_id") categoryId: Int
    ): Call<String>

    /**
     * The argument named cityId is sent under the news_id query name.
     */
    @GET("news/share")
    fun shareNews(
        @Query("locale") locale: String,
        @Query("device_id") device_id: String,
        @Query("device_type") device_type: String,
        @Query("news_id") cityId: Int
    ): Call<String>


    /**
     * News listing with the same optional category, city, tag and page query as the category
     * listings.
     */
    @GET("news/listing")
    fun getNewsList(
        @Query("locale") locale: String?,
        @Query("category_id") category_id: String?,
        @Query("city_id") city_id: String?,
        @Query("tag_id[]") tag_id: ArrayList<Int>,
        @Query("page") page: Int
    ): Call<String>

    @HTTP(path = "delete/post", method = "DELETE", hasBody = true)
    @FormUrlEncoded
    fun deletePost(
            @Field("locale") locale: String,
            @Field("device_id") device_id: String,
            @Field("device_type") device_type: String,
            @Field("feed_id") feedId: String
    ): Call<String>


    /**
     * Paged notifications; a null locale is omitted, while page is always sent.
     */
    @GET("notifications/listing")
    fun getNotifications(
        @Query("locale") locale: String?,
        @Query("page") page: Int
    ): Call<String>

    /**
     * Paged list of tags for the current user.
     */
    @GET("user/tags/list")
    fun getUserTagList(
        @Query("locale") locale: String,
        @Query("page") page: Int
    ): Call<String>

    /**
     * Saves tags as repeated form fields: [1, 2] becomes tag_id[]=1&tag_id[]=2 in the body. An
     * empty list leaves only locale.
     */
    @POST("user/tags/save")
    @FormUrlEncoded
    fun saveTags(
        @Field("locale") locale: String?,
        @Field("tag_id[]") tagIds: ArrayList<Int>
    ): Call<String>


    /**
     * dial_code and login_method are Ints, so a dial code is sent as a bare number, for example
     * 86, with no plus sign or leading zero. A null fcmId is omitted. agree is sent as an integer
     * flag.
     */
    @POST("login")
    @FormUrlEncoded
    fun login(
        @Field("locale") locale: String,
        @Field("mobile") mobile: String,
        @Field("dial_code") dialCode: Int,
        @Field("login_method") loginMethod: Int,
        @Field("password") password: String,
        @Field("fcm_id") fcmId: String?,
        @Field("device_id") deviceId: String,
        @Field("device_type") deviceType: String,
        @Field("agree_eula") agree: Int
    ): Call<String>


    /**
     * Registration mirrors login but adds register_method as a string plus country and user type
     * ids, all of which are sent.
     */
    @POST("register")
    @FormUrlEncoded
    fun signUp(
        @Field("locale") locale: String,
        @Field("mobile") mobile: String,
        @Field("dial_code") dialCode: Int,
        @Field("fcm_id") fcmId: String?,
        @Field("device_id") deviceId: String,
        @Field("device_type") deviceType: String,
        @Field("register_method") registerMethod: String,
        @Field("country_id") countryId: Int,
        @Field("user_type_id") userTypeId: Int,
        @Field("agree_eula") agree: Int,
        @Field("password") password: String
    ): Call<String>


    /**
     * Fetches app settings with device identifiers; all three fields are non-null.
     */
    @POST("settings")
    @FormUrlEncoded
    fun getAppSetting(
        @Field("locale") locale: String,
        @Field("device_id") device_id: String,
        @Field("device_type") device_type: String
    ): Call<String>

    /**
     * Paged company listing filtered by a type string.
     */
    @POST("company/listings")
    @FormUrlEncoded
    fun getCompanyList(
        @Field("locale") locale: String,
        @Field("device_id") device_id: String,
        @Field("device_type") device_type: String,
        @Field("type") type: String,
        @Field("page") page: Int
    ): Call<String>

    @GET("flash_banners/list")
    fun getAds(
        @Query("locale") locale: String
    ): Call<String>

    /**
     * Paged categories; a null locale is dropped from the URL.
     */
    @GET("categories/listing")
    fun getCategories(
        @Query("locale") locale: String?,
        @Query("page") page: Int
    ): Call<String>

    @GET("user/friends/list")
    fun getFriendsIds(
        @Query("locale") locale: String
    ): Call<String>

    /**
     * Friend requests are fetched with a form POST, not a GET, with page in the body.
     */
    @POST("friend/request/listings")
    @FormUrlEncoded
    fun getFriendRequests(
            @Field("locale") locale: String,
            @Field("page") page: Int
    ): Call<String>

    /**
     * term is non-null, so an empty string is still sent as term with an empty value. searchType
     * is an Int code passed straight through.
     */
    @GET("users/search")
    fun searchUser(
            @Query("locale") locale: String,
            @Query("page") page: Int,
            @Query("search_type") searchType: Int,
            @Query("term") term: String
    ): Call<String>

    /**
     * Sends locale together with an FCM token row id.
     */
    @POST("update/app/locale")
    @FormUrlEncoded
    fun getUpdateLocale(
            @Field("locale") locale: String,
            @Field("users_fcm_token_id") users_fcm_token_id: String
    ): Call<String>

    @POST("user/update/device/locale")
    @FormUrlEncoded
    fun updateLocale(
            @Field("user_fcm_token_id") user_fcm_token_id: String?,
            @Field("fcm_id") fcmId: String?,
            @Field("device_id") deviceId: String?,
            @Field("device_type") deviceType: String?,
            @Field("sound_key") sound_key: String?,
            @Field("device_type") vibrate: String?,
            @Field("device_type") app_sound: String?
    ): Call<String>

    /**
     * The target user is identified by a Long user_id plus the caller's device fields.
     */
    @POST("unfriend/user")
    @FormUrlEncoded
    fun unfriendUser(
            @Field("locale") locale: String,
            @Field("device_id") device_id: String,
            @Field("device_type") device_type: String,
            @Field("user_id") user_id: Long
    ): Call<String>

    /**
     * Follow and unfollow share this exact field set; only the path differs.
     */
    @POST("follow/user")
    @FormUrlEncoded
    fun followUser(
            @Field("locale") locale: String,
            @Field("device_id") device_id: String,
            @Field("device_type") device_type: String,
            @Field("user_id") user_id: Long
    ): Call<String>

    @POST("unfollow/user")
    @FormUrlEncoded
    fun unFollowUser(
            @Field("locale") locale: String,
            @Field("device_id") device_id: String,
            @Field("device_type") device_type: String,
            @Field("user_id") user_id: Long
    ): Call<String>

    /**
     * Send, accept and reject of friend requests all post the same four fields, keyed by the other
     * user's Long id.
     */
    @POST("send/friend/request")
    @FormUrlEncoded
    fun addFriend(
            @Field("locale") locale: String,
            @Field("device_id") device_id: String,
            @Field("device_type") device_type: String,
            @Field("user_id") user_id: Long
    ): Call<String>

    @POST("accept/friend/request")
    @FormUrlEncoded
    fun friendRequestAccept(
        @Field("locale") locale: String,
        @Field("device_id") device_id: String,
        @Field("device_type") device_type: String,
        @Field("user_id") user_id: Long
    ): Call<String>

    @POST("reject/friend/request")
    @FormUrlEncoded
    fun friendRequestReject(
            @Field("locale") locale: String,
            @Field("device_id") device_id: String,
            @Field("device_type") device_type: String,
            @Field("user_id") user_id: Long
    ): Call<String>

    /**
     * term is non-null here, whereas getFollowers takes a nullable term that is omitted when null.
     */
    @POST("friend/listings")
    @FormUrlEncoded
    fun getFriends(
        @Field("locale") locale: String,
        @Field("page") page: Int,
        @Field("term") term: String
    ): Call<String>

    @POST("follower/listings")
    @FormUrlEncoded
    fun getFollowers(
        @Field("locale") locale: String,
        @Field("page") page: Int,
        @Field("term") terms: String?
    ): Call<String>

    /**
     * trending_only is an Int flag that is always sent, for example 1. A null term is dropped.
     */
    @POST("hash/tag/listings")
    @FormUrlEncoded
    fun getHashTag(
            @Field("locale") locale: String?,
            @Field("term") term: String?,
            @Field("trending_only") trending_only: Int
    ): Call<String>

    /**
     * Check-in place suggestions for a search term.
     */
    @POST("checkin/suggestions")
    @FormUrlEncoded
    fun getPlaces(
        @Field("locale") locale: String?,
        @Field("term") term: String?
    ): Call<String>


    /**
     * userId is a single string under user_id[], so at most one value is sent. page travels as a
     * string rather than an Int.
     */
    @POST("global/suggestions")
    @FormUrlEncoded
    fun searchGlobal(
        @Field("locale") locale: String?,
        @Field("term") term: String?,
        @Field("filter") searchType: String?,
        @Field("user_id[]") userId: String?,
        @Field("page") page: String?
    ): Call<String>


    /**
     * Posts a message to the general chat; optional attachment and reply fields are left out
     * whenever null.
     */
    @POST("send/general/message")
    @FormUrlEncoded
    fun sendNewGenMsg(
        @Field("locale") locale: String,
        @Field("message_locale") messageLocale: String?,
        @Field("device_id") deviceId: String,
        @Field("device_type") deviceType: String,
        @Field("message") message: String?,
        @Field("is_attachment") is_attachment: String?,
        @Field("attachment_file") attachment_file: String?,
        @Field("file_type") file_type: String?,
        @Field("parent_id") parent_id: String?,
        @Field("parent_message") parent_message: String?
    ): Call<String>

    /**
     * Form POST that carries only locale and device fields.
     */
    @POST("feed/carts")
    @FormUrlEncoded
    fun getFeedActions(
        @Field("locale") locale: String?,
        @Field("device_id") device_id: String?,
        @Field("device_type") device_type: String?
    ): Call<String>


    /**
     * GET with only the locale query.
     */
    @GET("cnd/details")
    fun getAwsCdnDetails(
        @Query("locale") locale: String
    ): Call<String>

    /**
     * Feed listing whose filters are all optional. A null list and an empty list both add no
     * entries, so they behave the same. For example, cityIds [5] with tagIds null sends only
     * city_id[]=5 of the two. autoFilter and cityWise are dropped when null.
     */
    @POST("feed/listings")
    @FormUrlEncoded
    fun getFeeds(
        @Field("locale") locale: String,
        @Field("order_by") order_by: String?,
        @Field("publish_date") publish_date: String?,
        @Field("city_id[]") cityIds: List<Int>?,
        @Field("tag_id[]") tagIds: List<Int>?,
        @Field("user_id[]") userId: List<Long>?,
        @Field("hash_tag_id[]") hashTagId: List<String>?,
        @Field("auto_filter") autoFilter: Int?,
        @Field("city_wise") cityWise: Int?
    ): Call<String>

    /**
     * cityId is a single Int sent under city_id[], so one city at most. tagIds and userId lists
     * repeat per element.
     */
    @POST("city/feed/listings")
    @FormUrlEncoded
    fun getCityFeeds(
        @Field("locale") locale: String,
        @Field("order_by") order_by: String?,
        @Field("publish_date") publish_date: String?,
        @Field("country_id") countryId: String?,
        @Field("city_id[]") cityId: Int?,
        @Field("tag_id[]") tagIds: List<Int>?,
        @Field("user_id[]") userId: List<Long>?
    ): Call<String>

    /**
     * Creates a post from form fields. Each mediaList entry becomes its own field, named by the
     * map key, after the fixed fields before it. Retrofit throws if any key or value in the map is
     * null. type and message_locale are non-null and always sent.
     */
    @POST("submit/post")
    @FormUrlEncoded
    fun createPost(
        @Field("locale") locale: String,
        @Field("device_id") deviceId: String?,
        @Field("device_type") deviceType: String?,
        @Field("description") description: String?,
        @Field("check_in_attribute") checkInAttribute: String?,
        @Field("check_in_attribute_id") checkInAttributeId: String?,
        @Field("traveling_from_attribute") travelingFromAttribute: String?,
        @Field("traveling_from_attribute_id") travelingFromAttributeId: String?,
        @Field("traveling_to_attribute") travelingToAttribute: String?,
        @Field("traveling_to_attribute_id") travelingToAttributeId: String?,
        @Field("country_id") countryId: String?,
        @Field("city_id") cityId: String?,
        @Field("tag_id[]") tagIds: ArrayList<Int>?,
        @Field("tag_friend_id[]") tagFriendIds: ArrayList<Long>?,
        @FieldMap mediaList: HashMap<String, String>?,
        @Field("map_image") mapImage: String?,
            @Field("type") type: Int,
            @Field("message_locale") message_locale: String
    ): Call<String>


    /**
     * Category list for one city, keyed by an Int city id.
     */
    @GET("city/categories/list")
    fun getCityCategories(
            @Query("locale") locale: String,
            @Query("city_id") cityId: Int
    ): Call<String>


    /**
     * City check-in posts locale and an Int city_id.
     */
    @FormUrlEncoded
    @POST("city/check_in")
    fun checkInCity(
            @Field("locale") locale: String,
            @Field("city_id") cityId: Int
    ): Call<String>

    /**
     * Event attending and not-attending post id and type; a null type is omitted.
     */
    @POST("category/event/attending")
    @FormUrlEncoded
    fun EventAttend(
            @Field("locale") locale: String?,
            @Field("id") id: String?,
            @Field("type") type: String?
    ): Call<String>

    @POST("category/event/not_attending")
    @FormUrlEncoded
    fun EventNotAttend(
            @Field("locale") locale: String?,
            @Field("id") id: String?,
            @Field("type") type: String?
    ): Call<String>

    /**
     * City like and unlike are plain GETs with query parameters, unlike the form-POST toggles used
     * for categories.
     */
    @GET("city/like")
    fun likeCity(
            @Query("locale") locale: String,
            @Query("city_id") cityId: Int
    ): Call<String>

    @GET("city/unlike")
    fun unlikeCity(
            @Query("locale") locale: String,
            @Query("city_id") cityId: Int
    ): Call<String>


    /**
     * userId is a non-null list, but an empty list still adds no user_id[] entries. An overload
     * with the same name follows further down.
     */
    @GET("cities/list")
    fun getCities(
        @Query("locale") locale: String?,
        @Query("search_term") searchTerm: String?,
        @Query("page") page: Int,
        @Query("country_id") country_id: String?,
        @Query("city_id[]") cityId: List<Int>?,
        @Query("tag_id[]") tagIds: List<Int>?,
        @Query("user_id[]") userId : List<Long>
    ): Call<String>

    /**
     * Replies for one comment on a feed. feed_id is required, while a null commentId, order_by or
     * created_at is omitted.
     */
    @POST("feed/comment/reply/listings")
    @FormUrlEncoded
    fun getCommentReplies(
        @Field("locale") locale: String,
        @Field("order_by") order_by: String?,
        @Field("created_at") created_at: String?,
        @Field("feed_id") feed_id: String,
        @Field("feed_comment_id") commentId: String?
    ): Call<String>


    /**
     * Top-level comments for a feed, with the same optional ordering fields as the replies call.
     */
    @POST("feed/comment/listings")
    @FormUrlEncoded
    fun getFeedComments(
        @Field("locale") locale: String,
        @Field("order_by") order_by: String?,
        @Field("created_at") created_at: String?,
        @Field("feed_id") feed_id: String
    ): Call<String>

        @POST("like/feed")
        @FormUrlEncoded
        fun likeFeed(
            @Field("locale") locale: String,
            @Field("device_id") device_id: String,
            @Field("device_type") device_type: String,
            @Field("feed_id") feed_id: String
        ): Call<String>

    @DELETE("unlike/feed")
    fun unlikeFeed(
        @Query("locale") locale: String,
        @Query("device_id") device_id: String,
        @Query("device_type") device_type: String,
        @Query("feed_id") feed_id: String
    ): Call<String>

    /**
     * Posts a new feed comment; the text goes under description.
     */
    @POST("submit/feed/comment")
    @FormUrlEncoded
    fun postFeedComment(
        @Field("locale") locale: String,
        @Field("device_id") deviceId: String,
        @Field("device_type") deviceType: String,
        @Field("feed_id") feedId: String,
        @Field("description") comment: String
    ): Call<String>

    /**
     * A reply needs both the feed id and the parent feed_comment_id; all fields are non-null.
     */
    @POST("reply/feed/comment")
    @FormUrlEncoded
    fun replyComment(
        @Field("locale") locale: String,
        @Field("device_id") deviceId: String,
        @Field("device_type") deviceType: String,
        @Field("feed_id") feedId: String,
        @Field("feed_comment_id") commentId: String,
        @Field("description") comment: String
    ): Call<String>

    /**
     * Comment like is a form POST, and unlikeComment below mirrors it as a DELETE with query
     * parameters.
     */
    @POST("like/feed/comment")
    @FormUrlEncoded
    fun likeComment(
        @Field("locale") locale: String,
        @Field("device_id") device_id: String,
        @Field("device_type") device_type: String,
        @Field("feed_id") feed_id: String,
        @Field("feed_comment_id") commentId: String
    ): Call<String>

    @DELETE("unlike/feed/comment")
    fun unlikeComment(
        @Query("locale") locale: String,
        @Query("device_id") device_id: String,
        @Query("device_type") device_type: String,
        @Query("feed_id") feed_id: String,
        @Query("feed_comment_id") commentId: String
    ): Call<String>

    @POST("share/feed")
    @FormUrlEncoded
    fun shareFeed(
        @Field("locale") locale: String,
        @Field("device_id") device_id: String,
        @Field("device_type") device_type: String,
        @Field("feed_id") feed_id: String
    ): Call<String>

    /**
     * Reports a feed; the explanatory comment is optional and dropped when null.
     */
    @POST("report/feed")
    @FormUrlEncoded
    fun reportFeed(
        @Field("locale") locale: String,
        @Field("device_id") device_id: String,
        @Field("device_type") device_type: String,
        @Field("feed_id") feed_id: String,
        @Field("comment") comment: String?
    ): Call<String>

    /**
     * search_key is non-null, so an empty string is still sent.
     */
    @GET("tags/listing")
    fun getTags(
        @Query("locale") locale: String,
        @Query("search_key") search_key: String,
        @Query("page") page: Int
    ): Call<String>

    /**
     * Fetches one feed by id through a form POST.
     */
    @POST("feed/details")
    @FormUrlEncoded
    fun getFeedDetails(
        @Field("locale") locale: String,
        @Field("feed_id") feed_id: String
    ): Call<String>

    @POST("profile/details")
    @FormUrlEncoded
    fun ProfileDetails(
        @Field("locale") locale: String
    ): Call<String>


    /**
     * A PATCH with a form body. Null arguments are left out, so only the fields the caller sets
     * are sent, while locale is always present.
     */
    @PATCH("user/profile/update")
    @FormUrlEncoded
    fun updateProfile(@Field("locale") locale: String,

                      @Field("name") name: String?,

                      @Field("email") email: String?,

                      @Field("mobile") mobile: String?,

                      @Field("dial_code") dial_code: String?,

                      @Field("gender") gender: String?,

                      @Field("regional_language") regional_language: String?,

                      @Field("nationality") nationality: String?

    ):Call<String>

    /**
     * Changes the phone number with a PATCH; the user id is a Long and always sent.
     */
    @PATCH("user/update/mobile")
    @FormUrlEncoded
    fun changePhoneNo(
            @Field("locale") locale: String?,
            @Field("user_id") user_id: Long,
            @Field("dial_code") dial_code: String?,
            @Field("mobile") mobile: String?
    ): Call<String>

    /**
     * General chat history; order_by and created_at are optional and skipped when null.
     */
    @POST("general/message/listings")
    @FormUrlEncoded
    fun getGeneralMsg(
            @Field("locale") locale: String,
            @Field("device_id") device_id: String,
            @Field("device_type") device_type: String,
            @Field("order_by") order_by: String?,
            @Field("created_at") created_at: String?
    ): Call<String>

    /**
     * The argument named group_id is sent as receiver_id.
     */
    @POST("private/message/listings")
    @FormUrlEncoded
    fun getPrivateMessageListing(
            @Field("locale") locale: String,
            @Field("device_id") device_id: String,
            @Field("device_type") device_type: String,
            @Field("order_by") order_by: String?,
            @Field("created_at") created_at: String?,
            @Field("receiver_id") group_id: String
    ): Call<String>

    /**
     * Private message with many optional parts such as location, reply and attachment. Each null
     * argument is omitted, so a plain text message sends only the fields that are set.
     */
    @POST("send/private/message")
    @FormUrlEncoded
    fun sendPrivateMsg(
            @Field("locale") locale: String,
            @Field("message_locale") message_locale: String?,
            @Field("device_id") device_id: String,
            @Field("device_type") device_type: String,
            @Field("receiver_id") receiver_id: String,
            @Field("message") message: String?,
            @Field("file_type") file_type: String?,
            @Field("is_location") is_location: String?,
            @Field("latitude") latitude: String?,
            @Field("longitude") longitude: String?,
            @Field("parent_id") parent_id: String?,
            @Field("parent_user_id") parent_user_id: String?,
            @Field("parent_country_id") parent_country_id: String?,
            @Field("parent_message") parent_message: String?,
            @Field("attachment_file") attachment_file: String?,
            @Field("is_attachment") is_attachment: String?
    ): Call<String>


    /**
     * order_by is sent under the name type and created_at under the name date.
     */
    @POST("user/group/chat/history")
    @FormUrlEncoded
    fun getGroupMessageListing(
            @Field("locale") locale: String,
            @Field("device_id") device_id: String,
            @Field("device_type") device_type: String,
            @Field("type") order_by: String?,
            @Field("date") created_at: String?,
            @Field("group_id") group_id: String
    ): Call<String>

    /**
     * Group message that needs both group_id and participant_id; attachment names, location and
     * reply fields are optional.
     */
    @POST("send/message/in/group")
    @FormUrlEncoded
    fun sendGroupMessage(
            @Field("locale") locale: String,
            @Field("message_locale") messageLocale: String?,
            @Field("device_id") device_id: String,
            @Field("device_type") device_type: String,
            @Field("group_id") group_id: String,
            @Field("participant_id") participant_id: String,
            @Field("message") message: String?,
            @Field("original_attachment_name") original_attachment_name: String?,
            @Field("display_attachment_name") display_attachment_name: String?,
            @Field("file_type") file_type: String?,
            @Field("latitude") latitude: String?,
            @Field("longitude") longitude: String?,
            @Field("parent_id") parent_id: String?,
            @Field("parent_message") parent_message: String?
    ): Call<String>

    /**
     * Airport, railway and bus terminal lists share one shape, a city_id query, and differ only by
     * path.
     */
    @GET("city/airports/list")
    fun cityAirportList(
            @Query("locale") locale: String?,
            @Query("city_id") city_id: String?
    ): Call<String>

    @GET("city/railways/list")
    fun cityRailwayList(
            @Query("locale") locale: String?,
            @Query("city_id") city_id: String?
    ): Call<String>

    @GET("city/bus_terminals/list")
    fun cityBusesList(
            @Query("locale") locale: String?,
            @Query("city_id") city_id: String?
    ): Call<String>


    @GET("city/details")
    fun cityDetails(
            @Query("locale") locale: String?,
            @Query("city_id") city_id: String?
    ): Call<String>

    /**
     * Each participantId entry becomes a form field named by its key, with the Long value sent as
     * text, so a key k mapped to 15 adds k=15. Field naming is left to the caller.
     */
    @POST("user/group/create")
    @FormUrlEncoded
    fun createGroup(
            @Field("locale") locale: String?,
            @Field("group_name") groupName: String?,
            @Field("cover_image") awsImageName: String?,
            @FieldMap participantId: HashMap<String, Long>
    ): Call<String>

    /**
     * Paged list of the user's groups.
     */
    @GET("user/group/listing")
    fun getGroups(
            @Query("locale") locale: String?,
            @Query("page") page: Int
    ): Call<String>


    /**
     * User details are fetched with a form POST keyed by a Long user_id.
     */
    @FormUrlEncoded
    @POST("user/details")
    fun getFriendDetail(
        @Field("locale") locale: String?,
        @Field("user_id") userId: Long
    ): Call<String>

    @FormUrlEncoded
    @POST("user/group/details")
    fun getGroupDetail(
            @Field("locale") locale: String?,
            @Field("group_id") groupId: Long
    ): Call<String>


    /**
     * Unlike getParticipants below, this one takes no page argument.
     */
    @GET("user/group/all_participants/listing")
    fun getGroupParticipants(
            @Query("locale") locale: String?,
            @Query("group_id") groupId: Long
    ): Call<String>


    /**
     * Paged participant list for a group.
     */
    @GET("user/group/participants/listing")
    fun getParticipants(
            @Query("locale") locale: String?,
            @Query("group_id") groupId: Long,
            @Query("page") page: Int
    ): Call<String>

    @POST("recent/connected/users")
    @FormUrlEncoded
    fun getRecentConnectedUser(
        @Field("locale") locale: String?,
            @Field("device_id") device_id: String?,
            @Field("device_type") device_type: String?
    ): Call<String>

    /**
     * Paged list of friends who visited a city, keyed by an Int city id.
     */
    @GET("city/friends/visits/list")
    fun getVisitedFriends(
            @Query("locale") locale: String?,
            @Query("city_id") cityId: Int,
            @Query("page") page: Int
    ): Call<String>

    /**
     * Logout sends the device fields first and locale last; field order in the body follows
     * parameter order.
     */
    @POST("logout")
    @FormUrlEncoded
    fun logout(
            @Field("device_id") deviceId: String,
            @Field("device_type") deviceType: String,
            @Field("locale") locale: String
    ): Call<String>

    /**
     * Reports a general chat message; the reason text is required.
     */
    @POST("report/general/message/spam")
    @FormUrlEncoded
    fun reportMessage(
            @Field("locale") locale: String,
            @Field("device_id") device_id: String,
            @Field("device_type") device_type: String,
            @Field("message_id") message_id: String,
            @Field("message") message: String
    ): Call<String>

    /**
     * Group message report, which adds participant_id and group_id to the general report fields.
     */
    @POST("report/group/message/spam")
    @FormUrlEncoded
    fun reportGroupMessage(
            @Field("locale") locale: String,
            @Field("device_id") device_id: String,
            @Field("device_type") device_type: String,
            @Field("message_id") message_id: String,
            @Field("message") message: String,
            @Field("participant_id") participant_id: String,
            @Field("group_id") group_id: String
    ): Call<String>


    /**
     * Favorite and unfavorite both send the group id and the member row id under
     * chat_group_user_id.
     */
    @FormUrlEncoded
    @POST("user/group/mark/favorite")
    fun favoriteGroup(
            @Field("locale") locale: String?,
            @Field("group_id") groupId: Long,
            @Field("chat_group_user_id") groupParticipantId: Long
    ): Call<String>

    @FormUrlEncoded
    @POST("user/group/mark/unfavorite")
    fun unFavoriteGroup(
            @Field("locale") locale: String?,
            @Field("group_id") groupId: Long,
            @Field("chat_group_user_id") groupParticipantId: Long
    ): Call<String>

    /**
     * A single id is sent under the literal field name id[0], which form encoding writes as
     * id%5B0%5D followed by the value.
     */
    @POST("user/send/invitation")
    @FormUrlEncoded
    fun sendInvitation(
            @Field("locale") locale: String,
            @Field("id[0]") id: Long
    ): Call<String>

    /**
     * profileImage is a plain string field, so this request carries no file bytes.
     */
    @FormUrlEncoded
    @POST("user/profile_image/update")
    fun updateProfileImage(
            @Field("locale") locale: String,
            @Field("profile_image") profileImage: String
    ): Call<String>

    /**
     * Every field is non-null, so all eight are always present in the body.
     */
    @POST("setup/profile")
    @FormUrlEncoded
    fun setupProfile(
            @Field("locale") locale: String,
            @Field("nationality") nationality: String,
            @Field("regional_language") lang: String,
            @Field("profile_image") profileImage: String,
            @Field("name") name: String,
            @Field("email") email: String,
            @Field("device_id") deviceId: String,
            @Field("device_type") deviceType: String
    ): Call<String>

    /**
     * GET with only the locale query.
     */
    @GET("user/token/refresh")
    fun getRefreshToken(
            @Query("locale") locale: String
    ): Call<String>

    /**
     * Sends no locale. lat and lon are Doubles written via toString, so 31.23 becomes lat=31.23.
     * The relative path resolves against the same base URL as the other methods.
     */
    @GET("weather")
    fun getWeather(
            @Query("lat") lat: Double,
            @Query("lon") lon: Double,
            @Query("APPID") APPID: String
    ): Call<String>

    /**
     * The map entries are added as extra form fields after the device fields. Retrofit throws if
     * any key or value is null.
     */
    @POST("user/sync/phone_book")
    @FormUrlEncoded
    fun syncContacts(
            @Field("locale") locale: String?,
            @Field("device_id") deviceId: String?,
            @Field("device_type") deviceType: String?,
            @FieldMap map: HashMap<String, String>
    ): Call<String>

    /**
     * Shares a city identified by an Int city_id.
     */
    @POST("city/share")
    @FormUrlEncoded
    fun shareCity(
            @Field("locale") locale: String?,
            @Field("device_id") device_id: String?,
            @Field("device_type") device_type: String?,
            @Field("city_id") cityId: Int
    ): Call<String>

    /**
     * account_type is an Int code that is always sent.
     */
    @POST("user/change/account_type")
    @FormUrlEncoded
    fun changeUserType(
            @Field("locale") locale: String?,
            @Field("account_type") accountType: Int
    ): Call<String>


    @POST("feed/city/listings")
    @FormUrlEncoded
    fun getCityListing(
            @Field("locale") locale: String?,
            @Field("term") term: String?
    ): Call<String>

    /**
     * Both the company id and the rating are strings, passed through unchanged.
     */
    @POST("rate/company")
    @FormUrlEncoded
    fun rateCompany(
            @Field("locale") locale: String?,
            @Field("device_id") device_id: String?,
            @Field("device_type") device_type: String?,
            @Field("customer_company_id") customer_company_id: String?,
            @Field("rating") rating: String?
    ): Call<String>

    /**
     * rating and country_id are Ints and always sent. Each gallery entry is added as a form field
     * named by its key, after the fixed fields.
     */
    @POST("create/company")
    @FormUrlEncoded
    fun createCompany(
            @Field("locale") locale: String?,
            @Field("device_id") device_id: String?,
            @Field("device_type") device_type: String?,
            @Field("type") type: String?,
            @Field("name") name: String?,
            @Field("country_id") country_id: Int,
            @Field("registration_number") registration_number: String?,
            @Field("description") description: String?,
            @Field("logo") logo: String?,
            @Field("rating") rating: Int,
            @FieldMap gallery: HashMap<String, String>
    ): Call<String>


    /**
     * Country list, with only the locale query.
     */
    @GET("countries/list")
    fun getCountries(@Query("locale") locale: String?): Call<String>

    /**
     * Overloads the earlier getCities by parameter list. Kotlin allows this, and Retrofit parses
     * each overload as its own method.
     */
    @GET("city/country_wise/list")
    fun getCities(@Query("locale") locale: String, @Query("country_id") countryId: Int): Call<String>

}
