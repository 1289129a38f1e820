/*
 * Holds the fixed settings AWSMobileClient reads when it builds its default client: the user agent
 * for the shared ClientConfiguration, and the Cognito identity pool ID and region passed to its
 * Builder.
 */
package com.talleto.shiptrack.utilities.AWS;

import com.amazonaws.regions.Regions;

public class AWSConfiguration {
    // AWS Mobile Hub project constants
    public static final String     AWS_MOBILEHUB_USER_AGENT                          = "MobileHub YOUR_MOBILEHUB_PROJECT_ID aws-my-sample-app-android-v0.7";
    public static final String     AMAZON_COGNITO_IDENTITY_POOL_ID                   = "us-east-1:YOUR_IDENTITY_POOL_ID";
    /**
     * The Builder passes this region on to the CognitoSyncManager created in the client
     * constructor.
     */
    public static final Regions    AMAZON_COGNITO_REGION                             = Regions.US_EAST_1;
    public static final String     AMAZON_S3_USER_FILES_BUCKET                       = "shiptrack-userfiles-mobilehub-714706793";
}
