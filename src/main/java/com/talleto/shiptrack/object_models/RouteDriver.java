package com.talleto.shiptrack.object_models;

/**
 * A driver of a route, as the route-drivers reply lists them.
 */
public class RouteDriver {
}
