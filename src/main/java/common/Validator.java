/*
 * Accepts an e-mail only when it is non-null and fully matches Android's EMAIL_ADDRESS pattern.
 */
package common;

import android.util.Patterns;

public class Validator {

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
