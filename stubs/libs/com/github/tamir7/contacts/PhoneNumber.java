// Stand-in for com.github.tamir7.contacts.PhoneNumber: one number of a device contact.
package com.github.tamir7.contacts;

public final class PhoneNumber {
    private final String number;

    PhoneNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
