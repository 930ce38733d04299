/*
 * Filled from route_fees entries. FeeDueTest expects a route from June to September at 50 to add 4
 * x 50 = 200.
 */
package com.renlevo.school.data;

/** A transport route assignment; created and deleted are "yyyy-MM-dd" dates. */
public class RouteFees {
    private double fare_amount;
    private String route_create;
    private String route_delete;

    public double getFareAmount() { return fare_amount; }
    public String getRouteCreate() { return route_create; }
    public String getRouteDelete() { return route_delete; }
}
