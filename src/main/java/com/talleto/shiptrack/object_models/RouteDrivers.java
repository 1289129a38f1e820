/*
 * A named list type of RouteDriver entries, adding no members.
 */
package com.talleto.shiptrack.object_models;

import java.util.ArrayList;

public class RouteDrivers extends ArrayList<RouteDriver> {
}
