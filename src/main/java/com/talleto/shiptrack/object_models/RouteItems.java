/*
 * A named list type of RouteItem entries, adding no members.
 */
package com.talleto.shiptrack.object_models;

import java.util.ArrayList;

public class RouteItems extends ArrayList<RouteItem> {
}
