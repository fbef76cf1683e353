// Stands in for the app's account endpoints: sign-up and sign-in by SMS code, profile, interests, countries, devices, upload details.
package stubs.servers;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class AccountApi extends Api {

    static final int PER_PAGE = 10;
    private static final Pattern MOBILE = Pattern.compile("\\d{5,15}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    public AccountApi(Backend backend) {
        super(backend);
        post("register", this::register);
        post("login", this::login);
        post("verify/otp", this::verifyOtp);
        post("otp/resend", this::resendOtp);
        post("resend/otp", this::resendOtp);
        patch("user/update/mobile", this::updateMobile);
        post("setup/profile", this::setupProfile);
        patch("user/profile/update", this::updateProfile);
        post("user/profile_image/update", this::updateProfileImage);
        post("user/change/account_type", this::changeAccountType);
        get("tags/listing", this::tags);
        get("categories/listing", this::categories);
        post("user/tags/save", this::saveTags);
        get("user/tags/list", this::userTags);
        get("countries/list", this::countries);
        post("user/update/device/locale", this::updateDevice);
        post("logout", this::logout);
        get("cnd/details", this::cdnDetails);
        post("user/details", this::userDetails);
        post("profile/details", this::profileDetails);
    }

    // ---- sign-up and sign-in ----

    /** Creates the account (or renews an unverified one) and texts a code. */
    Response register(Request r) {
        String mobile = mobile(r), password = password(r);
        int dial = requiredInt(r, "dial_code");
        if (r.integer("agree_eula", 0) != 1) throw Response.invalid("agree_eula", "The terms must be accepted.");
        int countryId = r.integer("country_id", 0);
        JsonObject country = countryId > 0 ? backend.country(countryId) : backend.countryByDialCode(dial);
        if (country == null) throw Response.invalid("country_id", "The selected country is invalid.");
        UserRecord u = backend.userByMobile(dial, mobile);
        if (u != null && u.mobileVerified == 1) throw Response.invalid("mobile", "The mobile has already been taken.");
        if (u == null) u = backend.newUser(dial, mobile, password);
        u.password = password;
        u.countryId = country.get("id").getAsInt();
        u.nationality = country.get("nationality").getAsString();
        u.currency = country.get("currency").getAsString();
        u.userTypeId = r.integer("user_type_id", 0);
        return codeSent(r, u);
    }

    /** Checks mobile + dial code + password, then texts a code; verify/otp signs in. */
    Response login(Request r) {
        String mobile = required(r, "mobile"), password = required(r, "password");
        UserRecord u = backend.userByMobile(requiredInt(r, "dial_code"), mobile);
        if (u == null || !u.password.equals(password))
            throw Response.invalid("mobile", "These credentials do not match our records.");
        return codeSent(r, u);
    }

    private Response codeSent(Request r, UserRecord u) {
        if (r.has("fcm_id")) u.pendingFcmId = r.str("fcm_id");
        u.locale = r.locale();
        backend.sendOtp(u);
        return Response.ok("A verification code was sent to +" + u.dialCode + " " + u.mobile + ".", idData(u));
    }

    /** Checks the code last sent; answers {data: {token, data: user}}. */
    Response verifyOtp(Request r) {
        UserRecord u = userParam(r, "user_id");
        checkOtp(r, u);
        u.otp = null;
        u.mobileVerified = 1;
        u.status = 1;
        touch(u);
        UserRecord.Device d = device(u, r.str("device_id"));
        if (r.has("device_type")) d.deviceType = r.str("device_type");
        d.fcmId = u.pendingFcmId;
        d.locale = r.locale();
        JsonObject data = new JsonObject();
        data.addProperty("token", backend.issueToken(u));
        data.addProperty("token_type", "Bearer");
        data.addProperty("users_fcm_token_id", d.id);
        data.add("data", backend.userJson(u, u));
        return Response.ok("Your mobile number is verified.", data);
    }

    /** A new code; the old one stops working. */
    Response resendOtp(Request r) {
        UserRecord u = userParam(r, "user_id");
        backend.sendOtp(u);
        return Response.ok("A new code was sent to +" + u.dialCode + " " + u.mobile + ".", idData(u));
    }

    /** Changes the number of an account being verified (or of the caller) and texts a code to the new one. */
    Response updateMobile(Request r) {
        UserRecord u = userParam(r, "user_id");
        boolean verifying = u.otp != null;
        if (r.user() != u && !verifying) throw Response.fail(r.user() == null ? 401 : 403, "Not allowed to change this number.");
        String mobile = mobile(r);
        int dial = requiredInt(r, "dial_code");
        UserRecord other = backend.userByMobile(dial, mobile);
        if (other != null && other != u) throw Response.invalid("mobile", "The mobile has already been taken.");
        u.dialCode = dial;
        u.mobile = mobile;
        u.mobileVerified = 0;
        touch(u);
        backend.sendOtp(u);
        return Response.ok("A verification code was sent to +" + dial + " " + mobile + ".", idData(u));
    }

    // ---- profile ----

    Response setupProfile(Request r) {
        UserRecord u = r.requireUser();
        String name = required(r, "name"), email = email(r, u);
        u.nationality = required(r, "nationality");
        u.regionalLanguage = required(r, "regional_language");
        u.name = name;
        u.email = email;
        if (r.has("profile_image")) u.profileImage = r.str("profile_image");
        touch(u);
        return Response.ok("Profile saved.", backend.userJson(u, u));
    }

    /** Changes only the fields sent. */
    Response updateProfile(Request r) {
        UserRecord u = r.requireUser();
        if (r.has("email")) u.email = email(r, u);
        if (r.has("mobile") || r.has("dial_code")) {
            String mobile = r.has("mobile") ? mobile(r) : u.mobile;
            int dial = r.has("dial_code") ? requiredInt(r, "dial_code") : u.dialCode;
            UserRecord other = backend.userByMobile(dial, mobile);
            if (other != null && other != u) throw Response.invalid("mobile", "The mobile has already been taken.");
            u.mobile = mobile;
            u.dialCode = dial;
        }
        if (r.has("name")) u.name = required(r, "name");
        if (r.has("gender")) u.gender = r.str("gender");
        if (r.has("regional_language")) u.regionalLanguage = r.str("regional_language");
        if (r.has("nationality")) u.nationality = r.str("nationality");
        touch(u);
        return Response.ok("Profile updated.", backend.userJson(u, u));
    }

    Response updateProfileImage(Request r) {
        UserRecord u = r.requireUser();
        u.profileImage = required(r, "profile_image");
        touch(u);
        return Response.ok("Profile image updated.", backend.userJson(u, u));
    }

    /** 1, 2 or 3 (3 = both, the default). */
    Response changeAccountType(Request r) {
        UserRecord u = r.requireUser();
        int type = requiredInt(r, "account_type");
        if (type < 1 || type > 3) throw Response.invalid("account_type", "The selected account type is invalid.");
        u.accountType = type;
        touch(u);
        return Response.ok("Account type updated.", backend.userJson(u, u));
    }

    Response userDetails(Request r) {
        return details(userParam(r, "user_id"), r.user());
    }

    Response profileDetails(Request r) {
        UserRecord u = r.requireUser();
        return details(u, u);
    }

    private Response details(UserRecord u, UserRecord viewer) {
        JsonObject data = new JsonObject();
        data.add("user", backend.userJson(u, viewer));
        data.add("tags", Response.array(userTagList(u)));
        return Response.ok("User details.", data);
    }

    // ---- interests and countries ----

    /** Interest tags whose tag or category name contains search_key, 10 a page. */
    Response tags(Request r) {
        String key = r.str("search_key") == null ? "" : r.str("search_key").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject t : backend.tags)
            if ((t.get("tag_name").getAsString() + "\n" + t.get("category_name").getAsString()).toLowerCase(Locale.ROOT).contains(key))
                hits.add(t);
        return Response.ok("Tags.", Response.page(hits, r.integer("page", 1), PER_PAGE));
    }

    Response categories(Request r) {
        return Response.ok("Categories.", Response.page(backend.categories, r.integer("page", 1), PER_PAGE));
    }

    /** Replaces the caller's interests with the tag_id[] sent (at least one, all known). */
    Response saveTags(Request r) {
        UserRecord u = r.requireUser();
        Set<Integer> ids = new LinkedHashSet<>();
        for (String s : r.list("tag_id")) {
            try {
                ids.add(Integer.parseInt(s.trim()));
            } catch (NumberFormatException e) {
                throw Response.invalid("tag_id", "The tag id must be a number.");
            }
        }
        if (ids.isEmpty()) throw Response.invalid("tag_id", "The tag id field is required.");
        for (int id : ids) if (backend.tag(id) == null) throw Response.invalid("tag_id", "The selected tag id " + id + " is invalid.");
        u.tagIds.clear();
        u.tagIds.addAll(ids);
        u.interestsAdded = 1;
        touch(u);
        return Response.ok("Interests saved.", Response.array(userTagList(u)));
    }

    Response userTags(Request r) {
        return Response.ok("Your interests.", Response.page(userTagList(r.requireUser()), r.integer("page", 1), PER_PAGE));
    }

    private List<JsonObject> userTagList(UserRecord u) {
        List<JsonObject> l = new ArrayList<>();
        for (int id : u.tagIds) l.add(backend.tag(id));
        return l;
    }

    Response countries(Request r) {
        JsonObject data = new JsonObject();
        data.add("data", Response.array(backend.countries));
        data.addProperty("total", backend.countries.size());
        return Response.ok("Countries.", data);
    }

    // ---- devices, sign-out, uploads ----

    /** Updates the device named by user_fcm_token_id or device_id (added when new). */
    Response updateDevice(Request r) {
        UserRecord u = r.requireUser();
        UserRecord.Device d = r.has("user_fcm_token_id") ? u.deviceById(r.longValue("user_fcm_token_id", -1)) : null;
        if (d == null) d = device(u, required(r, "device_id"));
        if (r.has("fcm_id")) d.fcmId = r.str("fcm_id");
        if (r.has("device_type")) d.deviceType = r.str("device_type");
        if (r.has("sound_key")) d.soundKey = r.str("sound_key");
        return Response.ok("Device updated.", deviceJson(d));
    }

    /** Ends this token and forgets the device. */
    Response logout(Request r) {
        UserRecord u = r.requireUser();
        backend.revokeToken(r.bearerToken());
        if (r.has("device_id")) u.devices.remove(u.device(r.str("device_id")));
        return Response.ok("Logged out.", null);
    }

    /** Where and how uploads go: the S3 stand-in. */
    Response cdnDetails(Request r) {
        JsonObject data = new JsonObject();
        data.addProperty("AWS_ACCESS_KEY_ID", Backend.AWS_ACCESS_KEY_ID);
        data.addProperty("AWS_SECRET_ACCESS_KEY", Backend.AWS_SECRET_ACCESS_KEY);
        data.addProperty("AWS_DEFAULT_REGION", Backend.AWS_REGION);
        data.addProperty("AWS_BUCKET", Backend.AWS_BUCKET);
        data.addProperty("AWS_URL", backend.fileUrl(""));
        return Response.ok("Upload details.", data);
    }

    // ---- helpers ----

    /** The user with user_id beside it, as register, login and the code calls answer. */
    private JsonObject idData(UserRecord u) {
        JsonObject o = backend.userJson(u, null);
        o.addProperty("user_id", u.id);
        return o;
    }

    private static void checkOtp(Request r, UserRecord u) {
        String otp = required(r, "otp");
        if (u.otp == null || !u.otp.equals(otp))
            throw Response.invalid("otp", "The code is invalid.");
    }

    private static String mobile(Request r) {
        String m = required(r, "mobile");
        if (!MOBILE.matcher(m).matches()) throw Response.invalid("mobile", "The mobile must be 5 to 15 digits.");
        return m;
    }

    private static String password(Request r) {
        String p = required(r, "password");
        if (p.length() < 6) throw Response.invalid("password", "The password must be at least 6 characters.");
        return p;
    }

    private String email(Request r, UserRecord u) {
        String e = required(r, "email");
        if (!EMAIL.matcher(e).matches()) throw Response.invalid("email", "The email must be a valid email address.");
        for (UserRecord o : backend.users())
            if (o != u && o.email.equalsIgnoreCase(e)) throw Response.invalid("email", "The email has already been taken.");
        return e;
    }

    private UserRecord.Device device(UserRecord u, String deviceId) {
        String id = deviceId == null ? "" : deviceId;
        UserRecord.Device d = u.device(id);
        if (d == null) {
            d = new UserRecord.Device();
            d.id = backend.nextId("users_fcm_token");
            d.deviceId = id;
            u.devices.add(d);
        }
        return d;
    }

    private static JsonObject deviceJson(UserRecord.Device d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("device_id", d.deviceId);
        o.addProperty("device_type", d.deviceType);
        o.addProperty("fcm_id", d.fcmId);
        o.addProperty("locale", d.locale);
        o.addProperty("sound_key", d.soundKey);
        return o;
    }

    private static void touch(UserRecord u) {
        u.updatedAt = Backend.now();
    }
}
