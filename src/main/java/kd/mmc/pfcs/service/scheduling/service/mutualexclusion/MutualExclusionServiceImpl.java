/*
 * Holds the mutual-exclusion pairs read from one rule and answers lookups against them. init must
 * run before isMutuallyExclusive, or every query returns false.
 */
package kd.mmc.pfcs.service.scheduling.service.mutualexclusion;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;

public class MutualExclusionServiceImpl implements MutualExclusionService {

    /**
     * Each entry is an order-independent key built by genSymmetricKey. The set is filled only by
     * init and never cleared, so calling init twice merges both rules.
     */
    private final Set<String> mutualExclusionKeys = new HashSet<>(16);

    @Override
    public boolean isMutuallyExclusive(Long fromResourceId, Long toResourceId) {
        return mutualExclusionKeys.contains(genSymmetricKey(fromResourceId, toResourceId));
    }

    public void init(DynamicObject mutualExclusionRule) {
        DynamicObjectCollection entryEntities = mutualExclusionRule.getDynamicObjectCollection("entryentity");
        // Entries with a blank objtype are dropped, and the rest are grouped by objtype.
        Map<String, List<DynamicObject>> groupList = entryEntities.stream().filter(dynamicObject -> StringUtils.isNotBlank(dynamicObject.getString("objtype"))).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("objtype")));
        for (List<DynamicObject> list : groupList.values()) {
            Long fromResourceId = null;
            for (DynamicObject dynamicObject : list) {
                long toResourceId = dynamicObject.getLong("objpronum_id");
                // The first entry of each group becomes the anchor, and every later entry is
                // paired with that anchor only. A group holding ids 1, 2 and 3 yields keys 1_2 and
                // 1_3 but not 2_3.
                if (fromResourceId == null) {
                    fromResourceId = toResourceId;
                    continue;
                }
                mutualExclusionKeys.add(genSymmetricKey(fromResourceId, toResourceId));
            }
        }
    }

    // Orders the two ids so that (a, b) and (b, a) map to the same key
    private String genSymmetricKey(Long fromResourceId, Long toResourceId) {
        return fromResourceId.compareTo(toResourceId) < 0 ? fromResourceId + "_" + toResourceId : toResourceId + "_" + fromResourceId;
    }
}
