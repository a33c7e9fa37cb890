/*
 * Exposes a RetryPolicy as an IRetryPolicy by forwarding the retry count and timeout reads.
 * getPolicy hands back the wrapped policy unchanged.
 */
package com.branevel.core.network;

import com.branevel.core.volley.RetryPolicy;

final class RetryPolicyWrapper<RP extends RetryPolicy> implements IRetryPolicy<RP> {
    private RP policy;

    public RetryPolicyWrapper(RP retryPolicy) {
        policy = retryPolicy;
    }

    @Override
    public final int getCurrentRetryCount() {

        return this.policy.getCurrentRetryCount();

    }

    @Override
    public final int getCurrentTimeout() {

        return this.policy.getCurrentTimeout();

    }

    @Override
    public final RP getPolicy() {

        return this.policy;

    }
}
