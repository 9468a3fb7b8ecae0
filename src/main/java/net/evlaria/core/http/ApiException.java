package net.evlaria.core.http;

/** A request that the API answered with a status outside 200-299. */
public final class ApiException extends RuntimeException {

    private final int status;
    private final String body;

    public ApiException(int status, String body) {
        // The message holds only the status; the response text is kept apart and read through
        // body().
        super("API answered HTTP " + status);
        this.status = status;
        this.body = body;
    }

    public int status() {
        return status;
    }

    public String body() {
        return body;
    }
}
