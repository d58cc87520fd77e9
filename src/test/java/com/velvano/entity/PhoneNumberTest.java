package com.velvano.entity;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The sign-up, profile and number dialogs accept what PhoneNumber.tryCreate accepts (null means
 * "not a valid phone number"), and send its digits.
 */
public class PhoneNumberTest {

    @Test
    public void acceptsFormattedNumbersAsTheirDigits() {
        PhoneNumber number = PhoneNumber.tryCreate(" (555) 123-4567 ");
        assertEquals("5551234567", number.getUnformatted());
        assertEquals("(555) 123-4567", number.getFormatted());
        assertEquals(" (555) 123-4567 ", number.getFullNumber());
        assertEquals("15551234567", PhoneNumber.tryCreate("+1 555.123.4567").getUnformatted());
        assertEquals("tel:+15551234567", PhoneNumber.valueOf("555/123 4567").toTELUrl());
    }

    @Test
    public void rejectsWhatIsNotAPhoneNumber() {
        for (String text : new String[] { null, "", "   ", "12345", "555-CALL-NOW", "ana@mail.example", "1234567890123456789012" }) {
            assertNull(text, PhoneNumber.tryCreate(text));
        }
        try {
            PhoneNumber.create("12-34");
            fail();
        } catch (PhoneNumberFormatException e) {
            assertEquals("invalid number", e.getMessage());
        }
    }
}
