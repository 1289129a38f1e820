package com.talleto.shiptrack.utilities.AWS;

import android.content.Context;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

/**
 * Holds the app-wide AWS clients. One instance is stored statically and shared, and
 * DynamoNoSQLHelper reads its mapper when a helper is constructed.
 */
public class AWSMobileClient {

    /**
     * Tag string for logging.
     */
    private static final String LOG_TAG = AWSMobileClient.class.getSimpleName();

    /**
     * Internal application context reference.
     */
    private final Context context;

    /**
     * Singleton instance of AWS Mobile Client.
     */
    private static AWSMobileClient instance;

    /**
     * Configuration for clients.
     */
    private ClientConfiguration clientConfiguration;

    /**
     * Identity manager used to maintain user sign-in status.
     */
    private IdentityManager identityManager;

    /**
     * SDK Client to sync data on Cognito Identity Pools.
     */
    private CognitoSyncManager syncManager;

    /**
     * SDK Client to access DynamoDB without helper class mapping
     */
    private AmazonDynamoDBClient dynamoDBClient;

    /**
     * SDK Client to access DynamoDB and map objects.
     */
    private DynamoDBMapper dynamoDBMapper;

    public IdentityManager getIdentityManager() {
        return this.identityManager;
    }

    public CognitoSyncManager getSyncManager() {
        return this.syncManager;
    }

    public AmazonDynamoDBClient getDynamoDBClient() {
        return this.dynamoDBClient;
    }

    public DynamoDBMapper getDynamoDBMapper(){
        return this.dynamoDBMapper;
    }

    /**
     * Hidden to avoid multiple instances.
     */
    private AWSMobileClient(final Context context,
                        final String cognitoIdentityPoolId,
                        final Regions cognitoRegion,
                        final IdentityManager identityManager,
                        final ClientConfiguration configuration) {

        // identityManager must be non-null because both SDK clients below take their credentials
        // provider from it. Both also share this one ClientConfiguration.
        this.context = context;
        this.identityManager = identityManager;
        this.clientConfiguration = configuration;

        // Initialize sync client.
        this.syncManager = new CognitoSyncManager(context, cognitoRegion,
                identityManager.getCredentialsProvider(), clientConfiguration);

        // Initialize DynamoDB Client and Mapper
        this.dynamoDBClient = new AmazonDynamoDBClient(identityManager.getCredentialsProvider(), clientConfiguration);
        // The mapper wraps the client created on the line above, so it must be created after it.
        this.dynamoDBMapper = new DynamoDBMapper(this.dynamoDBClient);
    }

    /**
     * Sets the singleton instance of the client.
     * @param client the client to set as the instance.
     */
    public static void setDefaultMobileClient(final AWSMobileClient client) {
        // Replaces any existing instance. Passing null clears it, so the next
        // initializeMobileClientIfNecessary call builds a fresh one.
        instance = client;
    }

    /**
     * Gets the singleton instance of the client.
     * @return the singleton instance of the client, or null if it was not previously set.
     */
    public static AWSMobileClient defaultMobileClient() {
        return instance;
    }

    /**
     * Initializes basic mobile client.
     * @param context application context.
     */
    public static void initializeMobileClientIfNecessary(final Context context) {
        // Only the first call builds clients. Later calls keep the existing instance, even when
        // given a different context.
        if (AWSMobileClient.defaultMobileClient() == null) {
            Log.d(LOG_TAG, "Initializing AWS Mobile Client...");
            final ClientConfiguration clientConfiguration = new ClientConfiguration();
            // Set before the configuration is handed to IdentityManager and the builder, so every
            // client built from it carries this user agent.
            clientConfiguration.setUserAgent(AWSConfiguration.AWS_MOBILEHUB_USER_AGENT);

            final IdentityManager identityManager = new IdentityManager(
                    context, clientConfiguration);

            final AWSMobileClient awsMobileClient = new AWSMobileClient.Builder(context)
                    .withCognitoRegion(AWSConfiguration.AMAZON_COGNITO_REGION)
                    .withCognitoIdentityPoolID(AWSConfiguration.AMAZON_COGNITO_IDENTITY_POOL_ID)
                    .withIdentityManager(identityManager)
                    .withClientConfiguration(clientConfiguration)
                    .build();

            AWSMobileClient.setDefaultMobileClient(awsMobileClient);
        }
        // Logged whether or not a new client was built.
        Log.d(LOG_TAG, "AWS Mobile Client is OK");
    }

    /**
     * Builder class to use in constructing instances of the AWS Mobile Client.
     */
    public static class Builder {

        private Context applicationContext;
        private String cognitoIdentityPoolID;
        private Regions cognitoRegion;
        private IdentityManager identityManager;
        private ClientConfiguration clientConfiguration;

        /**
         * Constructs a new Builder.
         * @param context Android context.
         */
        public Builder(final Context context) {
            // Keeps the application context rather than the caller's, so the static singleton does
            // not hold on to a short-lived context such as an activity.
            this.applicationContext = context.getApplicationContext();
        }

        /**
         * Sets the Cognito identity pool ID.
         * @param cognitoIdentityPoolID the identity pool ID.
         * @return the Builder instance.
         */
        public Builder withCognitoIdentityPoolID(final String cognitoIdentityPoolID) {
            this.cognitoIdentityPoolID = cognitoIdentityPoolID;
            return this;
        }

        /**
         * Sets the Cognito region.
         * @param cognitoRegion the Cognito region.
         * @return the Builder instance.
         */
        public Builder withCognitoRegion(Regions cognitoRegion) {
            this.cognitoRegion = cognitoRegion;
            return this;
        }

        /**
         * Sets the identity manager.
         * @param identityManager the identity manager.
         * @return the Builder instance.
         */
        public Builder withIdentityManager(final IdentityManager identityManager) {
            this.identityManager = identityManager;
            return this;
        }

        /**
         * Sets the client configuration.
         * @param clientConfiguration the client configuration.
         * @return the Builder instance.
         */
        public Builder withClientConfiguration(final ClientConfiguration clientConfiguration) {
            this.clientConfiguration = clientConfiguration;
            return this;
        }

        /**
         * Builds a new instance of the AWS Mobile Client from the resources provided.
         * @return the AWS Mobile Client instance.
         */
        public AWSMobileClient build() {
            // No field is checked here. A missing identity manager throws inside the constructor
            // when its credentials provider is requested.
            return new AWSMobileClient(applicationContext, cognitoIdentityPoolID, cognitoRegion, identityManager, clientConfiguration);
        }
    }
}
