/*
 * Mold resource that adds nothing beyond the ID and entity of its base class.
 */
package kd.mmc.pfcs.service.scheduling.model.resource;

/**
 * @Description 辅助生产资源中的模具
 */
public class AuxProductionMold extends AbstractResource {

    public AuxProductionMold(Long id, String entity) {
        super(id, entity);
    }

}
