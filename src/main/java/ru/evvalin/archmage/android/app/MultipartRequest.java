/*
 * Request subclass that adds nothing, and both of its constructors pass straight to Request's.
 */
package ru.evvalin.archmage.android.app;

public class MultipartRequest extends Request {
    public MultipartRequest(boolean ignoreInStack) {
        super(ignoreInStack);
    }

    public MultipartRequest() {
        super();
    }
}
