package com.browserstack.testOps;

import lombok.SneakyThrows;
import okhttp3.Response;

public class RequestException extends Exception {
    /** What failed: REQUEST when no answer came, NON_200 for an answer outside 2xx. */
    public final String kind;

    public RequestException(String message, Throwable cause, String kind) {
        super(message, cause);
        this.kind = kind;
    }

    /** Reads and closes the answer's body. */
    @SneakyThrows
    public static RequestException non200(Response response) {
        String body = response.body() == null ? "" : response.body().string();
        return new RequestException("Non-200 response " + response.code() + ": " + body, null, "NON_200");
    }
}
