// Stands in for the app's REST backend: one account as the server keeps it (the app's User model plus server-only fields).
package stubs.servers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class UserRecord {

    /** One signed-in device (the server's "users_fcm_token" row). */
    public static final class Device {
        public long id;
        public String deviceId = "", deviceType = "", fcmId = "", locale = "en", soundKey = "";
    }

    public final long id;
    public int userTypeId, countryId, status, interestsAdded, dialCode, accountType = 3, mobileVerified;
    public String profileImage = "", name = "", regionalLanguage = "", gender = "", email = "", mobile = "",
            nationality = "", currency = "", createdAt, updatedAt, locale = "en";
    public String password;
    /** The code last sent by SMS, until it verifies the number. */
    public String otp;
    /** The fcm_id given at register/login, kept for the device that verification signs in. */
    public String pendingFcmId = "";
    public final Set<Integer> tagIds = new LinkedHashSet<>();
    public final List<Device> devices = new ArrayList<>();

    UserRecord(long id, String now) {
        this.id = id;
        this.createdAt = now;
        this.updatedAt = now;
    }

    public Device device(String deviceId) {
        for (Device d : devices) if (d.deviceId.equals(deviceId)) return d;
        return null;
    }

    public Device deviceById(long id) {
        for (Device d : devices) if (d.id == id) return d;
        return null;
    }
}
