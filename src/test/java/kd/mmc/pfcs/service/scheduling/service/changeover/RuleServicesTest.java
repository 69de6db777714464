/*
 * Loads rule records from records/rules.json and checks how two services read them.
 * ChangeoverServiceImpl turns changeover rule 300 into a loss in seconds for each ordered material
 * pair, plus a maximum changeover count. MutualExclusionServiceImpl, built from mutex rule 400,
 * reports which material pairs exclude each other. The two rules are loaded by different helpers:
 * loadFromCache with an id array, and loadSingleFromCache.
 */
package kd.mmc.pfcs.service.scheduling.service.changeover;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.StubDatabase;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pfcs.service.scheduling.service.mutualexclusion.MutualExclusionServiceImpl;

class RuleServicesTest {

    @BeforeAll
    static void load() {
        StubDatabase.reset();
        StubDatabase.loadRecords("records/rules.json");
    }

    @Test
    void changeoverRuleGivesLossInSecondsPerPair() {
        ChangeoverServiceImpl service = new ChangeoverServiceImpl();
        service.init(BusinessDataServiceHelper.loadFromCache(new Object[]{300L},
                EntityMetadataCache.getDataEntityType("pfcs_exchangerule")).get(300L));
        assertEquals(4, service.getMaxChangeoverCount());
        // Pairs are directed: 11 to 12 costs 5400 s but 12 to 11 costs only 1200 s.
        assertEquals(0, new BigDecimal("5400").compareTo(service.getChangeoverTime(11L, 12L)));
        assertEquals(0, new BigDecimal("1200").compareTo(service.getChangeoverTime(12L, 11L)));
        assertEquals(0, new BigDecimal("45").compareTo(service.getChangeoverTime(11L, 13L)));
        // A pair with no rule row returns a value equal to BigDecimal.ZERO including its scale,
        // because assertEquals uses equals here rather than compareTo.
        assertEquals(BigDecimal.ZERO, service.getChangeoverTime(13L, 11L));
    }

    @Test
    void mutualExclusionPairsEachGroupWithItsFirstEntry() {
        MutualExclusionServiceImpl service = new MutualExclusionServiceImpl();
        service.init(BusinessDataServiceHelper.loadSingleFromCache(400L, "pfcs_mutexrule"));
        // 21 excludes 22 and 23, in either argument order, but 22 and 23 do not exclude each
        // other. 24 and 25 exclude nothing.
        assertTrue(service.isMutuallyExclusive(22L, 21L));
        assertTrue(service.isMutuallyExclusive(21L, 23L));
        assertFalse(service.isMutuallyExclusive(22L, 23L));
        assertFalse(service.isMutuallyExclusive(21L, 24L));
        assertFalse(service.isMutuallyExclusive(24L, 25L));
    }
}
