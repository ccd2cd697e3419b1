/*
 * Masks phone numbers and email addresses for display, replacing part of the text with asterisks.
 */
package com.vivo.util;

import android.text.TextUtils;

public class TextMasker {

    public static String maskPhone(String phone) {
        // Empty input, and anything containing @, is returned unchanged.
        if (!TextUtils.isEmpty(phone) && !phone.contains("@")) {
            try {
                int replace_length = 4;
                int phone_length = phone.length();
                // Stars cover min(4, length/2) characters, placed after the first ring_bit
                // characters. For 12345678901, 4 stars start after 3 characters, giving
                // 123****8901. For abcde, 2 stars start after 1 character, giving a**de.
                if (phone_length / 2 < replace_length) {
                    replace_length = phone_length / 2;
                }
                if (phone_length >= replace_length + 1) {
                    int ring_bit = (phone_length - replace_length) / 2;
                    StringBuilder h = new StringBuilder();
                    h.append(phone.substring(0, ring_bit));
                    for (int i = 0; i < replace_length; i++) {
                        h.append("*");
                    }
                    h.append(phone.substring(ring_bit + replace_length));
                    phone = h.toString();
                } else {
                    phone = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return phone;
            }
        }
        return phone;
    }

    public static String maskEmail(String email) {
        if (!TextUtils.isEmpty(email) && email.contains("@")) {
            try {
                String[] email_array = email.split("@");
                int repeat_count = email_array[0].length();
                if (repeat_count > 3) {
                    int realSize = repeat_count - 3;
                    if (realSize > 4) {
                        realSize = 4;
                    }
                    String h = email_array[0].substring(0, realSize) + "**" + email_array[0].substring(email_array[0].length() - 1) + "@" + email_array[1];
                    email = h;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return email;
    }

}
