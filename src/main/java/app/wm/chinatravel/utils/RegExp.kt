package app.wm.chinatravel.utils

/**
 * Form field checks. Every check trims the value first.
 */
class RegExp {
    companion object {
        private val EMAIL = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")
        /** Latin letters, single spaces between words. */
        private val NAME = Regex("^[A-Za-z]+( [A-Za-z]+)*$")
        /** The number without its dial code: 7 to 15 digits. */
        private val PHONE = Regex("^[0-9]{7,15}$")

        /** True when the value is null, empty or only whitespace. */
        fun chkEmpty(value: String?): Boolean {
            return value == null || value.trim().isEmpty()
        }

        fun isValidEmail(email: String?): Boolean {
            return email != null && EMAIL.matches(email.trim())
        }

        fun isValidNAME(name: String?): Boolean {
            return name != null && NAME.matches(name.trim())
        }

        fun isValidPhone(phone: String?): Boolean {
            return phone != null && PHONE.matches(phone.trim())
        }
    }
}
