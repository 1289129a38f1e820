/*
 * Checks HubDAO's save and delete against Robolectric's SQLite database, and that the shared
 * database is closed once the operations are done.
 */
package com.talleto.shiptrack.object_daos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.talleto.shiptrack.managers.STSQLManager;
import com.talleto.shiptrack.object_models.Hub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbstractDAOTest {

    @Test
    public void saveInsertsThenUpdatesByKeyAndDeleteRemovesTheRow() {
        HubDAO hubDAO = new HubDAO();
        hubDAO.save(new Hub("MTL", "Montreal"));
        // A second save with the same code MTL replaces the first row, leaving two hubs rather
        // than three.
        hubDAO.save(new Hub("MTL", "Montreal East"));
        hubDAO.save(new Hub("TOR", "Toronto"));

        assertEquals(2, hubDAO.getHubs().size());
        assertEquals("Montreal East", hubDAO.getHubs().get(0).getDescription());

        hubDAO.delete(new Hub("MTL", "Montreal East"));
        assertEquals(1, hubDAO.getHubs().size());
        assertEquals("TOR", hubDAO.getHubs().get(0).getCode());
        assertFalse(STSQLManager.getInstance().isOpen());
    }
}
