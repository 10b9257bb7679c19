// Replacement of the maker's MVC library, which cannot be had: the outcome of a piece of background work.
package com.velvera.jmvc;

public class Result {
    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
