// Stand-in for the User Messaging Platform consent SDK: consent is not required here and no form
// is ever available. An error of the consent flow.
package com.google.android.ump;

public class FormError {
    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
