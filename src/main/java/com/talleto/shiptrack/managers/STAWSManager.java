/*
 * Lazily creates one shared STAWSManager. On construction it initializes the AWS mobile client
 * with the application context, then builds the DynamoDB address book helper that it exposes.
 */
package com.talleto.shiptrack.managers;

import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.utilities.AWS.AWSMobileClient;
import com.talleto.shiptrack.utilities.AWS.DynamoNoSQLAddressBookHelper;

public class STAWSManager {
    private static volatile STAWSManager instance;
    private static volatile STAWSManager singleInstance;

    private DynamoNoSQLAddressBookHelper addressBookDDBService;

    private STAWSManager() {
        AWSMobileClient.initializeMobileClientIfNecessary(ShiptrackApp.getAppContext());

        this.addressBookDDBService = new DynamoNoSQLAddressBookHelper();
    }

    /**
     * Double-checked locking on the volatile field, so the constructor and its client
     * initialization run once.
     */
    public static final STAWSManager getInstance() {
        if (instance == null) {
            synchronized (STAWSManager.class) {
                if(instance == null) {
                    instance = new STAWSManager();
                }
            }
        }

        return instance;
    }

    public DynamoNoSQLAddressBookHelper getAddressBookDDBService() {
        return this.addressBookDDBService;
    }
}
