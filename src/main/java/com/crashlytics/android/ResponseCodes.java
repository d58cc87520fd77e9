package com.crashlytics.android;

final class ResponseCodes {
    static final int SUCCESS = 0;
    static final int FAILURE = 1;

    // Any 2xx status is a success.
    static int validate(int httpStatus) {
        return (httpStatus >= 200 && httpStatus <= 299) ? SUCCESS : FAILURE;
    }
}
