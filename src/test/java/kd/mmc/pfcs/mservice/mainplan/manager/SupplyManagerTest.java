package kd.mmc.pfcs.mservice.mainplan.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.mmc.pfcs.mservice.mainplan.model.SupplyData;

class SupplyManagerTest {

    @Test
    void quantitiesBookedOnOneEntryAndDayAddUp() {
        SupplyData supplyData = new SupplyData();
        supplyData.setEntryId(1L);
        supplyData.setDailyOutput(BigDecimal.valueOf(100));
        supplyData.setProductionLineCount(2);
        SupplyManager supplyManager = new SupplyManager();
        Date day = new Date(0L);
        supplyManager.addOccupiedCapacity(supplyData, day, BigDecimal.valueOf(50));
        supplyManager.addOccupiedCapacity(supplyData, day, BigDecimal.valueOf(80));
        assertEquals(BigDecimal.valueOf(70), supplyManager.getDailyTotalOutput(supplyData, day));
    }
}
