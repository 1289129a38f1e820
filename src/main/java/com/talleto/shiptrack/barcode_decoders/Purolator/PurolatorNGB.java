/*
 * Decodes 34-digit Purolator NGB barcodes, in which letters are carried as two-digit pairs that
 * digitToLetter converts. isValid accepts a code only if it is all digits, has a decodable postal
 * code in its first nine digits and yields a non-empty PIN. getNGBPostalCode and extractPin return
 * an empty string rather than null on failure, and the emptiness checks rely on that.
 */
package com.talleto.shiptrack.barcode_decoders.Purolator;

import com.talleto.shiptrack.barcode_decoders.BarcodeExtractor;

import java.text.NumberFormat;
import java.text.ParsePosition;

public class PurolatorNGB implements BarcodeExtractor {
    @Override
    public boolean isValid(String code) {
        // The length and numeric checks come first and && short-circuits, so the later substring
        // and Integer.parseInt calls only see 34-digit strings.
        return
                code.length() == 34
                && isNumeric(code)
                && !stringIsNilOrEmpty(getNGBPostalCode(code))
                && !stringIsNilOrEmpty(extractPin(code));
    }

    /*
     * The PIN is either three letter-encoded digit pairs followed by nine digits, or, when the
     * digit at index 9 is '9', a run of digits whose length is given by the digit at index 10.
     */
    @Override
    public String extractPin(String code) {
        String pin="";
        String SR_Number="";

        if (code.length() == 34) {
            // When index 9 is not 9, the pairs at 9-10, 11-12 and 13-14 become letters, followed
            // by the digits at 15 to 23. e.g. 010203 then 123456789 gives ABC123456789. A pair
            // outside 01-52 leaves the PIN empty.
            if (!code.substring(9,10).equals("9")) {
                String SR1_PART1 = digitToLetter(code.substring(9,11)); // Convert number to ISO character
                if (!SR1_PART1.equals("")) {
                    String SR1_PART2 = digitToLetter(code.substring(11,13));
                    if (!SR1_PART2.equals("")) {
                        String SR1_PART3 = digitToLetter(code.substring(13,15));
                        if (!SR1_PART3.equals("")) {
                            SR_Number = SR1_PART1 + SR1_PART2 + SR1_PART3;
                            pin = SR_Number + code.substring(15,24);
                        }
                    }
                }
            } else {
                // The digit at index 10 sets the length: n from 1 to 5 takes 8 + n digits starting
                // at index 11; 0, 6, 7, 8 or 9 match no case and leave the PIN empty.
                int SR_NumberPartCount = Integer.parseInt(code.substring(10,11));

                switch (SR_NumberPartCount) {
                    case 1:
                        SR_Number = code.substring(11,20);
                        pin = SR_Number;
                        break;
                    case 2:
                        SR_Number = code.substring(11,21);
                        pin = SR_Number;
                        break;
                    case 3:
                        SR_Number = code.substring(11,22);
                        pin = SR_Number;
                        break;
                    case 4:
                        SR_Number = code.substring(11,23);
                        pin = SR_Number;
                        break;
                    case 5:
                        SR_Number = code.substring(11,24);
                        pin = SR_Number;
                        break;
                }
            }
        }

        return pin;
    }

    public String getNGBPostalCode(String code) {

        StringBuilder postalCode = new StringBuilder();

        /*
        * A "170170170" prefix is a non-blank postal code that is not actually set.
        * So just verify if this is the case and don't even try to interpret it.
        */
        if (code.length() >= 9)
        {
            // The layout is letter pair, digit, letter pair, digit, letter pair, digit, e.g.
            // 011021031 gives A1B1C1.
            if (!code.substring(0,9).equals("170170170"))
            {
                postalCode.append(digitToLetter(code.substring(0,2)));
                postalCode.append(code.substring(2,3));
                postalCode.append(digitToLetter(code.substring(3,5)));
                postalCode.append(code.substring(5,6));
                postalCode.append(digitToLetter(code.substring(6,8)));
                postalCode.append(code.substring(8,9));

                // The length reaches 6 only if all three pairs decoded, since a failed pair
                // appends nothing.
                if (postalCode.length() == 6)
                {
                    return postalCode.toString();
                }
                else {
                    return "";
                }
            }
        }

        return "";
    }

    private Boolean stringIsNilOrEmpty(String string) {
        if (string == null || string.isEmpty()) {
            return true;
        }

        return false;
    }

    private Boolean isNumeric(String str) {
        if (stringIsNilOrEmpty(str)) {
            return false;
        }
        // Uses the default locale's NumberFormat; the string counts as numeric only if parsing
        // consumes every character, which parse reports through pos rather than by throwing.
        NumberFormat formatter = NumberFormat.getInstance();
        ParsePosition pos = new ParsePosition(0);
        formatter.parse(str, pos);
        return str.length() == pos.getIndex();
    }

    private String digitToLetter(String digit) {
        String letter = "";
        // The input is a two-digit pair; 01-26 gives A-Z, 27-52 gives a-z, and 00 or 53-99 gives
        // an empty string.
        int number = Integer.parseInt(digit);
        if (number > 0 && number <= 26) {
            letter = String.valueOf((char) ('A' + (number -1)));
        } else if (number > 26 && number <= 52) {
            letter = String.valueOf((char) ('a' + (number - 27)));
        }

        return letter;
    }
}
