/*
 * Adapts a Request to the IRequest interface by forwarding each call to the wrapped request. The
 * constructor rejects a request whose URL is null or empty. Setters change the wrapped request and
 * return this wrapper so calls can be chained. The header and body getters catch AuthFailureError,
 * pass it to CaughtExceptionManager and then return null. Retry policies go out wrapped in
 * RetryPolicyWrapper and come back in unwrapped through getPolicy.
 */
package com.branevel.core.network;

import com.cipher.runtime.CharPairCipher;
import com.branevel.core.Exceptions.CaughtExceptionManager;
import com.branevel.core.async.ICallback;
import com.branevel.core.volley.AuthFailureError;
import com.branevel.core.volley.Request;

import java.util.Map;

class NetworkRequestWrapper<T> implements IRequest {

    /**
     * The four key chars are passed together, in this order, to CharPairCipher.decrypt for every
     * char pair.
     */
    private static char cipherKey1 = '\u1aa4';
    private static char cipherKey2 = '\ufada';
    private static char cipherKey3 = '\u7cc0';
    private static char cipherKey4 = '\u3891';

    private final Request<T> request;

    /**
     * The field is assigned before the checks, so a null request fails with a NullPointerException
     * from getUrl. A null URL throws NullPointerException, and an empty one throws
     * IllegalArgumentException.
     */
    NetworkRequestWrapper(Request<T> request) throws NullPointerException {
        this.request = request;
        if (request.getUrl() == null)
            throw new NullPointerException(decodeString("").intern());
        if (request.getUrl().length() == 0) {
            throw new IllegalArgumentException(decodeString("").intern());
        }

    }

    // Decrypts the text two chars at a time; the first decrypted char holds the length.
    private static String decodeString(String encoded) {
        char[] source = encoded == null ? null : encoded.toCharArray();
        char[] decoded = new char[source.length];
        char[] pair = new char[2];
        // Reads index + 1 on each step, so the input length must be even.
        for (int index = 0; index < source.length; index += 2) {
            pair[0] = source[index];
            pair[1] = source[index + 1];
            CharPairCipher.decrypt(pair, cipherKey1, cipherKey2, cipherKey3, cipherKey4);
            decoded[index] = pair[0];
            decoded[index + 1] = pair[1];
        }
        // Skips the length char at position 0 and takes decoded[0] chars after it; for example, if
        // decoded[0] is 3, positions 1 to 3 are returned.
        return new String(decoded, 1, decoded[0]);
    }

    public Request<T> getWrappedRequest() {

        return request;

    }

    @Override
    public boolean shouldCache() {

        return request.shouldCache();
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        try {
            // Callers must expect null here, because an auth failure is only reported and not
            // rethrown.
            return request.getHeaders();
        } catch (AuthFailureError authFailureError) {
            CaughtExceptionManager.handleException(authFailureError);
        }
        return null;
    }

    @Override
    public String getRequestBodyContentType() {

        return request.getBodyContentType();

    }

    @Override
    public byte[] getRequestBody() {
        try {
            // An auth failure is reported and yields null, the same as the headers getter.
            return request.getBody();
        } catch (AuthFailureError authFailureError) {
            CaughtExceptionManager.handleException(authFailureError);
        }
        return null;
    }

    @Override
    public int getRequestSequence() {

        return request.getSequence();

    }

    @Override
    public int getTimeoutMs() {

        return request.getTimeoutMs();

    }

    @Override
    public int getRequestTrafficStatsTag() {

        return request.getTrafficStatsTag();

    }

    @Override
    public boolean isRequestCanceled() {

        return request.isCanceled();

    }

    @Override
    public String getRequestCacheKey() {

        return request.getCacheKey();

    }

    @Override
    public IRequest<?, ?> setRequestSequence(int sequenceNumber) {
        // Returning this lets sequence, cache, tag and retry policy setters be chained.
        request.setSequence(sequenceNumber);

        return this;
    }

    @Override
    public IRequest<?, ?> setRequestShouldCache(boolean shouldCache) {
        request.setShouldCache(shouldCache);

        return this;
    }

    @Override
    public IRequest<?, ?> setRequestTag(Object tag) {
        request.setTag(tag);

        return this;
    }

    @Override
    public IRequest<?, ?> setRequestRetryPolicy(IRetryPolicy retryPolicy) {
        // Stores the underlying RetryPolicy rather than the IRetryPolicy wrapper, so a null
        // argument fails here.
        request.setRetryPolicy(retryPolicy.getPolicy());

        return this;
    }

    @Override
    public void setErrorCallback(final ICallback errorCallback) {
// Only SimpleGenericRequest accepts an error callback; for any other request type the callback is
// silently dropped.
if(request instanceof SimpleGenericRequest) {
    ((SimpleGenericRequest) request).setErrorCallback(errorCallback);
}
    }

    @Override
    public IRetryPolicy getRetryPolicy() {

        // Builds a new wrapper on each call around whatever policy the request holds at that
        // moment.
        return new RetryPolicyWrapper(request.getRetryPolicy());
    }

    @Override
    public void cancelRequest() {
        request.cancel();
    }

    @Override
    public Object getRequestTag() {

        return request.getTag();

    }

    @Override
    public Object getRequest() {

        // Gives the same object as getWrappedRequest, only typed as Object for the interface.
        return getWrappedRequest();

    }
}
