package com.talleto.shiptrack.barcode_decoders.FedEx;

import java.util.regex.Pattern;

/**
 * Utility class that checks the validity of a FedEx PIN. We currently support ONLY the Check Digit MOD 11/10
 * pin validation algorithm.
 */
public class FedExPINCheck {
    private static final Pattern NUMERIC_REGEX_PATTERN = Pattern.compile("^\\d*$");

    /**
     * A null PIN throws here. An empty or non-numeric PIN is invalid, and any exception from the
     * check is printed and treated as invalid.
     */
    public static boolean isValid(String candidatePIN) {
        boolean valid = false;

        if ( ! candidatePIN.isEmpty())
        {
            try {
                if (NUMERIC_REGEX_PATTERN.matcher(candidatePIN).matches())
                {
                    valid = isCheckDigitMod1110Valid(candidatePIN);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return valid;
    }

    private static boolean isCheckDigitMod1110Valid(String candidatePIN)
    {
        // CHECK DIGIT MODE 11/10
        // Multiplies every digit of the pin except the last one by the associated value in the
        // sequence, read right-to-left the sequence is: 1, 3, 7 repeating. Then, it sums up the products, and
        // takes this value and mods it by 11. Finally, takes the resulting value, and mods it by ten.
        // If this resulting value is identical to the last number in the pin, it’s a valid pin.

        final int lastNumberInPin = candidatePIN.length() - 1;
        // Only the digits before the last one are weighted. A one-digit PIN weighs nothing, so "0"
        // is accepted.
        String processedPin = candidatePIN.substring(0, lastNumberInPin);
        int sum = 0;
        int lastValue = 0;

        for (int i = processedPin.length() - 1; i >= 0; i--)
        {
            int parsedDigit = Character.digit(processedPin.charAt(i), 10);

            if (parsedDigit < 0)
            {
                // Caught in isValid and reported as an invalid PIN.
                throw new NumberFormatException();
            }

            int currentValue;

            // Starting from the rightmost weighted digit, the weights cycle 1, 3, 7, 1, 3, 7 and
            // so on.
            if (lastValue == 1)
            {
                currentValue = 3;
            }
            else if (lastValue == 3)
            {
                currentValue = 7;
            }
            else
            {
                currentValue = 1;
            }

            sum += parsedDigit * currentValue;

            lastValue = currentValue;
        }

        // Worked example for "1235": 3×1 + 2×3 + 1×7 = 16, 16 % 11 = 5, 5 % 10 = 5, which matches
        // the last digit. A remainder of 10 gives 0.
        int checkDigit = (sum % 11) % 10;
        String sumPIN = Integer.toString(checkDigit);

        // checkDigit is always a single digit, so this compares only the last character.
        return candidatePIN.endsWith(sumPIN);
    }

    private FedExPINCheck()
    {
        //  Suppress default constructor for noninstantiability
    }
}
