/*
 * Reports whether two resource ids form a mutually exclusive pair.
 */
package kd.mmc.pfcs.service.scheduling.service.mutualexclusion;

public interface MutualExclusionService {

    boolean isMutuallyExclusive(Long fromResourceId, Long toResourceId);
}
