/*
 * Checks SupplyManager's daily capacity bookkeeping. Quantities booked on one entry and day add up
 * and reduce that day's total output. On a line shared within a group, a changeover rule between
 * two resources keeps reducing the day's output after the switch.
 */
package kd.mmc.pfcs.mservice.mainplan.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.mmc.pfcs.mservice.mainplan.model.ChangeoverRule;
import kd.mmc.pfcs.mservice.mainplan.model.SupplyData;

class SupplyManagerTest {

    @Test
    void quantitiesBookedOnOneEntryAndDayAddUp() {
        SupplyData supplyData = new SupplyData();
        supplyData.setEntryId(1L);
        supplyData.setDailyOutput(BigDecimal.valueOf(100));
        supplyData.setProductionLineCount(2);
        SupplyManager supplyManager = new SupplyManager();
        // new Date(0L) serves only as a fixed day key shared by both bookings.
        Date day = new Date(0L);
        supplyManager.addOccupiedCapacity(supplyData, day, BigDecimal.valueOf(50));
        supplyManager.addOccupiedCapacity(supplyData, day, BigDecimal.valueOf(80));
        assertEquals(BigDecimal.valueOf(70), supplyManager.getDailyTotalOutput(supplyData, day));
    }

    @Test
    void aChangeoverOnASharedLineStaysBookedForTheRestOfTheDay() {
        SupplyManager supplyManager = new SupplyManager();
        ChangeoverRule rule = new ChangeoverRule();
        rule.setId(5L);
        rule.setFromResourceId(1L);
        rule.setToResourceId(2L);
        rule.setChangeoverLoss(BigDecimal.valueOf(10));
        rule.setTimeunit("B");
        supplyManager.addChangeoverRules(List.of(rule));
        SupplyData first = groupSupply(1L);
        SupplyData second = groupSupply(2L);
        Date day = new Date(0L);
        // one hour: 30 units of the first resource, a 10-minute changeover, then 10 of the second
        supplyManager.getDailyTotalOutput(first, day);
        supplyManager.refreshMutexGroupCapacity(first, day, BigDecimal.valueOf(30));
        assertEquals(BigDecimal.valueOf(20), supplyManager.getDailyTotalOutput(second, day));
        supplyManager.refreshMutexGroupCapacity(second, day, BigDecimal.valueOf(10));
        assertEquals(BigDecimal.valueOf(10), supplyManager.getDailyTotalOutput(second, day));
    }

    /**
     * Supplies built here differ only in resourceId. They share id 1, changeover rule 5, sharing
     * group G, one work hour, a daily output of 60 and one line.
     */
    private static SupplyData groupSupply(long resourceId) {
        SupplyData supplyData = new SupplyData();
        supplyData.setId(1L);
        supplyData.setResourceId(resourceId);
        supplyData.setChangeoverRuleId(5L);
        supplyData.setLineSharingGroup("G");
        supplyData.setDailyWorkHours(BigDecimal.ONE);
        supplyData.setDailyOutput(BigDecimal.valueOf(60));
        supplyData.setProductionLineCount(1);
        supplyData.setSecondsPerUnit(BigDecimal.valueOf(60));
        return supplyData;
    }
}
