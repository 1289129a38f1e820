/*
 * Builds a Cognito caching credentials provider from the identity pool and region in
 * AWSConfiguration, with the given context and client configuration. It is built once in the
 * constructor, so every call to getCredentialsProvider returns that same instance.
 */
package com.talleto.shiptrack.utilities.AWS;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;

/**
 * Holds the Cognito credentials provider that the AWS clients sign their requests with.
 */
public class IdentityManager {
    private final CognitoCachingCredentialsProvider credentialsProvider;

    public IdentityManager(final Context context, final ClientConfiguration clientConfiguration) {
        this.credentialsProvider = new CognitoCachingCredentialsProvider(context,
                AWSConfiguration.AMAZON_COGNITO_IDENTITY_POOL_ID, AWSConfiguration.AMAZON_COGNITO_REGION,
                clientConfiguration);
    }

    public CognitoCachingCredentialsProvider getCredentialsProvider() {
        return this.credentialsProvider;
    }
}
