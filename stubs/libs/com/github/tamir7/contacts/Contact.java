// Stand-in for com.github.tamir7.contacts.Contact: one device contact as Query.find() reads it.
package com.github.tamir7.contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only names, company and numbers; the library's Contact also has emails and addresses.
 */
public final class Contact {
    String displayName;
    String givenName;
    String familyName;
    String companyName;
    String companyTitle;
    final List<PhoneNumber> phoneNumbers = new ArrayList<>();

    public String getDisplayName() {
        return displayName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCompanyTitle() {
        return companyTitle;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }
}
