/*
 * Loads schedule parameter records from records/scheduleparam.json into the stub database and
 * checks ScheduleParamService in two ways. It checks how a record is mapped into
 * SchedulingParamConfig, and how records are found by id or by org, user and scheme. A lookup that
 * matches no record returns null rather than throwing.
 */
package kd.mmc.pfcs.service.scheduling.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.StubDatabase;
import kd.mmc.pfcs.common.model.scheduleing.SchedulingParamConfig;

class ScheduleParamServiceTest {

    /**
     * Each test gets its own service, which reads whatever the stub database holds at that moment.
     */
    private final ScheduleParamService service = new ScheduleParamService();

    @BeforeAll
    static void load() {
        StubDatabase.reset();
        StubDatabase.loadRecords("records/scheduleparam.json");
    }

    @Test
    void mapsParamRecordIntoConfig() throws Exception {
        // Record 101 exercises every mapped field: dates, day counts, rule codes, the seven flags
        // and the linked ids.
        SchedulingParamConfig config = service.getScheduleParamById(101L);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals("2026-03-02", day.format(config.getStartDate()));
        assertEquals("2026-03-09", day.format(config.getEndDate()));
        // Plan days is 7, the same as the gap between the start and end dates.
        assertEquals(7, config.getPlanDays());
        assertEquals(2, config.getPlanLockDys());
        assertEquals(1, config.getDemandLeadTime());
        assertEquals("B", config.getDemandAssignRule());
        assertEquals("A", config.getGranularity());
        // The first four flags are set on record 101 and the other three are clear.
        assertTrue(config.getAutoChangeLine() && config.getUseBatchPro() && config.getIgnoreChangeLineLoss()
                && config.getAllowLater());
        assertFalse(config.getNoOtherLinePro() || config.getAddByBeat() || config.getIgnoreChangeLineNum());
        assertEquals(100L, config.getPlanSchId());
        assertEquals(7L, config.getCreateOrgId());
        assertEquals(101L, config.getUserOptId());
        assertEquals(55L, config.getDemandPriorityModelId());
        assertEquals(66L, config.getScheduleBusinessPlanId());
        assertFalse(config.isOnlyInitialSolution());
    }

    @Test
    void emptyStrategyMeansPriorityCalculationAndUnknownIdGivesNull() {
        // Record 102 has an empty strategy, which sets onlyInitialSolution. An id with no record
        // gives null.
        assertTrue(service.getScheduleParamById(102L).isOnlyInitialSolution());
        assertNull(service.getScheduleParamById(999L));
    }

    @Test
    void findsParamByOrgUserAndScheme() {
        // Org 7 with user 4 and scheme 100 resolves to the config whose userOptId is 102. Org 7
        // with user 3 and scheme 0 resolves to 101, and scheme 200 with user 3 matches nothing.
        assertEquals(102L, service.getScheduleParamByOrgAndUser(7L, 4L, 100L).getUserOptId());
        assertEquals(101L, service.getScheduleParamByOrgAndUser(7L, 3L, 0L).getUserOptId());
        assertNull(service.getScheduleParamByOrgAndUser(7L, 3L, 200L));
    }
}
