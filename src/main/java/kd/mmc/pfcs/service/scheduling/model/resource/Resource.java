/*
 * Contract for any schedulable resource: an ID plus the entity code it belongs to.
 */
package kd.mmc.pfcs.service.scheduling.model.resource;

/**
 * @Description 生产/辅助资源抽象接口
 */
public interface Resource {

    /**
     * 获取当前资源的唯一编号/id
     * @return 唯一编号/id
     */
    Long getId();

    String getEntity();

}
