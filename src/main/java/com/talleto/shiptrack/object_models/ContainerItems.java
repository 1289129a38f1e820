/*
 * Gives a list of BatchShipmentItem values its own named type.
 */
package com.talleto.shiptrack.object_models;

import java.util.ArrayList;

public class ContainerItems extends ArrayList<BatchShipmentItem> {
}
