/*
 * Maps Route objects to and from rows of the Routes SQLite table. It supplies the AbstractDAO base
 * class with the table name, the Code primary key and the column values for each route. saveRoutes
 * flattens a DispatchConfiguration's hubs into one list, tagging each route with its hub's code,
 * and saves them together. getRoutesFromHubCode reads back one hub's routes, ordered by
 * description, building each through getRouteFromCursor. getTableCreationQueryString supplies the
 * matching schema.
 */
package com.talleto.shiptrack.object_daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talleto.shiptrack.managers.STSQLManager;
import com.talleto.shiptrack.object_models.DispatchConfiguration;
import com.talleto.shiptrack.object_models.Hub;
import com.talleto.shiptrack.object_models.Route;

import java.util.ArrayList;

public class RouteDAO extends AbstractDAO {

    public static final String TABLE_NAME = "Routes";
    private static final String CODE = "Code";
    private static final String DESCRIPTION = "Description";
    private static final String ROUTE_TYPE = "RouteType";
    private static final String BLOCKS_REFRESH = "BlocksRefresh";
    private static final String ACTIVE = "Active";
    private static final String ASSIGNED = "Assigned";
    private static final String EQUIPMENT = "Equipment";
    private static final String HUB = "Hub";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getPrimaryKey() {
        return CODE;
    }

    @Override
    public String getPrimaryKeyValue(Object object) {
        // A null object yields a null key instead of throwing. Any non-null object must be a
        // Route, or the cast throws ClassCastException.
        if ( object != null ) {
            return ((Route) object).getCode();
        } else {
            return null;
        }
    }

    @Override
    public ContentValues getContentValues(Object object) {
        if ( object != null ) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(CODE, ((Route) object).getCode());
            contentValues.put(DESCRIPTION, ((Route) object).getDescription());
            // todo route type
            // todo equipment
            contentValues.put(BLOCKS_REFRESH, ((Route) object).isBlockRefreshOnMobile());
            // Boolean values go into the INTEGER columns, where SQLite keeps them as 1 or 0.
            contentValues.put(ASSIGNED, ((Route) object).isAssigned());
            contentValues.put(ACTIVE, ((Route) object).isActive());
            // The hub code is the one saveRoutes stamped on the route. getRoutesFromHubCode
            // filters on this column.
            contentValues.put(HUB, ((Route) object).getHubCode());

            return contentValues;
        } else {
            return null;
        }
    }

    public void saveRoutes(DispatchConfiguration dispatchConfiguration) {

        ArrayList<Object> routes = new ArrayList<>();

        for (Hub hub : dispatchConfiguration.getHubs()) {
            for (Route route : hub.getRoutes()) {
                // The Route is changed in place. This hub code is what later links its row to the
                // hub.
                route.setHubCode(hub.getCode());
                routes.add(route);
            }
        }

        // Routes from every hub go to the base class in a single saveMultiple call.
        saveMultiple(routes);
    }

    public ArrayList<Route> getRoutesFromHubCode(String hubCode) {

        ArrayList<Route> routes = new ArrayList<>();
        SQLiteDatabase db = STSQLManager.getInstance().openWritableDatabase();

        final String query ="SELECT * FROM " + TABLE_NAME + " WHERE " + HUB + " = ? ORDER BY " + DESCRIPTION + " ASC";
        // hubCode is bound as a query argument rather than concatenated into the SQL.
        Cursor cursor = db.rawQuery(query, new String[]{hubCode});

        try {
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // never runs and an empty list is returned.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                Route route = getRouteFromCursor(cursor);
                routes.add(route);

                cursor.moveToNext();
            }

        } finally {
            // The cursor is closed even if building a Route throws.
            cursor.close();
        }
        STSQLManager.getInstance().closeDatabase();

        return routes;
    }

    private Route getRouteFromCursor(Cursor cursor) {

        // Only Code and Description are read back. A null column becomes an empty string, so these
        // two Route fields are never null.
        return new Route(
                (cursor.getString(cursor.getColumnIndex(CODE)) != null ? cursor.getString(cursor.getColumnIndex(CODE)) : ""),
                (cursor.getString(cursor.getColumnIndex(DESCRIPTION)) != null ? cursor.getString(cursor.getColumnIndex(DESCRIPTION)) : "")
        );
    }

    public static String getTableCreationQueryString() {
        // IF NOT EXISTS means running this against a database that already has the table leaves
        // the table as it is.
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +

                CODE + " TEXT PRIMARY KEY, " +
                DESCRIPTION + " TEXT, " +
                ROUTE_TYPE + " TEXT, " +
                BLOCKS_REFRESH + " INTEGER, " +
                ACTIVE + " INTEGER, " +
                ASSIGNED + " INTEGER, " +
                EQUIPMENT + " TEXT, " +
                HUB + " TEXT)";
    }
}
